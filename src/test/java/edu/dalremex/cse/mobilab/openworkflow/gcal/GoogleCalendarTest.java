/*
 * Tests a host's Google Calendar sync end to end against a separate calendar server process,
 * started once for the class on a free local port. login() and request() talk to that server
 * directly over HTTP as another client of the same account, so the test can post events and read
 * the write calendar without going through the code under test. The one test builds a SimpleHost
 * on a single queued executor, logs in through the tab's Swing fields, and then checks each sync
 * direction in turn. Schedule calls run on the executor and UI calls on the event thread, and
 * awaitTrue polls because every sync finishes asynchronously.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdom2.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.ProgramRunner;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.SingleProcessCommProxy;
import edu.dalremex.cse.mobilab.openworkflow.gcal.ui.GoogleCalendarTab;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SampleLocations;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SimpleInternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriodImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.AppUtil;
import edu.dalremex.cse.mobilab.openworkflow.shell.InMemoryPersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.SimpleHost;
import edu.dalremex.cse.mobilab.openworkflow.util.SimulationTimeNotifier;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConditionPartition;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowAllocationHelperImpl;

/**
 * A host's Google Calendar, as SimpleHost builds it, and its tab's login, against the calendar
 * stand-in in stubs/, which the test starts as the README does.
 */
