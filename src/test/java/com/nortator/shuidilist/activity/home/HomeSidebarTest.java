/*
 * Robolectric tests of the home sidebar list on a fixed 360x640 dp screen. setUp seeds three tags
 * through TaskRepository, opens HomeIndexMainActivity via HomeScreen, clicks base_left and keeps
 * the sidebar RecyclerView for the tests. Rows are read by adapter position: 0 is the header, 1 to
 * 3 are the tags and 4 is the footer. The tests check the tag order once the drawer is open, that
 * only '#' tags can be dragged and that a move is stored, and which activity each clickable row
 * starts.
 */
package com.nortator.shuidilist.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.HomeScreen;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.personal.PersonLabCenterActivity;
import com.nortator.shuidilist.activity.personal.PersonalActivity;
import com.nortator.shuidilist.activity.setting.ProfileInviteActivity;
import com.nortator.shuidilist.activity.setting.ProfileUsingActivity;
import com.nortator.shuidilist.database.index.MainTag;
import com.nortator.shuidilist.database.index.TaskRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tests fetch view holders for rows 0 to 4, and findViewHolderForAdapterPosition gives null
 * for a row that is not laid out, so the screen size is fixed to keep all five rows laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeSidebarTest {

    private HomeIndexMainActivity home;
    private RecyclerView sidebar;

    @Before
    public void setUp() {
        HomeScreen.fresh();
        TaskRepository repository = TaskRepository.getInstance();
        // The tags are created as #work, #home, then laboratory_calendar, yet rows 1 to 3 are
        // expected in the reverse order, so the sidebar does not list tags in creation order.
        repository.getOrCreateTag("#work");
        repository.getOrCreateTag("#home");
        repository.getOrCreateTag("laboratory_calendar");
        home = HomeScreen.open();
        home.findViewById(R.id.base_left).performClick();
        HomeScreen.idle(100);
        sidebar = home.findViewById(R.id.home_sidebar_recycler);
    }

    /**
     * A row without a bound view holder makes this throw NullPointerException.
     */
    private String rowText(int position) {
        return ((TextView) sidebar.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.home_sidebar_text_content)).getText().toString();
    }

    private String clickAndGetStarted(View view) throws InterruptedException {
        Thread.sleep(710); // RapidClickGuard drops a second click within 700 ms
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity that its own click started.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void sidebarListsTheTagsByPosition() {
        // Nothing drawn is inspected, so a 1x1 bitmap is enough; the draws only step the drawer
        // open.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 30 rounds of 16 ms give the slide about 480 ms before isDrawerOpen is checked.
        for (int i = 0; i < 30; i++) {
            home.getWindow().getDecorView().draw(frame); // the drawer slides open frame by frame
            HomeScreen.idle(16);
        }
        assertTrue(((DrawerLayout) home.findViewById(R.id.home_drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals("laboratory_calendar", rowText(1));
        assertEquals("#home", rowText(2));
        assertEquals("#work", rowText(3));
    }

    @Test
    public void onlyHashTagsDragAndADragStoresTheOrder() {
        View calendarRow = sidebar.findViewHolderForAdapterPosition(1).itemView;
        View homeRow = sidebar.findViewHolderForAdapterPosition(2).itemView;
        // x 20 and 5 px below the row's top put the touch inside row 1, the laboratory_calendar
        // tag, which has no leading '#'.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, calendarRow.getTop() + 5, 0));
        assertFalse(home.sidebarDragCallback.isLongPressDragEnabled());
        // Cancelling ends the first gesture, so the next ACTION_DOWN starts a new one on the #home
        // row.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 20, calendarRow.getTop() + 5, 0));
        sidebar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, homeRow.getTop() + 5, 0));
        assertTrue(home.sidebarDragCallback.isLongPressDragEnabled());

        // Calling onMove directly moves #home (row 2) onto #work (row 3) without a drag gesture;
        // the checks below read the database, so the move must be stored as well as shown.
        home.sidebarDragCallback.onMove(sidebar, sidebar.findViewHolderForAdapterPosition(2),
                sidebar.findViewHolderForAdapterPosition(3));

        MainTag work = DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{"#work"});
        MainTag homeTag = DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{"#home"});
        // With #home now below #work, #work must hold the larger position, so a larger stored
        // position puts a tag nearer the top.
        assertTrue(work.getPosition() > homeTag.getPosition());
    }

    @Test
    public void headerTagAndFooterRowsOpenTheirScreens() throws Exception {
        View header = sidebar.findViewHolderForAdapterPosition(0).itemView;
        View footer = sidebar.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(PersonLabCenterActivity.class.getName(), clickAndGetStarted(header.findViewById(R.id.home_sidebar_lab)));
        assertEquals(ProfileUsingActivity.class.getName(), clickAndGetStarted(header.findViewById(R.id.home_more_helps)));
        assertEquals(BrowseMainTaskActivity.class.getName(),
                clickAndGetStarted(sidebar.findViewHolderForAdapterPosition(2).itemView));
        assertEquals(PersonalActivity.class.getName(), clickAndGetStarted(footer.findViewById(R.id.advanced_setting)));
        assertEquals(ProfileInviteActivity.class.getName(), clickAndGetStarted(footer.findViewById(R.id.invite_friend)));
    }
}
