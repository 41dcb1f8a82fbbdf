/*
 * Tests SocketCommProxy by linking two hosts over TCP on the loopback address, and tests single
 * session handlers over plain socket pairs. loopbackFactory replaces the proxy's interface
 * managers with one that listens on an ephemeral loopback port and, when given a peer, connects to
 * it. Host B is built first so that its listening address is known; host A is then given either
 * that address or a relay in front of it. Setting m_bSilent makes the relay drop all bytes. The
 * handler tests feed a socket from accept into a handler whose listener, from recorder, puts
 * events on a queue. tearDown disposes both hosts and closes the relay after every test.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBid;
import edu.dalremex.cse.mobilab.openworkflow.auction.TaskBidImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.DemoControllable;
import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.comm.HostIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.comm.TaskAvailabilityQueryable;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriodImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.AppUtil;
import edu.dalremex.cse.mobilab.openworkflow.shell.InMemoryPersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.util.SingleThreadQueuedExecutor;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadCheckerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Attributes;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Fragment;
import edu.dalremex.cse.mobilab.openworkflow.workflow.FragmentManagerImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;
import edu.dalremex.cse.mobilab.openworkflow.workflow.PartialConditionImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Task;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.TaskInstanceIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.workflow.WorkflowIdImpl;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;

/**
 * Two SocketCommProxy hosts joined by a TCP session on 127.0.0.1. Instead of the beacons, which
 * would broadcast on this machine's interfaces, the test's interface manager connects the second
 * host to the first, through a relay that can fall silent.
 */
public class SocketCommProxyTest
{
    /**
     * Every socket in these tests binds to this address, so no test reaches beyond this machine.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private SocketCommProxy m_hostA;
    private SocketCommProxy m_hostB;
    /**
     * Only the first test creates a relay; tearDown closes it when present.
     */
    private java.net.ServerSocket m_relay;
    /**
     * The test thread writes this flag and the pump threads read it, so it is volatile to make the
     * change visible to them.
     */
    private volatile boolean m_bSilent;
    /**
     * One task whose second argument includes the "Book List" condition, so the fragment built
     * from it matches the partial-condition subscription in the first test.
     */
    private final Task m_task = new TaskImpl(Attributes.getContractConditionWithMeaning("Order Book", Junction.DISJUNCT),
        CollectionUtil.setFromArray(Attributes.getConditionWithMeaning("Book List")),
        CollectionUtil.setFromArray(Attributes.getConditionWithMeaning("Book On Reserve")), Task.NO_RELATIONS);

    /** Starts a session manager on 127.0.0.1 and, given a peer, connects to it. */
    private static NetworkInterfaceManager.Factory loopbackFactory(InetSocketAddress peer, InetSocketAddress[] listening)
    {
        // The factory's address and port arguments are ignored, so a manager never binds to a real
        // interface.
        return (listener, sessionManagerFactory, localSession, address, nPort, logger) -> {
            // Port 0 lets the system pick a free port; getActualListeningAddress later reports the
            // one it chose.
            SessionManager sessionManager = sessionManagerFactory.create(localSession, listener, new InetSocketAddress(LOOPBACK, 0), 10, "Test", logger);
            return new NetworkInterfaceManager() {
                public void start()
                {
                    // start returns only after the session manager reports that it is ready.
                    // Because the tests read listening[0] right after constructing a proxy, the
                    // address must be stored before start returns.
                    ReplyCatcher<Nothing> ready = new ReplyCatcher<Nothing>();
                    sessionManager.start(ready, null, new ReplyCatcher<Nothing>(), null);
                    ready.waitForReply();
                    listening[0] = sessionManager.getActualListeningAddress();
                    // A null peer marks the host that only listens; the other host connects to it.
                    if (null != peer)
                        sessionManager.connectIfNew(peer);
                }

                public boolean stop()
                {
                    // The stop reply is not awaited, and true is always returned.
                    sessionManager.stop(new ReplyCatcher<Nothing>(), null);
                    return true;
                }
            };
        };
    }

