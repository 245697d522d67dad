/*
 * Covers task search: the pull-down on home's list that starts the search screen for a result,
 * and, on the search screen, the tag chips, the mixed results of tags and tasks, and swipe actions
 * on a found task. setUp stores two tasks tagged #home and #work. search() types a keyword into
 * the query field, idles so the search runs, and returns the adapter's data, whose items are
 * MainTag or MainTask.
 */
package com.nortator.shuidilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nortator.base.adapter.BaseRecyclerAdapter;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.home.HomeSearchActivity;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.List;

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
public class HomeSearchTest {

    @Before
    public void setUp() {
        HomeScreen.fresh();
        TaskRepository repository = TaskRepository.getInstance();
        // The tags and titles are chosen so that "home" matches the #home tag and one task title,
        // while "wifi" matches one task only.
        repository.createSimpleTask("Buy milk", 0, repository.getOrCreateTag("#home"));
        repository.createSimpleTask("Fix the home wifi", 0, repository.getOrCreateTag("#work"));
    }

    @Test
    public void pullingTheListDownOpensSearch() {
        HomeIndexMainActivity home = HomeScreen.open();

        // A 320 px downward pull from (360, 900) in sixteen 20 px steps, in the recycler's
        // coordinates.
        HomeScreen.drag(home.findViewById(R.id.base_recycler), 360, 900, 0, 320);

        // getNextStartedActivityForResult pops the latest start, which must be the search screen
        // started for a result.
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(HomeSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(322, search.requestCode);
    }

    private static List<?> search(HomeSearchActivity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.base_display)).setText(keyword);
        HomeScreen.idle(100);
        // The cast expects the results adapter to be a BaseRecyclerAdapter; getData() is its
        // current list, so reading it right after idling shows the finished search.
        return ((BaseRecyclerAdapter<?, ?>) ((RecyclerView) activity.findViewById(R.id.base_recycler)).getAdapter()).getData();
    }

    @Test
    public void searchShowsTagChipsThenMatchingTagsAndTasksWhichTakeSwipeActions() {
        HomeSearchActivity activity = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
        ViewGroup chips = activity.findViewById(R.id.base_content);
        // There is one chip per stored tag, two here; tapping the first must open the browse
        // screen.
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(0).performClick();
        assertEquals(BrowseMainTaskActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        List<?> found = search(activity, "home");
        // The matching tag comes before the matching task, and "Buy milk" is absent even though it
        // carries #home.
        assertEquals(2, found.size());
        assertEquals("#home", ((MainTag) found.get(0)).getTagName());
        assertEquals("Fix the home wifi", ((MainTask) found.get(1)).getTitle());

        RecyclerView results = activity.findViewById(R.id.base_recycler);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // by hand at 720x1280 px before position 1 is looked up.
        results.measure(720, 1280);
        results.layout(0, 0, 720, 1280);
        // Tapping the check image on the task row must finish the task in the database and send
        // the com.search_task_changed broadcast, read here from the application's shadow.
        results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.swipe_item_image).performClick();
        assertTrue(HomeScreen.stored("Fix the home wifi").isFinished());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.search_task_changed".equals(intent.getAction())));
    }

    @Test
    public void aNewKeywordDropsTheResultsOfTheSearchBeforeIt() {
        // The first keyword is set with no idling, so the second keyword replaces it before the
        // test waits.
        HomeSearchActivity activity = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.base_display)).setText("home");

        List<?> found = search(activity, "wifi");
        // Only the "wifi" match remains, and nothing from the earlier "home" keyword is kept.
        assertEquals(1, found.size());
        assertEquals("Fix the home wifi", ((MainTask) found.get(0)).getTitle());
    }

    @Test
    public void searchWithNoMatchShowsNothing() {
        HomeSearchActivity activity = Robolectric.buildActivity(HomeSearchActivity.class).setup().get();

        // A keyword matching no tag and no title leaves the adapter data empty.
        assertTrue(search(activity, "zebra").isEmpty());
    }
}
