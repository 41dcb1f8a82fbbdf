package edu.dalremex.cse.mobilab.openworkflow.shell;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.ProgramRunner;

/**
 * The three SimpleApp roles as three processes over sockets, inside a network namespace of their
 * own (scripts/isolated-network, as the README starts them), so that no beacon leaves it.
 */
public class SimpleAppRolesTest
{
    private static String shellWords(List<String> words)
    {
        return words.stream().map(sWord -> "'" + sWord.replace("'", "'\\''") + "'").collect(Collectors.joining(" "));
    }

    @Test
    public void professorAllocatesAcrossProcesses() throws Exception
    {
        String sScript = shellWords(ProgramRunner.javaCommand(SimpleApp.class, "-role", "chair")) + " >/dev/null 2>&1 & "
            + shellWords(ProgramRunner.javaCommand(SimpleApp.class, "-role", "lib")) + " >/dev/null 2>&1 & "
            + shellWords(ProgramRunner.javaCommand(SimpleApp.class, "-role", "prof")) + "; wait";
        try (ProgramRunner roles = new ProgramRunner(Arrays.asList("scripts/isolated-network", "bash", "-c", sScript))) {
            assertTrue(roles.output(), roles.awaitLines("WorkflowManagerImpl2: Allocation complete.", 1, 60000));
            // The tasks went to hosts in the other processes.
            assertTrue(roles.output(), roles.output().contains("Allocation request completed with status SUCCEEDED for {AllocatableTask {Task contract:{Cond Junction:[DISJUNCT] Meaning:[Approve Class]}"));
            assertTrue(roles.output(), roles.output().contains("hostId:{HostId \"DepartmentChairHost\"}"));
        }
    }
}
