package edu.dalremex.cse.mobilab.openworkflow.gcal.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPasswordField;

/**
 * A password field that selects all its text when it gains the focus.
 */
public class AutoSelectPasswordField extends JPasswordField {

    public AutoSelectPasswordField(final String sText) {
        super(sText);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                selectAll();
            }
        });
    }
}
