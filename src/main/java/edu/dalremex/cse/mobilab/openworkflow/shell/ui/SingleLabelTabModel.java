/*
 * Tab model showing one label on a transparent panel; its name and component are fixed at
 * construction.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SingleLabelTabModel implements TabModel {
	private final String m_name;
	private final Component m_component;

	public SingleLabelTabModel(String name, String text) {
		m_name = name;
		JLabel label = new JLabel(text);
		// Label and panel are both non-opaque so the tab's background shows through.
		label.setOpaque(false);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.add(label);
		m_component = panel;
	}

	public String getName() {
		return m_name;
	}

	public Component getComponent() {
		return m_component;
	}
}
