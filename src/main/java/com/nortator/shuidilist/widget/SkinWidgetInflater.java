/*
 * Maps a few fully qualified view class names to skin-aware subclasses when the skin library
 * inflates a layout, and returns null for any other name. Matching is an exact string comparison,
 * so a tag written in XML under a different name gets no skinned view here.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import skin.support.app.SkinLayoutInflater;

public class SkinWidgetInflater implements SkinLayoutInflater {

    @Override
    public View createView(@NonNull Context context, String name, @NonNull AttributeSet attrs) {
        View view = null;

        // CompatWidgets
        if ("android.widget.ListView".equals(name)) {
            view = new SkinCompatListView(context, attrs);
        } else if ("android.support.v4.widget.DrawerLayout".equals(name)) {
            view = new SkinCompatDrawerLayout(context, attrs);
        } else if ("android.support.v7.widget.SwitchCompat".equals(name)) {
            view = new SkinCompatSwitchCompat(context, attrs);
        } else if ("com.nortator.shuidilist.widget.NumberPickerView".equals(name)) {
            view = new SkinNumberPicker(context, attrs);
        }

        return view;
    }
}
