/*
 * Boots the app under Robolectric the way the launcher would, then reads back what its first
 * screen shows. launch asks the package manager for the launch intent, loads the activity class
 * that intent names, and drives it until it is visible. The test then reads the first button of
 * the action bar as the title, the first visible month of the calendar fragment, and the lunar
 * label of today's cell, found by walking the view tree. It also prints the next activity that
 * launch started, then draws the decor view into a bitmap and writes it as target/start.png. The
 * helpers are static so other tests can reuse launch, title, find and shownMonth.
 */
package com.dalritec.bqcalendar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalritec.bqcalendar.fragment.CalendarFragment;
import com.dalritec.bqcalendar.utils.MonthDataHelper;
import com.dalritec.bqcalendar.views.MonthView;
import com.dalritec.bquick.BqActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Starts the app as Android does (Robolectric is the host): the application, then the launcher
 * activity from the launcher intent. Prints what the main screen shows and saves
 * target/start.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Every other helper reads the activity returned here, so launch must run first.
        Activity main = launch();
        System.out.println("title: " + title(main).trim());
        MonthDataHelper.MonthItem month = shownMonth(main);
        // StartTest compares getMonth with Calendar.MONTH, so it is zero-based; adding 1 prints
        // the third month of a year as year.3.
        System.out.println("month: " + month.getYear() + "." + (month.getMonth() + 1));
        System.out.println("lunar: " + todayLunar(main.getWindow().getDecorView()));
        // Robolectric records a started activity instead of running it, so this is whatever the
        // launch asked to open, or null when nothing was started.
        Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("opened: " + (next == null ? "-" : next.getComponent().getShortClassName()));
        File png = new File("target/start.png");
        save(main, png);
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /**
     * The launch intent names its activity only by class name, so the class is loaded by
     * reflection; the unchecked cast of Class.forName is why the warning is suppressed. If the
     * package has no launch intent, intent is null and this throws.
     */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and visible attaches its
        // window so views are laid out; save needs that, because a bitmap cannot be made with a
        // zero width or height.
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    static String title(Activity activity) {
        // The first BqActionBar in depth-first order from the decor view; its child 0 must be a
        // Button, or the cast throws.
        BqActionBar bar = find(activity.getWindow().getDecorView(), BqActionBar.class);
        return ((Button) bar.getChildAt(0)).getText().toString();
    }

    static MonthDataHelper.MonthItem shownMonth(Activity activity) {
        // Assumes the launcher activity is MainActivity and that R.id.container holds a
        // CalendarFragment; either cast throws otherwise.
        CalendarFragment fragment = (CalendarFragment) ((MainActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getFirstVisibleItem();
    }

    /** The lunar label of today's cell, as the shown month view holds it. */
    static String todayLunar(View view) throws Exception {
        // Only a MonthView that is shown is read, so hidden month views elsewhere in the tree are
        // passed over; its private days grid is read by reflection.
        if (view instanceof MonthView && view.isShown()) {
            Field days = MonthView.class.getDeclaredField("days");
            days.setAccessible(true);
            for (MonthView.Item[] row : (MonthView.Item[][]) days.get(view)) {
                // A cell counts only when it is both shown and today, so a today cell with isShow
                // false is skipped.
                for (MonthView.Item item : row) if (item.isShow && item.isToday) return item.lunar;
            }
        }
        // For anything else, the search recurses depth-first into the children. A view that is not
        // a ViewGroup fails the loop test at once, so a leaf that is not a matching month view
        // gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String lunar = todayLunar(((ViewGroup) view).getChildAt(i));
            // The first non-null answer wins, so the first shown month view that holds today
            // decides the label.
            if (lunar != null) return lunar;
        }
        return null;
    }

    /**
     * A depth-first, pre-order search that returns the first view that is an instance of cls,
     * subclasses included, or null when none matches.
     */
    static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The size comes from layout; ARGB_8888 keeps full colour and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target when it is missing; the mkdirs result is ignored, so a folder that cannot
        // be made surfaces as the FileOutputStream failure.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
