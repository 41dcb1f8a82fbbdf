/*
 * Describes a tab by its name and the AWT Component it holds.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Component;

public interface TabModel {
    String getName();
    Component getComponent();
}
