/*
 * Builds supergraphs from the emergency-response conditions and tasks and checks them three ways:
 * whether isSolvable holds, what a stepwise EnumerationSearch ends with, and how many final
 * partial condition nodes are left after bins merge. The condition and task helpers turn meanings,
 * value lists and arrays into ConditionImpl and TaskImpl objects. The supergraph helper seeds
 * every problem with the same three initial conditions and adds all seven tasks in host order. The
 * later tests instead build small specifications by hand and call isSolvable after each added
 * task, so the order of the add calls is part of what they check.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AttributeImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.EqualsRelation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Relation;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Specification;
import edu.dalremex.cse.mobilab.openworkflow.workflow.SpecificationImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskLocalVariableId;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Types;

/**
 * The emergency response example's conditions and tasks, as EmergencyResponseSimpleApp gives
 * them to its aero, bio, officer and chief hosts. Their conditions with several values make the
 * supergraph merge condition bins.
 */
public class SupergraphImplTest
{
    /**
     * The static condition objects are shared by every test and used both as initial conditions
     * and as task pre- or postconditions, so the same instance appears on both sides.
     */
    private static final Condition WIND_TUNNEL_ON = Attributes.getConditionWithMeaning("Wind Tunnel On");
    private static final Condition MAGNET_ON = Attributes.getConditionWithMeaning("Magnet On");
    /**
     * The only initial condition with two values; Perform Head Count takes it as its precondition.
     */
    private static final Condition AT_ASSEMBLY_POINT_ANY = condition("At Assembly Point", "Location", "South Assembly Point", "North Assembly Point");
    private static final Condition RESPONSE_COMPLETE = Attributes.getConditionWithMeaning("Response Complete");

    /**
     * The meaning becomes its own attribute beside a single string attribute holding all given
     * values; one value gives a plain condition, several give one multi-valued condition such as
     * "Aeronautics, Biology".
     */
    private static Condition condition(String sMeaning, String sName, Object... values)
    {
        return new ConditionImpl(Attributes.makeMeaningAttribute(sMeaning), new AttributeImpl(sName, Types.STRING, values));
    }

    /**
     * The arrays become sets, so a duplicate condition in one array counts once; the relation
     * varargs are generic, which is why callers carry an unchecked warning suppression.
     */
    private static Task task(String sMeaning, Junction junction, Condition[] pre, Condition[] post, Relation<TaskLocalVariableId>... relations)
    {
        return new TaskImpl(Attributes.getContractConditionWithMeaning(sMeaning, junction),
                CollectionUtil.setFromArray(pre), CollectionUtil.setFromArray(post), CollectionUtil.setFromArray(relations));
    }

    /** The hosts' tasks in the order of the hosts: aero, bio, officer, chief. */
    @SuppressWarnings("unchecked")
    private static List<Task> emergencyTasks()
    {
        // These three are made fresh on each call but each is reused inside the list, so it links
        // one task's postcondition to the next task's precondition: for example, Power Down Wind
        // Tunnel posts windTunnelOff and the Aeronautics checklist requires it.
        Condition windTunnelOff = Attributes.getConditionWithMeaning("Wind Tunnel Off");
        Condition magnetOff = Attributes.getConditionWithMeaning("Magnet Off");
        // Head Count Complete has no department value, so the officer's checklist can use it for
        // either department.
        Condition headCountComplete = Attributes.getConditionWithMeaning("Head Count Complete");
        // Seven tasks: two per department host (power down, then checklist), then the officer's
        // head count and common checklist, then the chief's check. The officer's EqualsRelation
        // ties the Department of precondition index 1 to that of postcondition index 0, so the
        // department the task reports must match the department-specific completion it consumed.
        return CollectionUtil.listFromArray(
            task("Power Down Wind Tunnel", Junction.DISJUNCT, new Condition[] {WIND_TUNNEL_ON}, new Condition[] {windTunnelOff}),
            task("Check Aeronautics Department Specific Checklist", Junction.CONJUNCT, new Condition[] {windTunnelOff},
                 new Condition[] {condition("Department Specific Response Complete", "Department", "Aeronautics")}),
            task("Quench MRI Magnet", Junction.DISJUNCT, new Condition[] {MAGNET_ON}, new Condition[] {magnetOff}),
            task("Check Biology Department Specific Checklist", Junction.CONJUNCT, new Condition[] {magnetOff},
                 new Condition[] {condition("Department Specific Response Complete", "Department", "Biology")}),
            task("Perform Head Count", Junction.DISJUNCT, new Condition[] {AT_ASSEMBLY_POINT_ANY}, new Condition[] {headCountComplete}),
            task("Check Common Department Response Checklist", Junction.CONJUNCT,
                 new Condition[] {headCountComplete, condition("Department Specific Response Complete", "Department", "Aeronautics", "Biology")},
                 new Condition[] {condition("Department Responded", "Department", "Aeronautics", "Biology")},
                 new EqualsRelation<TaskLocalVariableId>(
                     new TaskLocalVariableId(TaskLocalVariableId.Position.PRECONDITION, 1, "Department"),
                     new TaskLocalVariableId(TaskLocalVariableId.Position.POSTCONDITION, 0, "Department"))),
            task("Check All Departments", Junction.CONJUNCT,
                 new Condition[] {condition("Department Responded", "Department", "Aeronautics"), condition("Department Responded", "Department", "Biology")},
                 new Condition[] {RESPONSE_COMPLETE}));
    }

