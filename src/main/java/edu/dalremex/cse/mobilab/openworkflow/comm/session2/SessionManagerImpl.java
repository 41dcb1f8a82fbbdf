/*
 * Manages the network sessions of one local session. A listening side accepts incoming connections
 * and a connecting side opens outgoing ones on request. Each side turns a connected socket into a
 * session protocol handler and reports it through addSession and removeSession. m_outerStateLock
 * guards a single outer state machine, and start must succeed before stop,
 * getActualListeningAddress or connectIfNew are allowed. The two inner managers reply on different
 * threads, so start and stop collect both replies in Reference holders before answering their
 * caller.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.Reference;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyCatcher;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyInfo;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListenerInfo;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SessionManagerImpl implements SessionManager {
  /**
   * Builds a manager that uses the default socket, server socket and protocol handler factories;
   * the public constructor accepts these factories explicitly instead.
   */
  public static final Factory FACTORY = new Factory() {
    @Override
    public SessionManager create(LocalSession localSession, Listener listener,
                                 InetSocketAddress preferredListeningAddress, int nMaxSessions,
                                 String sThreadName, Logger logger) {
      return new SessionManagerImpl(localSession, listener, preferredListeningAddress, nMaxSessions,
                                    sThreadName, logger, Socket.Factory.DEFAULT,
                                    ServerSocket.Factory.DEFAULT,
                                    SessionProtocolHandlerImpl.FACTORY);
    }
  };

  private final LocalSession m_localSession;
  private final Listener m_sessionManagerListener;
  /**
   * Address the server socket binds to, and also the local address each outgoing socket binds to
   * before it connects.
   */
  private final InetSocketAddress m_preferredListeningAddress;
  /**
   * Limits only the sessions accepted by the listening side; connectIfNew never checks it, so
   * outgoing sessions are not counted.
   */
  private final int m_nMaxSessions;
  /**
   * Base name for the listener thread, which adds the suffix ".Listener", and passed to every
   * protocol handler created here.
   */
  private final String m_sThreadName;
  private final Logger m_logger;
  private final Socket.Factory m_socketFactory;
  private final ServerSocket.Factory m_serverSocketFactory;
  private final SessionProtocolHandler.Factory m_sessionProtocolHandlerFactory;
  private final ListeningManager m_listeningManager;
  private final ConnectingManager m_connectingManager;

  // For monitoring any state transition.
  private enum State {
    /**
     * Shared by the outer manager and both inner managers, each keeping its own field of this type
     * under its own lock. The outer state moves UNINTIALIZED, STARTING, then RUNNING or DISPOSED,
     * and from RUNNING to FAILED, DISPOSING and DISPOSED.
     */
    UNINTIALIZED, STARTING, RUNNING, FAILED, DISPOSING, DISPOSED
  }
  /**
   * Guards m_outerState and the reply holders used by start and stop. It is sometimes taken before
   * an inner manager's lock. No inner manager calls back into the outer listeners while holding
   * its own lock, so that order is never reversed.
   */
  private final Object m_outerStateLock = new Object();
  private State m_outerState = State.UNINTIALIZED;

  /**
   * Rejects null arguments, a session limit of zero or less and an empty thread name before
   * storing anything. Creating the inner managers starts no thread; threads start only in start.
   */
  public SessionManagerImpl(LocalSession localSession, Listener listener,
                            InetSocketAddress preferredListeningAddress, int nMaxSessions,
                            String sThreadName, Logger logger,
                            Socket.Factory socketFactory,
                            ServerSocket.Factory serverSocketFactory,
                            SessionProtocolHandler.Factory sessionProtocolHandlerFactory) {
    Require.neqNull(localSession, "localSession");
    Require.neqNull(listener, "listener");
    Require.neqNull(preferredListeningAddress, "preferredListeningAddress");
    Require.gtZero(nMaxSessions, "nMaxSessions");
    Require.nonempty(sThreadName, "sThreadName");
    Require.neqNull(logger, "logger");
    Require.neqNull(socketFactory, "socketFactory");
    Require.neqNull(serverSocketFactory, "serverSocketFactory");
    Require.neqNull(sessionProtocolHandlerFactory, "sessionProtocolHandlerFactory");

    m_localSession = localSession;
    m_sessionManagerListener = listener;
    m_preferredListeningAddress = preferredListeningAddress;
    m_nMaxSessions = nMaxSessions;
    m_sThreadName = sThreadName;
    m_logger = logger;
    m_socketFactory = socketFactory;
    m_serverSocketFactory = serverSocketFactory;
    m_sessionProtocolHandlerFactory = sessionProtocolHandlerFactory;

    m_listeningManager = new ListeningManager();
    m_connectingManager = new ConnectingManager();
  }

  @Override
  public void start(final ReplyListener<Nothing> startReplyListener, final Object startExtra,
                    ReplyListener<Nothing> failedReplyListener, Object failedExtra) {
    synchronized (m_outerStateLock) {
      // Start is allowed once; any later call fails this requirement because the state has left
      // UNINTIALIZED.
      Require.eq(m_outerState, "m_outerState", State.UNINTIALIZED);
      m_outerState = State.STARTING;
    }

    // The reference is cleared after the first notification so the failed listener
    // is notified at most once.
    final Reference<ReplyListenerInfo<Nothing>> failedReplyListenerInfoRef =
        new Reference<ReplyListenerInfo<Nothing>>(null == failedReplyListener ? null :
                                                  new ReplyListenerInfo<Nothing>(failedReplyListener, failedExtra));
    // Only ListeningManager ever invokes this, when accept fails while it is RUNNING, because
    // ConnectingManager ignores its failed listener. Only a RUNNING outer state becomes FAILED.
    // The caller's failed listener is taken and cleared under the lock but called outside it.
    final ReplyListener<Nothing> failureCoordinatingReplyListener = new ReplyListener<Nothing>() {
      @Override
      public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
        ReplyListenerInfo<Nothing> failedReplyListenerInfo;
        synchronized (m_outerStateLock) {
          if (m_outerState == State.RUNNING) {
            m_outerState = State.FAILED;
          }

          failedReplyListenerInfo = failedReplyListenerInfoRef.getValue();
          failedReplyListenerInfoRef.setValue(null);
        }

        if (null != failedReplyListenerInfo) {
          failedReplyListenerInfo.replyNotification(replyStatus, replyDetail);
        }
      }
    };

    // Each holder stays null until its manager replies. Start passes the holder itself as that
    // manager's start extra, so the shared listener below knows which holder to fill.
    final Reference<ReplyInfo<Nothing>> listeningManagerReplyInfoRef =
        new Reference<ReplyInfo<Nothing>>();
    final Reference<ReplyInfo<Nothing>> connectingManagerReplyInfoRef =
        new Reference<ReplyInfo<Nothing>>();

    // A ReplyCatcher is substituted when no start listener is given, so startReplyListenerInfo is
    // never built around null.
    final ReplyListenerInfo<Nothing> startReplyListenerInfo =
        new ReplyListenerInfo<Nothing>(null == startReplyListener ? new ReplyCatcher<Nothing>() :
                                       startReplyListener, startExtra);
    // Each manager calls this once, possibly on different threads and in either order. It chooses
    // a Runnable under m_outerStateLock and runs it only after releasing the lock, so stopping a
    // manager and notifying the caller both happen outside that lock.
    final ReplyListener<Nothing> startCoordinatingReplyListener = new ReplyListener<Nothing>() {
      @Override
      public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
        Runnable runnable;
        synchronized (m_outerStateLock) {
          ((Reference<ReplyInfo<Nothing>>)extra).setValue(new ReplyInfo<Nothing>(replyStatus,
                                                                                 replyDetail));
          // Whichever reply comes first, for example ConnectingManager's synchronous one, stores
          // its ReplyInfo, finds the other holder still null and returns. Only the second reply
          // gets past this check and decides the outcome.
          if (null == listeningManagerReplyInfoRef.getValue() ||
              null == connectingManagerReplyInfoRef.getValue()) {
            return;
          }

          Assert.equals(m_outerState, "m_outerState", State.STARTING);
          // Listening failed but connecting succeeded. The outer state becomes DISPOSED at once,
          // and ConnectingManager, which is RUNNING and so accepts stop, is stopped before the
          // caller hears the listening failure.
          if (ReplyStatus.SUCCEEDED != listeningManagerReplyInfoRef.getValue().getReplyStatus() &&
              ReplyStatus.SUCCEEDED ==
              connectingManagerReplyInfoRef.getValue().getReplyStatus()) {
            m_outerState = State.DISPOSED;

            // the connecting manager is already running, so stop it before replying.
            runnable = new Runnable() {
              public void run() {
                m_connectingManager.stop(new ReplyListener<Nothing>() {
                  public void replyNotification(ReplyStatus replyStatus,
                                                Object replyDetail, Object extra) {
                    // the listening failed.
                    startReplyListenerInfo.replyNotification(listeningManagerReplyInfoRef.getValue());
                  }
                }, null);
              }
            };
          } else if (ReplyStatus.SUCCEEDED ==
                     listeningManagerReplyInfoRef.getValue().getReplyStatus() &&
                     ReplyStatus.SUCCEEDED !=
                       connectingManagerReplyInfoRef.getValue().getReplyStatus()) {
            // Listening succeeded but connecting did not. ListeningManager is stopped, which
            // closes its server socket and ends its thread, and then the caller receives the
            // connecting reply.
            m_outerState = State.DISPOSED;
            runnable = new Runnable() {
              public void run() {
                m_listeningManager.stop(new ReplyListener<Nothing>() {
                  public void replyNotification(ReplyStatus replyStatus,
                                                Object replyDetail, Object extra) {
                    // the connecting failed.
                    startReplyListenerInfo.replyNotification(connectingManagerReplyInfoRef.getValue());
                  }
                }, null);
              }
            };
          } else {
            // Otherwise the manager is RUNNING and the caller receives the listening manager's
            // reply, which is SUCCEEDED when both sides started.
            m_outerState = State.RUNNING;
            runnable = new Runnable() {
              public void run() {
                startReplyListenerInfo.replyNotification(listeningManagerReplyInfoRef.getValue());
              }
            };
          }
        }

        runnable.run();
      }
    };

    // The listening reply comes later from the listener thread. ConnectingManager replies before
    // its start returns, so the coordinating listener may run on this calling thread.
    m_listeningManager.start(startCoordinatingReplyListener, listeningManagerReplyInfoRef,
                             failureCoordinatingReplyListener, null);
    m_connectingManager.start(startCoordinatingReplyListener, connectingManagerReplyInfoRef,
                              failureCoordinatingReplyListener, null);
  }

  @Override
  public void stop(ReplyListener<Nothing> stopReplyListener, Object stopExtra) {
    synchronized (m_outerStateLock) {
      // Stop is allowed only while RUNNING or FAILED. Moving to DISPOSING makes a second stop,
      // getActualListeningAddress and connectIfNew all fail their requirements.
      Require.requirement(State.RUNNING == m_outerState || State.FAILED == m_outerState,
                          "State.RUNNING==m_outerState || State.FAILED==m_outerState",
                          m_outerState, "m_outerState" );
      m_outerState = State.DISPOSING;
    }

    // Each holder is filled by one inner manager's stop reply. Both inner managers shut down
    // concurrently, each replying from its own thread.
    final Reference<ReplyInfo<Nothing>> listeningManagerReplyInfoRef =
        new Reference<ReplyInfo<Nothing>>();
    final Reference<ReplyInfo<Nothing>> connectingManagerReplyInfoRef =
        new Reference<ReplyInfo<Nothing>>();
    final ReplyListenerInfo<Nothing> stopReplyListenerInfo =
        new ReplyListenerInfo<Nothing>(null == stopReplyListener ? new ReplyCatcher<Nothing>() :
                                       stopReplyListener, stopExtra);

    // Runs after each stop reply. Only the run that finds both holders filled and the state not
    // yet DISPOSED changes the state. The caller is therefore told exactly once, even if both
    // replies arrive together, and receives the listening manager's stop reply.
    final Runnable checkStopDoneRunnable = new Runnable() {
      @Override
      public void run() {
        synchronized (m_outerStateLock) {
          // both managers need to stop
          if (null == listeningManagerReplyInfoRef.getValue() ||
              null == connectingManagerReplyInfoRef.getValue() ||
              State.DISPOSED == m_outerState) {
            return;
          }

          m_outerState = State.DISPOSED;
        }

        stopReplyListenerInfo.replyNotification(listeningManagerReplyInfoRef.getValue());
      }
    };

    // Records ListeningManager's stop reply under the outer lock, then runs the completion check,
    // which takes the lock again itself.
    final ReplyListener<Nothing> listeningManagerStartCoordinatingReplyListener =
        new ReplyListener<Nothing>() {
      @Override
      public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
        synchronized (m_outerStateLock) {
          listeningManagerReplyInfoRef.setValue(new ReplyInfo<Nothing>(replyStatus, replyDetail));
        }

        checkStopDoneRunnable.run();
      }
    };

    final ReplyListener<Nothing> connectingManagerStartCoordinatingReplyListener =
        new ReplyListener<Nothing>() {
      @Override
      public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
        synchronized (m_outerStateLock) {
          connectingManagerReplyInfoRef.setValue(new ReplyInfo<Nothing>(replyStatus, replyDetail));
        }

        checkStopDoneRunnable.run();
      }
    };

    // ListeningManager.stop closes its socket and returns, replying later from its listener
    // thread. ConnectingManager.stop returns at once and replies from a new thread, so the two
    // shutdowns run in parallel.
    m_listeningManager.stop(listeningManagerStartCoordinatingReplyListener, null);
    m_connectingManager.stop(connectingManagerStartCoordinatingReplyListener, null);
  }

  @Override
  public InetSocketAddress getActualListeningAddress() {
    synchronized (m_outerStateLock) {
      // In outer RUNNING or FAILED, the listening manager has already bound its server socket, so
      // its own RUNNING-or-FAILED requirement also holds.
      Require.requirement(State.RUNNING == m_outerState || State.FAILED == m_outerState,
                          "State.RUNNING==m_outerState || State.FAILED==m_outerState",
                          m_outerState, "m_outerState" );
      return m_listeningManager.getActualListeningAddress();
    }
  }

  @Override
  public void connectIfNew(InetSocketAddress inetSocketAddress) {
    synchronized (m_outerStateLock) {
      // The check and the handoff happen under the outer lock, so a concurrent stop cannot reach
      // DISPOSING in between. Addresses the connecting manager already tracks are ignored there.
      Require.requirement(State.RUNNING == m_outerState || State.FAILED == m_outerState,
                          "State.RUNNING==m_outerState || State.FAILED==m_outerState",
                          m_outerState, "m_outerState" );
      m_connectingManager.connectIfNew(inetSocketAddress);
    }
  }

  /**
   * Owns the server socket and its listener thread. That thread binds, reports start, and accepts
   * connections until the socket fails or is closed. It then stops every accepted session and
   * reports stop. The handler set is guarded by its own monitor, which also serves as the wait
   * point for sessions to end.
   */
  private class ListeningManager {
    private final Object m_stateLock = new Object();
    private State m_state = State.UNINTIALIZED;
    /**
     * Captured under m_stateLock by start and stop and read by the listener thread; each may be
     * null when no listener was given.
     */
    private ReplyListenerInfo<Nothing> m_startReplyListenerInfo;
    private ReplyListenerInfo<Nothing> m_failedReplyListenerInfo;
    private ReplyListenerInfo<Nothing> m_stopReplyListenerInfo;
    /**
     * Set by the listener thread once bound. stop and getActualListeningAddress rely on it being
     * non-null, which their RUNNING-or-FAILED requirement ensures.
     */
    private ServerSocket m_serverSocket;
    private final Set<SessionProtocolHandler> m_sessionProtocolHandlers =
        new LinkedHashSet<SessionProtocolHandler>();

    // Note that one or both of the listeners may be called from the listening thread.
    public void start(ReplyListener<Nothing> startReplyListener, Object startExtra,
                      ReplyListener<Nothing> failedReplyListener, Object failedExtra) {
      synchronized (m_stateLock) {
        Require.eq(m_state, "m_state", State.UNINTIALIZED);
        m_state = State.STARTING;

        m_startReplyListenerInfo = null == startReplyListener ? null :
            new ReplyListenerInfo<Nothing>(startReplyListener, startExtra);
        m_failedReplyListenerInfo = null == failedReplyListener ? null :
            new ReplyListenerInfo<Nothing>(failedReplyListener, failedExtra);

        // Binding happens on the new thread, so start returns before the socket exists and the
        // start reply arrives from that thread.
        Thread thread = new Thread(new Runnable() {
          public void run() {
            mainThread();
          }
        }, m_sThreadName + ".Listener");
        thread.start();
      }
    }

    public void stop(ReplyListener<Nothing> replyListener, Object extra) {
      // STOP CAN BE CALLED ONLY IN RUNNING OR FAILED STATE
      synchronized (m_stateLock) {
        Require.requirement(State.RUNNING == m_state || State.FAILED == m_state,
                            "State.RUNNING==m_state || State.FAILED==m_state",
                            m_state, "m_state");
        // DISPOSING is the state the listener thread waits for after its accept loop ends.
        m_state = State.DISPOSING;

        m_stopReplyListenerInfo = (null == replyListener) ? null :
            new ReplyListenerInfo<Nothing>(replyListener, extra);

        // closing the server socket here prevents any new accepts.
        try {
          // Closing makes a blocked accept throw, which sends the listener thread into its
          // shutdown path. The stop reply is sent from there once every session has gone.
          m_serverSocket.close();
        } catch (IOException ioe) {
          m_logger.warn("SessionManagerImpl: Unexpected failure while closing listening socket. " +
                        "Ignoring. " + ioe);
        }
        // Wakes the listener thread if it has already failed and is waiting for a stop request.
        m_stateLock.notifyAll();
      }
    }

    public InetSocketAddress getActualListeningAddress() {
      // can only be called when already bound.
      synchronized (m_stateLock) {
        Require.requirement(State.RUNNING == m_state || State.FAILED == m_state,
                            "State.RUNNING==m_state || State.FAILED==m_state",
                            m_state, "m_state");
        return (InetSocketAddress)m_serverSocket.getLocalSocketAddress();
      }
    }

    /**
     * Runs the whole life of the listener thread: bind, report start, accept loop, then teardown.
     */
    private void mainThread() {
      final ServerSocket serverSocket;

      try {
        serverSocket = m_serverSocketFactory.createServerSocket();
        // If binding fails, the unbound socket is closed here and the bind error is rethrown to
        // the outer handler, which reports it as a start failure.
        try {
          serverSocket.bind(m_preferredListeningAddress);
        } catch (IOException bindIoe) {
          try {
            serverSocket.close();
          } catch (IOException e) {
            m_logger.warn("SessionManagerImpl: Unexpected error while" +
                          " closing listening socket. Ignored. " + e);
          }
          throw bindIoe;
        }
      } catch (IOException ioe) {
        m_logger.error("SessionManagerImpl: Failed to create listening socket bound to " + 
                       "\"" + m_preferredListeningAddress + "\". " + ioe);
        ReplyListenerInfo<Nothing> startReplyListenerInfo;
        // Start failed, so the manager goes straight to DISPOSED with m_serverSocket still null.
        // The caller receives DENIED with the exception as detail.
        synchronized (m_stateLock) {
          startReplyListenerInfo = m_startReplyListenerInfo;
          m_state = State.DISPOSED;
        }

        if (null != startReplyListenerInfo) {
          startReplyListenerInfo.replyNotification(ReplyStatus.DENIED, ioe);
        }
        return;
      }

      m_logger.info("SessionManagerImpl: Created listening socket bound to " + 
                    "\"" + serverSocket.getLocalSocketAddress() + "\". ");

      ReplyListenerInfo<Nothing> startReplyListenerInfo;
      // The socket and the RUNNING state are published together, so stop becomes allowed only once
      // there is a socket to close.
      synchronized (m_stateLock) {
        m_serverSocket = serverSocket;
        startReplyListenerInfo = m_startReplyListenerInfo;
        m_state = State.RUNNING;
      }

      // The start reply is sent outside m_stateLock. The outer coordinating listener may react by
      // calling stop on this manager from this same thread.
      if (null != startReplyListenerInfo) {
        startReplyListenerInfo.replyNotification(ReplyStatus.SUCCEEDED, null);
      }

      try {
        for (;;) {
          // Blocks until a connection arrives; throws once stop closes the socket or on a socket
          // error, which ends the loop.
          Socket socket = serverSocket.accept();
          m_logger.info("SessionManagerImpl: Accepted new connection from " +
                        "\"" + socket.getRemoteSocketAddress() + "\" to " +
                        "\"" + serverSocket.getLocalSocketAddress() + "\".");

          int nSession;
          synchronized (m_sessionProtocolHandlers) {
            nSession = m_sessionProtocolHandlers.size();
          }
          // Example: with m_nMaxSessions 3 and three live handlers, 3 + 1 > 3 drops the fourth
          // connection. Only this thread adds handlers, so the count can only fall between this
          // check and the add.
          if (nSession + 1 > m_nMaxSessions) {
            m_logger.warn("SessionManagerImpl: Dropping new connection which " +
                          "would exceed max sessions (" + m_nMaxSessions + ").");
            try {
              socket.close();
            } catch (IOException e) {
              m_logger.warn("SessionManagerImpl: Unexpected error while" +
                            " closing socket. Ignored. " + e);
            }
            continue;
          }

          // The termination callback informs the outer listener first, then removes the handler
          // and wakes the teardown wait below. It requires the handler to still be in the set.
          SessionProtocolHandler sessionProtocolHandler =
              m_sessionProtocolHandlerFactory.create(socket, m_localSession,
                                                     new SessionProtocolHandler.Listener(){
            @Override
            public void handleSessionTerminated(
                    SessionProtocolHandler sessionProtocolHandler) {
              m_sessionManagerListener.removeSession(sessionProtocolHandler);
              synchronized (m_sessionProtocolHandlers) {
                Require.eqTrue(m_sessionProtocolHandlers.contains(sessionProtocolHandler),
                        "m_sessionProtocolHandlers.contains(sessionProtocolHandler)");
                m_sessionProtocolHandlers.remove(sessionProtocolHandler);
                m_sessionProtocolHandlers.notifyAll();
              }
            }
          }, m_sThreadName, m_logger);

          // The handler enters the set before addSession and start, so its termination callback
          // finds it there.
          synchronized (m_sessionProtocolHandlers) {
            m_sessionProtocolHandlers.add(sessionProtocolHandler);
          }

          m_sessionManagerListener.addSession(sessionProtocolHandler);
          sessionProtocolHandler.start();
        }
      } catch (IOException ioe) {
        // most likely cause is when server Socket is closed.
        ReplyListenerInfo<Nothing> failedReplyListenerInfo = null;
        // Only a failure while RUNNING is reported as FAILED. When stop closed the socket, the
        // state is already DISPOSING and nothing is reported.
        synchronized (m_stateLock) {
          if (m_state == State.RUNNING) {
            m_state = State.FAILED;
            failedReplyListenerInfo = m_failedReplyListenerInfo;
            m_logger.error("SessionManagerImpl: Accepting connection on listening socket failed. " +
                           ioe);
          }
        }

        if (null != failedReplyListenerInfo) {
          failedReplyListenerInfo.replyNotification(ReplyStatus.DENIED, ioe);
        }

        // After a real failure the thread stays here until stop moves the state to DISPOSING.
        // After stop closed the socket, the loop exits at once.
        synchronized (m_stateLock) {
          // Wait until stop is requested.
          while (m_state != State.DISPOSING) {
            try {
              m_stateLock.wait();
            } catch (InterruptedException e) {
              throw Assert.exceptionNeverCaught(e);
            }
          }
        }

        // Need to disconnect sessions.
        List<SessionProtocolHandler> sizedBag;
        synchronized (m_sessionProtocolHandlers) {
          // make a copy so cannot get ConcurrentModificationException when other
          // threads may be removing SessionProtocolHandlers.
          sizedBag = new ArrayList<SessionProtocolHandler>(m_sessionProtocolHandlers);
        }

        // Each handler is asked to stop; its termination callback then removes it from the set,
        // which the wait below depends on.
        for (SessionProtocolHandler sessionProtocolHandler : sizedBag) {
          sessionProtocolHandler.stop();
        }

        // wait for all of the sessions to be removed.
        synchronized (m_sessionProtocolHandlers) {
          // Ends when the last termination callback empties the set; an already empty set skips
          // the wait.
          while (!m_sessionProtocolHandlers.isEmpty()) {
            try {
              m_sessionProtocolHandlers.wait();
            } catch (InterruptedException e) {
              throw Assert.exceptionNeverCaught(e);
            }
          }
        }

        ReplyListenerInfo<Nothing> stopReplyListenerInfo;
        // DISPOSED is set before the reply, so the caller is notified only after the manager has
        // finished.
        synchronized (m_stateLock) {
          stopReplyListenerInfo = m_stopReplyListenerInfo;
          m_state = State.DISPOSED;
        }

        if (null != stopReplyListenerInfo) {
          stopReplyListenerInfo.replyNotification(ReplyStatus.SUCCEEDED, null);
        }
      }
    }
  }

  /**
   * Tracks outgoing connections by remote address. The map holds a SessionConnector while an
   * attempt is pending and the real protocol handler once connected. An entry is removed when the
   * attempt fails or the session ends. The map object is its own monitor, used both for exclusion
   * and for the stop thread's wait.
   */
  private class ConnectingManager {
    private final Object m_stateLock = new Object();
    private State m_state = State.UNINTIALIZED;
    private final Map<InetSocketAddress, SessionProtocolHandler>
        m_inetSocketAddressToSessionProtocolHandlerMap =
            new LinkedHashMap<InetSocketAddress, SessionProtocolHandler>();

    // no failure is possible for the ConnectingManager. It just tracks SessionConnector's.
    // The listener is always called from the calling thread.
    public void start(ReplyListener<Nothing> replyListener, Object extra,
                      ReplyListener<Nothing> failedReplyListener, Object failedExtra) {
      // Goes straight to RUNNING and replies SUCCEEDED on the caller's thread. The failed listener
      // is never stored, so this manager never reports failure.
      synchronized (m_stateLock) {
        Require.eq(m_state, "m_state", State.UNINTIALIZED);
        m_state = State.RUNNING;
      }

      if (null != replyListener) {
        replyListener.replyNotification(ReplyStatus.SUCCEEDED, null, extra);
      }
    }

    /**
     * Marks DISPOSING under m_stateLock and returns. A separate thread stops every tracked
     * handler, waits for the map to empty, sets DISPOSED and replies.
     */
    public void stop(final ReplyListener<Nothing> replyListener, final Object extra) {
      synchronized (m_stateLock) {
        Require.requirement(State.RUNNING == m_state || State.FAILED == m_state,
                            "State.RUNNING==m_state || State.FAILED==m_state",
                            m_state, "m_state" );
        m_state = State.DISPOSING;

        new Thread(new Runnable() {
          public void run() {
            List<SessionProtocolHandler> sizedBag;
            synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
              // make a copy so we can independently remove elements.
              sizedBag = new ArrayList<SessionProtocolHandler>(
                      m_inetSocketAddressToSessionProtocolHandlerMap.values());
            }

            // Stopping a pending SessionConnector does nothing. Its own connect thread later
            // removes its entry, either on failure or on finding the state no longer RUNNING.
            for (SessionProtocolHandler sessionProtocolHandler : sizedBag) {
              sessionProtocolHandler.stop();
            }

            // wait for all of the sessions to be removed.
            synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
              // An empty map, for example when no connection was ever requested, skips the wait
              // and replies at once.
              while (!m_inetSocketAddressToSessionProtocolHandlerMap.isEmpty()) {
                try {
                  m_inetSocketAddressToSessionProtocolHandlerMap.wait();
                } catch (InterruptedException e) {
                  throw Assert.exceptionNeverCaught(e);
                }
              }
            }

            synchronized(m_stateLock) {
              m_state = State.DISPOSED;
            }

            if (null != replyListener) {
              replyListener.replyNotification(ReplyStatus.SUCCEEDED, null, extra);
            }
          }
        }, m_sThreadName + ".ListeningManagerShutDown").start();
      }
    }

    /**
     * Calls for an address that is already pending or connected return without effect. A new
     * address gets a placeholder entry before its thread starts, so a stop thread will wait for
     * that attempt.
     */
    public void connectIfNew(InetSocketAddress inetSocketAddress) {
      synchronized (m_stateLock) {
        Require.requirement(State.RUNNING == m_state || State.FAILED == m_state,
                            "State.RUNNING==m_state || State.FAILED==m_state",
                            m_state, "m_state" );

        final SessionConnector sessionConnector;
        synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
          // See if the connection is already pending.
          if (m_inetSocketAddressToSessionProtocolHandlerMap.containsKey(inetSocketAddress)) {
            return;
          }

          sessionConnector = new SessionConnector(inetSocketAddress);
          m_inetSocketAddressToSessionProtocolHandlerMap.put(inetSocketAddress,
                                                            sessionConnector);
        }

        // The connect runs on the connector's own thread, so this call does not block on the
        // network.
        sessionConnector.start();
      }
    }

    /**
     * Placeholder stored in the map while a connection attempt is in flight. It implements
     * SessionProtocolHandler so it fits the map's value type, and each protocol method asserts
     * that it is never reached.
     */
    private class SessionConnector implements SessionProtocolHandler {
      private final InetSocketAddress m_inetSocketAddress;

      private SessionConnector(InetSocketAddress inetSocketAddress) {
        Require.neqNull(inetSocketAddress, "inetSocketAddress");
        m_inetSocketAddress = inetSocketAddress;
      }

      /**
       * Each connector gets a fresh unnamed thread that lasts for one attempt and the handler's
       * startup.
       */
      public void start() {
        (new Thread(new Runnable() {
          @Override
          public void run() {
            connectThread();
          }
        })).start();
      }

      // There is no need to stop a SessionConnector. If the connection attempt is in
      // progress, then it will be cleaned up as a normal failure. If it succeeds after
      // stopping, then it will be closed immediately.
      @Override
      public void stop() {
      }

      /**
       * Three outcomes. The connect fails and the entry is removed. Or the manager is no longer
       * RUNNING, so the socket is closed and the entry removed. Or the placeholder is replaced by
       * a real handler, which is then started.
       */
      private void connectThread() {
        // OUT OF LOCK for connect.
        final Socket socket;
        try {
          socket = m_socketFactory.createSocket();
          try {
            // The outgoing socket is bound to the same preferred local address given for listening
            // before it connects.
            socket.bind(m_preferredListeningAddress);
            m_logger.info("SessionManagerImpl: Attempting to connect to " + 
                    "\"" + m_inetSocketAddress + "\" from " +
                    "\"" + socket.getLocalSocketAddress() + "\".");
            socket.connect(m_inetSocketAddress);
          } catch (IOException connectIoe) {
            try {
              socket.close();
            } catch (IOException e) {
              m_logger.warn("SessionManagerImpl: Unexpected error while" +
                            " closing socket. Ignored. " + e);
            }
            throw connectIoe;
          }
        } catch (IOException ioe) {
          m_logger.warn("SessionManagerImpl: Failed to connect to " + 
                  "\"" + m_inetSocketAddress + "\" from " +
                  "\"" + m_preferredListeningAddress + "\". Ignored. " + ioe);
          // Removing the entry wakes the stop thread, which may be waiting for the map to empty.
          synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
            Assert.eqTrue(m_inetSocketAddressToSessionProtocolHandlerMap.containsKey(m_inetSocketAddress),
                    "m_inetSocketAddressToSessionProtocolHandlerMap.containsKey(m_inetSocketAddress)");
            m_inetSocketAddressToSessionProtocolHandlerMap.remove(m_inetSocketAddress);
            m_inetSocketAddressToSessionProtocolHandlerMap.notifyAll();
          }
          return;
        }

        // The creation of the session handler must occur in a lock to prevent a race condition
        // where the thread terminates before it is added to the map or where that add happenes
        // after the thread terminates.
        final SessionProtocolHandler sessionProtocolHandler;
        // stop changes the state under this same lock. Either the real handler is in the map
        // before stop marks DISPOSING, so the stop thread's copy includes it, or this thread sees
        // the changed state and discards the socket.
        synchronized (m_stateLock) {
          if (m_state != State.RUNNING) {
            try {
              socket.close();
            } catch (IOException e) {
              m_logger.warn("SessionManagerImpl: Unexpected error while" +
                            " closing socket. Ignored. " + e);
            }
            // release the pending entry so a waiting stop can finish.
            synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
              m_inetSocketAddressToSessionProtocolHandlerMap.remove(m_inetSocketAddress);
              m_inetSocketAddressToSessionProtocolHandlerMap.notifyAll();
            }
            return;
          }

          // The termination callback removes the address entry and wakes any stop thread. After
          // that, connectIfNew can connect to the same address again.
          sessionProtocolHandler = m_sessionProtocolHandlerFactory.create(socket, m_localSession,
                                                                          new SessionProtocolHandler.Listener(){
            @Override
            public void handleSessionTerminated(SessionProtocolHandler sessionProtocolHandler) {
              m_sessionManagerListener.removeSession(sessionProtocolHandler);
              synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
                Assert.eqTrue(m_inetSocketAddressToSessionProtocolHandlerMap.containsKey(m_inetSocketAddress),
                              "m_inetSocketAddressToSessionProtocolHandlerMap.containsKey(m_inetSocketAddress)");
                m_inetSocketAddressToSessionProtocolHandlerMap.remove(m_inetSocketAddress);
                m_inetSocketAddressToSessionProtocolHandlerMap.notifyAll();
              }
            }
          }, m_sThreadName, m_logger);

          synchronized (m_inetSocketAddressToSessionProtocolHandlerMap) {
            // Replaces the SessionConnector placeholder stored under the same key.
            m_inetSocketAddressToSessionProtocolHandlerMap.put(m_inetSocketAddress,
                                                              sessionProtocolHandler);
          }
        }

        m_logger.info("SessionManagerImpl: Successfully connected to " + 
                      "\"" + socket.getRemoteSocketAddress() + "\" from " +
                      "\"" + socket.getLocalSocketAddress() + "\".");

        // addSession and start run outside every lock, after the handler is already tracked in the
        // map.
        m_sessionManagerListener.addSession(sessionProtocolHandler);
        sessionProtocolHandler.start();
      }

      /**
       * A placeholder never carries a session, so any protocol call reaching it is a fault raised
       * by the assertion.
       */
      @Override
      public void processGenericSubscribe(GenericFilter genericFilter, Object listener,
                                          Session.MessageDispatcher messageDispatcher) throws ProtocolException {
        Assert.statementNeverExecuted();
      }

      @Override
      public void processGenericRefresh(GenericFilter genericFilter, Object listener) {
        Assert.statementNeverExecuted();
      }

      @Override
      public void processGenericUnsubscribe(GenericFilter genericFilter, Object listener) {
        Assert.statementNeverExecuted();
      }

      @Override
      public <T> void processGenericRequest(int nRequestType, Object[] parameters,
                                            ReplyListener<T> replyListener, Object extra) throws ProtocolException {
        Assert.statementNeverExecuted();
      }

      @Override
      public void processGenericMessage(Object message) {
        Assert.statementNeverExecuted();
      }

      @Override
      public void processGenericUpdate(Object listenerKey, Object updateMessage) {
        Assert.statementNeverExecuted();
      }

      @Override
      public void processGenericReply(ReplyStatus replyStatus, Object replyDetail, long key) {
        Assert.statementNeverExecuted();
      }
    }
  }
}
