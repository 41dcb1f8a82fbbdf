/*
 * Represents a workflow task as a contract condition, ordered lists of preconditions and
 * postconditions, and relations that tie attribute values across those lists, and decides whether
 * another task binds to it. The constructor requires each relation to be already satisfied by the
 * task's own attribute values. calculateBindingTo works in stages. It pairs preconditions through
 * createMapping and swaps in the paired subordinant preconditions. It then runs the relations
 * until they settle, pairs postconditions with the roles reversed, and checks that each relation,
 * renamed through the pairings, appears in the other task. createMapping is a greedy bipartite
 * matching driven by a priority queue of ConditionState objects ordered by remaining link count.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.ListSet;
import edu.dalremex.cse.mobilab.openworkflow.util.Tuple2;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class TaskImpl implements Task, Serializable
{
    /**
     * The contract that fixed m_junction; a binding requires the other task's contract to be equal
     * to it.
     */
    private final Condition m_contractCondition;

    /**
     * CONJUNCT makes binding demand that every precondition of this task be paired; DISJUNCT lets
     * some of them stay unpaired.
     */
    private final Junction m_junction;
    /**
     * Duplicate-free and in first-occurrence order; the condition id of a TaskLocalVariableId is
     * an index into this list or into m_postconditions, chosen by its position.
     */
    private final ListSet<Condition> m_preconditions;
    private final ListSet<Condition> m_postconditions;
    private final Set<Relation<TaskLocalVariableId>> m_relations;

    public TaskImpl(Condition contractCondition, Set<Condition> preconditions, Set<Condition> postconditions, Set<Relation<TaskLocalVariableId>> relations)
    {
        Require.neqNull(contractCondition, "contractCondition");
        // Any other Junction value, including a missing attribute, falls through to the exception
        // below.
        Attribute junctionAttribute = contractCondition.get("Junction");
        if(Attributes.Junction.CONJUNCT.equals(junctionAttribute))
        {
            m_junction = Junction.CONJUNCT;
        }
        else if(Attributes.Junction.DISJUNCT.equals(junctionAttribute))
        {
            m_junction = Junction.DISJUNCT;
        }
        else
        {
            throw Require.valueNeverOccurs(contractCondition.get("Junction"), "contractCondition.get(Attributes.Junction.NAME)");
        }
        m_contractCondition = contractCondition;

        Require.neqNull(preconditions, "preconditions");
        Require.eqFalse(preconditions.isEmpty(), "preconditions.isEmpty()");
        Require.neqNull(postconditions, "postconditions");
        Require.eqFalse(postconditions.isEmpty(), "postconditions.isEmpty()");
        // The LinkedHashSet drops duplicates while keeping the caller's iteration order, so each
        // condition gets one stable index. The unmodifiable wrapper keeps those indices from
        // shifting through this reference.
        m_preconditions = new ListSet.Adapter<Condition>(Collections.unmodifiableList(new ArrayList<Condition>(new LinkedHashSet<Condition>(preconditions))));
        m_postconditions = new ListSet.Adapter<Condition>(Collections.unmodifiableList(new ArrayList<Condition>(new LinkedHashSet<Condition>(postconditions))));

        Require.neqNull(relations, "relations");
        // Each relation is checked against this task's own values. Every variable must name an
        // in-range condition and an attribute that condition has, and calculateChanges must then
        // return an empty map.
        for(Relation<TaskLocalVariableId> relation : relations)
        {
            Map<TaskLocalVariableId, ValueSet> variableIdToCurrentValueSetMap = new LinkedHashMap<TaskLocalVariableId, ValueSet>();
            for(TaskLocalVariableId taskLocalVariableId : relation.getVariableIds())
            {
                ListSet<Condition> conditions;
                if(taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.PRECONDITION)
                {
                    conditions = m_preconditions;
                }
                else
                {
                    Require.equals(taskLocalVariableId.getPosition(), "taskLocalVariableId.getPosition()", TaskLocalVariableId.Position.POSTCONDITION);
                    conditions = m_postconditions;
                }
                // Guards the indexed get below and also the lookups in calculateBindingTo, which
                // reuse these ids on working copies of the same size.
                Require.lt(taskLocalVariableId.getConditionId(), "taskLocalVariableId.getConditionId()", conditions.size(), "conditions.size()");
                Condition condition = conditions.get(taskLocalVariableId.getConditionId());
                Attribute attribute = condition.get(taskLocalVariableId.getAttributeName());
                Require.neqNull(attribute, "condition.get(taskLocalVariableId.getAttributeName())");
                variableIdToCurrentValueSetMap.put(taskLocalVariableId, attribute.getValueSet());
            }
            Map<TaskLocalVariableId, ValueSet> variableIdToNewValueSetMap = relation.calculateChanges(variableIdToCurrentValueSetMap);
            Require.neqNull(variableIdToNewValueSetMap, "variableIdToNewValueSetMap");
            // A non-empty result would mean the relation wants to alter the task's own values, so
            // such a task is refused at construction.
            Require.eqTrue(variableIdToNewValueSetMap.isEmpty(), "variableIdToNewValueSetMap.isEmpty()");
        }
        m_relations = Collections.unmodifiableSet(new LinkedHashSet<Relation<TaskLocalVariableId>>(relations));
    }

    public Condition getContract()
    {
        return m_contractCondition;
    }

    public ListSet<Condition> getPreconditions()
    {
        return m_preconditions;
    }

    public ListSet<Condition> getPostconditions()
    {
        return m_postconditions;
    }

    public Set<Relation<TaskLocalVariableId>> getRelations()
    {
        return m_relations;
    }

    public Junction getJunction()
    {
        return m_junction;
    }

    /**
     * m_junction is not compared because it is derived from m_contractCondition.
     */
    @Override
    public boolean equals(Object that)
    {
        if(this == that) return true;
        if(that == null || getClass() != that.getClass()) return false;
        TaskImpl task = (TaskImpl) that;
        if(!m_contractCondition.equals(task.m_contractCondition)) return false;
        if(!m_postconditions.equals(task.m_postconditions)) return false;
        if(!m_preconditions.equals(task.m_preconditions)) return false;
        if(!m_relations.equals(task.m_relations)) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal tasks hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = m_contractCondition.hashCode();
        result = 31 * result + m_preconditions.hashCode();
        result = 31 * result + m_postconditions.hashCode();
        result = 31 * result + m_relations.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "{Task contract:" +
            m_contractCondition +
            " pre:" +
            m_preconditions +
            " post:" +
            m_postconditions +
            " relations:" +
            CollectionUtil.formatCollectionStringSorted(m_relations) +
            "}";
    }

    public String toCompactString()
    {
        return "{Task contract:" +
            m_contractCondition.toCompactString() +
            " pre:" +
            conditionSetToCompactString(m_preconditions) +
            " post:" +
            conditionSetToCompactString(m_postconditions) +
            " relations:" +
            relationSetToCompactString(m_relations) +
            "}";
    }

    private String conditionSetToCompactString(Set<Condition> conditions)
    {
        String[] conditionStrings = new String[conditions.size()];
        int nOffset = 0;
        for(Condition condition : conditions)
        {
            conditionStrings[nOffset++] = condition.toCompactString();
        }
        return Arrays.toString(conditionStrings);
    }

    private String relationSetToCompactString(Set<Relation<TaskLocalVariableId>> relations)
    {
        String[] relationStrings = new String[relations.size()];
        int nOffset = 0;
        for(Relation<TaskLocalVariableId> condition : relations)
        {
            relationStrings[nOffset++] = condition.toCompactString();
        }
        // Sorting makes the text independent of the relation set's iteration order, so two sets
        // holding the same relations print identically.
        Arrays.sort(relationStrings);
        return Arrays.toString(relationStrings);
    }

    /**
     * Returns the condition pairings under which subordinantTask binds to this task, or null when
     * any stage fails. Preconditions are paired with this task dominating, and postconditions with
     * the subordinant dominating. The returned TaskBindingImpl maps subordinant indices to this
     * task's indices for both.
     */
    public Task.Binding calculateBindingTo(final Task subordinantTask)
    {
        // Contracts must be equal, not merely related by dominance.
        if(!m_contractCondition.equals(subordinantTask.getContract()))
        {
            return null;
        }

        Map<Integer,Integer> dominantPreconditionIdToSubordinantPreconditionIdMap = new LinkedHashMap<Integer, Integer>();
        Map<Integer,Integer> subordinantPreconditionIdToDominantPreconditionIdMap = new LinkedHashMap<Integer, Integer>();
        Set<Integer> unmatchedDominantPreconditionIds = new LinkedHashSet<Integer>();
        Set<Integer> unmatchedSubordinantPreconditionIds = new LinkedHashSet<Integer>();

        createMapping(getPreconditions(), subordinantTask.getPreconditions(), dominantPreconditionIdToSubordinantPreconditionIdMap, subordinantPreconditionIdToDominantPreconditionIdMap, unmatchedDominantPreconditionIds, unmatchedSubordinantPreconditionIds);

        // Every precondition of the subordinant must be dominated by a precondition of this task
        // that was paired with it.
        if(!unmatchedSubordinantPreconditionIds.isEmpty())
        {
            return null;
        }
        // Under DISJUNCT, preconditions of this task that found no partner are tolerated.
        if(Junction.CONJUNCT == getJunction() && !unmatchedDominantPreconditionIds.isEmpty())
        {
            return null;
        }

        // Working copies keep the sizes and positions of this task's lists, so TaskLocalVariableId
        // condition ids still address them. This task's own lists stay untouched.
        List<Condition> updatedPreconditions = new ArrayList<Condition>(m_preconditions);
        List<Condition> updatedPostconditions = new ArrayList<Condition>(m_postconditions);

        for(Map.Entry<Integer,Integer> entry : dominantPreconditionIdToSubordinantPreconditionIdMap.entrySet())
        {
            // Each paired precondition is replaced by the subordinant condition it was paired
            // with, so the relations below read the subordinant's values.
            updatedPreconditions.set(entry.getKey(), subordinantTask.getPreconditions().get(entry.getValue()));
        }

        // Propagate the relations until no value set changes any more
        boolean bChanged;
        // Relations are applied in set order within a pass, so a change written by one relation is
        // seen by the next one in the same pass. The loop exits only after a pass in which every
        // relation returned an empty map.
        do
        {
            bChanged = false;
            for(Relation<TaskLocalVariableId> relation : m_relations)
            {
                Map<TaskLocalVariableId, ValueSet> variableIdToCurrentValueSetMap = new LinkedHashMap<TaskLocalVariableId, ValueSet>();
                for(TaskLocalVariableId taskLocalVariableId : relation.getVariableIds())
                {
                    List<Condition> conditions = taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.PRECONDITION ? updatedPreconditions : updatedPostconditions;
                    // The attribute is looked up by name on whatever condition now sits at that
                    // index, which may be a substituted subordinant precondition.
                    ValueSet valueSet = conditions.get(taskLocalVariableId.getConditionId()).get(taskLocalVariableId.getAttributeName()).getValueSet();
                    variableIdToCurrentValueSetMap.put(taskLocalVariableId, valueSet);
                }
                Map<TaskLocalVariableId, ValueSet> variableIdToNewValueSetMap = relation.calculateChanges(variableIdToCurrentValueSetMap);
                // A null result from any relation ends the whole binding attempt, even in the
                // middle of a pass.
                if(null == variableIdToNewValueSetMap)
                {
                    return null;
                }
                for(Map.Entry<TaskLocalVariableId, ValueSet> entry : variableIdToNewValueSetMap.entrySet())
                {
                    bChanged = true;
                    TaskLocalVariableId taskLocalVariableId = entry.getKey();
                    List<Condition> conditions = taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.PRECONDITION ? updatedPreconditions : updatedPostconditions;
                    Condition condition = conditions.get(taskLocalVariableId.getConditionId());
                    // The condition returned by replaceAttribute, carrying the new value set, is
                    // stored back at the same index so later relations and passes read it.
                    Condition newCondition = condition.replaceAttribute(new AttributeImpl(taskLocalVariableId.getAttributeName(), entry.getValue()));
                    conditions.set(taskLocalVariableId.getConditionId(), newCondition);
                }
            }
        }
        while(false != bChanged);

        Map<Integer,Integer> subordinantPostconditionIdToDominantPostconditionIdMap = new LinkedHashMap<Integer, Integer>();
        Map<Integer,Integer> dominantPostconditionIdToSubordinantPostconditionIdMap = new LinkedHashMap<Integer, Integer>();
        Set<Integer> unmatchedSubordinatePostconditionIds = new LinkedHashSet<Integer>();
        Set<Integer> unmatchedDominantPostconditionIds = new LinkedHashSet<Integer>();

        // Roles swap for postconditions: each of the subordinant's postconditions must dominate
        // one of this task's updated postconditions. The result collections are therefore passed
        // in reversed order to match createMapping's parameter roles.
        createMapping(subordinantTask.getPostconditions(), new ListSet.Adapter<Condition>(updatedPostconditions), subordinantPostconditionIdToDominantPostconditionIdMap, dominantPostconditionIdToSubordinantPostconditionIdMap, unmatchedSubordinatePostconditionIds, unmatchedDominantPostconditionIds);
        // Only unpaired subordinant postconditions fail the binding; updated postconditions of
        // this task may stay unpaired.
        if(!unmatchedSubordinatePostconditionIds.isEmpty())
        {
            return null;
        }

        Set<Relation<TaskLocalVariableId>> subordinantRelations = subordinantTask.getRelations();
        // The relation sets must be the same size before each relation of this task is renamed and
        // looked up.
        if(m_relations.size() != subordinantRelations.size())
        {
            return null;
        }

        try
        {
            for(Relation<TaskLocalVariableId> relation : m_relations)
            {
                // The translator moves each variable onto the paired subordinant condition and
                // keeps its position and attribute name. Precondition ids go through the
                // precondition pairing and postcondition ids through the postcondition pairing
                // keyed by this task's index. For example, a variable on precondition 2 of this
                // task, paired with subordinant precondition 0, becomes a variable on precondition
                // 0 with the same attribute.
                Relation<TaskLocalVariableId> mappedRelation = relation.translate(new Relation.VariableIdTranslator<TaskLocalVariableId, TaskLocalVariableId>()
                {
                    public TaskLocalVariableId translateVariableId(TaskLocalVariableId taskLocalVariableId)
                    {
                        Integer conditionId;
                        if(taskLocalVariableId.getPosition() == TaskLocalVariableId.Position.PRECONDITION)
                        {
                            conditionId = dominantPreconditionIdToSubordinantPreconditionIdMap.get(taskLocalVariableId.getConditionId());
                        }
                        else
                        {
                            Assert.eq(taskLocalVariableId.getPosition(), "taskLocalVariableId.getPosition()", TaskLocalVariableId.Position.POSTCONDITION);
                            conditionId = dominantPostconditionIdToSubordinantPostconditionIdMap.get(taskLocalVariableId.getConditionId());
                        }
                        // A variable on an unpaired condition has no counterpart; the exception
                        // carries that out of the callback to the catch below.
                        if(null == conditionId)
                        {
                            throw new UnmappableConditionIdException();
                        }
                        return new TaskLocalVariableId(taskLocalVariableId.getPosition(), conditionId, taskLocalVariableId.getAttributeName());
                    }
                });
                // The renamed relation must equal one of the subordinant's relations.
                if(!subordinantRelations.contains(mappedRelation))
                {
                    return null;
                }
            }
        }
        catch(UnmappableConditionIdException ignored)
        {
            return null;
        }

        // Both maps are keyed by the subordinant's condition indices and give this task's indices.
        return new TaskBindingImpl(
            subordinantPreconditionIdToDominantPreconditionIdMap,
            subordinantPostconditionIdToDominantPostconditionIdMap
        );
    }

    /**
     * Signals an unpaired condition from inside the translate callback; calculateBindingTo catches
     * it and returns null.
     */
    private static class UnmappableConditionIdException extends RuntimeException{}

    // Pairs dominant conditions with subordinant conditions they dominate, resolving the least-linked states first
    private void createMapping(ListSet<Condition> dominantConditions, ListSet<Condition> subordinantConditions, Map<Integer, Integer> dominantConditionIdToSubordinantConditionIdMap, Map<Integer, Integer> subordinantConditionIdToDominantConditionIdMap, Set<Integer> unmatchedDominantConditionIds, Set<Integer> unmatchedSubordinantConditionIds)
    {
        // Results go into the four caller-supplied collections, which are only added to, so
        // callers pass fresh ones. Every index missing from the maps is listed in the matching
        // unmatched set.
        Require.neqNull(dominantConditions, "dominantConditions");
        Require.neqNull(subordinantConditions, "subordinantConditions");
        Require.neqNull(dominantConditionIdToSubordinantConditionIdMap, "dominantConditionIdToSubordinantConditionIdMap");
        Require.neqNull(subordinantConditionIdToDominantConditionIdMap, "subordinantConditionIdToDominantConditionIdMap");
        Require.neqNull(unmatchedDominantConditionIds, "unmatchedDominantConditionIds");
        Require.neqNull(unmatchedSubordinantConditionIds, "unmatchedSubordinantConditionIds");

        // A state exists only for a condition with at least one link; a condition that dominates
        // or is dominated by nothing gets no state and ends up unmatched. Keys compare by
        // condition and side, not by index.
        Map<ConditionId, ConditionState> conditionIdToConditionStateMap = new LinkedHashMap<ConditionId, ConditionState>();
        // Every dominant and subordinant pair is tested with isDominatorOf, so the work grows with
        // the product of the list sizes. Each hit becomes one link stored in the states at both of
        // its ends.
        for(int nDominantConditionId = 0; nDominantConditionId < dominantConditions.size(); ++nDominantConditionId)
        {
            Condition dominantCondition = dominantConditions.get(nDominantConditionId);
            ConditionId dominantConditionId = new ConditionId(nDominantConditionId, dominantCondition, true);
            ConditionState dominantConditionState = null;

            for(int nSubordinantConditionId = 0; nSubordinantConditionId < subordinantConditions.size(); ++nSubordinantConditionId)
            {
                Condition subordinantCondition = subordinantConditions.get(nSubordinantConditionId);
                if(dominantCondition.isDominatorOf(subordinantCondition))
                {
                    ConditionId subordinantConditionId = new ConditionId(nSubordinantConditionId, subordinantCondition, false);
                    Tuple2<ConditionId, ConditionId> conditionLink = new Tuple2<ConditionId, ConditionId>(dominantConditionId, subordinantConditionId);
                    if(null == dominantConditionState)
                    {
                        dominantConditionState = new ConditionState(dominantConditionId);
                        conditionIdToConditionStateMap.put(dominantConditionId, dominantConditionState);
                    }
                    dominantConditionState.m_conditionLinks.add(conditionLink);
                    ConditionState subordinantConditionState = conditionIdToConditionStateMap.get(subordinantConditionId);
                    if(null == subordinantConditionState)
                    {
                        subordinantConditionState = new ConditionState(subordinantConditionId);
                        conditionIdToConditionStateMap.put(subordinantConditionId, subordinantConditionState);
                    }
                    subordinantConditionState.m_conditionLinks.add(conditionLink);
                }
            }
        }

        // The state with the fewest remaining links is settled first, since it has the fewest
        // alternatives. Example: D0 dominates S0 and S1, while D1 dominates only S0. D1 and S1
        // each have one link, and settling either first yields D1 to S0 and D0 to S1. Taking D0 to
        // S0 first would instead leave D1 unmatched.
        PriorityQueue<ConditionState> priorityQueue = new PriorityQueue<ConditionState>(conditionIdToConditionStateMap.values());
        while(!priorityQueue.isEmpty())
        {
            ConditionState conditionState = priorityQueue.remove();
            Assert.eqFalse(conditionState.m_conditionLinks.isEmpty(), "conditionState.m_conditionLinks.isEmpty()");
            // The state's first remaining link in insertion order is taken; the loops below prune
            // the alternatives it displaces.
            Tuple2<ConditionId, ConditionId> conditionLink = conditionState.m_conditionLinks.iterator().next();
            ConditionId dominantConditionId = conditionLink.getA();
            ConditionId subordinantConditionId = conditionLink.getB();
            dominantConditionIdToSubordinantConditionIdMap.put(dominantConditionId.m_nId, subordinantConditionId.m_nId);
            subordinantConditionIdToDominantConditionIdMap.put(subordinantConditionId.m_nId, dominantConditionId.m_nId);

            ConditionState dominantConditionState = conditionIdToConditionStateMap.get(dominantConditionId);
            ConditionState subordinantConditionState = conditionIdToConditionStateMap.get(subordinantConditionId);
            // The dequeued state is one endpoint of the link; the other endpoint is pulled out of
            // the queue so it is never settled again.
            if(conditionState.equals(dominantConditionState))
            {
                boolean bWasInSet = removeExactly(priorityQueue, subordinantConditionState);
                Assert.eqTrue(bWasInSet, "bWasInSet");
            }
            else
            {
                boolean bWasInSet = removeExactly(priorityQueue, dominantConditionState);
                Assert.eqTrue(bWasInSet, "bWasInSet");
            }

            // Every other subordinant the matched dominant could have taken loses that link.
            // PriorityQueue does not reorder an element whose link count changes, so each one is
            // removed before the change and re-added after it. A state left with no links is
            // dropped for good.
            for(Tuple2<ConditionId, ConditionId> dominantConditionLink : dominantConditionState.m_conditionLinks)
            {
                ConditionState domSubordinantConditionState = conditionIdToConditionStateMap.get(dominantConditionLink.getB());
                if(!domSubordinantConditionState.equals(subordinantConditionState))
                {
                    boolean bWasInSet = removeExactly(priorityQueue, domSubordinantConditionState);
                    Assert.eqTrue(bWasInSet, "bWasInSet");
                    bWasInSet = domSubordinantConditionState.m_conditionLinks.remove(dominantConditionLink);
                    Assert.eqTrue(bWasInSet, "bWasInSet");
                    if(!domSubordinantConditionState.m_conditionLinks.isEmpty())
                    {
                        priorityQueue.add(domSubordinantConditionState);
                    }
                }
            }

            // The same pruning applies to the other dominants that could have taken the matched
            // subordinant.
            for(Tuple2<ConditionId, ConditionId> subordinantConditionLink : subordinantConditionState.m_conditionLinks)
            {
                ConditionState subDominantConditionState = conditionIdToConditionStateMap.get(subordinantConditionLink.getA());
                if(!subDominantConditionState.equals(dominantConditionState))
                {
                    boolean bWasInSet = removeExactly(priorityQueue, subDominantConditionState);
                    Assert.eqTrue(bWasInSet, "bWasInSet");
                    bWasInSet = subDominantConditionState.m_conditionLinks.remove(subordinantConditionLink);
                    Assert.eqTrue(bWasInSet, "bWasInSet");
                    if(!subDominantConditionState.m_conditionLinks.isEmpty())
                    {
                        priorityQueue.add(subDominantConditionState);
                    }
                }
            }
        }
        // Indices absent from the maps, including conditions that had no links at all, are
        // reported as unmatched.
        for(int nIndex = 0; nIndex < dominantConditions.size(); ++nIndex)
        {
            if(!dominantConditionIdToSubordinantConditionIdMap.containsKey(nIndex))
            {
                unmatchedDominantConditionIds.add(nIndex);
            }
        }
        for(int nIndex = 0; nIndex < subordinantConditions.size(); ++nIndex)
        {
            if(!subordinantConditionIdToDominantConditionIdMap.containsKey(nIndex))
            {
                unmatchedSubordinantConditionIds.add(nIndex);
            }
        }
    }

    /**
     * Removes the first queued element equal to conditionState and reports whether it was found.
     * ConditionState does not override equals, so only that very object matches.
     */
    private boolean removeExactly(PriorityQueue<ConditionState> priorityQueue, ConditionState conditionState)
    {
        Require.neqNull(priorityQueue, "priorityQueue");
        Require.neqNull(conditionState, "conditionState");
        Iterator<ConditionState> itr = priorityQueue.iterator();
        while(itr.hasNext())
        {
            if(conditionState.equals(itr.next()))
            {
                itr.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Holds a condition from one side of the matching plus the links still open to it. compareTo
     * orders by link count, fewest first. Ties compare equal, so the queue picks among them in no
     * stated order.
     */
    private static class ConditionState implements Comparable<ConditionState>
    {
        public final ConditionId m_conditionId;
        /**
         * Each link is a (dominant, subordinant) tuple held by the states at both of its ends;
         * insertion order decides which link a dequeued state takes.
         */
        public final Set<Tuple2<ConditionId, ConditionId>> m_conditionLinks = new LinkedHashSet<Tuple2<ConditionId, ConditionId>>();

        public ConditionState(ConditionId conditionId)
        {
            m_conditionId = conditionId;
        }

        public int compareTo(ConditionState conditionState)
        {
            int nLeft = m_conditionLinks.size();
            int nRight = conditionState.m_conditionLinks.size();
            if(nLeft < nRight)
            {
                return -1;
            }
            else if(nLeft > nRight)
            {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString()
        {
            return "{State " + m_conditionId + " " + m_conditionLinks + "}";
        }
    }

    /**
     * Identifies a condition by its index in its list, the condition itself and the side of the
     * matching it belongs to.
     */
    private static class ConditionId
    {
        public final int m_nId;
        public final Condition m_condition;
        public final boolean m_bIsDominant;

        public ConditionId(int nId, Condition condition, boolean bIsDominant)
        {
            m_nId = nId;
            m_condition = condition;
            m_bIsDominant = bIsDominant;
        }

        /**
         * m_nId is left out of equals and hashCode, so ConditionIds for equal conditions on the
         * same side are equal whatever their indices.
         */
        @Override
        public boolean equals(Object that)
        {
            if(this == that) return true;
            if(that == null || getClass() != that.getClass()) return false;
            ConditionId conditionId = (ConditionId) that;
            if(m_bIsDominant != conditionId.m_bIsDominant) return false;
            if(!m_condition.equals(conditionId.m_condition)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = m_condition.hashCode();
            result = 31 * result + (m_bIsDominant ? 1 : 0);
            return result;
        }

        @Override
        public String toString()
        {
            return "{" + (m_bIsDominant ? "dom" : "sub") + " " + m_condition.toCompactString() + "}";
        }
    }
}
