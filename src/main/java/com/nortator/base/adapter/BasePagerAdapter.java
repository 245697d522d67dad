/*
 * Supplies ViewPager pages from a list. Each visit builds a fresh view with createView, adds it to
 * the container and returns it as the page's key object. That is why isViewFromObject compares by
 * identity. destroyItem removes that same view, so no page view is kept between visits.
 */
package com.nortator.base.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager adapter whose pages are views made by createView (or createPageView).
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private List<T> pages = new ArrayList<>();

    public BasePagerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public void setPages(List<T> pages) {
        // The list is kept as passed, not copied, so later changes the caller makes to it change
        // getCount.
        this.pages = pages;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return pages.get(position);
    }

    public T getPage(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity decides
        // the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(inflater, container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public View createView(LayoutInflater inflater, ViewGroup container, int position) {
        return createPageView(inflater, container, position);
    }

    public View createPageView(LayoutInflater inflater, ViewGroup container, int position) {
        return null;
    }
}
