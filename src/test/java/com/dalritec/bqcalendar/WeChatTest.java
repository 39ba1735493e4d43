/*
 * Tests sharing from Settings through the WeChat SDK, and replies coming back through
 * WXEntryActivity. setUp clears WeChatHelper's static instance and registers the app again, then
 * removes the update URL so Settings makes no network call. clickShare opens Settings, clicks
 * share and idles the main looper. With a fake WeChat package and activity installed, the sent
 * intent is decoded into a SendMessageToWX.Req and checked. A matching Resp sent to the entry
 * activity named in that intent must reach a registered callback and finish the activity. Without
 * WeChat a toast appears and nothing starts, and replies of other kinds, or none, still close the
 * entry activity.
 */
package com.dalritec.bqcalendar;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dalritec.bqcalendar.wxapi.WXEntryActivity;
import com.dalritec.bqcalendar.wxapi.WeChatHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WeChatHelper keeps the first Application of the JVM; each test has its own, so start
        // over as SrlApplication.onCreate does in a fresh process
        Field me = WeChatHelper.class.getDeclaredField("me");
        me.setAccessible(true);
        me.set(null, null);
        // getInstance now builds the helper around this test's application before registerApp
        // runs.
        WeChatHelper.getInstance(app).registerApp();
        // no update check against the manifest's address while Settings is open
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("UMENG_UPDATE_URL");
    }

    private SettingActivity clickShare() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        settings.findViewById(R.id.action_share).performClick();
        // Lets what the click posted to the main looper run before the caller looks at started
        // activities or toasts.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void shareFromSettingsReachesWeChatAndItsReplyReachesCallbacks() {
        // A package with WeChat's name makes the SDK see WeChat as installed; the activity with an
        // ACTION_REQ filter gives its request intent somewhere to resolve.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXApiImpl.WECHAT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ComponentName cn = new ComponentName(WXApiImpl.WECHAT_PACKAGE, "com.tencent.mm.ReqActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(WXApiImpl.ACTION_REQ));

        clickShare();
        // The request is started from the application context, so it is read from the
        // application's shadow, not from the activity's.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXApiImpl.ACTION_REQ, sent.getAction());
        assertEquals(WXApiImpl.WECHAT_PACKAGE, sent.getPackage());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // fromBundle reads back the request the SDK wrote into the intent extras.
        req.fromBundle(sent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://www.wandoujia.com/apps/com.dalritec.bqcalendar",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.title.startsWith(app.getString(R.string.app_name)));
        // The thumbnail must begin with 0x89 and 'P', the first two bytes of the PNG signature.
        assertEquals((byte) 0x89, req.message.thumbData[0]);
        assertEquals('P', req.message.thumbData[1]);

        // WeChat answers at the caller's entry activity
        final List<SendMessageToWX.Resp> got = new ArrayList<SendMessageToWX.Resp>();
        WXEntryActivity.OnRespCallback callback = new WXEntryActivity.OnRespCallback() {
            @Override
            public void onSendMessageToWXResp(SendMessageToWX.Resp resp) {
                got.add(resp);
            }
        };
        WXEntryActivity.registerOnRespCallback(callback);
        try {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            // The reply carries the request's transaction, so the callback can be matched to what
            // was sent.
            resp.transaction = req.transaction;
            Bundle b = new Bundle();
            resp.toBundle(b);
            // The reply is addressed to the class the SDK named in EXTRA_ENTRY_ACTIVITY, so the
            // test uses the entry point the request advertised rather than assuming one.
            Intent reply = new Intent().setClassName(app, sent.getStringExtra(WXApiImpl.EXTRA_ENTRY_ACTIVITY)).putExtras(b);
            // setup runs onCreate, which handles the reply at once, so the callback has already
            // run when the next lines check it.
            ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup();
            assertEquals(1, got.size());
            assertEquals(req.transaction, got.get(0).transaction);
            assertTrue(entry.get().isFinishing());
        } finally {
            // The callback is registered statically on WXEntryActivity, so it is removed even when
            // an assert fails, to keep it out of other tests.
            WXEntryActivity.unregisterOnRespCallback(callback);
        }
    }

    @Test
    public void shareWithoutWeChatAsksToInstallIt() {
        // No WeChat package is installed in this test.
        clickShare();
        assertEquals("请安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void entryClosesOnRepliesItDoesNotHandle() {
        // a login answer, a request from WeChat, and an intent with nothing for it
        Bundle auth = new Bundle();
        new SendAuth.Resp().toBundle(auth);
        Bundle req = new Bundle();
        new SendAuth.Req().toBundle(req);
        // null stands for an intent with no extras at all; each case must still leave the entry
        // activity finishing.
        for (Bundle b : new Bundle[] {auth, req, null}) {
            Intent reply = new Intent(app, WXEntryActivity.class);
            if (b != null) reply.putExtras(b);
            assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
        }
    }
}
