/*
 * Scroller that makes every scroll use scrollDuration (600 ms by default) and ignores any duration
 * passed in. attachToViewPager swaps it into a ViewPager by setting the private field "mScroller"
 * through reflection, so page changes animate with this duration. If the field cannot be found or
 * set, the exception is printed and the pager keeps its own scroller.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager 滑动时间调整
 */

public class ViewPagerScroller extends Scroller {
    private int scrollDuration = 600;
    public ViewPagerScroller(Context context) {
        super(context);
    }

    public void setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is replaced, so callers cannot shorten or lengthen a single
        // scroll.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    public void attachToViewPager(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
