// Stand-in for the feedback SDK's reply: one message of a conversation (see com.umeng.fb.FeedbackAgent).
package com.umeng.fb.model;

public class Reply {
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public String content;
    public long createdAt;
    public String status;

    public Reply(String content, long createdAt, String status) {
        this.content = content;
        this.createdAt = createdAt;
        this.status = status;
    }
}
