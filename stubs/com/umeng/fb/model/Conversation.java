// Stand-in / replacement for the feedback SDK's conversation and its feedback server: the user's
// replies are kept in a JSON file in the app's own storage, [{"content", "created_at", "status"}...];
// sync() stores the pending ones as sent and reports them to the SyncListener on the main looper.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private static final String TAG = "Conversation";

    public interface SyncListener {
        void onSendUserReply(List<Reply> replyList);
        void onReceiveDevReply(List<DevReply> replyList);
    }

    private final File file;
    private final List<Reply> replies = new ArrayList<Reply>();

    public Conversation(File file) {
        this.file = file;
        load();
    }

    public void addUserReply(String content) {
        replies.add(new Reply(content, System.currentTimeMillis(), Reply.STATUS_NOT_SENT));
        save();
    }

    /** Sends the pending user replies, i.e. stores them as sent. This server has no developer side. */
    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        for (Reply reply : replies) {
            if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
                reply.status = Reply.STATUS_SENT;
                sent.add(reply);
            }
        }
        save();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSendUserReply(sent);
                    // The developer-reply list is always empty here, unlike the Umeng feedback
                    // SDK, where sync also fetches the developer's replies from its server.
                    listener.onReceiveDevReply(new ArrayList<DevReply>());
                }
            }
        });
    }

    private void load() {
        if (!file.exists()) return;
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
            } finally {
                in.close();
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                replies.add(new Reply(o.getString("content"), o.getLong("created_at"), o.getString("status")));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + file + ": " + e);
        }
    }

    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Reply reply : replies) {
                JSONObject o = new JSONObject();
                o.put("content", reply.content);
                o.put("created_at", reply.createdAt);
                o.put("status", reply.status);
                array.put(o);
            }
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot write " + file + ": " + e);
        }
    }
}
