package edu.dalremex.cse.mobilab.openworkflow.util;

/**
 * This is a type with no instances allowed. It is used to express types which do not do anything;
 * for example <code>Future<Nothing> notifyWhenYouAreDone()</code>.
 *
 */
public enum Nothing {;}
