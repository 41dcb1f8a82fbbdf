/*
 * Static helpers that set up a simulation: a simulation clock starting at a fixed time, and XML
 * stores of services and workflow fragments built from a task array and saved through a
 * PersistenceProvider. addServices and addFragments both split the tasks into contiguous slices by
 * a 1-based host id, with the last host taking the remainder, so each host builds its own share.
 * addServices first shuffles a copy with a seeded Random, so hosts given the same seed slice the
 * same permutation. Times are parsed in a fixed simulation time zone rather than the machine
 * default.
 */
package edu.dalremex.cse.mobilab.openworkflow.shell;

import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.service.GenericUiService;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeDriver;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Condition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.jdom2.Element;

public class AppUtil {

    /**
     * Every simulation time in this class is parsed in this zone, so results do not depend on the
     * host's default time zone.
     */
    public static TimeZone getSimulationTimeZone() {
        return TimeZone.getTimeZone("America/Chicago");
    }

    public static SimulationTimeNotifier setUpSimulationTimeNotifier(Executor executor, ThreadChecker threadChecker, boolean bFixedStart) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = AppUtil.getSimulationTimeZone();
        dateFormat.setTimeZone(timeZone);
        long nTimeA = parseTime(dateFormat, "2009-03-01 08:00:00");
        // When bFixedStart is true the second bound is the current wall-clock time; otherwise it
        // is a second fixed literal.
        long nTimeB = bFixedStart ? System.currentTimeMillis() : parseTime(dateFormat, "2009-08-06 01:00:00");
        // The notifier starts one millisecond before nTimeA, the first time passed to the driver.
        final SimulationTimeNotifier simulationTimeNotifier = new SimulationTimeNotifier(new TimeImpl(nTimeA - 1), threadChecker);
        SimulationTimeDriver simulationTimeDriver = new SimulationTimeDriver(
                nTimeA,
                nTimeB,
                2 * 60,
                500,
                executor
        );
        simulationTimeDriver.addListener(simulationTimeNotifier);
        simulationTimeDriver.start();
        return simulationTimeNotifier;
    }

    /**
     * Turns a checked ParseException into the exception returned by Assert.exceptionNeverCaught.
     * Callers in this class pass only fixed literals in the pattern's layout.
     */
    public static long parseTime(DateFormat dateFormat, String sTime) {
        try {
            return dateFormat.parse(sTime).getTime();
        } catch (ParseException e) {
            throw Assert.exceptionNeverCaught(e);
        }
    }

    public static void addServices(PersistenceProvider persistenceProvider, Task[] tasks, int nSeed, int nHostId, int nMaxHostId) {

        // Shuffling a clone leaves the caller's array in its original order. The same nSeed gives
        // the same order on every host.
        tasks = tasks.clone();
        CollectionUtil.shuffle(tasks, new Random(nSeed));

        // With 10 tasks and nMaxHostId 3, nLength is 3: host 1 takes indices 0-2, host 2 takes
        // 3-5, and host 3, being last, takes 6-9 (length 10 - 6 = 4). With more hosts than tasks,
        // every slice but the last is empty. An nMaxHostId of 0 throws ArithmeticException.
        int nLength = tasks.length / nMaxHostId;
        int nOffset = (nHostId - 1) * nLength;
        if (nHostId == nMaxHostId) {
            nLength = tasks.length - nOffset;
        }

        Element serviceStoreRootElement = new Element("Services");
        SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
        for (int nIndex = 0; nIndex < nLength; ++nIndex) {
            Task task = tasks[nOffset + nIndex];

            Element serviceElement = new Element("Service");
            // Each Service element carries a name taken from the contract's meaning, the
            // serialized task, and GenericUiService as its Java class, followed by the
            // ConfigurationData block.
            serviceElement.setAttribute("Name", Attributes.getMeaning(task.getContract()) + " Service");
            serviceElement.addContent(simpleXmlSerializer.serializeTask(task));
            serviceElement.setAttribute("JavaClass", GenericUiService.class.getName());
            {
                Element configurationDataElement = new Element("ConfigurationData");
                serviceElement.addContent(configurationDataElement);
                {

                    Element configElement = new Element("Config");
                    configurationDataElement.addContent(configElement);
                    {
                        configElement.setAttribute("Title", Attributes.getMeaning(task.getContract()));

                        Element inputMessageElement = new Element("Message");
                        inputMessageElement.setAttribute("Text", "INPUTS:");
                        configElement.addContent(inputMessageElement);

                        // Inputs are numbered from 0 within each task. Each Input's Replaces
                        // placeholder, such as $INPUT_0$, also appears in the Message text that
                        // follows it.
                        int nInputId = 0;
                        for (Condition condition : task.getPreconditions()) {
                            Element inputElement = new Element("Input");
                            inputElement.setAttribute("Id", Integer.toString(nInputId));
                            inputElement.setAttribute("Replaces", "$INPUT_" + nInputId + "$");
                            configElement.addContent(inputElement);

                            Element messageElement = new Element("Message");
                            messageElement.setAttribute("Text", Attributes.getMeaning(condition) + ": \"$INPUT_" + nInputId + "$\"");
                            configElement.addContent(messageElement);
                            ++nInputId;
                        }

                        // A Message with empty text separates the inputs list from the OUTPUTS
                        // heading.
                        inputMessageElement = new Element("Message");
                        inputMessageElement.setAttribute("Text", "");
                        configElement.addContent(inputMessageElement);

                        inputMessageElement = new Element("Message");
                        inputMessageElement.setAttribute("Text", "OUTPUTS:");
                        configElement.addContent(inputMessageElement);

                        // Outputs are numbered from 0 within each task. Each Output and its
                        // TextArea share the same Id and the same default Value text.
                        int nOutputId = 0;
                        for (Condition condition : task.getPostconditions()) {
                            Element outputElement = new Element("Output");
                            outputElement.setAttribute("Id", Integer.toString(nOutputId));
                            outputElement.setAttribute("Value", "A " + Attributes.getMeaning(condition) + " value.");
                            configElement.addContent(outputElement);

                            Element messageElement = new Element("Message");
                            messageElement.setAttribute("Text", Attributes.getMeaning(condition) + ":");
                            configElement.addContent(messageElement);

                            Element textAreaElement = new Element("TextArea");
                            textAreaElement.setAttribute("Id", Integer.toString(nOutputId));
                            textAreaElement.setAttribute("Value", "A " + Attributes.getMeaning(condition) + " value.");
                            configElement.addContent(textAreaElement);

                            ++nOutputId;
                        }

                        Element buttonElement = new Element("Button");
                        buttonElement.setAttribute("Text", "OK");
                        configElement.addContent(buttonElement);
                    }
                }
            }
            serviceStoreRootElement.addContent(serviceElement);
        }
        // The whole store is passed under the name "servicestore" in one call, after every Service
        // element has been built.
        persistenceProvider.saveXmlByName("servicestore", serviceStoreRootElement);
    }

    public static void addFragments(PersistenceProvider persistenceProvider, Task[] tasks, int nHostId, int nMaxHostId) {

        // Uses the same slicing as addServices but over the array in the caller's order, with no
        // shuffle. The tasks a host gets here therefore need not match the tasks behind its
        // services.
        int nLength = tasks.length / nMaxHostId;
        int nOffset = (nHostId - 1) * nLength;
        if (nHostId == nMaxHostId) {
            nLength = tasks.length - nOffset;
        }

        Element fragmentStoreRootElement = new Element("Fragments");
        SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
        for (int nIndex = 0; nIndex < nLength; ++nIndex) {
            // Each task in the slice is wrapped as a FragmentImpl and serialized into its own
            // child of the Fragments root.
            Fragment fragment = new FragmentImpl(tasks[nOffset + nIndex]);
            Element element = simpleXmlSerializer.serializeFragment(fragment);
            fragmentStoreRootElement.addContent(element);
        }
        persistenceProvider.saveXmlByName("fragmentstore", fragmentStoreRootElement);
    }
}
