/*
 * Declares how callers request a flashing alert around a screen region.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import java.awt.Component;
import java.awt.Rectangle;

public interface AlertFlasher
{
  /**
   * The rectangle is given in the coordinates of the component.
   */
  void showAlert(Component component, Rectangle rectangle);
}