    /** Forwards bytes between the two hosts until told to fall silent; then it drops them. */
    private InetSocketAddress startRelay(InetSocketAddress target) throws IOException
    {
        // A backlog of 1 is enough because the relay accepts a single connection.
        m_relay = new java.net.ServerSocket(0, 1, LOOPBACK);
        Thread acceptor = new Thread(() -> {
            try {
                // Only the first incoming connection is accepted. The connection to the target is
                // opened only after that, so each accepted link has its own outgoing link.
                java.net.Socket a = m_relay.accept();
                java.net.Socket b = new java.net.Socket(target.getAddress(), target.getPort());
                // Each direction gets its own pump thread, so reading from one side never blocks
                // the other.
                pump(a.getInputStream(), b.getOutputStream());
                pump(b.getInputStream(), a.getOutputStream());
            } catch (IOException e) {
                // The relay was closed.
            }
        });
        // A daemon thread lets the JVM exit even if accept is still blocked.
        acceptor.setDaemon(true);
        acceptor.start();
        return new InetSocketAddress(LOOPBACK, m_relay.getLocalPort());
    }

    private void pump(InputStream inputStream, OutputStream outputStream)
    {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                // read returns -1 at end of stream, which ends the loop. While m_bSilent is set,
                // bytes are still read but discarded, so the sender never blocks and the
                // connection stays open. Only the silence itself can then end the session.
                for (int nRead; (nRead = inputStream.read(buffer)) >= 0; )
                    if (!m_bSilent) {
                        outputStream.write(buffer, 0, nRead);
                        outputStream.flush();
                    }
            } catch (IOException e) {
                // A side closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Records what a session handler hands its listener, and its end. */
    private static SessionSocketHandler.Listener recorder(BlockingQueue<Object> events)
    {
        // Incoming messages go on the queue as they are, and the end of the session is recorded as
        // the string "terminated".
        return new SessionSocketHandler.Listener() {
            public void handleIncomingMessage(Object message) { events.add(message); }
            public Object getOutgoingMessage() { return null; }
            public void handleSessionTerminated() { events.add("terminated"); }
        };
    }

    /** The accepted end of a fresh connection on 127.0.0.1, and the connecting end in peer[0]. */
    private static java.net.Socket accept(java.net.Socket[] peer) throws IOException
    {
        // Connecting before calling accept works on one thread because the backlog queues the
        // connection. Closing the server socket afterwards leaves the accepted and connecting
        // sockets open.
        try (java.net.ServerSocket serverSocket = new java.net.ServerSocket(0, 1, LOOPBACK)) {
            peer[0] = new java.net.Socket(LOOPBACK, serverSocket.getLocalPort());
            return serverSocket.accept();
        }
    }

    @After
    public void tearDown() throws IOException
    {
        // The handler tests create no hosts, so each disposal is guarded.
        if (null != m_hostA)
            m_hostA.dispose();
        if (null != m_hostB)
            m_hostB.dispose();
        if (null != m_relay)
            m_relay.close();
    }

    /**
     * Covers subscription updates flowing from B to A, a request and reply across the session, and
     * the removal of what B offered once its bytes stop arriving.
     */
    @Test
    public void sessionCarriesSubscriptionsAndRequestsUntilThePeerFallsSilent() throws Exception
    {
        // Host B holds one fragment and a demo worker.
        Executor executorB = new SingleThreadQueuedExecutor("B");
        // B keeps its fragments in memory, and its fragment manager's thread checker is bound to
        // executorB.
        InMemoryPersistenceProvider persistenceProvider = new InMemoryPersistenceProvider();
        Task task = m_task;
        AppUtil.addFragments(persistenceProvider, new Task[] { task }, 1, 1);
        FragmentManagerImpl fragmentManager = new FragmentManagerImpl(persistenceProvider, Logger.getLogger("B"),
            ThreadCheckerImpl.createThreadCheckerBoundToExecutor(executorB));
        // Counts how many times B's worker runs, to show that the remote call reached B exactly
        // once.
        AtomicInteger clears = new AtomicInteger();
        // The worker echoes the extra value back, so the test can check that it survives the round
        // trip.
        DemoControllable.Worker workerB = (replyListener, extra) -> {
            clears.incrementAndGet();
            replyListener.replyNotification(ReplyStatus.SUCCEEDED, null, extra);
        };
        InetSocketAddress[] listeningB = new InetSocketAddress[1];
        // B receives no peer, so it only listens; listeningB[0] holds its address once the
        // constructor has returned.
        m_hostB = new SocketCommProxy(executorB, loopbackFactory(null, listeningB));
        m_hostB.addFragmentQueryable(fragmentManager);
        m_hostB.addDemoControllable(new DemoControllable() {
            public void subscribeDemoWorkers(Listener listener) { listener.addWorker(workerB); }
            public void unsubscribeDemoWorkers(Listener listener) { listener.removeWorker(workerB); }
        });
        // And one task allocatable, which A is told of and which goes away with the session.
        m_hostB.addTaskAvailabilityQueryable(new TaskAvailabilityQueryable() {
            public void subscribeTaskAvailability(Task task, TaskAvailabilityListener listener) { }
            public void unsubscribeTaskAvailability(Task task, TaskAvailabilityListener listener) { }
            // Every subscriber is told at once of one allocatable from host B, and unsubscribing
            // does nothing.
            public void subscribeTaskAllocatables(TaskAllocatableListener listener) { listener.addTaskAllocatable((allocatableTask, replyListener, key) -> { }, new HostIdImpl("B")); }
            public void unsubscribeTaskAllocatables(TaskAllocatableListener listener) { }
        });

        // Host A reaches B through the relay.
        Executor executorA = new SingleThreadQueuedExecutor("A");
        // A's peer is the relay, which forwards to B's listening address; this is what allows the
        // link to be silenced later.
        m_hostA = new SocketCommProxy(executorA, loopbackFactory(startRelay(listeningB[0]), new InetSocketAddress[1]));

        // The worker, allocatable and fragment updates all land on this one queue, in whatever
        // order they arrive.
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        executorA.execute(() -> m_hostA.getDemoControllable().subscribeDemoWorkers(new DemoControllable.Listener() {
            public void addWorker(DemoControllable.Worker worker) { events.add(worker); }
            public void removeWorker(DemoControllable.Worker worker) { }
        }));
        executorA.execute(() -> m_hostA.getTaskAvailabilityQueryable().subscribeTaskAllocatables(new TaskAvailabilityQueryable.TaskAllocatableListener() {
            public void addTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable, HostId hostId) { events.add(hostId); }
            public void removeTaskAllocatable(TaskAvailabilityQueryable.TaskAllocatable taskAllocatable) { events.add("removed"); }
        }));
        FragmentQueryable.Listener fragmentListener = events::add;
        executorA.execute(() -> m_hostA.getFragmentQueryable().subscribeFragmentsWithPartialCondition(
            new PartialConditionImpl(Attributes.getConditionWithMeaning("Book List")), fragmentListener));

        DemoControllable.Worker remoteWorker = null;
        Fragment fragment = null;
        HostId allocatableHostId = null;
        // Exactly three updates are expected, sorted by type since their order is not fixed. Any
        // event that is neither a Fragment nor a HostId is cast to Worker, so an unexpected event
        // fails with a ClassCastException.
        for (int nIndex = 0; nIndex < 3; nIndex++) {
            Object event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("No subscription update arrived.", event);
            if (event instanceof Fragment)
                fragment = (Fragment) event;
            else if (event instanceof HostId)
                allocatableHostId = (HostId) event;
            else
                remoteWorker = (DemoControllable.Worker) event;
        }
        assertEquals(new HostIdImpl("B"), allocatableHostId);
        assertEquals(task, fragment.getTasks().iterator().next());

        // A request and its reply.
        ReplyCatcher<Nothing> reply = new ReplyCatcher<Nothing>();
        // A calls the worker it received for B; the call crosses the session and runs workerB,
        // which raises the count to 1.
        remoteWorker.clearSchedule(reply, "extra");
        reply.waitForReply();
        assertSame(ReplyStatus.SUCCEEDED, reply.getReplyStatus());
        assertEquals("extra", reply.getExtra());
        assertEquals(1, clears.get());

        // A peer that falls silent is dropped, and what it offered with it.
        m_bSilent = true;
        // Once the relay drops B's bytes, A must end the session and withdraw B's allocatable,
        // which shows up as "removed".
        assertEquals("removed", events.poll(20, TimeUnit.SECONDS));
    }

