/*
 * Runs the Settings update check against an HttpServer on a free port of 127.0.0.1. The server
 * answers /update.json with the JSON held in answer, /files/bqcalendar.apk with the apk bytes, and
 * anything else with 404, and it records each update.json query. setUp clears UpdateManager's
 * static instance and points the UMENG_UPDATE_URL meta-data at the server, so each test gets a
 * fresh manager tied to its own application. Tests open SettingActivity and poll with waitFor
 * until the button label or the manager status changes. They cover check, download and install, a
 * failed download, a check with no update or no server, and the rules that block repeated checks
 * and early installs.
 */
package com.dalritec.bqcalendar;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check of Settings against an update server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    private HttpServer server;
    /**
     * The JSON body for /update.json; each test sets it before anything starts a check, because
     * the handler reads it on every request.
     */
    private String answer;
    /**
     * 200000 bytes, all set to 7 in setUp, served as the apk and compared byte for byte with the
     * downloaded file.
     */
    private final byte[] apk = new byte[200000];
    /**
     * The raw query of each /update.json request in arrival order, filled on the server's thread.
     */
    private final List<String> queries = new ArrayList<String>();
    /**
     * Kept so tearDown can take an opened Settings screen down; it stays null in tests that never
     * open it.
     */
    private ActivityController<SettingActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // UpdateManager keeps the first context of the JVM; each test has its own application
        Field me = UpdateManager.class.getDeclaredField("me");
        me.setAccessible(true);
        // Clearing the field makes the next getInstance build the manager again.
        me.set(null, null);
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                // The body is chosen by path; any other path gets null and so a 404.
                byte[] body = path.equals("/update.json") ? answer.getBytes("UTF-8")
                        : path.equals("/files/bqcalendar.apk") ? apk : null;
                if (path.equals("/update.json")) queries.add(ex.getRequestURI().getQuery());
                // A length of -1 tells HttpExchange there is no body, which is what a 404 sends; a
                // 200 announces the exact length.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                ex.close();
            }
        });
        server.start();
        // The URL is written into the package's meta-data through the shadow package manager,
        // using the port picked at runtime.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_UPDATE_URL",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }

    @After
    public void tearDown() {
        // Takes the activity down in order so it does not outlive the test.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
    }

    private SettingActivity openSettings() {
        // Opening Settings starts a check by itself, which is why the tests below wait for a
        // result without clicking.
        controller = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 seconds. Idling the main looper runs what
        // background work posted there, so labels and statuses can change. The assert after the
        // loop fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void settingsFindsDownloadsAndInstallsUpdate() throws Exception {
        // An available update whose path is relative to the server address.
        answer = "{\"update\":true,\"version\":\"2.9.2\",\"path\":\"files/bqcalendar.apk\"}";
        SettingActivity settings = openSettings();
        final Button button = (Button) settings.findViewById(R.id.action_check_update);
        TextView version = (TextView) settings.findViewById(R.id.setting_version);
        waitFor(() -> button.getText().toString().equals("下载新版本"));
        assertEquals("v2.9.1 -> v2.9.2", version.getText().toString());
        // The check sends the installed version code in the query.
        assertTrue(queries.get(0).contains("version_code=2910"));

        // The first click downloads; the label changes once the file is complete.
        button.performClick();
        waitFor(() -> button.getText().toString().equals("安装新版本"));
        assertEquals("最新版本：v2.9.2", version.getText().toString());

        // The second click installs: it must start an ACTION_VIEW intent with the apk MIME type
        // pointing at the downloaded file, then return the button and the manager to their idle
        // states.
        button.performClick();
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals("检查更新", button.getText().toString());
        assertEquals(UpdateManager.UpdateStatus.IDLE, UpdateManager.getInstance(app).getStatus());
    }

    @Test
    public void failedDownloadOffersTheDownloadAgain() throws Exception {
        // This path is not served, so the download gets a 404.
        answer = "{\"update\":true,\"version\":\"2.9.2\",\"path\":\"files/gone.apk\"}";
        SettingActivity settings = openSettings();
        final Button button = (Button) settings.findViewById(R.id.action_check_update);
        waitFor(() -> button.getText().toString().equals("下载新版本"));
        final List<File> ends = new ArrayList<File>();
        // The listener is registered after the check has finished, so only the download callbacks
        // matter here.
        UpdateManager.getInstance(app).registerUpdateStatusListener(new UpdateManager.OnUpdateStatusListener() {
            public void onStartCheck() {}
            public void onCheckCompleted() {}
            public void onStartDownload(File file) {}
            public void onDownloadCompleted(File file) { ends.add(file); }
        });
        button.performClick();
        waitFor(() -> ends.size() == 1);
        // A failed download reports completion with a null file, and the status goes back to
        // UPDATABLE so the button offers the download again.
        assertNull(ends.get(0));
        assertEquals(UpdateManager.UpdateStatus.UPDATABLE, UpdateManager.getInstance(app).getStatus());
        assertEquals("下载新版本", button.getText().toString());
    }

    @Test
    public void manualCheckWithoutUpdateSaysLatest() throws Exception {
        // No update, so the opening check must end IDLE and show no toast.
        answer = "{\"update\":false}";
        SettingActivity settings = openSettings();
        final UpdateManager manager = UpdateManager.getInstance(app);
        waitFor(() -> manager.getStatus() == UpdateManager.UpdateStatus.IDLE);
        // the check on opening stays silent
        assertEquals(0, ShadowToast.shownToastCount());

        // a server that is gone ends the check with no update as well
        server.stop(0);
        settings.findViewById(R.id.action_check_update).performClick();
        // The click moves the status to CHECKING at once, before any network answer.
        assertEquals(UpdateManager.UpdateStatus.CHECKING, manager.getStatus());
        waitFor(() -> manager.getStatus() == UpdateManager.UpdateStatus.IDLE);
        // A manual check that ends with no update, here because the server is stopped, shows a
        // toast and the latest-version line.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals("已是最新版本：v2.9.1",
                ((TextView) settings.findViewById(R.id.setting_version)).getText().toString());
    }

    @Test
    public void statusRules() throws Exception {
        answer = "{\"update\":true,\"version\":\"2.9.3\",\"path\":\"files/bqcalendar.apk\"}";
        final UpdateManager manager = UpdateManager.getInstance(app);
        // A one-element array so the anonymous listener can change the count.
        final int[] started = {0};
        manager.registerUpdateStatusListener(new UpdateManager.OnUpdateStatusListener() {
            public void onStartCheck() { started[0]++; }
            public void onCheckCompleted() {}
            public void onStartDownload(File file) {}
            public void onDownloadCompleted(File file) {}
        });
        // no second check while one runs
        manager.checkUpdate();
        // The second call comes while the first is CHECKING and is dropped, so onStartCheck runs
        // once.
        manager.checkUpdate();
        assertEquals(1, started[0]);
        waitFor(() -> manager.getStatus() == UpdateManager.UpdateStatus.UPDATABLE);
        // nor while an update waits; and no install before the download
        manager.checkUpdate();
        // installUpdate before any download starts nothing: the status stays UPDATABLE and no
        // activity is started from the application.
        manager.installUpdate();
        assertEquals(1, started[0]);
        assertEquals(UpdateManager.UpdateStatus.UPDATABLE, manager.getStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
