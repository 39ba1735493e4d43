/*
 * Robolectric tests for the bquick view library. Each test builds views in a throwaway activity,
 * drives them with clicks, touch events, measure passes and main-looper idling, and then checks
 * what shows: current page, drawable sizes, pixel colors, listener calls and picked dates. Two
 * static helpers are shared. find walks a view tree for the first view of a class, and settle
 * alternates short looper idles with computeScroll so scroller-driven motion can finish. Gesture
 * and Photos give the views an activity and a content provider to work against, and item builds
 * BqLevelFilterView trees.
 */
package com.dalritec.bquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalritec.bqcalendar.SettingsTest;
import com.dalritec.bquick.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BqViewTest {
    /** The program has no gesture activity of its own; this one shows a text. */
    public static class Gesture extends BqGestureActivity {
        /**
         * Set by the onContentViewShowed callback, so the test can tell the content page has come
         * into view.
         */
        boolean shown;
        /**
         * The content is only a TextView, so any BqViewPager or BqActionBar found in the decor
         * view comes from BqGestureActivity around it.
         */
        @Override protected void onCreate(Bundle state) { super.onCreate(state); setContentView(new TextView(this)); }
        @Override protected void onContentViewShowed() { shown = true; }
    }

    /**
     * Depth-first, pre-order search that tests the view itself, then each child in index order,
     * and returns the first match. It returns null when nothing matches, and callers that use the
     * result at once assume the view is there.
     */
    static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        // The instanceof test sits in the loop condition, so a leaf view never enters the loop and
        // is never cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Twenty rounds of 20ms give about 400ms of simulated time. Each round runs posted callbacks
     * and then calls computeScroll by hand, which steps scroll-based motion forward between idles.
     */
    static void settle(View pager) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.computeScroll();
        }
    }

    @Test
    public void gesturePageSlidesInAndSlidesBackToClose() {
        // The activity is built and made visible, so its decor view holds a laid-out pager for
        // find to reach.
        Gesture gesture = Robolectric.buildActivity(Gesture.class).setup().visible().get();
        View decor = gesture.getWindow().getDecorView();
        BqViewPager pager = find(decor, BqViewPager.class);
        settle(pager);
        assertTrue(gesture.shown);
        // Once settled, page 1 is the content page that slid in, and the content-shown callback
        // has fired.
        assertEquals(1, pager.getCurrentItem());
        // the action bar moved into the content page; its back button slides the page away
        find(decor, BqActionBar.class).getChildAt(0).performClick();
        // The back tap only starts the slide, so the activity is not finishing yet.
        assertFalse(gesture.isFinishing());
        settle(pager);
        assertEquals(0, pager.getCurrentItem());
        // Finishing is tied to the end of the slide at page 0, not to the click.
        assertTrue(gesture.isFinishing());
    }

    @Test
    public void libraryViewsShowWhatACallerGivesThem() throws Exception {
        // Nine library views are mounted in one row and drawn once with no content. Then they are
        // fed an image, touch events and a file, and each result is checked.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqImage image = new BqImage("u", "p", "n");
        // This 40x30 bitmap is what the three image views are later handed through
        // onLoadImageCompleted.
        image.setImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        BqImageView plain = new BqImageView(act);
        BqRoundImageView round = new BqRoundImageView(act);
        BqGaussImageView gauss = new BqGaussImageView(act);
        BqAvatarCutView cut = new BqAvatarCutView(act);
        BqListView list = new BqListView(act);
        // HeaderType_Base is the header whose pull-to-refresh the touch events below exercise.
        list.setHeaderType(BqListView.HeaderType_Base);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, new String[]{"a"}));
        boolean[] refresh = {false};
        // A one-element array lets the lambda record the call, since lambdas may only capture
        // effectively final locals.
        list.setOnRefreshListener(() -> refresh[0] = true);
        View[] views = {plain, round, gauss, cut, list, new BqPagerIndicator(act), new BqLoadClockView(act),
                new BqScrollView(act), new BqLevelFilterView(act)};
        LinearLayout root = new LinearLayout(act);
        // Each view gets a fixed 200x200 slot, so measuring and drawing work with real sizes.
        for (View v : views) root.addView(v, new LinearLayout.LayoutParams(200, 200));
        act.setContentView(root);
        // Idling runs the pending layout pass and anything the views posted when attached.
        shadowOf(Looper.getMainLooper()).idle();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        for (View v : views) v.draw(canvas); // their placeholder drawables are there

        // The completion callbacks are called directly, with no loading step. The idle afterwards
        // lets any posted UI updates run before the drawables are read.
        plain.onLoadImageCompleted(image);
        round.onLoadImageCompleted(image);
        gauss.onLoadImageCompleted(image);
        shadowOf(Looper.getMainLooper()).idle();
        // The plain view shows the bitmap at its own width of 40.
        assertEquals(40, ((BitmapDrawable) plain.getDrawable()).getBitmap().getWidth());
        // min(40, 30) = 30 is the expected width of the round view's bitmap.
        assertEquals(30, ((BitmapDrawable) round.getDrawable()).getBitmap().getWidth()); // a circle of the shorter side
        // narrower than half the screen: shown blurred behind, and as a thumbnail
        assertEquals(View.VISIBLE, gauss.getChildAt(1).getVisibility());

        // a pull of 400 px (the header follows at half) past 80dp starts a refresh on release
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 410, 0));
        // Nothing fires while the finger is still down; the listener is reached only on release.
        assertFalse(refresh[0]);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 410, 0));
        assertTrue(refresh[0]);

        // a 400x300 picture in a 200 px view is shown at half size
        File photo = new File(act.getCacheDir(), "photo.png");
        // BqServiceTest.png supplies the bytes of a 400x300 PNG, written to a real file that
        // loadImage reads by path.
        Files.write(photo.toPath(), BqServiceTest.png(400, 300));
        cut.loadImage(photo.getPath());
        // Fitting both sides of 400x300 into the 200x200 slot needs max(400/200, 300/200) = max(2,
        // 1.5) = 2.
        assertEquals(2f, cut.getShowZoom(), 0f);
    }

    @Test
    public void backListenerAloneMakesTheBackButtonWork() {
        // The bar is created on its own in a Gesture activity's context, and no back-arrow option
        // is set.
        BqActionBar bar = new BqActionBar(Robolectric.buildActivity(Gesture.class).setup().get());
        boolean[] tapped = {false};
        // Only the listener is set; the click on child 0 must still reach it.
        bar.setOnBackClickListener(v -> tapped[0] = true);
        bar.getChildAt(0).performClick();
        assertTrue(tapped[0]);
        // no back arrow was asked for
        assertEquals(View.GONE, bar.getChildAt(1).getVisibility());
    }

    @Test
    public void datePickerFollowsANewYearRangeAndWaitsForItsMeasure() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqDatePicker picker = new BqDatePicker(act);
        // The call is read as a start year and a count, so 2000 with 30 covers 2025. The later
        // call with 5 leaves only 2000 to 2004.
        picker.setYearRange(2000, 30);
        // The date is set before the picker is attached, so there is no size yet to scroll to.
        picker.setDate("2025.06");
        // not shown yet: the selection waits, without polling, for the first measure
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next scheduled time of zero means the main looper has no task queued at all.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // Attaching at 200x200 gives the first measure, which lets the waiting selection scroll
        // into place.
        act.setContentView(picker, new ViewGroup.LayoutParams(200, 200));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A positive scrollY on the first column shows the year list moved to 2025 rather than
        // staying at the top.
        assertTrue(picker.getChildAt(0).getScrollY() > 0);
        assertEquals("2025.06", picker.getDate());
        // fewer years than the shown row: the column shrinks to them
        picker.setYearRange(2000, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 2025 lies past the new range of 2000 to 2004, so the year moves to its last entry while
        // the month stays 06.
        assertEquals("2004.06", picker.getDate());
    }

    /**
     * Every query, whatever its Uri or selection, returns one row. The _data column carries the
     * static path and each other column holds "1". With no projection, the columns are _id,
     * _display_name and _data.
     */
    public static class Photos extends ContentProvider {
        /**
         * Static, so the test can set the file before the provider, built separately by
         * Robolectric, is queried.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id", "_display_name", "_data"});
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = cursor.getColumnName(i).equals("_data") ? path : "1";
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * No writes are supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarCutViewFitsPictureAndCropBox() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqAvatarCutView cut = new BqAvatarCutView(act);
        int exactly = View.MeasureSpec.EXACTLY;
        // The view is measured directly at 200x100 without being attached, so its size comes only
        // from these exact specs.
        cut.measure(View.MeasureSpec.makeMeasureSpec(200, exactly), View.MeasureSpec.makeMeasureSpec(100, exactly));
        // a 400x300 picture in a 200x100 view is fitted by its height, at a third
        File photo = new File(act.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), BqServiceTest.png(400, 300));
        Photos.path = photo.getPath();
        Robolectric.buildContentProvider(Photos.class).create("photos");
        cut.loadImage(Uri.parse("content://photos/1"));
        // Fitting 400x300 into 200x100 takes max(400/200, 300/100) = max(2, 3) = 3.
        assertEquals(3f, cut.getShowZoom(), 0.01f);
        // a 400x100 picture shown 200x50 in a 200x200 view: the crop box stays inside it
        cut.measure(View.MeasureSpec.makeMeasureSpec(200, exactly), View.MeasureSpec.makeMeasureSpec(200, exactly));
        Files.write(photo.toPath(), BqServiceTest.png(400, 100));
        // 400x100 needs max(400/200, 100/200) = 2, so it shows as 200x50, placed vertically at
        // (200 - 50) / 2 = 75.
        cut.loadImage(photo.getPath());
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cut.draw(new Canvas(shown));
        // A pixel value of 0 is fully transparent: nothing is drawn outside the picture's band.
        assertEquals(0, shown.getPixel(100, 50)); // above the picture (rows 75 to 125)
        assertEquals(0xff33b5e5, shown.getPixel(100, 75)); // the box's top edge on the picture's
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gaussImageViewShowsProgressOverItsImage() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqGaussImageView gauss = new BqGaussImageView(act);
        LinearLayout root = new LinearLayout(act);
        root.addView(gauss, new LinearLayout.LayoutParams(200, 200));
        act.setContentView(root);
        BqImage image = new BqImage("u", "p", "n");
        Bitmap black = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // An opaque black image makes any ring pixel drawn over it easy to tell apart.
        black.eraseColor(0xff000000);
        image.setImage(black);
        // Only progress at 0.5 is reported, with no completed load.
        gauss.onUpdateDownloadProgress(image, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The whole root is drawn, so everything the gauss view draws lands in one bitmap.
        root.draw(new Canvas(shown));
        assertEquals(0xff000000, shown.getPixel(10, 10)); // the image
        // (118, 100) lies 18px right of the centre of the 200x200 view.
        assertEquals(0xff0099cc, shown.getPixel(118, 100)); // half a ring drawn on it, on the right
    }

    /**
     * Builds one filter node from a title, an icon resource (0 in the tests where no icon should
     * show) and sub-items appended in order. Nesting calls builds a tree.
     */
    static BqLevelFilterView.Item item(String title, int icon, BqLevelFilterView.Item... subs) {
        BqLevelFilterView.Item item = new BqLevelFilterView.Item();
        item.setTitle(title);
        item.setIconResId(icon);
        for (BqLevelFilterView.Item sub : subs) item.appendSubItem(sub);
        return item;
    }

    @Test
    public void levelFilterViewColumnsFollowTheTreeAndThePath() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqLevelFilterView filter = new BqLevelFilterView(act);
        act.setContentView(filter, new ViewGroup.LayoutParams(300, 300));
        BqLevelFilterView.PagerItem page = new BqLevelFilterView.PagerItem("t", new ArrayList<>(Arrays.asList(
                item("A", android.R.drawable.star_on, item("a1", 0, item("x", 0)), item("a2", 0)),
                item("B", 0, item("b1", 0, item("y", 0))))));
        // The deepest path, A to a1 to x, has three levels.
        assertEquals(3, page.getMaxLevel());
        // two pages shown, then one
        filter.setPagerItems(page, new BqLevelFilterView.PagerItem());
        shadowOf(Looper.getMainLooper()).idle();
        filter.setPagerItems(page);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = (ViewGroup) filter.getChildAt(0);
        assertEquals(1, pager.getChildCount());
        ViewGroup columns = (ViewGroup) pager.getChildAt(0);
        // Three levels give three columns, so the lists sit at indexes 0, 2 and 4.
        assertEquals(6, columns.getChildCount()); // a list and a line each

        String[][] picked = {null};
        filter.setOnFilterSelectedListener(tags -> picked[0] = tags);
        ListView first = (ListView) columns.getChildAt(0), second = (ListView) columns.getChildAt(2);
        // The clicks pick A in column 0, a1 in column 2 and x in column 4, and the listener gets
        // the titles along that path.
        first.performItemClick(null, 0, 0);
        second.performItemClick(null, 0, 0);
        ((ListView) columns.getChildAt(4)).performItemClick(null, 0, 0);
        assertArrayEquals(new String[]{"A", "a1", "x"}, picked[0]);
        // Picking a2 in the second column replaces the path from that level on. Since a2 has no
        // children, the tags stop at two.
        second.performItemClick(null, 1, 1);
        assertArrayEquals(new String[]{"A", "a2"}, picked[0]);

        // a row that showed A's icon, reused for B, shows none
        ListAdapter rows = first.getAdapter();
        // Row 0 is A, built with star_on as its icon, so its ImageView has a background.
        View row = rows.getView(0, null, first);
        assertNotNull(find(row, ImageView.class).getBackground());
        // When the row is passed back as convertView, the adapter reuses it, and B's icon of 0
        // must clear the background left from A.
        assertSame(row, rows.getView(1, row, first));
        assertNull(find(row, ImageView.class).getBackground());
    }

    @Test
    public void listHeadersFoldAwayAndATapStartsNoRefresh() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        BqListView list = new BqListView(act);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, new String[]{"a"}));
        act.setContentView(list, new ViewGroup.LayoutParams(200, 400));
        int[] refreshes = {0};
        list.setOnRefreshListener(() -> refreshes[0]++);

        // a short pull on the line header, released: the bar folds away again
        list.setHeaderType(BqListView.HeaderType_Google);
        // The line-style header gets a 50px pull (y 10 to 60), which the test expects to fall
        // short of a refresh.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTest.touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        SettingsTest.touch(list, MotionEvent.ACTION_MOVE, 10, 60);
        shadowOf(Looper.getMainLooper()).idle();
        BqListGoogleHeaderView bar = find(list, BqListGoogleHeaderView.class);
        // While the finger is still down, the header bar has grown from the pull.
        assertTrue(bar.getHeight() > 0);
        SettingsTest.touch(list, MotionEvent.ACTION_UP, 10, 60);
        // settle runs the folding motion to its end before the height is read.
        settle(list);
        assertEquals(0, bar.getHeight());
        assertEquals(0, refreshes[0]);

        // after a refresh is complete, a tap does not start another
        list.setHeaderType(BqListView.HeaderType_Base);
        SettingsTest.touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        SettingsTest.touch(list, MotionEvent.ACTION_MOVE, 10, 410);
        SettingsTest.touch(list, MotionEvent.ACTION_UP, 10, 410);
        // The long pull gives exactly one refresh.
        assertEquals(1, refreshes[0]);
        // completeRefresh ends the refresh, and settle lets the header fold back before the tap.
        list.completeRefresh();
        settle(list);
        SettingsTest.touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point, with no move, must not count as a pull.
        SettingsTest.touch(list, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, refreshes[0]);
    }
}