    /** Builds the supergraph of every host's tasks for a problem, as WorkflowManagerImpl2 does. */
    private static SupergraphImpl supergraph(Condition... goals)
    {
        // Only the goals change between calls; the initial state is always wind tunnel on, any
        // assembly point and magnet on, with no relations.
        SupergraphImpl supergraph = new SupergraphImpl(new SpecificationImpl(
                CollectionUtil.setFromArray(WIND_TUNNEL_ON, AT_ASSEMBLY_POINT_ANY, MAGNET_ON),
                CollectionUtil.setFromArray(goals), Specification.NO_RELATIONS));
        // Each addTask call gets its own two empty node-id sets, so nothing one call puts in them
        // is seen by another task.
        for (Task task : emergencyTasks())
            supergraph.addTask(task, new LinkedHashSet<NodeId>(), new LinkedHashSet<NodeId>());
        return supergraph;
    }

    /** Runs the search as WorkflowManagerImpl2 does: step by step until it is no longer incomplete. */
    private static Search.Result search(SupergraphImpl supergraph)
    {
        // Uses the search's default depth and iteration limits, so a search that hits them ends
        // with whatever result the search reports for that case.
        Search search = new EnumerationSearch(supergraph, EnumerationSearch.DEFAULT_MAX_DEPTH, EnumerationSearch.DEFAULT_MAX_ITERATIONS);
        Search.Result result;
        // The loop body is empty: each search() call does one step, and the assignment keeps the
        // first result that is not INCOMPLETE.
        while (Search.Result.INCOMPLETE == (result = search.search()))
            ;
        return result;
    }

    /**
     * Traced chain: Power Down Wind Tunnel, then the Aeronautics checklist, then Perform Head
     * Count from the initial assembly-point condition; the officer's checklist then posts
     * Department Responded with Aeronautics.
     */
    @Test
    public void oneDepartmentsResponseIsAnswered()
    {
        SupergraphImpl supergraph = supergraph(condition("Department Responded", "Department", "Aeronautics"));
        assertTrue(supergraph.isSolvable());
        assertEquals(Search.Result.ANSWER, search(supergraph));
    }

    /** Needs the officer's checklist once for each department; the search takes a task once. */
    @Test
    public void completeResponseEndsWithNoAnswer()
    {
        SupergraphImpl supergraph = supergraph(RESPONSE_COMPLETE);
        // The supergraph alone does not rule this goal out; only the search, which must find both
        // department responses, ends without an answer.
        assertTrue(supergraph.isSolvable());
        assertEquals(Search.Result.NO_ANSWER, search(supergraph));
    }

