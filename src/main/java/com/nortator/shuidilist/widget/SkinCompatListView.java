/*
 * A ListView that keeps its background tied to the current skin. SkinCompatBackgroundHelper
 * records the background resource from attributes and from setBackgroundResource, and applySkin
 * asks it to reload.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatListView extends ListView implements SkinCompatSupportable {

    private SkinCompatBackgroundHelper skinHelper = new SkinCompatBackgroundHelper(this);

    public SkinCompatListView(Context context) {
        this(context, null);
    }

    public SkinCompatListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinCompatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        skinHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Field initializers run after the superclass constructor, so during that constructor
        // skinHelper is still null and a background call skips the helper.
        if (skinHelper != null) {
            skinHelper.onSetBackgroundResource(resid);
        }
    }

    @Override
    public void applySkin() {
        if (skinHelper != null) {
            skinHelper.applySkin();
        }
    }
}
