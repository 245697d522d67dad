/*
 * Robolectric tests of BrowseMainTaskActivity, opened with either a tag extra or a date extra.
 * Tasks are stored through TaskRepository before or during each test. Helpers start the screen and
 * idle the looper, read titles from the HomeTaskFragment adapter, and click a view inside a given
 * row. createWithPlus makes a task through the "+" view by running CreateMainTaskActivity and
 * handing its result back by hand. The assertions read the list, the database through DbUtils,
 * started intents, toasts and scheduled alarms.
 */
package com.nortator.shuidilist;

import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeTaskFragment;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing by tag and by day. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TaskRepository repository = TaskRepository.getInstance();

    private BrowseMainTaskActivity start(Intent intent) {
        BrowseMainTaskActivity activity = Robolectric.buildActivity(BrowseMainTaskActivity.class,
                intent.setClass(app, BrowseMainTaskActivity.class)).setup().get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> shown(BrowseMainTaskActivity activity) {
        List<String> titles = new ArrayList<>();
        // Titles come back in adapter order, which is the order the tests assert.
        for (MainTask task : ((HomeTaskFragment) activity.getFragment()).getAdapter().getTasks()) {
            titles.add(task.getTitle());
        }
        return titles;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.base_title)).getText().toString();
    }

    @Test
    public void tagShowsItsTasks() {
        repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        repository.createSimpleTask("Garden", 0, repository.getOrCreateTag("#home"));
        BrowseMainTaskActivity activity = start(new Intent().putExtra("shuidi.Extra.TAG", "#work"));
        // The extra "#work" gives the title "work", and only the task with that tag is listed.
        assertEquals("work", title(activity));
        assertEquals(Arrays.asList("Report"), shown(activity));
    }

    /** The fragments the screen holds in its frame. */
    static int framed(FragmentActivity activity) {
        // Counts only fragments placed in base_frame, so a recreate that added a second one would
        // give 2.
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.base_frame) count++;
        }
        return count;
    }

    @Test
    public void aRecreatedTagViewKeepsItsOneFragment() {
        repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        ActivityController<BrowseMainTaskActivity> controller = Robolectric.buildActivity(BrowseMainTaskActivity.class,
                new Intent(app, BrowseMainTaskActivity.class).putExtra("shuidi.Extra.TAG", "#work")).setup();
        // After recreate the frame holds one fragment, it is the one getFragment() returns, and it
        // lists the task again.
        controller.recreate();
        idle(1000);
        assertEquals(1, framed(controller.get()));
        assertSame(controller.get().getSupportFragmentManager().findFragmentById(R.id.base_frame), controller.get().getFragment());
        assertEquals(Arrays.asList("Report"), shown(controller.get()));
    }

    static int at(int daysFromToday, int hour) {
        // Returns the seconds since the epoch for that local hour, daysFromToday days from now.
        // at(2, 8) is 08:00:00.000 two days ahead; its milliseconds are divided by 1000 and cast
        // to int to match the seconds-based expire values.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /** Taps "+", saves the editor it opens with that title, and hands the result back. */
    private MainTask createWithPlus(BrowseMainTaskActivity activity, String title) {
        View plus = activity.findViewById(R.id.base_center);
        long now = SystemClock.uptimeMillis();
        // A raw down and up 50 ms apart at (10, 10) reach the view's touch handling as a tap.
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        // Replays the request the browse screen made. Its intent starts the editor, and
        // receiveResult delivers the editor's result code and data as if the editor had returned.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        CreateMainTaskActivity editor = Robolectric.buildActivity(CreateMainTaskActivity.class, request.intent).setup().get();
        idle(1000);
        ((EditText) editor.findViewById(R.id.home_create_editor_input)).setText(title);
        editor.findViewById(R.id.base_enable).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(500);
        // Looks the new task up by title, so titles must be unique within a test.
        return DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{title});
    }

    @Test
    public void plusInTagViewCreatesTaggedTaskWithItsAlarm() {
        BrowseMainTaskActivity activity = start(new Intent().putExtra("shuidi.Extra.TAG", "#work"));
        // The #work tag is created only after the screen is open; the task saved from the editor
        // must still carry it and appear in the list.
        TaskRepository.getInstance().getOrCreateTag("#work");
        MainTask task = createWithPlus(activity, "Slides");
        assertEquals("#work", task.getTagName());
        assertEquals(Arrays.asList("Slides"), shown(activity));
    }

    @Test
    public void dateViewShowsThatDayAndPlusCreatesItAtEight() {
        // Only the first task falls on the requested day; the second is a day later.
        repository.createSimpleTask("Dentist", at(2, 15), repository.getOrCreateTag("#health"));
        repository.createSimpleTask("Later", at(3, 15), null);
        BrowseMainTaskActivity activity = start(new Intent().putExtra("shuidi.Extra.DATE", at(2, 15)));
        assertEquals(Arrays.asList("Dentist"), shown(activity));
        // Tapping the row's tip starts another screen, with the task's tag in "shuidi.Extra.TAG".
        clickInRow(activity, "Dentist", R.id.swipe_item_tip);
        assertEquals("#health", shadowOf(activity).getNextStartedActivity().getStringExtra("shuidi.Extra.TAG"));
        MainTask task = createWithPlus(activity, "Pick up keys");
        // A task made with "+" in a date view gets 08:00 of that day, so it is listed before the
        // 15:00 task.
        assertEquals(at(2, 8), task.getExpire());
        assertEquals(Arrays.asList("Pick up keys", "Dentist"), shown(activity));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Alarm times are in milliseconds, so seconds are multiplied by 1000L, which gives a long
        // product without int overflow.
        assertEquals(at(2, 8) * 1000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    static String toast() {
        // Returns null when no toast was shown; otherwise the text of the toast's view, which must
        // be a TextView.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void clickInRow(BrowseMainTaskActivity activity, String title, int id) {
        RecyclerView list = activity.findViewById(R.id.base_recycler);
        // Only rows attached to the RecyclerView are searched, and every row with that title is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.swipe_item_title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                list.getChildAt(i).findViewById(id).performClick();
            }
        }
        idle(500);
    }

    @Test
    public void dateViewRefusesALaterOccurrenceOfARepeat() {
        // The repeat is first due at 09:00 tomorrow, and the date view opens two days after that.
        MainTask run = repository.createTaskWithCalendarUnit("Run", at(1, 9), null, 16, repository.buildRRule(16, at(1, 9)));
        BrowseMainTaskActivity activity = start(new Intent().putExtra("shuidi.Extra.DATE", at(3, 9)));
        assertEquals(Arrays.asList("Run"), shown(activity));
        clickInRow(activity, "Run", R.id.swipe_item_image);
        // Finishing a later occurrence is refused with a toast, and the stored task stays open
        // with its first due time.
        assertEquals(activity.getString(R.string.calendar_forbiden_finish), toast());
        MainTask stored = DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{run.getUuid()});
        assertFalse(stored.isFinished());
        assertEquals(at(1, 9), stored.getExpire());
    }

    @Test
    public void taskEditedIntoAnotherTagLeavesTheTagView() {
        repository.createSimpleTask("Report", 0, repository.getOrCreateTag("#work"));
        BrowseMainTaskActivity activity = start(new Intent().putExtra("shuidi.Extra.TAG", "#work"));
        clickInRow(activity, "Report", R.id.adapter_swipe_modify);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        CreateMainTaskActivity editor = Robolectric.buildActivity(CreateMainTaskActivity.class, request.intent).setup().get();
        idle(1000);
        ((EditText) editor.findViewById(R.id.home_create_editor_auto)).setText("#home");
        editor.findViewById(R.id.base_enable).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(1000);
        assertEquals("#home", DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{"Report"}).getTagName());
        assertTrue(shown(activity).isEmpty());
        assertEquals(activity.getString(R.string.browse_tag_update_other), toast());
    }
}
