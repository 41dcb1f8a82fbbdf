package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.ListSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An objective to establish a condition.
 * 
 */
public interface Task {
    /**
     * Answers the condition that this task intends to establish.
     * 
     * @return the contract
     */
    Condition getContract();

    /**
     * Answers the necessary preconditions (if any) for this task.
     * 
     * @return the preconditions
     */
    ListSet<Condition> getPreconditions();

    /**
     * Answers the necessary postconditions (if any) for this task.
     * 
     * @return the postconditions
     */
    ListSet<Condition> getPostconditions();

    /**
     * Answers any required relations for this task.
     * 
     * @return the relations
     * @see #NO_RELATIONS
     */
    Set<Relation<TaskLocalVariableId>> getRelations();

    /**
     * Calculates the {@link Binding} for this task with respect to a common subordinate.
     * 
     * @param subordinate
     *            the subordinate task
     * @return the binding
     */
    Binding calculateBindingTo(Task subordinate);

    /**
     * Shared empty set for tasks that need no relations. Collections.emptySet() cannot be
     * modified, so one instance serves every task.
     */
    static Set<Relation<TaskLocalVariableId>> NO_RELATIONS = Collections.emptySet();

    /**
     * Each map goes from a condition id of the subordinate task to the matching condition id of
     * the dominant task, kept separately for preconditions and postconditions.
     */
    interface Binding {
        Map<Integer, Integer> getSubordinantToDominantPreconditionMap();

        Map<Integer, Integer> getSubordinantToDominantPostconditionMap();
    }

    /**
     * A binding that maps no conditions. It is safe to share because TaskBindingImpl only exposes
     * unmodifiable maps.
     */
    static TaskBindingImpl EMPTY_BINDING = new TaskBindingImpl(Collections.emptyMap(), Collections.emptyMap());

    /**
     * Answers the junction at which this task can be requested.
     * 
     * @return the junction
     */
    Junction getJunction();

    /**
     * Answers a compact string of this {@link Task}.
     * 
     * @return the compact string
     */
    String toCompactString();
}