    /** Only the classes that messages are made of are read from a session; anything else ends it. */
    @Test
    public void sessionReadsNoClassOutsideItsMessages() throws Exception
    {
        // Drives a single SessionSocketHandlerImpl directly, without a proxy.
        java.net.Socket[] peer = new java.net.Socket[1];
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        SessionSocketHandler handler = SessionSocketHandlerImpl.FACTORY.create(new Socket.Adapter(accept(peer)), recorder(events), "Test", Logger.getLogger("Test"));
        handler.start();
        // Sent in one write, since the session may close as soon as it reads the second object.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(stream)) {
            // A Ping is a message class, so it is delivered. A File is not, so reading it must end
            // the session.
            outputStream.writeObject(new Ping());
            outputStream.writeObject(new File("notes.txt"));
        }
        try (java.net.Socket socket = peer[0]) {
            socket.getOutputStream().write(stream.toByteArray());
            // The Ping arrives first, then the end of the session; the File never reaches the
            // listener.
            assertEquals(Ping.class, events.poll(20, TimeUnit.SECONDS).getClass());
            assertEquals("terminated", events.poll(20, TimeUnit.SECONDS));
        }
    }

    /** A connection that is already gone when its session starts ends at once, and cleanly. */
    @Test
    public void sessionEndingAsItStartsIsReported() throws Exception
    {
        // Both ends are closed before the handler starts, so its first read finds the connection
        // gone.
        java.net.Socket[] peer = new java.net.Socket[1];
        java.net.Socket socket = accept(peer);
        socket.close();
        peer[0].close();
        BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        // The only expected event is the termination, reported within the time-out.
        SystemProtocolHandler.FACTORY.create(new Socket.Adapter(socket), recorder(events), "Test", Logger.getLogger("Test")).start();
        assertEquals("terminated", events.poll(20, TimeUnit.SECONDS));
    }

    /**
     * The auctioneer (A) ends an auction and only then rejects its bid, as AuctionManagerImpl does
     * with a bid that arrives after the best one is confirmed. B has already rejected that bid
     * when the auction's subscription was cancelled; the late reply must not end the session.
     */
    @Test
    public void bidReplyAfterTheAuctionEndsLeavesTheSessionUp() throws Exception
    {
        // B bids once in each auction and records how each bid is answered.
        BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        // B bids once in every auction it is asked about, as soon as bidding starts, and records
        // whether each bid is confirmed or rejected.
        InetSocketAddress[] listeningB = new InetSocketAddress[1];
        m_hostB = new SocketCommProxy(new SingleThreadQueuedExecutor("B"), loopbackFactory(null, listeningB));
        m_hostB.addAuctionQueryable(new AuctionQueryable() {
            public void startSolicitingBids(AllocatableTask allocatableTask, Listener listener)
            {
                String sTask = allocatableTask.getTaskInstanceId().toString();
                listener.handleBid(new AuctionQueryable.Bidder() {
                    public void confirmBid() { answers.add(sTask + " confirmed"); }
                    public void rejectBid() { answers.add(sTask + " rejected"); }
                }, new TaskBidImpl(allocatableTask, new HostIdImpl("B"), 1.0, null));
            }
            public void stopSolicitingBids(AllocatableTask allocatableTask, Listener listener) { }
        });

        Executor executorA = new SingleThreadQueuedExecutor("A");
        // A connects to B directly, with no relay, because this test never silences the link.
        m_hostA = new SocketCommProxy(executorA, loopbackFactory(listeningB[0], new InetSocketAddress[1]));
        BlockingQueue<AuctionQueryable.Bidder> bids = new LinkedBlockingQueue<AuctionQueryable.Bidder>();
        AuctionQueryable.Listener auctioneer = new AuctionQueryable.Listener() {
            public void handleBid(AuctionQueryable.Bidder bidder, TaskBid taskBid) { bids.add(bidder); }
            public void updateBidDeadline(HostId hostId, Time deadlineTime) { }
        };
        AllocatableTask[] auctions = new AllocatableTask[2];
        AuctionQueryable.Bidder[] bidders = new AuctionQueryable.Bidder[2];
        // Each auction is started in turn, and the test waits for its bid before starting the
        // next, so bidders[0] belongs to T0 and bidders[1] to T1.
        for (int nIndex = 0; nIndex < 2; nIndex++) {
            AllocatableTask allocatableTask = auctions[nIndex] = new AllocatableTaskImpl(new WorkflowIdImpl("W"),
                new TaskInstanceIdImpl("T" + nIndex), m_task, new TimePeriodImpl(new TimeImpl(0), new TimeImpl(1)),
                new LocationImpl("Library"), null, new HashMap<>(), new HashMap<>());
            executorA.execute(() -> m_hostA.getAuctionQueryable().startSolicitingBids(allocatableTask, auctioneer));
            bidders[nIndex] = bids.poll(20, TimeUnit.SECONDS);
            assertNotNull("No bid arrived.", bidders[nIndex]);
        }

        // These run in order on A's executor: the T0 auction ends before its bid is rejected, then
        // T1's bid is confirmed.
        executorA.execute(() -> {
            m_hostA.getAuctionQueryable().stopSolicitingBids(auctions[0], auctioneer);
            bidders[0].rejectBid();
            bidders[1].confirmBid();
        });
        // T0's rejection arrives first, from the cancelled subscription. The confirmation of T1
        // arriving after it shows that the late rejection left the session up.
        assertEquals("T0 rejected", answers.poll(20, TimeUnit.SECONDS));
        assertEquals("T1 confirmed", answers.poll(20, TimeUnit.SECONDS));
    }
}
