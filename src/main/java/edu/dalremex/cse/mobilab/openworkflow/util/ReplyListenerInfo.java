package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * This class maintains in it both a listener <em>and</em> some additional data that gets passed
 * into the listener on notification. This permits the construction of more generic
 * <code>replyNotification()</code> methods. If you do not need the additional data, you should pass
 * in <code>null</code>.
 *
 */
public class ReplyListenerInfo<SuccessType> {
    /**
     * The listener is required, so both notification methods can call it without a null check.
     */
    private final ReplyListener<SuccessType> m_replyListener;
    /**
     * Passed back unchanged with every notification, letting one listener tell several requests
     * apart.
     */
    private final Object m_extra;

    public ReplyListenerInfo(ReplyListener<SuccessType> replyListener, Object extra) {
        Require.neqNull(replyListener, "replyListener");
        m_replyListener = replyListener;
        m_extra = extra;
    }

    public ReplyListener<SuccessType> getReplyListener() {
        return m_replyListener;
    }

    public Object getExtra() {
        return m_extra;
    }

    /**
     * Notify the user of reply status. This is either a success or an error leading to the denial of
     * a request.
     *
     * @param replyStatus the high level status of the reply (e.g., success or failure).
     * @param replyDetail additional information about the reply. May be <code>null</code>.
     */
    public void replyNotification(ReplyStatus replyStatus, Object replyDetail) {
        // Only the status is checked; a null detail is passed through.
        Require.neqNull(replyStatus, "replyStatus");
        m_replyListener.replyNotification(replyStatus, replyDetail, m_extra);
    }

    /**
     * Notify the user of reply status. This is either a success or an error leading to the denial of
     * a request.
     *
     * @param replyInfo contains the high level status of the reply (e.g., success or failure) and
     *  additional information about the reply. The status must be non-<code>null</code>; the detail
     *  may be <code>null</code>.
     */
    public void replyNotification(ReplyInfo<SuccessType> replyInfo) {
        Require.neqNull(replyInfo, "replyInfo");
        // ReplyInfo already rejects a null status, so only the wrapper itself is checked here.
        m_replyListener.replyNotification(
            replyInfo.getReplyStatus(), replyInfo.getReplyDetail(), m_extra);
    }
}
