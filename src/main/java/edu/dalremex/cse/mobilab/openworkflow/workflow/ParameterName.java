/*
 * Exposes the integer condition id that identifies a parameter.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface ParameterName {
	int getConditionId();
}
