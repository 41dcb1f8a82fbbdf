package edu.dalremex.cse.mobilab.openworkflow.util;

/**
 * This represents high-level status of a reply to a request.
 *
 */
public enum ReplyStatus {
    SUCCEEDED,
    DENIED,
    DISCONNECTED;

    /**
     *  Return a human-readable string for the reply status with optional detail.
     *
     * @param replyDetail the reply detail, or <code>null</code> if no reply detail available
     * @return a human-readable string for the reply status with optional detail.
     */
    public String formatWithDetail(Object replyDetail) {
        // DENIED with detail "busy" gives "DENIED (busy)"; with null it gives just "DENIED".
        return this + (null == replyDetail ? "" : " (" + replyDetail + ")");
    }
}
