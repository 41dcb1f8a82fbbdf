/*
 * A workflow node identified by a predicate label string.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.io.Serializable;

/**
 * ConfigurationNode
 */
public interface ConfigurationNode extends Node, Serializable
{
    String getPredicateLabel();
}