public class GoogleCalendarTest
{
    /**
     * The tab logs in as this account and events are posted to this account's feed, so both sides
     * see the same calendars.
     */
    private static final String USER = "user@example.com";
    private static ProgramRunner ms_standIn;
    /**
     * Base URL of the server, set before any test runs and used for every direct request.
     */
    private static String ms_sServer;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        int nPort;
        // Port 0 makes the OS pick a free port, and the socket is closed at the end of the try so
        // that the child process can bind that port itself.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            nPort = serverSocket.getLocalPort();
        }
        // Runs the server's single source file with the launcher of the JDK that runs the tests.
        ms_standIn = new ProgramRunner(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "stubs/GoogleCalendarStandIn.java", Integer.toString(nPort)));
        // Waits up to 30 s for one "listening" line, and on failure reports the process output so
        // far.
        assertTrue(ms_standIn.output(), ms_standIn.awaitLines("listening", 1, 30000));
        ms_sServer = "http://127.0.0.1:" + nPort;
        // Read once, when GoogleCalendar is first used.
        System.setProperty("openworkflow.gcal.server", ms_sServer);
    }

    /**
     * Runs once after every test in the class, so a single server process serves the whole class.
     */
    @AfterClass
    public static void stopStandIn() throws InterruptedException
    {
        ms_standIn.close();
    }

    /** A ClientLogin token, as another client of the same account gets it. */
    private static String login() throws IOException
    {
        // The body is form-urlencoded, so "@" in the email is sent as %40.
        String sReply = request("POST", ms_sServer + "/accounts/ClientLogin", null,
            "Email=" + USER.replace("@", "%40") + "&Passwd=secret&service=cl");
        // Keeps everything after the first "Auth=" (5 characters) and trims the trailing line
        // break.
        return sReply.substring(sReply.indexOf("Auth=") + 5).trim();
    }

    /**
     * Sends one request, with the token in a GoogleLogin header when given and a body when given,
     * and returns the reply body as UTF-8 text.
     */
    private static String request(String sMethod, String sUrl, String sToken, String sBody) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(sUrl).openConnection();
        connection.setRequestMethod(sMethod);
        if (null != sToken)
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + sToken);
        if (null != sBody) {
            connection.setDoOutput(true);
            // A body that starts with "<" is sent as an Atom entry; any other body is sent as form
            // fields, as login() does.
            connection.setRequestProperty("Content-Type", sBody.startsWith("<") ? "application/atom+xml" : "application/x-www-form-urlencoded");
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(sBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws an IOException here for an error status, so a failed request
        // becomes an exception rather than error text.
        try (InputStream inputStream = connection.getInputStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Checks the condition every 100 ms and fails with sWhat once 30 s pass while it is still
     * false.
     */
    private static void awaitTrue(String sWhat, Supplier<Boolean> condition) throws InterruptedException
    {
        long nEnd = System.currentTimeMillis() + 30000;
        while (!condition.get()) {
            assertTrue(sWhat, System.currentTimeMillis() < nEnd);
            Thread.sleep(100);
        }
    }

    /**
     * Depth-first in component order; returns the first component of the type, whether a direct
     * child or nested in child containers, and null if there is none.
     */
    private static <T extends Component> T find(Container container, Class<T> type)
    {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (null != found)
                    return found;
            }
        }
        return null;
    }

    private static String logInThroughTab(GoogleCalendarTab tab, String sPassword) throws Exception
    {
        JTextArea status = find(tab, JTextArea.class);
        // Fields are filled and the status is cleared on the event thread before the login runs,
        // so a result left by an earlier call cannot end the wait below.
        SwingUtilities.invokeAndWait(() -> {
            find(tab, JTextField.class).setText(USER);
            find(tab, JPasswordField.class).setText(sPassword);
            status.setText("");
            // Calls the tab's handler directly with a null event instead of simulating a click.
            tab.actionPerformed(null);
        });
        // Only these two texts end the wait; any other status keeps polling until the 30 s limit.
        awaitTrue("No login result.", () -> status.getText().equals("Connected!") || status.getText().equals("Authentication Error"));
        return status.getText();
    }

    @Test
    public void syncsEventsAndCommitmentsWithTheServer() throws Exception
    {
        // This single queued thread is the host's thread, and the thread checker is bound to it,
        // so the schedule calls below are all passed through executor.execute.
        Executor executor = new SingleThreadQueuedExecutor("Host");
        ThreadChecker threadChecker = ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executor);
        SimulationTimeNotifier timeNotifier = AppUtil.setUpSimulationTimeNotifier(executor, threadChecker, true);
        InMemoryPersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
        // The provider needs travel routes and empty fragment and service stores before SimpleHost
        // reads them.
        SampleLocations.addToTravelRouteStore(persistenceProvider);
        persistenceProvider.saveXmlByName("fragmentstore", new Element("Fragments"));
        persistenceProvider.saveXmlByName("servicestore", new Element("Services"));
        SimpleHost host = new SimpleHost(persistenceProvider, new SingleProcessCommProxy(executor), timeNotifier, timeNotifier,
            executor, threadChecker, Logger.getLogger("Host"), new HostIdImpl("Host"), SimpleHost.VERSION_2,
            SimpleHost.NO_UI, SimpleHost.FULL_UI, "Host", new WorkflowAllocationHelperImpl(timeNotifier, true, SampleLocations.ALL),
            new ConditionPartition(java.util.Collections.emptySet()), java.util.Collections.emptySet(), java.util.Collections.emptySet(),
            SampleLocations.SAINT_LOUIS);
        GoogleCalendar googleCalendar = host.getGoogleCalendar();
        ScheduleManager scheduleManager = host.getScheduleManager();
        BlockingQueue<ScheduleManager.ExternalCommitment> externalCommitments = new LinkedBlockingQueue<>();
        // The subscription is made on the host's thread, and callbacks with a null new commitment
        // are not queued.
        executor.execute(() -> scheduleManager.subscribeExternalCommitments((oldCommitment, newCommitment) -> {
            if (null != newCommitment)
                externalCommitments.add(newCommitment);
        }));

        GoogleCalendarTab tab = new GoogleCalendarTab(googleCalendar, executor, threadChecker, new ThreadedCalendarIOImpl(Logger.getLogger("Tab")));
        // getComponent builds the tab's Swing components on the event thread before find searches
        // them.
        SwingUtilities.invokeAndWait(tab::getComponent);
        // An empty password must fail first; "secret" is the same password login() uses.
        assertEquals("Authentication Error", logInThroughTab(tab, ""));
        assertEquals("Connected!", logInThroughTab(tab, "secret"));

        // The write calendar is created, apart from the calendars that are read.
        String sToken = login();
        // The host creates the write calendar after login, and its URL is then read directly with
        // the token.
        awaitTrue("No write calendar.", () -> null != googleCalendar.getCalendarToWrite());
        String sWriteCalendar = googleCalendar.getCalendarToWrite();
        // The account's own calendars must include one titled OpenWorkflow.
        assertTrue(request("GET", ms_sServer + "/calendar/feeds/default/owncalendars/full", sToken, null).contains(">OpenWorkflow<"));

        // An event of a ticked calendar becomes an external commitment.
        awaitTrue("The primary calendar is not read.", () -> googleCalendar.getCalendarReadProperties().size() == 1);
        // Posts a one-hour event, 15:00 to 16:00 UTC on 2009-03-02 in Chicago, to the account's
        // private feed.
        request("POST", ms_sServer + "/calendar/feeds/" + USER + "/private/full", sToken,
            "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'><title type='text'>Dentist</title>"
                + "<gd:when startTime='2009-03-02T15:00:00.000Z' endTime='2009-03-02T16:00:00.000Z'/><gd:where valueString='Chicago'/></entry>");
        // Makes the host sync now rather than on its own schedule.
        googleCalendar.forceSync();
        ScheduleManager.ExternalCommitment external = externalCommitments.poll(30, TimeUnit.SECONDS);
        assertEquals("Chicago", external.getLocation().getDisplayName());
        // 1236006000000 ms is 14305 days × 86,400,000 ms plus 15 hours, which is
        // 2009-03-02T15:00Z, the event's start.
        assertEquals(new TimeImpl(1236006000000L), external.getTimePeriod().getStartTime());

        // An internal commitment is written to the write calendar, and removed from it again.
        SimpleInternalCommitment commitment = new SimpleInternalCommitment(
            new TimePeriodImpl(new TimeImpl(1236092400000L), new TimeImpl(1236096000000L)), SampleLocations.SAINT_LOUIS);
        // This commitment starts 1236092400000 ms, exactly one day (86,400,000 ms) after the
        // event, and lasts one hour.
        executor.execute(() -> scheduleManager.addInternalCommitmentToSchedule(commitment));
        googleCalendar.forceSync();
        // Waits until an entry located in Saint Louis is in the write calendar; its start time is
        // then checked in the form without a zone suffix.
        awaitTrue("The commitment was not written.", () -> readQuietly(sWriteCalendar, sToken).contains("valueString='Saint Louis'"));
        assertTrue(readQuietly(sWriteCalendar, sToken), readQuietly(sWriteCalendar, sToken).contains("startTime='2009-03-03T15:00:00.000'"));
        executor.execute(() -> scheduleManager.removeInternalCommitmentFromSchedule(commitment));
        googleCalendar.forceSync();
        // When no "<entry" is left, the feed holds no entries.
        awaitTrue("The commitment was not removed.", () -> !readQuietly(sWriteCalendar, sToken).contains("<entry"));

        // A full sync rewrites the calendar from the schedule, a change still pending included.
        SimpleInternalCommitment later = new SimpleInternalCommitment(
            new TimePeriodImpl(new TimeImpl(1236178800000L), new TimeImpl(1236182400000L)), SampleLocations.SAINT_LOUIS);
        // Both adds are queued before forceSync; "later" starts two days after the event.
        executor.execute(() -> scheduleManager.addInternalCommitmentToSchedule(commitment));
        executor.execute(() -> scheduleManager.addInternalCommitmentToSchedule(later));
        googleCalendar.forceSync();
        // Splitting on "<entry" gives one piece more than there are entries, so 3 pieces means two
        // entries.
        awaitTrue("The commitments were not written.", () -> readQuietly(sWriteCalendar, sToken).split("<entry").length == 3);
        // The latch makes sure the removal has run on the host's thread before the full sync
        // starts, and since no forceSync follows it, the removal is still pending then.
        CountDownLatch removed = new CountDownLatch(1);
        executor.execute(() -> {
            scheduleManager.removeInternalCommitmentFromSchedule(commitment);
            removed.countDown();
        });
        removed.await();
        googleCalendar.forceFullSync();
        awaitTrue("The full sync did not rewrite the calendar.", () -> {
            String sCalendar = readQuietly(sWriteCalendar, sToken);
            // Two pieces means one entry, and it must be the one for "later", which starts at
            // 15:00 on 2009-03-04.
            return sCalendar.split("<entry").length == 2 && sCalendar.contains("startTime='2009-03-04T15:00:00.000'");
        });
        // No sync along the way may have left the calendar in an error state.
        assertFalse(googleCalendar.getErrorState());
    }

    /**
     * Returns the exception text instead of throwing, so Supplier lambdas, which cannot throw
     * IOException, can call it and messages can show the error.
     */
    private static String readQuietly(String sUrl, String sToken)
    {
        try {
            return request("GET", sUrl, sToken, null);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
