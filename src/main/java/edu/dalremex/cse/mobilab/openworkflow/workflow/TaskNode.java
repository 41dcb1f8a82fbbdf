/*
 * Declares a workflow node that holds a contract label and sets of precondition and postcondition
 * configuration nodes.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Set;

public interface TaskNode extends Node {
	String getContractLabel();

	Set<ConfigurationNode> getPreconditions();
	Set<ConfigurationNode> getPostconditions();

}
