/*
 * A SwitchCompat with a skin-aware background. SkinCompatBackgroundHelper tracks the background
 * resource given in attributes or set later, and applySkin re-resolves it.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.nortator.shuidilist.R;

import skin.support.widget.SkinCompatBackgroundHelper;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatSwitchCompat extends SwitchCompat implements SkinCompatSupportable {

    private SkinCompatBackgroundHelper skinHelper = new SkinCompatBackgroundHelper(this);

    public SkinCompatSwitchCompat(Context context) {
        this(context, null);
    }

    public SkinCompatSwitchCompat(Context context, AttributeSet attrs) {
        // Without an explicit style, the theme's switchStyle attribute is the default, and the
        // helper reads attributes with that same style.
        this(context, attrs, R.attr.switchStyle);
    }

    public SkinCompatSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        skinHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Null only while the superclass constructor is still running.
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
