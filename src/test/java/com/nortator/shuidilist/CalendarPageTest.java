/*
 * Checks the month calendar shown on page 1 of the home pager: its title and current month, the
 * marks on each day cell, opening a day's list, the month picker, the tip dialog and banner, and
 * when the page switcher is visible. openCalendar builds the home activity visible and jumps the
 * pager, shownMonth picks the on-screen month page by scroll offset and lays its grid out by hand
 * so cells exist, and dayCell and dialog find views and fragments. AsyncTasks run inline, so tasks
 * and preferences set before openCalendar are in place when the page loads.
 */
package com.nortator.shuidilist;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;
import com.nortator.shuidilist.activity.calendar.CalendarDateSelectorDialog;
import com.nortator.shuidilist.activity.calendar.CalendarTipDialog;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.index.TaskRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month calendar, home page 1. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPageTest {

    private final TaskRepository repository = TaskRepository.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Today's date at that hour in the default time zone, as whole seconds since the epoch cast to
     * int. today(0) is local midnight, the value a day cell must pass as its date extra.
     */
    private static int today(int hour) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    private HomeIndexMainActivity openCalendar() {
        // visible() attaches the window so views get real layout; setCurrentItem with smoothScroll
        // false jumps straight to the calendar, and idling runs the posted work that fills it.
        HomeIndexMainActivity home = Robolectric.buildActivity(HomeIndexMainActivity.class).setup().visible().get();
        home.getViewPager().setCurrentItem(1, false);
        shadowOf(getMainLooper()).idle();
        return home;
    }

    private static ViewPager months(HomeIndexMainActivity home) {
        return home.getCalendarFragment().getView().findViewById(R.id.home_calendar_pager);
    }

    /** The grid of the month page that is shown. */
    private static GridView shownMonth(HomeIndexMainActivity home) {
        ViewPager pager = months(home);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen;
            // neighbouring pages the pager keeps have other left edges.
            if (page.getLeft() == pager.getScrollX()) {
                GridView grid = page.findViewById(R.id.adapter_content);
                // A GridView creates its child cells only during layout, so it is measured and
                // laid out at a fixed 700 by 2000 pixels; without this dayCell would find no
                // children.
                grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 700, 2000);
                return grid;
            }
        }
        // Null when no child lines up with the scroll offset, for example before the pager has
        // been laid out.
        return null;
    }

    private static View dayCell(GridView grid, int day) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.adapter_title);
            // Only visible titles count, so a cell whose title is hidden never matches even if its
            // text equals the day number.
            if (title.getVisibility() == View.VISIBLE && String.valueOf(day).equals(title.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The type is not bound to DialogFragment, so passing a type that isn't a dialog but matches a
     * fragment would throw ClassCastException on the cast.
     */
    private static DialogFragment dialog(HomeIndexMainActivity home, Class<?> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (DialogFragment) fragment;
        }
        return null;
    }

    @Test
    public void theMonthShowsEachDaysTasksAndADayOpensItsList() {
        // Two tasks today, at 7:00 and at 21:00; today's cell is then expected to have its title,
        // top and bottom marks selected and its center mark not.
        repository.createSimpleTask("Run", today(7), null);
        repository.createSimpleTask("Read", today(21), null);
        // Turns the video tip off so its dialog does not open over the calendar; the tip test
        // below shows it appears otherwise.
        AppPreferences.getInstance().disableCalendarVedio();
        HomeIndexMainActivity home = openCalendar();

        Calendar now = Calendar.getInstance(Locale.getDefault());
        TextView title = home.findViewById(R.id.home_calendar_title);
        assertEquals(new SimpleDateFormat(home.getString(R.string.calendar_view_year_month), Locale.getDefault())
                .format(now.getTime()), title.getText().toString());
        // The pager index of the current month must equal ApiConfig.monthIndex for now.
        assertEquals(ApiConfig.monthIndex(now), months(home).getCurrentItem());
        View cell = dayCell(shownMonth(home), now.get(Calendar.DAY_OF_MONTH));
        assertTrue(cell.findViewById(R.id.adapter_title).isSelected());
        assertTrue(cell.findViewById(R.id.adapter_top).isSelected());
        assertFalse(cell.findViewById(R.id.adapter_center).isSelected());
        assertTrue(cell.findViewById(R.id.adapter_bottom).isSelected());

        cell.findViewById(R.id.adapter_linear).performClick();
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseMainTaskActivity.class.getName(), browse.getComponent().getClassName());
        // Clicking the cell opens the browse screen with the date extra set to local midnight of
        // that day, in seconds.
        assertEquals(today(0), browse.getIntExtra("shuidi.Extra.DATE", 0));
    }

    @Test
    public void theTitleOpensTheMonthPickerWhoseTodayReturnsToThisMonth() {
        AppPreferences.getInstance().disableCalendarVedio();
        HomeIndexMainActivity home = openCalendar();
        ViewPager pager = months(home);
        int thisMonth = pager.getCurrentItem();
        // Jumps fourteen months ahead without animation, so returning to thisMonth can only come
        // from the picker.
        pager.setCurrentItem(thisMonth + 14, false);

        home.findViewById(R.id.home_calendar_title).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment picker = dialog(home, CalendarDateSelectorDialog.class);
        // dialog_submit is the picker's today action; it must bring the pager back to the current
        // month.
        picker.getDialog().findViewById(R.id.dialog_submit).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(thisMonth, pager.getCurrentItem());
    }

    @Test
    public void theVideoTipShowsOnceAndItsBannerGoesWhenConfirmed() {
        HomeIndexMainActivity home = openCalendar();
        // The first opening shows the tip dialog and clears the isCalendarVedio flag, so it is
        // shown once.
        assertTrue(dialog(home, CalendarTipDialog.class) != null);
        assertFalse(AppPreferences.getInstance().isCalendarVedio());
        dialog(home, CalendarTipDialog.class).dismiss();
        shadowOf(getMainLooper()).idle();

        home.findViewById(R.id.home_calendar_tip).performClick();
        shadowOf(getMainLooper()).idle();
        dialog(home, CalendarTipDialog.class).getDialog().findViewById(R.id.dialog_ensure).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming removes the banner from the view hierarchy, not merely hides it, and clears
        // the tip flag.
        assertNull(home.findViewById(R.id.home_calendar_tip));
        assertFalse(AppPreferences.getInstance().isCalendarVedioTip());
    }

    @Test
    public void theSwitcherShowsOnlyWithTheCalendarFeature() throws Exception {
        HomeIndexMainActivity home = Robolectric.buildActivity(HomeIndexMainActivity.class).setup().get();
        // Without the feature the switcher is not VISIBLE; it may be GONE or INVISIBLE.
        assertFalse(home.findViewById(R.id.home_switcher).getVisibility() == View.VISIBLE);

        new LabMember(110);
        // Only a new activity built after LabMember(110) is checked, so the switcher's state is
        // decided when the home screen is created.
        home = Robolectric.buildActivity(HomeIndexMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_switcher).getVisibility());
    }
}
