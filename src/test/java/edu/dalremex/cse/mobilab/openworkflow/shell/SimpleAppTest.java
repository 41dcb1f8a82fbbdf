package edu.dalremex.cse.mobilab.openworkflow.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.ProgramRunner;

/**
 * SimpleApp with no role builds the chair, librarian and professor hosts in one process and,
 * after four seconds, the professor's problem "Idea For Class" to "Class Registered".
 */
public class SimpleAppTest
{
    @Test
    public void allocatesProblemFromTaskAvailability() throws Exception
    {
        try (ProgramRunner simpleApp = new ProgramRunner(ProgramRunner.javaCommand(SimpleApp.class))) {
            assertTrue(simpleApp.output(), simpleApp.awaitLines("WorkflowManagerImpl2: Allocation complete.", 1, 60000));
            assertEquals(simpleApp.output(), 3, simpleApp.countLines("WorkflowManagerImpl2: Allocation request completed with status SUCCEEDED"));
        }
    }

    @Test
    public void allocatesProblemByAuction() throws Exception
    {
        try (ProgramRunner simpleApp = new ProgramRunner(ProgramRunner.javaCommand(SimpleApp.class, "-v1"))) {
            // One worker is allocated officially for each of the three tasks of the workflow.
            assertTrue(simpleApp.output(), simpleApp.awaitLines("AuctionManagerImpl: Officially allocating worker", 3, 60000));
            assertTrue(simpleApp.output(), simpleApp.output().contains("Meaning:[Register Class]"));
        }
    }
}
