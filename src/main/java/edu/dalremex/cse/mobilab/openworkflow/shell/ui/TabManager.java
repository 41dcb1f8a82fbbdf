/*
 * Contract for adding and removing tabs, each added with a category and a focus style.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell.ui;

public interface TabManager {
    public enum Category {
        STATIC,
        DYNAMIC
    }

    public enum FocusStyle {
        FOREGROUND,
        BACKGROUND_ALERT,
        BACKGROUND
    }
    
    void addTab(TabModel model, Category category, FocusStyle focusStyle);
    void removeTab(TabModel model);
}
