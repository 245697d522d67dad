/*
 * An ImageView that skips reloading when setImageResource gets the same drawable id as the last
 * call.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ReuseImageView extends AppCompatImageView {

    /**
     * The last id passed to setImageResource. It starts at 0, so a first call with 0 does nothing.
     */
    private int resId = 0;

    public ReuseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReuseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReuseImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        if (this.resId != resId) {
            this.resId = resId;
            super.setImageResource(resId);
        }
    }
}