    /** The two goals fall into one bin once the officer's task is added. */
    @Test
    public void goalsMergedIntoOneBinStaySolvable()
    {
        // Two goals that differ only in their Department value; before any task they are separate,
        // and the officer's two-valued postcondition is what joins them.
        SupergraphImpl supergraph = supergraph(condition("Department Responded", "Department", "Aeronautics"),
                                               condition("Department Responded", "Department", "Biology"));
        assertTrue(supergraph.isSolvable());
        assertEquals(1, supergraph.getFinalPartialConditionNodeIds().size());
    }

    /**
     * Adds one task with fresh empty node-id sets, so the caller can assert after each addition.
     */
    private static void add(SupergraphImpl supergraph, Task task)
    {
        supergraph.addTask(task, new LinkedHashSet<NodeId>(), new LinkedHashSet<NodeId>());
    }

    /**
     * Index 0 is Aeronautics, 1 is Biology and 2 is the two-valued condition that covers both.
     */
    private static Condition[] departments(String sMeaning)
    {
        return new Condition[] {condition(sMeaning, "Department", "Aeronautics"), condition(sMeaning, "Department", "Biology"),
                                condition(sMeaning, "Department", "Aeronautics", "Biology")};
    }

    /**
     * Bins that merge while conditions are translated: among the goals, among one task's
     * postconditions, and between a task's postcondition and its own preconditions.
     */
    @Test
    public void binsMergedWhileConditionsAreTranslated()
    {
        Condition[] responded = departments("Department Responded");
        Condition[] specific = departments("Department Specific Response Complete");
        SupergraphImpl supergraph = new SupergraphImpl(new SpecificationImpl(
                CollectionUtil.setFromArray(WIND_TUNNEL_ON), CollectionUtil.setFromArray(responded), Specification.NO_RELATIONS));
        // The three goals already share one bin before any task is added, because the two-valued
        // goal covers both single ones.
        assertEquals(1, supergraph.getFinalPartialConditionNodeIds().size());
        // Its three postconditions overlap in the same way, which merges bins inside one task's
        // postconditions.
        add(supergraph, task("Check Departments", Junction.CONJUNCT, new Condition[] {WIND_TUNNEL_ON}, specific));
        // Consumes the two-valued specific condition and posts the two-valued responded goal,
        // linking the merged postcondition bin to the merged goal bin.
        add(supergraph, task("Report Departments", Junction.CONJUNCT, new Condition[] {specific[2]}, new Condition[] {responded[2]}));
        assertTrue(supergraph.isSolvable());
        // Its postcondition covers both locations it requires, so the postcondition bin merges
        // with the task's own preconditions.
        add(supergraph, task("Gather", Junction.CONJUNCT,
                new Condition[] {condition("At Assembly Point", "Location", "North Assembly Point"),
                                 condition("At Assembly Point", "Location", "South Assembly Point")},
                new Condition[] {AT_ASSEMBLY_POINT_ANY}));
        assertTrue(supergraph.isSolvable());
    }

    /** A merge onto a bin that is already green gives the removed bin's task a green parent. */
    @Test
    public void mergeOntoAGreenBinColorsTheMovedTask()
    {
        Condition[] responded = departments("Department Responded");
        SupergraphImpl supergraph = new SupergraphImpl(new SpecificationImpl(
                CollectionUtil.setFromArray(responded[0], WIND_TUNNEL_ON), CollectionUtil.setFromArray(RESPONSE_COMPLETE),
                Specification.NO_RELATIONS));
        // Requires the Biology response, which is not in the initial state, so nothing yet makes
        // the goal reachable.
        add(supergraph, task("Check All Departments", Junction.CONJUNCT, new Condition[] {responded[1]}, new Condition[] {RESPONSE_COMPLETE}));
        assertFalse(supergraph.isSolvable());
        // Responding for both departments overlaps the initial Aeronautics response, so its bin
        // merges onto the green initial bin; the Biology precondition of the earlier task then
        // lies in a green bin.
        add(supergraph, task("Respond", Junction.CONJUNCT, new Condition[] {WIND_TUNNEL_ON}, new Condition[] {responded[2]}));
        assertTrue(supergraph.isSolvable());
    }
}
