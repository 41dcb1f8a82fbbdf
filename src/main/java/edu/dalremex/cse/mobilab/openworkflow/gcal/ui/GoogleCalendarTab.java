/*
 * Provides the Google Calendar settings tab: a login form, a status area, the calendar being
 * written to, and one checkbox per calendar being read. The widgets are built lazily in
 * getComponent, so update and actionPerformed need that call to have happened first. A login click
 * builds a calendar service on the AWT thread and hands the credential check to the CalendarIO
 * background queue. It then posts the success or failure display back through the injected
 * Executor. As an observer of GoogleCalendar, the tab shows String notifications as status text
 * and rebuilds the checkbox list when SYNCED arrives.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal.ui;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.util.AuthenticationException;

import edu.dalremex.cse.mobilab.openworkflow.gcal.CalendarIO;
import edu.dalremex.cse.mobilab.openworkflow.gcal.CalendarServiceImpl;
import edu.dalremex.cse.mobilab.openworkflow.gcal.GoogleCalendar;
import edu.dalremex.cse.mobilab.openworkflow.gcal.ICalendarService;
import edu.dalremex.cse.mobilab.openworkflow.shell.ui.TabModel;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GoogleCalendarTab extends JPanel implements TabModel, Observer, ActionListener {
    /**
     * Null until the first getComponent call builds the widgets; after that it holds this panel,
     * so later calls return it without building again.
     */
    private Component m_component = null;
    private GoogleCalendar m_googleCalendar;
    private CardLayout cardLayout = new CardLayout();
    private CalendarIO m_calIO;
    /**
     * Card name under which the only panel is added to the CardLayout.
     */
    private static final String PRIMARY = "primary";
    private JTextField m_uidField;
    private JPasswordField m_pwdField;
    private JTextArea m_statusText;
    private JPanel m_checkBoxPanel;
    private JLabel m_writeCalendarLabel;
    private Executor m_executor;
    private ThreadChecker m_threadChecker;

    /**
     * Registers as an observer right away, but the widgets that update touches are only created by
     * getComponent.
     */
    public GoogleCalendarTab(final GoogleCalendar googleCalendar, final Executor executor,
                             final ThreadChecker threadChecker, final CalendarIO calIO) {
        m_threadChecker = threadChecker;
        m_executor = executor;
        m_googleCalendar = googleCalendar;
        m_googleCalendar.addObserver(this);
        m_calIO = calIO;
    }

    public String getName() {
        return "Google Calendar";
    }

    public Component getComponent() {
        if (null == m_component) {
            setLayout(cardLayout);
            setOpaque(false);

            // primary panel
            final JPanel primaryPanel = new JPanel();
            primaryPanel.setLayout(new GridBagLayout());

            // create text components
            final Dimension fieldSize = new Dimension(220, 22);
            final JLabel uidLabel = new JLabel("Username (x@gmail.com)");
            final JLabel pwdLabel = new JLabel("Password");
            m_uidField = new AutoSelectTextField("example.user");
            m_uidField.setPreferredSize(fieldSize);
            m_pwdField = new AutoSelectPasswordField("PASSWORD_PLACEHOLDER");
            m_pwdField.setPreferredSize(fieldSize);
            m_statusText = new JTextArea("Not Connected");
            m_statusText.setBackground(null);
            m_statusText.setBorder(BorderFactory.createEtchedBorder());
            m_statusText.setEditable(false);
            // update and login paint the status area yellow, green or red and request focus for
            // it; losing focus clears that highlight.
            m_statusText.addFocusListener(new FocusListener() {
                public void focusGained(final FocusEvent e) {
                }

                public void focusLost(final FocusEvent e) {
                    m_statusText.setBackground(null);
                }
            });
            final JButton loginButton = new JButton("Login");
            loginButton.addActionListener(this);
            final JPanel northPanel = new JPanel();
            northPanel.setOpaque(false);
            northPanel.setLayout(new GridBagLayout());
            // Login grid: row 0 is the username, row 1 the password, row 2 the button and row 4
            // the status text, with the last three spanning both columns. Row 3 holds a 5 px
            // strut.
            GridBagConstraints northGbc = new GridBagConstraints();
            northGbc.gridwidth = 1;
            northGbc.gridheight = 1;
            northGbc.gridx = 0;
            northGbc.gridy = 0;
            northGbc.weighty = 0.;
            northGbc.weightx = 1.0;
            northGbc.fill = GridBagConstraints.HORIZONTAL;
            northGbc.anchor = GridBagConstraints.CENTER;
            northPanel.add(uidLabel, northGbc);
            northGbc.gridx++;
            northGbc.weightx = 0.7;
            northPanel.add(m_uidField, northGbc);
            northGbc.gridx = 0;
            northGbc.gridy++;
            northGbc.weightx = 0.3;
            northPanel.add(pwdLabel, northGbc);
            northGbc.gridx++;
            northGbc.weightx = 0.7;
            northPanel.add(m_pwdField, northGbc);
            northGbc.gridx = 0;
            northGbc.gridy++;
            northGbc.weightx = 1.0;
            northGbc.gridwidth = 2;
            northPanel.add(loginButton, northGbc);
            northGbc.gridy++;
            northPanel.add(Box.createVerticalStrut(5), northGbc);
            northGbc.gridy++;
            // Adds 20 px of internal height to the status area only; the rows above it keep ipady
            // 0.
            northGbc.ipady = 20;
            northPanel.add(m_statusText, northGbc);
            GridBagConstraints primaryGbc = new GridBagConstraints();
            primaryGbc.gridx = 0;
            primaryGbc.gridy = 0;
            primaryGbc.weightx = 1.0;
            primaryGbc.weighty = 0.0;
            primaryGbc.gridwidth = 1;
            primaryGbc.gridheight = 1;
            // weighty 0 here keeps the login panel at its preferred height; the center panel added
            // next gets weighty 1 and takes all extra vertical space.
            primaryGbc.anchor = GridBagConstraints.NORTH;
            primaryGbc.fill = GridBagConstraints.HORIZONTAL;
            northPanel.setBorder(BorderFactory.createEtchedBorder());
            primaryPanel.add(northPanel, primaryGbc);

            // calendar entry panel
            m_checkBoxPanel = new JPanel();
            m_checkBoxPanel.setLayout(new GridBagLayout());
            m_checkBoxPanel.setBorder(BorderFactory.createEtchedBorder());

            JPanel writeCalendarPanel = new JPanel();
            writeCalendarPanel.setBorder(BorderFactory.createEtchedBorder());
            writeCalendarPanel.setLayout(new GridBagLayout());
            GridBagConstraints wcpGbc = new GridBagConstraints();
            wcpGbc.gridx = 0;
            wcpGbc.gridy = 0;
            wcpGbc.gridwidth = 1;
            wcpGbc.gridheight = 1;
            wcpGbc.weightx = 1.0;
            wcpGbc.weighty = 0.3;
            wcpGbc.anchor = GridBagConstraints.NORTH;
            wcpGbc.fill = GridBagConstraints.BOTH;
            // Stays blank until a SYNCED notification sets the write-calendar URL.
            m_writeCalendarLabel = new JLabel();
            writeCalendarPanel.add(m_writeCalendarLabel, wcpGbc);

            final JPanel centerPanel = new JPanel();
            centerPanel.setLayout(new GridBagLayout());
            GridBagConstraints centerGbc = new GridBagConstraints();
            centerGbc.gridx = 0;
            centerGbc.gridy = 0;
            centerGbc.gridwidth = 1;
            centerGbc.gridheight = 1;
            centerGbc.weightx = 1.0;
            centerGbc.weighty = 1.0;
            centerGbc.fill = GridBagConstraints.BOTH;
            centerGbc.anchor = GridBagConstraints.NORTH;
            centerPanel.setOpaque(false);
            centerPanel.setPreferredSize(new Dimension(200, 200));
            centerPanel.setBorder(BorderFactory.createEtchedBorder());
            // Both rows use weighty 1.0, so the write-calendar label and the checkbox list split
            // the center panel's spare height equally.
            centerPanel.add(writeCalendarPanel, centerGbc);
            centerGbc.gridy++;
            centerPanel.add(m_checkBoxPanel, centerGbc);

            primaryGbc.fill = GridBagConstraints.BOTH;
            primaryGbc.weighty = 1.;
            primaryGbc.gridy++;
            primaryPanel.add(centerPanel, primaryGbc);

            add(primaryPanel, PRIMARY);
            m_component = this;
        }
        return m_component;
    }

    /**
     * Used to lock the credentials while a login attempt is in flight; enableTextFields undoes it
     * after either outcome.
     */
    public void disableTextFields() {
        m_uidField.setEnabled(false);
        m_pwdField.setEnabled(false);
    }

    public void enableTextFields() {
        m_uidField.setEnabled(true);
        m_pwdField.setEnabled(true);
    }

    /**
     * Invoked by the Google calendar with a status message, or when it is synced.
     */
    public void update(final Observable o, final Object arg) {
        if (arg instanceof String) {
            m_statusText.setBackground(Color.yellow);
            m_statusText.requestFocus();
            m_statusText.setText((String) arg);
        } else if (arg == GoogleCalendar.SYNCED) {
            m_executor.execute(new Runnable() {
                public void run() {
                    refreshCheckBoxes();
                    m_writeCalendarLabel.setText("Writing to calendar url: " + m_googleCalendar.getCalendarToWrite());
                }
            });
        }
    }

    /**
     * Rebuilds the read-calendar list from scratch: the heading takes row 0, and each map key gets
     * the next row in keySet iteration order. With three calendars, the checkboxes land in rows 1,
     * 2 and 3.
     */
    private void refreshCheckBoxes() {
        m_checkBoxPanel.removeAll();
        GridBagConstraints checkBoxGbc = new GridBagConstraints();
        checkBoxGbc.gridx = 0;
        checkBoxGbc.gridy = 0;
        checkBoxGbc.gridwidth = 1;
        checkBoxGbc.gridheight = 1;
        checkBoxGbc.weightx = 1.;
        checkBoxGbc.weighty = 0.;
        checkBoxGbc.anchor = GridBagConstraints.NORTHWEST;
        checkBoxGbc.fill = GridBagConstraints.HORIZONTAL;
        final JLabel label = new JLabel("Reading from calendars:");
        m_checkBoxPanel.add(label, checkBoxGbc);
        final Map<CalendarEntry, Boolean> calendarEntryBooleanMap = m_googleCalendar.getCalendarReadProperties();
        for (final CalendarEntry entry : calendarEntryBooleanMap.keySet()) {
            checkBoxGbc.gridy++;
            final JCheckBox checkBox = new JCheckBox();
            checkBox.setPreferredSize(new Dimension(220, 22));
            // The initial tick comes from the map value, which is unboxed, so a null value for a
            // key would throw here.
            checkBox.setSelected(calendarEntryBooleanMap.get(entry));
            checkBox.setText(entry.getTitle().getPlainText());
            // Toggling writes the new state back into the same map object the calendar returned,
            // so the entry's value always matches its checkbox.
            checkBox.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent e) {
                    calendarEntryBooleanMap.remove(entry);
                    calendarEntryBooleanMap.put(entry, checkBox.isSelected());
                }
            });
            m_checkBoxPanel.add(checkBox, checkBoxGbc);
        }
        // Children were replaced after the panel may already be shown, so its layout must be
        // recomputed.
        m_checkBoxPanel.revalidate();
    }

    /**
     * Triggers here from login button
     */
    public void actionPerformed(final ActionEvent e) {
        Assert.isAwtThread();
        final URI server = URI.create(GoogleCalendar.SERVER);
        final ICalendarService calService = new CalendarServiceImpl(new CalendarService("OpenWorkflow-GoogleCalendarBackend-Service-1", server.getScheme(), server.getRawAuthority()));
        // disable the credential fields
        disableTextFields();
        m_statusText.setText("Trying to connect...");
        m_statusText.setBackground(Color.yellow);
        // Login runs on the CalendarIO thread so that the blocking credential call does not stall
        // the AWT thread.
        m_calIO.execute(new Runnable() {
            public void run() {
                Assert.isNotAwtThread();
                boolean bAuthSuccess = true;
                // try to login
                try {
                    // Both the username and the password have leading and trailing whitespace
                    // trimmed before they are sent.
                    calService.setUserCredentials(m_uidField.getText().trim(),
                            new String(m_pwdField.getPassword()).trim());
                    // Reached only if setUserCredentials did not throw, so the calendar receives
                    // only a service that has authenticated.
                    m_googleCalendar.setAuthenticationObject(calService);
                } catch (AuthenticationException e1) {
                    bAuthSuccess = false;
                }
                // Both outcomes hand the UI update to m_executor, and each checks that it runs on
                // the expected thread before touching widgets.
                if (bAuthSuccess) {
                    m_executor.execute(new Runnable() {
                        public void run() {
                            m_threadChecker.requireIsCorrectThread();
                            m_statusText.setText("Connected!");
                            m_statusText.requestFocus();
                            // Green marks a successful login; the failure branch below uses red.
                            // Both re-enable the credential fields.
                            m_statusText.setBackground(Color.green);
                            enableTextFields();
                        }
                    });
                } else {
                    m_executor.execute(new Runnable() {
                        public void run() {
                            m_threadChecker.requireIsCorrectThread();
                            m_statusText.setText("Authentication Error");
                            m_statusText.requestFocus();
                            m_statusText.setBackground(Color.red);
                            enableTextFields();
                        }
                    });
                }
            }
        });
    }
}
