// Stand-in for the feedback SDK's reply from the developer side (see com.umeng.fb.FeedbackAgent).
package com.umeng.fb.model;

public class DevReply extends Reply {
    public DevReply(String content, long createdAt) {
        super(content, createdAt, STATUS_SENT);
    }
}
