package edu.dalremex.cse.mobilab.openworkflow.workflow;

/**
 * ExecutionDataName is currently a placeholder interface.
 */
public interface ExecutionDataName
{
}
