/*
 * Checks the feedback screen through its real UI. send() builds FeedbackActivity from an intent,
 * types into the input box, clicks the action bar item's child and drains the main looper so the
 * send completes. One test arrives from SettingActivity's feedback button and expects the trimmed
 * text stored as a single sent reply in files/feedback/default.json. The other sends only
 * whitespace and expects a tip toast, an open screen and no file. setUp fixes the stored path and
 * removes the update-check URL from the app's meta-data before any activity starts.
 */
package com.dalritec.bqcalendar;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalritec.bquick.BqActionBarItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private Application app;
    private File stored;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The reply store the activity writes to; the blank test relies on this file not existing
        // when nothing was sent.
        stored = new File(app.getFilesDir(), "feedback/default.json");
        // no update check against the manifest's address while Settings is open
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("UMENG_UPDATE_URL");
    }

    /** Types text and taps the action bar's send item. */
    private FeedbackActivity send(Intent intent, String text) {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) feedback.findViewById(R.id.input_feedback)).setText(text);
        // The item view found under the window's decor view; its first child is clicked as the
        // send control.
        BqActionBarItem.ItemView item = Start.find(feedback.getWindow().getDecorView(), BqActionBarItem.ItemView.class);
        item.getChildAt(0).performClick();
        // The click can post work to the main looper; idling runs it before the caller checks
        // whether the screen is finishing or reads the file.
        shadowOf(Looper.getMainLooper()).idle();
        return feedback;
    }

    @Test
    public void feedbackFromSettingsIsStoredAsSent() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.action_feedback).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());

        // Leading and trailing spaces are typed on purpose: the stored content must be the trimmed
        // text.
        FeedbackActivity feedback = send(intent, "  周视图能再大一点吗  ");
        assertTrue(feedback.isFinishing());
        // The file holds a JSON array of replies; after one send exactly one entry is expected,
        // with status sent.
        JSONArray replies = new JSONArray(new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
        assertEquals(1, replies.length());
        JSONObject reply = replies.getJSONObject(0);
        assertEquals("周视图能再大一点吗", reply.getString("content"));
        assertEquals("sent", reply.getString("status"));
    }

    @Test
    public void blankFeedbackShowsTipAndSendsNothing() {
        // Space, newline, space trims to empty, which must show the empty-content tip instead of
        // sending.
        FeedbackActivity feedback = send(new Intent(app, FeedbackActivity.class), " \n ");
        assertEquals(app.getString(R.string.feedback_complete_null_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertFalse(stored.exists());
    }
}
