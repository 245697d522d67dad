/*
 * Drives the home screen at a fixed 360x640 dp xhdpi size and checks the task list it shows,
 * covering the order of stored tasks, the header counters, the empty hint, the editor round trip
 * from the plus button, the one-time tips, the rebound scroll wrapper, and results that come back
 * cancelled. Each test calls HomeScreen.fresh() so background loads run synchronously. It then
 * seeds the TaskRepository singleton before HomeScreen.open() and reads the list back through
 * HomeScreen.titles(), which uses the adapter rather than the drawn rows.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.home.HomeTipsDialogFragment;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.ReboundScrollView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeListTest {

    @Before
    public void setUp() {
        HomeScreen.fresh();
    }

    @Test
    public void listShowsStoredTasksUnfinishedFirstUnderTheCoins() {
        TaskRepository repository = TaskRepository.getInstance();
        // The task is finished right after creation, so the list must place it below the two open
        // tasks even though it was created first.
        repository.finishTask(repository.createSimpleTask("Old chore", 0, null));
        repository.createSimpleTask("Pay rent", 0, repository.getOrCreateTag("#money"));
        repository.createSimpleTask("Read", 0, null);
        // A member whose JSON holds only a drops count drives the two header counters checked
        // below; the application context is passed because no activity exists yet.
        UserSession.getInstance().saveMember(JSON.parseObject("{\"drops\":3077}"),
                RuntimeEnvironment.getApplication());

        HomeIndexMainActivity home = HomeScreen.open();

        // Open tasks come newest first ("Read" was created after "Pay rent"), and the finished one
        // comes last.
        assertEquals(Arrays.asList("Read", "Pay rent", "Old chore"), HomeScreen.titles(home));
        assertEquals("3", ((TextView) home.findViewById(R.id.app_right)).getText().toString());
        assertEquals("5", ((TextView) home.findViewById(R.id.app_left)).getText().toString());
        // base_text is the empty-list hint; with rows present it must be GONE, not merely
        // invisible.
        assertEquals(View.GONE, home.findViewById(R.id.base_text).getVisibility());
    }

    @Test
    public void emptyDatabaseShowsTheEmptyHint() {
        HomeIndexMainActivity home = HomeScreen.open();

        assertTrue(HomeScreen.titles(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.base_text).getVisibility());
    }

    @Test
    public void aTapOnPlusOpensTheEditorAndTheNewTaskBringsTheOneTimeTips() {
        HomeIndexMainActivity home = HomeScreen.open();
        View plus = home.findViewById(R.id.base_center);
        // A press and a release 50 ms apart at (10, 10), in the plus view's own coordinates, stand
        // in for a finger tap.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling lets anything the tap posted run before the started activity is read.
        HomeScreen.idle(500);

        ShadowActivity.IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CreateMainTaskActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(600, editor.requestCode);

        // The editor itself is not run; the task is stored directly and handed back as JSON under
        // the shuidi.Extra.TASK key, as a finished editor result.
        MainTask created = TaskRepository.getInstance().createSimpleTask("Walk the dog", 0, null);
        shadowOf(home).receiveResult(editor.intent, Activity.RESULT_OK,
                new Intent().putExtra("shuidi.Extra.TASK", JSON.toJSONString(created)));
        HomeScreen.idle(500);
        // The returned task must appear at the top of the list.
        assertEquals("Walk the dog", HomeScreen.titles(home).get(0));

        // base_right is the tips button, which must be visible once the first task has come back.
        View tips = home.findViewById(R.id.base_right);
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        HomeScreen.idle(100);
        // Tapping it must show HomeTipsDialogFragment, record in AppPreferences that the tips were
        // seen, and remove the button from the view tree, so findViewById returns null rather than
        // a hidden view.
        assertTrue(home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof HomeTipsDialogFragment));
        assertTrue(AppPreferences.getInstance().isQuestionFirst());
        assertNull(home.findViewById(R.id.base_right));
    }

    @Test
    public void aReboundPullReleasedOrCancelledPutsTheListBackWhereItLay() {
        // A bare Activity hosts the rebound wrapper so it is tested apart from home.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Five rows of 40 px plus 30 px of bottom padding give the list a fixed content height to
        // compare after each pull.
        list.setPadding(0, 0, 0, 30);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(activity);
                row.setLayoutParams(new RecyclerView.LayoutParams(-1, 40));
                return new RecyclerView.ViewHolder(row) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 5; }
        });
        // Its child is taken when inflation finishes, as a layout file would have it.
        ReboundScrollView scroll = new ReboundScrollView(activity) {{ addView(list); onFinishInflate(); }};
        activity.setContentView(scroll);
        HomeScreen.idle(100);
        // The resting bottom edge, read after layout, is what both gestures below must restore.
        int bottom = list.getBottom();

        // A downward pull of 100 px in five 20 px steps, then a release; the list must spring back
        // to top 0 with its bottom unchanged.
        HomeScreen.drag(scroll, 50, 20, 0, 100);
        assertEquals(0, list.getTop());
        assertEquals(bottom, list.getBottom());

        // The same pull ended by ACTION_CANCEL instead of ACTION_UP must restore the list too.
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 120, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 50, 120, 0));
        assertEquals(0, list.getTop());
        assertEquals(bottom, list.getBottom());
    }

    @Test
    public void screensClosedWithoutAResultLeaveTheListAndTheCalendarStanding() {
        TaskRepository.getInstance().createSimpleTask("Read", 0, null);
        HomeIndexMainActivity home = HomeScreen.open();
        Intent fromList = new Intent(home, CreateMainTaskActivity.class);
        Intent fromCalendar = new Intent(home, BrowseMainTaskActivity.class);
        // One request goes out from the activity and one from its calendar fragment; the support
        // library routes the fragment's result through the activity, so both can be delivered
        // through home's shadow.
        home.startActivityForResult(fromList, 30508);
        home.getCalendarFragment().startActivityForResult(fromCalendar, 2376);

        shadowOf(home).receiveResult(fromList, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(fromCalendar, Activity.RESULT_CANCELED, null);
        HomeScreen.idle(1000);

        // After both cancellations and a second of idling, the list must still hold exactly the
        // one seeded task.
        assertEquals(Arrays.asList("Read"), HomeScreen.titles(home));
    }
}
