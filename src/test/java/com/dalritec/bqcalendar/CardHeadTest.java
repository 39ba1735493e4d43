/*
 * Drives the month card-head flow end to end under Robolectric. pick() starts the handler activity
 * for a year and month and checks that it launches the image chooser. It checks that the chooser
 * asks for image content, then feeds a picked URI or a cancel back up both result chains. setUp
 * must run first, because it hands the app's service binder to the shadow application so that
 * binding finds it. The picked-image test stages a 40x30 PNG behind a content URI and waits for
 * the handler to finish, then checks the stored URI, the widget-refresh broadcast and the saved
 * file's pixels.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.dalritec.bqcalendar.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The month card head: SrlLargeAppwidgetHandlerActivity started for a month, an image picked in
 * CustomCardHeadImageActivity, loaded through the image cache and the app's request service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardHeadTest {
    /**
     * The running test application, set fresh in setUp and used by the helpers for intents,
     * broadcasts and the content resolver.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the declared service when the app binds it; Robolectric needs it handed over
        SrlService service = Robolectric.buildService(SrlService.class).create().get();
        // Any bindService for this component name now receives this binder directly, with no need
        // for Robolectric to start the service on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SrlService.class), service.onBind(new Intent()));
    }

    /** Starts the handler for the month and answers the picker; returns the handler. */
    private Activity pick(int year, int month, Uri picked) {
        Intent start = new Intent(app, SrlLargeAppwidgetHandlerActivity.class);
        start.putExtra("Year", year);
        start.putExtra("Month", month);
        // setup() runs create, start and resume, so the handler's request for the chooser is
        // already queued when the next line reads it.
        Activity handler = Robolectric.buildActivity(SrlLargeAppwidgetHandlerActivity.class, start).setup().get();
        // Taken from the shadow's queue of startActivityForResult calls; the same intent is later
        // the key when the result is delivered back to the handler.
        ShadowActivity.IntentForResult custom = shadowOf(handler).getNextStartedActivityForResult();
        assertEquals(CustomCardHeadImageActivity.class.getName(), custom.intent.getComponent().getClassName());

        Activity chooser = Robolectric.buildActivity(CustomCardHeadImageActivity.class, custom.intent).setup().get();
        ShadowActivity.IntentForResult get = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
        assertEquals("image/*", get.intent.getType());
        // A null URI stands for the user cancelling: RESULT_CANCELED with no data. Otherwise the
        // result is RESULT_OK carrying the URI as the intent's data.
        if (picked == null) {
            shadowOf(chooser).receiveResult(get.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(chooser).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // The chooser must finish itself in both cases; its result code and intent are then
        // relayed unchanged to the handler, as Android would return them.
        assertTrue(chooser.isFinishing());
        shadowOf(handler).receiveResult(custom.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return handler;
    }

    /** The widgets were told to redraw that month. */
    private boolean refreshed(int year, int month) {
        // Scans every broadcast the app has sent so far; with -1 as the default, an update without
        // Year or Month extras never matches.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getIntExtra("Year", -1) == year && sent.getIntExtra("Month", -1) == month) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pickedImageBecomesTheMonthsCardHead() throws Exception {
        // A solid colour keeps the later check exact, and PNG at quality 100 is lossless, so any
        // pixel such as the centre (20, 15) must read back as rgb(200, 40, 90).
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 40, 90));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // The content resolver then serves these bytes for the URI, so the app reads the image as
        // if it came from the media store.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        Activity handler = pick(2015, 4, uri);
        // the load runs on the service's worker thread and answers on the main looper
        for (int i = 0; i < 1000 && !handler.isFinishing(); i++) {
            // Up to 1000 rounds of 20 ms each, about 20 s. Each round drains the main looper so
            // the service's reply gets delivered, and the loop stops as soon as the handler
            // finishes.
            Thread.sleep(20);
            shadowOf(app.getMainLooper()).idle();
        }
        assertTrue(handler.isFinishing());
        assertTrue(refreshed(2015, 4));
        // The month's stored card-head value is the URI string, and prepareCardHead with false
        // gives the path of the saved copy, which is decoded to compare size and colour.
        assertEquals(uri.toString(), Utils.getCardHeadImage(2015, 4));
        Bitmap saved = BitmapFactory.decodeFile(SrlApplication.prepareCardHead(2015, 4, false).getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        assertEquals(Color.rgb(200, 40, 90), saved.getPixel(20, 15));
    }

    @Test
    public void cancelledPickKeepsNothingAndFinishes() {
        Activity handler = pick(2015, 5, null);
        assertTrue(handler.isFinishing());
        assertTrue(refreshed(2015, 5));
        // A cancel leaves the month's stored image as the empty string and writes no file, yet the
        // widgets are still refreshed.
        assertEquals("", Utils.getCardHeadImage(2015, 5));
        assertFalse(SrlApplication.prepareCardHead(2015, 5, false).exists());
    }
}
