package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * This class provides a waitable thread-safe repository for reply statuses and details.
 *
 */
public class ReplyCatcher<SuccessType> implements ReplyListener<SuccessType> {
    /**
     * Lock guarding the reply state.
     */
    private final Object m_oStateLock = this;
    /**
     * The fields below stay unset until the single notification arrives; the getters require
     * isDone() first.
     */
    private ReplyStatus m_replyStatus;
    private Object m_replyDetail;
    private Object m_extra;
    private boolean m_bDone;

    /**
     * Notify the user of reply status. This is either a success or an error leading to the denial
     * of a request.
     *
     * @param replyStatus the high level status of the reply (e.g., success or failure).
     * @param replyDetail additional information about the reply. May be <code>null</code>.
     * @param extra additional data supplied along with the listener. May be <code>null</code>.
     */
    public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra) {
        // The lock is the catcher itself, so code synchronizing on this object shares it with the
        // reply state.
        synchronized (m_oStateLock) {
            // Only one reply may be recorded.
            Require.eqFalse(m_bDone, "m_bDone");
            m_replyStatus = replyStatus;
            m_replyDetail = replyDetail;
            m_extra = extra;
            // Set last, after the reply fields, so a thread that sees done also sees the reply.
            m_bDone = true;

            // notifyAll wakes every thread blocked in waitForReply, not just one.
            m_oStateLock.notifyAll();
        }
    }

    /**
     * Wait until a reply has been received.
     *
     */
    public void waitForReply() {
        synchronized (m_oStateLock) {
            // The loop re-checks m_bDone so a spurious or early wakeup goes back to waiting.
            while(!m_bDone) {
                try {
                    m_oStateLock.wait();
                }
                catch (InterruptedException e) {
                    Assert.exceptionNeverCaught(e);
                }
            }
        }
    }

    /**
     * Get the task reply status. The reply must already have been received.
     *
     * @return the task reply status
     */
    public ReplyStatus getReplyStatus() {
        synchronized (m_oStateLock) {
            Require.eqTrue(isDone(), "isDone()");
            return m_replyStatus;
        }
    }

    /**
     * Get the task reply detail. This is either the response message, or a reason the request was
     * denied. This is <code>null</code> if the reply does not have details. The reply must already
     * have been received.
     *
     * @return the task reply detail
     */
    public Object getReplyDetail() {
        synchronized (m_oStateLock) {
            Require.eqTrue(isDone(), "isDone()");
            return m_replyDetail;
        }
    }

    /**
     * Get additional data supplied along with the listener. May be <code>null</code> either because
     * it was not specified or it was specified as <code>null</code>. The reply must already have
     * been received.
     *
     * @return the additional data
     */
    public Object getExtra() {
        synchronized (m_oStateLock) {
            Require.eqTrue(isDone(), "isDone()");
            return m_extra;
        }
    }

    /**
     * Returns true if a reply has been received.
     *
     * @return true if a reply has been received
     */
    public boolean isDone() {
        synchronized (m_oStateLock) {
            return m_bDone;
        }
    }

    /**
     * Get a human-readable version of the status
     *
     * @return an human-readable version of the status
     */
    @Override
    public String toString() {
        // Before the reply, m_replyStatus is still null, so the flag must be checked before
        // formatting.
        synchronized (m_oStateLock) {
            return m_bDone
                ? m_replyStatus.formatWithDetail(m_replyDetail)
                : "(reply not yet received)";
        }
    }
}
