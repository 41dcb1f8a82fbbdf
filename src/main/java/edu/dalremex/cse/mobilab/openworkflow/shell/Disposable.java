/*
 * Declares a single cleanup hook, dispose, taking no arguments.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

public interface Disposable {
    void dispose();
}
