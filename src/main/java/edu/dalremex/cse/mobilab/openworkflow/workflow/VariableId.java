package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * Identifies a variable.
 */
public interface VariableId extends Comparable<VariableId>
{
}
