/*
 * Serves the activity's fragment list to the ViewPager by position. setFragments must be called
 * before the adapter is attached, because getItem and getCount read the list. The list is stored
 * by reference.
 */
package com.nortator.shuidilist.activity.punchin;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nortator.base.dialog.BaseFragment;

import java.util.List;

class PunchinPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> fragments;

    public PunchinPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(List<BaseFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
