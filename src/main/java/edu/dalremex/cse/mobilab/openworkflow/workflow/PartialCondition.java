/*
 * Provides a compact string form for a condition's name-and-type shape.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

public interface PartialCondition {
	String toCompactString();
}
