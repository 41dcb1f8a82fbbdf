package edu.dalremex.cse.mobilab.openworkflow.util;

/**
 * Listener to notify when the reply has been received.
 *
 */
public interface ReplyListener<SuccessType> {
    /**
     * Notify the user of reply status. This is either a success or an error leading to denial of a
     * request.
     *
     * @param replyStatus the high level status of the reply (e.g., success or failure).
     * @param replyDetail additional information about the reply. May be <code>null</code>.
     * @param extra additional data supplied along with the listener. May be <code>null</code>.
     */
    public void replyNotification(ReplyStatus replyStatus, Object replyDetail, Object extra);
}
