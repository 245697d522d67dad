/*
 * Exercises the recycle bin and the finished box on tasks stored on the device, with no server
 * involved. TaskRepository creates each task due a given number of days back and moves it into the
 * bin or the box. The tests then tap buttons on the task's row. reload reads the task again by
 * uuid, so assertions see the stored state and not the in-memory object.
 */
package com.nortator.shuidilist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.setting.ProfileFinishActivity;
import com.nortator.shuidilist.activity.setting.ProfileRecycleActivity;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.SingleOptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recycle bin and the finished box of the personal centre, on the device's own tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalTaskBoxTest {

    /**
     * Seconds in one day, because due times are Unix seconds.
     */
    private static final int DAY = 86400;

    private static MainTask task(String title, int daysAgo) {
        // The due time is the current second minus whole days, so task("old", 10) is due 864000
        // seconds before now.
        return TaskRepository.getInstance().createSimpleTask(title, (int) (System.currentTimeMillis() / 1000) - daysAgo * DAY, null);
    }

    private static MainTask reload(MainTask task) {
        // Returns the stored copy matching the task's uuid.
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
    }

    /** The row of the task on screen, laid out. */
    private static View row(Activity activity, MainTask task) {
        // A row is found through the task tagged on its delete button. Only laid-out rows are
        // searched, and the method throws when none matches.
        PersonalAccountTest.layout(activity);
        RecyclerView list = PersonalAccountTest.find(activity.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (task.equals(list.getChildAt(i).findViewById(R.id.adapter_swipe_delete).getTag())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + task.getTitle());
    }

    private static int rows(Activity activity) {
        return PersonalAccountTest.find(activity.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount();
    }

    /** Confirms the clear dialog the screen shows. */
    private static void confirm(AppCompatActivity activity) {
        // The first idle lets the dialog fragment attach. The second applies the work started by
        // tapping its title button.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SingleOptionDialog) fragment.getView().findViewById(R.id.base_title).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recycleBinRecoversDeletesForGoodAndClears() {
        TaskRepository repository = TaskRepository.getInstance();
        // Three of the four tasks go to the bin. kept is never removed, so clearing the bin must
        // leave it alone.
        MainTask recovered = task("recovered", 0), expunged = task("expunged", 0), cleared = task("cleared", 0), kept = task("kept", 0);
        repository.removeTask(recovered);
        repository.removeTask(expunged);
        repository.removeTask(cleared);
        ProfileRecycleActivity activity = Robolectric.setupActivity(ProfileRecycleActivity.class);
        assertEquals(3, rows(activity));

        // In the bin the modify button recovers the task. It is no longer marked removed, and a
        // toast confirms it.
        row(activity, recovered).findViewById(R.id.adapter_swipe_modify).performClick();
        assertFalse(reload(recovered).isRemoved());
        assertEquals(activity.getString(R.string.setting_trash_recovery), PersonalAccountTest.latestToast());

        // Delete erases the task for good. The list drops from 3 rows to 2 on recovery and to 1
        // here.
        row(activity, expunged).findViewById(R.id.adapter_swipe_delete).performClick();
        assertTrue(reload(expunged).isExpunged());
        assertEquals(1, rows(activity));

        // The menu asks to clear everything left in the bin.
        activity.findViewById(R.id.base_menu).performClick();
        confirm(activity);
        assertTrue(reload(cleared).isExpunged());
        assertFalse(reload(kept).isExpunged());
        assertEquals(0, rows(activity));
    }

    @Test
    public void recycleBinLoadsMoreWithoutRepeatingItsFirstPage() {
        // Five removed tasks make up the whole first page.
        for (int i = 0; i < 5; i++) TaskRepository.getInstance().removeTask(task("trashed " + i, 0));
        ProfileRecycleActivity activity = Robolectric.setupActivity(ProfileRecycleActivity.class);
        PersonalAccountTest.layout(activity);
        // A scroll that comes to rest asks for more; the five tasks were the whole first page.
        PersonalAccountTest.find(activity.getWindow().getDecorView(), RecyclerView.class).smoothScrollBy(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rows(activity));
    }

    @Test
    public void finishedBoxReopensDeletesEditsAndClearsOlderThanAWeek() {
        TaskRepository repository = TaskRepository.getInstance();
        MainTask reopened = task("reopened", 1), deleted = task("deleted", 1), edited = task("edited", 1),
                recent = task("recent", 2), old = task("old", 10), open = task("open", 10);
        for (MainTask task : new MainTask[]{reopened, deleted, edited, recent, old}) repository.finishTask(task);
        ProfileFinishActivity activity = Robolectric.setupActivity(ProfileFinishActivity.class);
        assertEquals(5, rows(activity));

        // The image button reopens the task, clearing its finished mark.
        row(activity, reopened).findViewById(R.id.swipe_item_image).performClick();
        assertFalse(reload(reopened).isFinished());

        row(activity, deleted).findViewById(R.id.adapter_swipe_delete).performClick();
        assertTrue(reload(deleted).isRemoved());

        row(activity, edited).findViewById(R.id.adapter_swipe_modify).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateMainTaskActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the task in the "shuidi.Extra.TASK" extra, and that string contains
        // the task's uuid.
        assertTrue(editor.getStringExtra("shuidi.Extra.TASK").contains(edited.getUuid()));

        // Clear older than seven days: only the task due ten days ago goes, an open one stays.
        activity.findViewById(R.id.base_menu).performClick();
        // The clear menu is a PopupWindow, fetched from the application shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.finish_week).performClick();
        confirm(activity);
        assertTrue(reload(old).isRemoved());
        assertFalse(reload(recent).isRemoved());
        assertFalse(reload(open).isRemoved());
        // Reopened, deleted and old have left the box, leaving edited and recent as the 2 rows.
        assertEquals(2, rows(activity));
    }
}
