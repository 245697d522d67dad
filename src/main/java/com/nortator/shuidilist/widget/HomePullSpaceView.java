/*
 * Provides a blank strip that grows and shrinks with the same pull distances as the search header,
 * capped at 20dp. HomePullSearchView holds a reference to it and collapses it to zero in
 * closeSearch, alongside its own height.
 */
package com.nortator.shuidilist.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;

/**
 * 首页搜索图标让位View
 */
public class HomePullSpaceView extends LinearLayout {
    private Context context;
    private Space spacer;
    private int maxHeight;

    public HomePullSpaceView(Context context) {
        this(context, null);
    }

    public HomePullSpaceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePullSpaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        spacer = new Space(context);
        layoutParams.setMargins(0, 0, 0, 0);
        this.setLayoutParams(layoutParams);
        this.setPadding(0, 0, 0, 0);

        // The spacer starts at zero height, and its LayoutParams.height is the visible height used
        // by the other methods.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        this.addView(spacer, headerParams);

        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        maxHeight = getMeasuredHeight();
    }

    /**
     * Animates from the current height to finalHeight over 300ms, passing each frame through
     * setVisibleHeight's clamp.
     */
    protected void animateVisibleHeight(int finalHeight) {
        int startHeight = getVisibleHeight();
        ValueAnimator showAnimator = ValueAnimator.ofInt(startHeight, finalHeight);
        showAnimator.setDuration(300).start();
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((int) animation.getAnimatedValue());
            }
        });
        showAnimator.start();
    }
    /**
     * Clamps to the range 0 to 20dp; at density 2 any request above 40px becomes 40px.
     */
    private void setVisibleHeight(int height) {
        if (height <= 0) {
            height = 0;
        }
        if (height >= EmoticonsKeyboardUtils.dip2px(context, 20)) {
            height = EmoticonsKeyboardUtils.dip2px(context, 20);
        }
        LayoutParams lp = (LayoutParams) spacer.getLayoutParams();
        lp.height = height;
        spacer.setLayoutParams(lp);
        invalidate();
    }

    public int getVisibleHeight() {
        LayoutParams lp = (LayoutParams) spacer.getLayoutParams();
        return lp.height;
    }
    /**
     * 下拉距离刷新
     */
    public void onPullDistance(float distance) {
        // A collapsed spacer with zero distance is left alone. Otherwise the dp distance is
        // converted by magnitude to keep its sign, truncated, added to the current height and
        // clamped.
        if (getVisibleHeight() <= 0 && distance == 0) {

        } else {
            if (distance > 0) {
                distance = EmoticonsKeyboardUtils.dip2px(context, distance);
            }
            if (distance < 0) {
                distance = -EmoticonsKeyboardUtils.dip2px(context, -distance);
            }
            setVisibleHeight((int) distance + getVisibleHeight());
        }
    }
}
