package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;

/**
 * Tab manager whose operations are never expected to be called.
 */
public class DotTabManager implements TabManager
{
  /**
   * Both operations fail the never-executed assertion, so neither may be called.
   */
  public void addTab(TabModel tabModel, Category category, FocusStyle focusStyle)
  {
    Assert.statementNeverExecuted();
  }

  public void removeTab(TabModel tabModel)
  {
    Assert.statementNeverExecuted();
  }
}
