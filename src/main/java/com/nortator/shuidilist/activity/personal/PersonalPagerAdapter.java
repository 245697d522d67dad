/*
 * Pager adapter over PersonalPage objects. It builds each position's view by calling that page's
 * createView with the given inflater and container.
 */
package com.nortator.shuidilist.activity.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.adapter.BasePagerAdapter;

public class PersonalPagerAdapter extends BasePagerAdapter<PersonalPage> {

    public PersonalPagerAdapter(Context context) {
        super(context);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, int position) {
        PersonalPage page = getItem(position);
        return page.createView(inflater, container);
    }
}
