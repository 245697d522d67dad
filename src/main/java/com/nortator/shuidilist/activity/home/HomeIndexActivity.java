/*
 * Base home activity that inflates a layout chosen by the subclass, finds the pager in it and
 * fills the pager from a fixed pair of fragments made with the activity. The layout must contain a
 * view with id home_view_pager. Subclasses reach the pages through pagerAdapter, getViewPager or
 * getCalendarFragment. A ViewPagerScroller is attached only after the adapter is set.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nortator.base.activity.BaseActivity;
import com.nortator.shuidilist.R;

/**
 * Home host: a two-page pager, the task list (page 0) and the month calendar (page 1). Only the
 * switcher button moves between them, so the list rows keep their sideways swipes.
 */
public abstract class HomeIndexActivity extends BaseActivity {

    protected View rootView;

    protected FragmentPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    /**
     * The adapter hands out these instances by position, and getCalendarFragment depends on index
     * 1 being the calendar fragment.
     */
    private final Fragment[] pages = {new HomeIndexMainFragment(), new HomeCalendarFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and kept in rootView so that subclasses can find their own views
        // in it.
        rootView = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(rootView);

        viewPager = rootView.findViewById(R.id.home_view_pager);
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        new ViewPagerScroller(this).attachToViewPager(viewPager);
    }

    protected abstract int getLayoutId();

    public ViewPager getViewPager() {
        return viewPager;
    }

    public HomeCalendarFragment getCalendarFragment() {
        return (HomeCalendarFragment) pages[1];
    }

    /**
     * A pager that ignores drags; it changes page only through setCurrentItem.
     */
    public static class SwitcherPager extends ViewPager {
        public SwitcherPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Because both touch methods return false, a drag never reaches the pager's own
            // scrolling and the children get every touch.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }
}
