/*
 * Declares assertion and requirement checks that the caller runs on the expected thread.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

public interface ThreadChecker
{
    public void assertIsCorrectThread();
    public void requireIsCorrectThread();
}
