/*
 * Holds an immutable pair of a required reply status and an optional detail object, and formats
 * itself by letting the status render the detail.
 */
package edu.dalremex.cse.mobilab.openworkflow.util;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class ReplyInfo<SuccessType> implements Serializable
{

    public ReplyInfo(ReplyStatus replyStatus, Object replyDetail)
    {
        Require.neqNull(replyStatus,"replyStatus");
        m_replyStatus=replyStatus;
        // The detail may be null; only the status is checked.
        m_replyDetail=replyDetail;
    }

    public ReplyStatus getReplyStatus()
    { return m_replyStatus; }

    public Object getReplyDetail()
    { return m_replyDetail; }

    public String toString()
    { return m_replyStatus.formatWithDetail(m_replyDetail); }

    private final ReplyStatus m_replyStatus;
    private final Object m_replyDetail;


}
