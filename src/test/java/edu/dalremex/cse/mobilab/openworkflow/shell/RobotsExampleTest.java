/*
 * Reads the bundled robots example workflow and checks two things. First, its tasks, chained
 * through their condition meanings, lead from "Legos" to "Finished Robot". Second,
 * AppUtil.addServices with a shared seed gives three hosts one service per task between them, with
 * no name repeated.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;
import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlUtil;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

public class RobotsExampleTest
{
    /** Reads the example as DemoApp -robots does: lines joined, each child of the root a task. */
    private static List<Task> readExample() throws Exception
    {
        try (InputStream inputStream = DemoApp.class.getResourceAsStream("resources/mindstormsConstructionExample2.xml")) {
            // \R matches any line break, so the whole file becomes one line before it is parsed.
            String sXml = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\R", "");
            List<Task> tasks = new LinkedList<Task>();
            SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
            // Each child of the root becomes one task, in document order.
            for (Element taskElement : XmlUtil.xmlStringToElement(sXml).getChildren())
                tasks.add(simpleXmlSerializer.deserializeTask(taskElement));
            return tasks;
        }
    }

    @Test
    public void tasksChainFromLegosToTheRobot() throws Exception
    {
        List<Task> tasks = readExample();
        // Holds every condition meaning reached so far, starting from "Legos".
        Set<String> reached = new HashSet<String>();
        reached.add("Legos");
        // Repeats whole passes until a pass adds no new meaning; this always ends, because the set
        // only grows and the tasks have finitely many postconditions.
        for (boolean bProgress = true; bProgress; ) {
            bProgress = false;
            for (Task task : tasks) {
                boolean bReady = true;
                for (Condition condition : task.getPreconditions())
                    bReady &= reached.contains(Attributes.getMeaning(condition));
                if (bReady)
                    for (Condition condition : task.getPostconditions())
                        bProgress |= reached.add(Attributes.getMeaning(condition));
            }
        }
        assertTrue(reached.toString(), reached.contains("Finished Robot"));
    }

    /** Hosts that use the same seed split the services among themselves without overlap. */
    @Test
    public void hostsShareTheServicesOut() throws Exception
    {
        Task[] tasks = readExample().toArray(new Task[0]);
        Set<String> services = new HashSet<String>();
        int nServices = 0;
        for (int nHostId = 1; nHostId <= 3; nHostId++) {
            InMemoryPersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
            // Seed 7 and host count 3 are the same for all hosts; only the host id changes, and
            // each host writes into its own provider.
            AppUtil.addServices(persistenceProvider, tasks, 7, nHostId, 3);
            for (Element serviceElement : persistenceProvider.loadXmlByName("servicestore").getChildren()) {
                services.add(serviceElement.getAttributeValue("Name"));
                nServices++;
            }
        }
        // Both counts must equal the number of tasks: with six tasks, the hosts must produce six
        // services with six different names.
        assertEquals(tasks.length, nServices);
        assertEquals(tasks.length, services.size());
    }
}
