/*
 * Marker type for task instance identifiers; it declares no members.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface TaskInstanceId {}
