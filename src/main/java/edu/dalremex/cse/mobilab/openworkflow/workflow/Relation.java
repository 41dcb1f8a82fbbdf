/*
 * Describes a relation over variables named by a VariableId type. It reports its variables,
 * computes value-set changes from a map of current value sets, and can be re-keyed to another
 * VariableId type through a translator.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Map;
import java.util.Set;

/**
 * Generic Relation operating across Variables.
 */
public interface Relation<VariableIdT extends VariableId> {
	public interface VariableIdTranslator<VariableIdX extends VariableId, VariableIdY extends VariableId> {
		VariableIdY translateVariableId(VariableIdX variableId);
	}

	<VariableIdU extends VariableId> Relation<VariableIdU>
	translate(VariableIdTranslator<VariableIdT, VariableIdU> variableIdTranslator);

	String toCompactString();

	Set<VariableIdT> getVariableIds();

	Map<VariableIdT, ValueSet> calculateChanges(Map<VariableIdT, ValueSet> variableIdToValueSetMap);
}
