/*
 * Groups preconditions, postconditions and relations; NO_RELATIONS is an immutable empty set for
 * specifications that have no relations.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import java.util.Collections;
import java.util.Set;

public interface Specification {
	public static final Set<Relation<VariableId>> NO_RELATIONS =
			Collections.emptySet();

	public Set<Condition> getPreconditions();

	public Set<Condition> getPostconditions();

	public Set<Relation<VariableId>> getRelations();
}
