// Stand-in / replacement for the Umeng feedback SDK and its feedback server: conversations are kept
// in the app's own storage, files/feedback/<id>.json (see model.Conversation).
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

import java.io.File;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** The one conversation this app keeps, read back from storage with every reply so far. */
    public Conversation getDefaultConversation() {
        return new Conversation(new File(new File(context.getFilesDir(), "feedback"), "default.json"));
    }
}
