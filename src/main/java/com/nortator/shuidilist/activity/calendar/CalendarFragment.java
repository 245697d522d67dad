/*
 * Shows a month calendar as a ViewPager whose positions count months from January 1970, so
 * position = yearIndex * 12 + month, and today's month is the first page shown. A page change
 * renames the title by adding the position to a stored base time. Drag states tell the adapter to
 * show or hide the month labels, and a tapped day opens the task browser for that day. The title
 * and the arrow open a month selector that starts on the current page and jumps the pager when it
 * returns -20000. A tip banner and a one-time video dialog follow preferences.
 */
package com.nortator.shuidilist.activity.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ItemChildClickListener;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.browse.BrowseMainTaskActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class CalendarFragment extends BaseFragment implements ViewPager
        .OnPageChangeListener, View.OnClickListener {

    private ImageView pickButton;
    private TextView titleView;
    private ViewPager pager;
    private CalendarPagerAdapter pagerAdapter;
    /**
     * Reused on every page change and reset to baseMillis each time, so months never pile up
     * across pages.
     */
    private Calendar calendar;
    /**
     * Midnight on the first day of month 0, in local time.
     */
    private long baseMillis;
    private String titleFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 作为基准的年和月；
        calendar = ApiConfig.epochCalendar();
        // Kept in milliseconds so onPageSelected can reset the calendar before adding months,
        // instead of adding to the last month shown.
        baseMillis = calendar.getTimeInMillis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_home_calendar, container, false);

        pickButton = container_view.findViewById(R.id.home_calendar_pick);
        titleView = container_view.findViewById(R.id.home_calendar_title);

        pickButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        // The title pattern is read here, before the pager exists, so it is set by the time
        // onPageSelected first formats a title.
        titleFormat = getString(R.string.calendar_view_year_month);

        View view = container_view.findViewById(R.id.home_calendar_tip);

        // The tip banner is kept only while the preference is on. Otherwise it is removed from the
        // layout entirely.
        if (AppPreferences.getInstance().isCalendarVedioTip()) {
            view.setOnClickListener(this);
        } else {
            // The banner is removed, not hidden, so clicks for its id never reach onClick.
            removeFromParent(view);
        }

        Calendar today = Calendar.getInstance(Locale.getDefault());
        // The current date's month index is the pager position shown first.
        pagerAdapter = new CalendarPagerAdapter(getActivity(), ApiConfig.monthIndex(today));

        pagerAdapter.setDayClickListener(new ItemChildClickListener<CalendarDay>() {
            @Override
            public void onItemChildClick(CalendarDay data, View view) {
                Intent intent = new Intent(getActivity(), BrowseMainTaskActivity.class);
                // The value of getTimeSeconds travels under the key "shuidi.Extra.DATE".
                intent.putExtra("shuidi.Extra.DATE", data.getTimeSeconds());
                startActivity(intent);
            }
        });

        pager = container_view.findViewById(R.id.home_calendar_pager);
        // The listener is added before the adapter is set, so the jump to today's page in
        // onViewCreated reaches onPageSelected and sets the title.
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);

        return container_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView has set the adapter, so the pager can jump straight to
        // today's month.
        pager.setCurrentItem(pagerAdapter.getTodayPosition());
    }

    @Override
    protected void onLazyLoad() {
        if (AppPreferences.getInstance().isCalendarVedio()) {
            showDialog(new CalendarTipDialog());
            // The video dialog is shown automatically only once. The preference is switched off
            // right after.
            AppPreferences.getInstance().disableCalendarVedio();
        }
    }

    public CalendarPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // While dragging, the current page's label is highlighted and its neighbours' labels are
        // shown. When the pager comes to rest, the current page's label is hidden again.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            pagerAdapter.highlightTip(pager.getCurrentItem());
        }

        if (state == ViewPager.SCROLL_STATE_IDLE) {
            pagerAdapter.hideTip(pager.getCurrentItem());
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The title is the base month plus the position. For example, position 14 from a January
        // base is March of the following year.
        calendar.setTimeInMillis(baseMillis);
        calendar.add(Calendar.MONTH, position);

        // A formatter is built on every page change from the resource pattern and the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(titleFormat, Locale.getDefault());
        titleView.setText(dateFormat.format(new Date(calendar.getTimeInMillis())));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The title and the arrow button open the same selector.
        if (R.id.home_calendar_title == id || R.id.home_calendar_pick == id) {
            // 日期选择动画；
            // The arrow is rotated while the selector is open, and turned back on any dismiss
            // result.
            ViewCompat.animate(pickButton).rotation(180).setDuration(300L).start();
            CalendarDateSelectorDialog dateSelectorDialog = new CalendarDateSelectorDialog();

            dateSelectorDialog.setCallback(new ValueListener<Integer>() {
                @Override
                public void update(int result, Integer value) {
                    // The arrow turns back for every result, whether or not it is -20000.
                    ViewCompat.animate(pickButton).rotation(0).setDuration(300L).start();
                    if (-20000 == result) {
                        // Only a confirmed choice moves the pager, and it jumps without a scroll
                        // animation.
                        pager.setCurrentItem(value, false);
                    }
                }
            });

            // 当显示对话框时设置偏移量；
            dateSelectorDialog.setMonthOffset(pager.getCurrentItem());
            // The dialog's pickers open on the month currently shown.
            showDialog(dateSelectorDialog);
        } else if (R.id.home_calendar_tip == id) {
            // The clicked banner is held in a final local so the dismiss listener, which runs
            // later, can remove it.
            final View view = v;

            CalendarTipDialog dialog = new CalendarTipDialog();
            dialog.setDismissListener(new IntListener() {
                @Override
                public void onItemSelected(int value) {
                    // The banner is removed and its preference cleared only when the user
                    // confirms. Closing leaves it in place.
                    if (-20000 == value) {
                        AppPreferences.getInstance().dismissCalendarVedioTip();
                        removeFromParent(view);
                    }
                }
            });

            showDialog(dialog);
        }
    }

    /**
     * 移除指定视图；
     */
    public void removeFromParent(View view) {
        // This does nothing for a view that is null or already detached.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
