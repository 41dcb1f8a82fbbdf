/*
 * Tab model whose component is a transparent panel holding one button; the constructor attaches
 * the given listener to that button, and the name and component are fixed once built.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class SingleButtonTabModel implements TabModel {
	private final String m_name;
	private final Component m_component;

	public SingleButtonTabModel(String name, String text, ActionListener actionListener) {
		m_name = name;
		JButton button = new JButton(text);
		button.addActionListener(actionListener);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.add(button);
		m_component = panel;
	}

	public String getName() {
		return m_name;
	}

	public Component getComponent() {
		return m_component;
	}
}
