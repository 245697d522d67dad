/*
 * Implements a pull-down header that reveals a search bar as the user drags. A caller feeds drag
 * distances to pullBy, which grows or shrinks the header height between 0 and 60dp. It sets state
 * 1 once that height passes the header's natural height, and state 0 otherwise. On release,
 * openSearch either starts the search screen through the home fragment and sets state 2, or
 * animates the header shut and resets state to 0. The current height lives only in the header's
 * layout params, which getVisibleHeight reads back.
 */
package com.nortator.shuidilist.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexFragment;
import com.nortator.shuidilist.activity.home.HomeIndexActivity;
import com.nortator.shuidilist.activity.home.HomeSearchActivity;

public class HomePullSerchView extends LinearLayout {
    /**
     * Natural height of the header, measured once in init; pullBy compares the pulled height
     * against it to choose between state 0 and 1.
     */
    private int headerHeight;
    /**
     * 0 means closed or under headerHeight, 1 means pulled past it, 2 means search opened; pullBy
     * leaves state 2 alone, so only a setState call from elsewhere clears it.
     */
    private int state;

    private FrameLayout headerView;
    private Context context;
    private boolean useable;
    private ImageView searchIcon;

    public HomePullSerchView(Context context) {
        this(context, null);
    }

    public HomePullSerchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePullSerchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        headerView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.item_home_header_search, null);

        searchIcon = headerView.findViewById(R.id.base_start);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layoutParams);
        setPadding(0, 0, 0, 0);

        // The header starts at height 0, so it stays hidden until pulled.
        addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

        // Measuring before layout makes headerHeight known as soon as the view is constructed.
        headerView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        headerHeight = headerView.getMeasuredHeight();
    }

    public void openSearch(Context context, Fragment fragment) {
        if (getState() != 2) {
            // Below 35dp the pull counts as too short and the header collapses. At or above it, if
            // the context and fragment are not the home pair, nothing happens and the header stays
            // open.
            if (getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(this.context, 35)) {
                if (context instanceof HomeIndexActivity && fragment instanceof HomeIndexFragment) {
                    setState(2);
                    HomeIndexFragment homeFragment = (HomeIndexFragment) fragment;
                    HomeIndexActivity activity = (HomeIndexActivity) context;
                    Intent in = new Intent(activity, HomeSearchActivity.class);
                    // The result returns to the fragment under request code 322; state stays 2, so
                    // later openSearch calls do nothing until it is reset.
                    homeFragment.startActivityForResult(in,322);
                }
            } else {
                collapse();
            }
        }
    }

    public void animateVisibleHeight(int visibleHeight) {
        // Each animated frame passes through setVisibleHeight, so the 0–60dp clamp applies
        // throughout the 300ms run.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(getVisibleHeight(), visibleHeight);
        valueAnimator.setDuration(300).start();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((Integer) animation.getAnimatedValue());
            }

        });
        valueAnimator.start();
    }

    private void collapse(){
        animateVisibleHeight(0);
        // State returns to 0 after 200ms, before the 300ms collapse animation ends.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setState(0);
            }
        },200);
    }

    private void setVisibleHeight(int height) {
        // Clamps to the range 0 to 60dp; at 3x density, 60dp is 180px, so a request of 250px
        // becomes 180px.
        if (height < 0) {
            height = 0;
        }
        if (height >= EmoticonsKeyboardUtils.dip2px(context, 60)) {
            height = EmoticonsKeyboardUtils.dip2px(context, 60);
        }
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        lp.height = height;
        headerView.setLayoutParams(lp);
        invalidate();
    }

    public void setState(int state) {
        if (state == this.state) {
            return;
        }

        this.state = state;
    }

    public int getVisibleHeight() {
        LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
        return lp.height;
    }

    public void pullBy(float distance){
        // Pulling up on a closed header is ignored, while a negative distance on an open header
        // shrinks it.
        if (getVisibleHeight() > 0 || distance > 0) {
            // The distance is in dp and is added to the current pixel height; at 2x density, a
            // pull of 10 adds 20px.
            setVisibleHeight((int)((float) EmoticonsKeyboardUtils.dip2px(context, distance) + getVisibleHeight()));
            // states 0 and 1 follow the pulled height; state 2 (search opened) is left alone
            if (state <= 1) {
                if (getVisibleHeight() > headerHeight) {
                    setState(1);
                } else {
                    setState(0);
                }
            }
        }
    }

    public int getState() {
        return state;
    }

    public void setUseable(boolean isuseable) {
        useable = isuseable;
    }

    public boolean getUseable() {
        return useable;
    }

    public void setImageState(boolean state) {
        searchIcon.setEnabled(state);
    }
}
