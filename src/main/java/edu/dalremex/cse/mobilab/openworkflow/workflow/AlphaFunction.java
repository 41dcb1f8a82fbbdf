/*
 * Decides whether a given configuration node counts as initial.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * AlphaFunction
 */
public interface AlphaFunction
{
    boolean isInitialConfiguration(ConfigurationNode configurationNode);
}
