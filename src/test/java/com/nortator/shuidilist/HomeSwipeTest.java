/*
 * Exercises the actions on a home list row. The check image and a short right swipe toggle a task
 * between finished and open, and a long left swipe sends it to the recycle bin. The delete button
 * on a repeating task offers to skip one occurrence, the later button pushes an overdue task
 * forward, and the edit button opens the editor. Each test stores its task before
 * HomeScreen.open(), acts on the attached row found by HomeScreen.row(), and checks the stored
 * task by title through HomeScreen.stored().
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.home.HomeTouchingSwipeLayout;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeSwipeTest {

    private final TaskRepository repository = TaskRepository.getInstance();

    @Before
    public void setUp() {
        HomeScreen.fresh();
    }

    /**
     * Seconds since the epoch as an int, the unit in which these tests give expiry times.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Test
    public void rowCheckCompletesAndReopensATask() {
        repository.createSimpleTask("Post the letter", 0, null);
        HomeIndexMainActivity home = HomeScreen.open();

        HomeScreen.row(home, "Post the letter").findViewById(R.id.swipe_item_image).performClick();
        assertTrue(HomeScreen.stored("Post the letter").isFinished());

        // A second tap on the now finished task must reopen it.
        HomeScreen.row(home, "Post the letter").findViewById(R.id.swipe_item_image).performClick();
        assertFalse(HomeScreen.stored("Post the letter").isFinished());
    }

    @Test
    public void shortRightSwipeCompletesAndOnAFinishedTaskReopensIt() {
        repository.createSimpleTask("Iron shirts", 0, null);
        HomeIndexMainActivity home = HomeScreen.open();

        // A 200 px rightward swipe from x=100, in ten 20 px steps.
        HomeScreen.swipe(home, HomeScreen.row(home, "Iron shirts"), 100, 200);
        assertTrue(HomeScreen.stored("Iron shirts").isFinished());

        // The same swipe on the finished task must undo it.
        HomeScreen.swipe(home, HomeScreen.row(home, "Iron shirts"), 100, 200);
        assertFalse(HomeScreen.stored("Iron shirts").isFinished());
    }

    @Test
    public void longLeftSwipeSendsTheTaskToTheRecycleBin() {
        repository.createSimpleTask("Old idea", 0, null);
        HomeIndexMainActivity home = HomeScreen.open();

        // From x=700, 640 px to the left in 32 steps, long enough to count as a long swipe.
        HomeScreen.swipe(home, HomeScreen.row(home, "Old idea"), 700, -640);

        // The task stays in the database with its removed flag set, and it leaves the list.
        assertTrue(HomeScreen.stored("Old idea").isRemoved());
        assertFalse(HomeScreen.titles(home).contains("Old idea"));
    }

    @Test
    public void deletingARepeatingTaskAsksAndSkipsOnlyThisOccurrence() {
        int tomorrow = now() + 86400;
        // The task is due tomorrow and repeats daily under the FREQ=DAILY rule.
        repository.createRepeatingTask("Gym", tomorrow, null, "FREQ=DAILY");
        HomeIndexMainActivity home = HomeScreen.open();

        HomeScreen.row(home, "Gym").findViewById(R.id.adapter_swipe_delete).performClick();
        HomeScreen.idle(100);
        ThreeOptionDialog dialog = (ThreeOptionDialog) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ThreeOptionDialog).findFirst().get();
        // dialog_top must skip only this occurrence, so the task stays and its expiry moves one
        // day forward, from tomorrow to the day after.
        dialog.getView().findViewById(R.id.dialog_top).performClick();
        HomeScreen.idle(100);

        MainTask gym = HomeScreen.stored("Gym");
        assertFalse(gym.isRemoved());
        assertEquals(tomorrow + 86400, gym.getExpire());
    }

    @Test
    public void laterMovesAnOverdueTaskToComeAgain() {
        // The task expired an hour ago, so the later button must show on its row.
        repository.createSimpleTask("Renew passport", now() - 3600, null);
        HomeIndexMainActivity home = HomeScreen.open();
        View later = HomeScreen.row(home, "Renew passport").findViewById(R.id.adapter_swipe_delay);
        assertEquals(View.VISIBLE, later.getVisibility());

        later.performClick();

        // Checked right after the tap without idling, so the new expiry must be stored
        // synchronously.
        assertTrue(HomeScreen.stored("Renew passport").getExpire() > now());
    }

    @Test
    public void editOpensTheEditorWithTheTaskAndACancelBringsTheButtonsBack() {
        repository.createSimpleTask("Plan trip", 0, repository.getOrCreateTag("#travel"));
        HomeIndexMainActivity home = HomeScreen.open();
        HomeTouchingSwipeLayout row = HomeScreen.row(home, "Plan trip");

        row.findViewById(R.id.adapter_swipe_modify).performClick();
        HomeScreen.idle(500);

        // getNextStartedActivity returns the latest start, which here must be the editor.
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateMainTaskActivity.class.getName(), editor.getComponent().getClassName());
        // The task travels as JSON under shuidi.Extra.TASK, and matching uuids show it is the
        // stored task.
        MainTask sent = JSON.parseObject(editor.getStringExtra("shuidi.Extra.TASK"), MainTask.class);
        assertEquals(HomeScreen.stored("Plan trip").getUuid(), sent.getUuid());
        // While the editor is open the plus button is hidden, and a cancelled result alone must
        // bring it back.
        assertEquals(View.GONE, home.findViewById(R.id.base_center).getVisibility());

        shadowOf(home).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.base_center).getVisibility());
    }
}
