/*
 * Calendar page of the home pager that redraws its pager adapter when AppPreferences reports a
 * calendar change. Both paths ask consumeCalendarChanged before redrawing, so the flag is checked
 * whether the fragment resumes or a result comes back.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.calendar.CalendarFragment;

public class HomeCalendarFragment extends CalendarFragment {

    @Override
    public void onResume() {
        super.onResume();
        //状态恢复后判断customCalendar页面是否需要更新
        if (getActivity() != null) {
            if (getActivity() instanceof HomeIndexActivity) {
                // Redraws only when this fragment is the visible pager page, index 1, the page
                // that HomeVoiceFragment's switcher button scrolls to.
                if (((HomeIndexActivity) getActivity()).getViewPager().getCurrentItem() == 1) {
                    if (AppPreferences.getInstance().consumeCalendarChanged()) {
                        // A zero delay still defers the redraw to a later turn of the main
                        // thread's message queue, after the current resume pass finishes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getPagerAdapter().notifyDataSetChanged();
                            }
                        }, 0);
                    }
                }
            }
        }
    }

    @Override
    public void removeFromParent(View container) {
        super.removeFromParent(container);
        if (getView() == null) {
            return;
        }
        RelativeLayout calendarLayout = getView().findViewById(R.id.home_calendar_relate);
        if (calendarLayout == null) {
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //按钮点击，并返回成功后，重绘日历控件
        if (requestCode == 2376) {
            if (data != null && data.getBooleanExtra("refresh_canlendar OR dismiss", false)) {
                // The redraw runs 700 ms later, so the adapter is null-checked again at that point
                // rather than now.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getPagerAdapter() != null) {
                            if (AppPreferences.getInstance().consumeCalendarChanged()) {
                                getPagerAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                }, 700);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
