/*
 * Wraps an inner session handler made by the given factory and stands between it and the outer
 * listener, so Ping and Pong messages are handled here and all other messages, outgoing requests
 * and termination pass through to the listener. A timer started by start() polls every 500 ms and
 * measures silence since the last incoming message: past 1000 ms it queues one Ping and marks the
 * connection stalled, past 3000 ms it logs an error and stops the inner handler. The stalled flag,
 * pending Ping and Pong flags, last message time, state and timer are shared by the timer thread
 * and the inner handler's callbacks under m_stateLock. When the inner handler reports termination,
 * the timer is cancelled and the state becomes DISPOSED.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.schedule.Duration;
import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.shell.RealMillisecondTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.LogUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * SystemProtocolHandler handles the Ping and Pong messages as well as circumstances related to connectivity failures,
 * such as remote hang ups and stalled sockets.
 * <p/>
 * When this SystemProtocolHandler is used, it will make its best effort to stop the SessionSocketHandler if it
 * does not appear to be operating correctly. This handler should therefore not be used if it is desirable that this
 * not happen. When such a circumstance is detected by the SystemProtocolHandler it makes its best effort to terminate
 * the connection by calling SessionSocketHandler.stop().
 */
public class SystemProtocolHandler implements SessionSocketHandler {
    private static final long POLL_RATE_MILLIS = 500;
    /**
     * The comparison is strictly greater; with the last message at t=0, the poll at 1000 does
     * nothing and the poll at 1500 sends the Ping.
     */
    private static final Duration CONNECTION_OK_TIMEOUT = new DurationImpl(1000);
    /**
     * Measured from the last incoming message, not from the Ping, so the peer has about two
     * seconds after the Ping to answer.
     */
    private static final Duration CONNECTION_STALLED_TIMEOUT = new DurationImpl(3000);

    /**
     * Default factory that uses the real millisecond clock and SessionSocketHandlerImpl.FACTORY
     * for the inner handler.
     */
    public static final Factory FACTORY = new Factory() {
        @Override
        public SessionSocketHandler create(final Socket socket, final Listener listener, final String sThreadName, final Logger logger) {
            return new SystemProtocolHandler(
                    socket,
                    listener,
                    sThreadName,
                    logger,
                    new RealMillisecondTimeProvider(),
                    SessionSocketHandlerImpl.FACTORY
            );
        }
    };

    private final SessionSocketHandler m_sessionSocketHandler;
    private final Listener m_listener;
    private final String m_sThreadName;
    private final Logger m_logger;
    private final SystemTimeProvider m_systemTimeProvider;

    private static enum State {
        UNINITIALIZED,
        RUNNING,
        DISPOSED,
    }
    private final Object m_stateLock = new Object();
    /**
     * Set once a Ping is queued for the current silence and cleared by any incoming message, so
     * only one Ping goes out per silent period.
     */
    private boolean m_bConnectionStalled;
    /**
     * One-shot requests, each cleared by the getOutgoingMessage call that returns it.
     */
    private boolean m_bNeedPing;
    private boolean m_bNeedPong;
    /**
     * Set at construction, so silence is counted from creation even before start().
     */
    private Time m_lastMessageTime;
    private State m_state = State.UNINITIALIZED;
    /**
     * Null before start() and after termination.
     */
    private Timer m_timer;

    /**
     * Given to the inner handler in place of the outer listener, so every callback goes through
     * this class first.
     */
    private final Listener m_sessionSocketHandlerListener = new Listener() {
        @Override
        public void handleIncomingMessage(final Object message) throws ProtocolException {
            SystemProtocolHandler.this.handleIncomingMessage(message);
        }

        @Override
        public Object getOutgoingMessage() {
            return SystemProtocolHandler.this.getOutgoingMessage();
        }

        @Override
        public void handleSessionTerminated() {
            SystemProtocolHandler.this.handleSessionTerminated();
        }
    };

    public SystemProtocolHandler(
            final Socket socket,
            final Listener listener,
            final String sThreadName,
            final Logger logger,
            final SystemTimeProvider systemTimeProvider,
            final Factory socketSessionHandlerFactory
    ) {
        Require.neqNull(socket, "socket");
        Require.neqNull(listener, "listener");
        Require.nonempty(sThreadName, "sThreadName");
        Require.neqNull(logger, "logger");
        Require.neqNull(systemTimeProvider, "systemTimeProvider");

        m_listener = listener;
        m_sThreadName = sThreadName;
        m_logger = logger;
        m_systemTimeProvider = systemTimeProvider;

        m_sessionSocketHandler = socketSessionHandlerFactory.create(socket, m_sessionSocketHandlerListener, sThreadName, logger);
        // If start() comes more than a second after construction, the first poll already queues a
        // Ping.
        m_lastMessageTime = m_systemTimeProvider.getSystemTime();
    }

