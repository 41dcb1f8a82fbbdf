package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helper class facilitating incremental construction of a task.
 * 
 */
public class TaskBuilder {
    private final String m_sContractLabel;
    private final Junction m_junction;
    /**
     * LinkedHashSet keeps conditions in the order they were added, and that order is what reaches
     * TaskImpl.
     */
    private final Set<Condition> m_preconditions = new LinkedHashSet<Condition>();
    private final Set<Condition> m_postconditions = new LinkedHashSet<Condition>();

    /**
     * Constructs a builder for a task whose contract has the given label.
     * 
     * @param sContractLabel
     *            the non-<code>null</code> label
     * @param junction
     *            the non-<code>null</code> junction
     */
    public TaskBuilder(String sContractLabel, Junction junction) {
        super();
        Require.neqNull(sContractLabel, "sContractLabel");
        Require.neqNull(junction, "junction");
        this.m_sContractLabel = sContractLabel;
        this.m_junction = junction;
    }

    /**
     * Adds a condition as a precondition for this builder.
     * 
     * @param condition
     *            the non-<code>null</code> condition to add as a precondition.
     */
    public void addPrecondition(Condition condition) {
        Require.neqNull(condition, "condition");
        // A condition may be added only once, and never as both a precondition and a
        // postcondition. Require fails on either case.
        Require.eqFalse(this.m_preconditions.contains(condition), "m_preconditions.contains(condition)");
        Require.eqFalse(this.m_postconditions.contains(condition), "m_postconditions.contains(condition)");
        this.m_preconditions.add(condition);
    }

    /**
     * Adds a condition as a postcondition for this builder.
     * 
     * @param condition
     *            the non-<code>null</code> condition to add as a postcondition.
     */
    public void addPostcondition(Condition condition) {
        Require.neqNull(condition, "condition");
        // The same rules as addPrecondition, checked in the opposite order.
        Require.eqFalse(this.m_postconditions.contains(condition), "m_postconditions.contains(condition)");
        Require.eqFalse(this.m_preconditions.contains(condition), "m_preconditions.contains(condition)");
        this.m_postconditions.add(condition);
    }

    /**
     * Constructs a {@link Task} from this builder.
     * 
     * @return the task
     */
    public Task toTask() {
        // Every call builds a new task from the current sets. The contract comes from the label
        // and junction, and the task never has relations.
        return new TaskImpl(Attributes.getContractConditionWithMeaning(m_sContractLabel, this.m_junction), this.m_preconditions, this.m_postconditions, Task.NO_RELATIONS);
    }

}
