/*
 * Test helpers shared by the home tests: fresh() makes AsyncTask work run synchronously, open()
 * builds home visible and advances the main looper, and titles() and row() read the list's adapter
 * and its attached rows. drag() builds a whole touch gesture from timed MotionEvents and idles
 * afterwards, and swipe() is a horizontal drag through a row's middle. All of this runs on
 * Robolectric's paused main looper, so nothing posted runs until idle() advances its clock.
 */
package com.nortator.shuidilist;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainFragment;
import com.nortator.shuidilist.activity.home.HomeTouchingSwipeLayout;
import com.nortator.shuidilist.database.index.MainTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper: opens home as a user reaches it and reads and touches what its list shows.
 */
public final class HomeScreen {

    /** Background work runs at once. */
    public static void fresh() {
        // The executor is replaced for every AsyncTask, so background work runs on the calling
        // thread as soon as execute is called; tests call this in setUp, before opening any
        // screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static HomeIndexMainActivity open() {
        // setup() runs create through resume; idling 1.1 s afterwards lets delayed posts due
        // within that time run before the test reads the screen.
        HomeIndexMainActivity activity = Robolectric.buildActivity(HomeIndexMainActivity.class).setup().visible().get();
        idle(1100);
        return activity;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static HomeIndexMainFragment list(HomeIndexMainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first attached HomeIndexMainFragment; with none it returns null, and
            // titles() then throws NullPointerException.
            if (fragment instanceof HomeIndexMainFragment) return (HomeIndexMainFragment) fragment;
        }
        return null;
    }

    public static List<String> titles(HomeIndexMainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's task list, so rows not yet drawn are still counted.
        for (MainTask task : list(activity).getAdapter().getTasks()) titles.add(task.getTitle());
        return titles;
    }

    public static MainTask stored(String title) {
        // Reads the database directly; get(0) throws IndexOutOfBoundsException when no row has
        // that title, and with duplicate titles the first match wins.
        return DbUtils.findAllWhere(MainTask.class, "Title=?", title).get(0);
    }

    public static HomeTouchingSwipeLayout row(HomeIndexMainActivity activity, String title) {
        ViewGroup recycler = activity.findViewById(R.id.base_recycler);
        // Only children currently attached to the RecyclerView are searched, so a row that is not
        // laid out gives null.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (child instanceof HomeTouchingSwipeLayout
                    && title.equals(((HomeTouchingSwipeLayout) child).getSwipeData().getTitle())) {
                return (HomeTouchingSwipeLayout) child;
            }
        }
        return null;
    }

    /** A finger laid on the view at (x, y), moved by dx, dy in steps of 20 px, and lifted. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        drag(view, x, y, dx, dy, 0);
    }

    /**
     * The same, with the finger first held still for hold ms, as a long press does; after a hold
     * the list settles after each step.
     */
    public static void drag(View view, float x, float y, float dx, float dy, long hold) {
        // All event times count from this down time so the view sees one continuous gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for the hold advances the clock, so a long-press timeout can fire before the
        // first move.
        if (hold > 0) idle(hold);
        // The cast applies before the division, so dy 100 gives 5 steps of 20 px and dy 30 gives
        // 1; under 20 px gives 0 steps, and the finger goes straight from down to up.
        int steps = (int) Math.max(Math.abs(dx), Math.abs(dy)) / 20;
        for (int i = 1; i <= steps; i++) {
            // Each move comes 10 ms after the last and sits at the fraction i/steps of the path,
            // so the final move lands on (x+dx, y+dy).
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * i / steps, y + dy * i / steps, 0));
            if (hold > 0) idle(10);
        }
        // The release comes 10 ms after the last move, at the end point; the 500 ms idle lets
        // animations and posted work finish.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + 10 * steps + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(500);
    }

    /** A sideways swipe along a list row. */
    public static void swipe(HomeIndexMainActivity activity, View row, float fromX, float dx) {
        // The finger starts at fromX on the row's vertical centre, in the recycler's coordinates
        // since the row is its child.
        drag(activity.findViewById(R.id.base_recycler), fromX, row.getTop() + row.getHeight() / 2f, dx, 0);
    }
}