    @Override
    public void start() {
        synchronized (m_stateLock) {
            // Only one start is allowed, and only from UNINITIALIZED.
            Require.eq(m_state, "m_state", State.UNINITIALIZED, "State.UNINITIALIZED");
            m_state = State.RUNNING;

            // The timer thread is not a daemon, so it lives until handleSessionTerminated cancels
            // it.
            m_timer = new Timer(m_sThreadName + ".SystemProtocolHandlerPingTimer", false);
            // Zero initial delay runs the first check at once.
            m_timer.scheduleAtFixedRate(new PingTask(), 0, POLL_RATE_MILLIS);
        }

        // Started last, so a session that ends at once finds the state RUNNING and the timer to
        // cancel.
        m_sessionSocketHandler.start();
    }

    @Override
    public void stop() {
        // The timer keeps polling until the inner handler reports termination through
        // handleSessionTerminated.
        m_sessionSocketHandler.stop();
    }

    @Override
    public void notifyNewOutgoingMessage() {
        m_sessionSocketHandler.notifyNewOutgoingMessage();
    }

    @Override
    public String getSessionName() {
        return m_sessionSocketHandler.getSessionName();
    }

    /**
     * Any message, Ping and Pong included, resets the silence clock and clears the stall, so a
     * Pong needs no further handling.
     */
    private void handleIncomingMessage(final Object message) throws ProtocolException {
        synchronized (m_stateLock) {
            m_lastMessageTime = m_systemTimeProvider.getSystemTime();
            m_bConnectionStalled = false;
        }

        if (message instanceof Pong) {
            return;
        }

        if (message instanceof Ping) {
            synchronized (m_stateLock) {
                m_bNeedPong = true;
            }
            // Called after the lock is released, so the lock is not held while the inner handler
            // runs.
            m_sessionSocketHandler.notifyNewOutgoingMessage();
            return;
        }

        m_listener.handleIncomingMessage(message);
    }

    /**
     * Pong comes before Ping: with both pending, the first call returns a Pong, the second a Ping,
     * and the third asks the outer listener.
     */
    private Object getOutgoingMessage() {
        synchronized (m_stateLock) {
            if (m_bNeedPong) {
                m_bNeedPong = false;
                return new Pong();
            }
            if (m_bNeedPing) {
                m_bNeedPing = false;
                return new Ping();
            }
        }
        // The outer listener is asked outside the lock.
        return m_listener.getOutgoingMessage();
    }

    private void handleSessionTerminated() {
        synchronized (m_stateLock) {
            // Termination is accepted only while RUNNING, so it cannot happen before start() or
            // twice.
            Require.eq(m_state, "m_state", State.RUNNING, "State.RUNNING");
            m_timer.cancel();
            m_timer = null;
            m_state = State.DISPOSED;
        }
        // The outer listener is told after the timer is cancelled and the lock is released.
        m_listener.handleSessionTerminated();
    }

    private class PingTask extends TimerTask {
        @Override
        public void run() {
            // The clock is read before taking the lock; the decision is made under the lock and
            // the calls out happen after it is released.
            final Time time = m_systemTimeProvider.getSystemTime();
            boolean bPing = false;
            boolean bStop = false;
            Duration sinceLastMessageDuration;

            synchronized (m_stateLock) {
                sinceLastMessageDuration = time.minus(m_lastMessageTime);

                // The stall check comes first: if a delayed first poll already sees 4000 ms of
                // silence, it sends a Ping, and the stop happens on the next poll.
                if (!m_bConnectionStalled && sinceLastMessageDuration.compareTo(CONNECTION_OK_TIMEOUT) > 0) {
                    m_bConnectionStalled = true;
                    m_bNeedPing = true;
                    bPing = true;
                } else if (sinceLastMessageDuration.compareTo(CONNECTION_STALLED_TIMEOUT) > 0) {
                    bStop = true;
                }
            }

            if (bPing) {
                m_sessionSocketHandler.notifyNewOutgoingMessage();
            }

            // While the silence lasts and the timer is running, each poll logs again and calls
            // stop() again.
            if (bStop) {
                m_logger.error("SystemProtocolHandler: Have not heard from " + m_sessionSocketHandler.getSessionName() + " for " + LogUtil.formatInterval(sinceLastMessageDuration.getValue()) + ". Terminating connection.");
                stop();
            }
        }
    }
}
