/*
 * Provides a pull-down header that reveals a sync icon, clamped to 0–70dp in height. Like the
 * search header, it sets state to 1 while the height exceeds the layout's natural height and 0
 * otherwise. Pulling to 30dp from the home main activity and index fragment sets state 2 and calls
 * startSync. startSync spins the icon, then after 1.5s shows a failure toast if no Evernote
 * session is logged in, or uploads matching tasks and reports success. Unlike the search header,
 * state goes back to 0 whenever the height reaches zero.
 */
package com.nortator.shuidilist.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evernote.client.android.EvernoteSession;
import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.evernote.EvernoteSync;
import com.nortator.shuidilist.activity.home.HomeIndexActivity;
import com.nortator.shuidilist.activity.home.HomeIndexFragment;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.database.index.MainTask;

/**
 * 首页同步图标View
 */
public class HomePullSyncView extends LinearLayout {

    private ImageView syncIcon;
    private Context context;
    private FrameLayout container;
    /**
     * Natural height of the inflated layout; onPullDistance compares the visible height to it to
     * choose state 0 or 1.
     */
    private int headerHeight;
    /**
     * Holds 0 or 1 from the pull height and 2 once sync is triggered; setVisibleHeight resets it
     * to 0 when the height reaches 0.
     */
    private int state;
    private boolean useable;
    private EvernoteCompleteListener evernoteCompleteListener;
    private ScaleAnimation imageScaleAnimation;

    public HomePullSyncView(Context context) {
        this(context, null);
    }

    public HomePullSyncView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomePullSyncView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // 设置内容视图
        this.context = context;

        container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.item_home_header_sync, null);
        syncIcon = container.findViewById(R.id.base_image);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.setLayoutParams(layoutParams);
        this.setPadding(0, 0, 0, 0);

        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        this.addView(container, headerParams);

        // Measured unconstrained so headerHeight is the content's natural height, not the zero
        // height it was added with.
        container.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        headerHeight = container.getMeasuredHeight();
    }

    /**
     * 尝试触发同步
     *
     */
    public void tryStartSync(Context context, Fragment fragment) {
        // While state is 2, further pulls cannot start a second sync until the header collapses to
        // zero height.
        if (getState() == 2) {
            return;
        }
        // The threshold is 30dp, well below the 70dp cap; at density 2 that is 60px of visible
        // height.
        if (getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(this.context, 30)) {
            if(context instanceof HomeIndexMainActivity && fragment instanceof HomeIndexFragment){
                setState(2);
                startSync();
            }
        }
    }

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
     * Reaching zero height is what returns state to 0, including from state 2; the upper clamp is
     * 70dp.
     */
    private void setVisibleHeight(int height) {
        if (height <= 0) {
            if(getState() != 0){
                setState(0);
            }
            height = 0;
        }
        if (height >= EmoticonsKeyboardUtils.dip2px(context, 70)) {
            height = EmoticonsKeyboardUtils.dip2px(context, 70);
        }
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
        invalidate();
    }

    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
    }


    public int getVisibleHeight() {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        return lp.height;
    }

    /**
     * 下拉距离刷新
     */
    public void onPullDistance(float distance) {
        // Nothing changes when the header is collapsed and the distance is zero. Otherwise the dp
        // distance is converted by magnitude to keep its sign, then truncated and added to the
        // current height.
        if (getVisibleHeight() <= 0 && distance == 0) {

        } else {
            if (distance > 0) {
                distance = EmoticonsKeyboardUtils.dip2px(context, distance);
            }
            if (distance < 0) {
                distance = -EmoticonsKeyboardUtils.dip2px(context, -distance);
            }
            setVisibleHeight((int) distance + getVisibleHeight());

            // Only states 0 and 1 are recomputed, so a running sync keeps state 2.
            if (state <= 1) {
                if (getVisibleHeight() > headerHeight) {
                    setState(1);
                } else {
                    setState(0);
                }
            }
        }
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public boolean getUseable() {
        return this.useable;
    }


    public int getState() {
        return state;
    }

    public void startSync() {
        // Spins the icon a full turn about its centre every 600ms, repeating until clearAnimation
        // is called in one of the branches below.
        RotateAnimation syncAnimate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        syncAnimate.setRepeatCount(Animation.INFINITE);
        syncAnimate.setDuration(600);

        syncIcon.startAnimation(syncAnimate);
        // Both branches wait 1500ms, so the spin is shown for at least that long.
        if(!EvernoteSession.getInstance().isLoggedIn()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncIcon.clearAnimation();
                    // In the logged-out branch, the toast and the listener call happen only when
                    // the context is a HomeIndexActivity.
                    if(context instanceof HomeIndexActivity){
                        ((HomeIndexActivity) context).showToast(getResources().getString(R.string.home_sync_failed));
                        evernoteCompleteListener.onEvernoteComplete();
                    }
                }
            }, 1500);
        }else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 开启Evernote同步
                    EvernoteSync.uploadTasks(DbUtils.findAllWhere(MainTask.class, "Expunged=? AND Removed=? AND EverNoteID is NULL", new Boolean[]{false, false}), new EvernoteSync.SyncCallback() {
                        @Override
                        public void onComplete() {
                            syncIcon.clearAnimation();
                            if(context instanceof HomeIndexMainActivity){
                                ((HomeIndexMainActivity) context).showToast(getResources().getString(R.string.home_sync_success));
                            }
                            if(evernoteCompleteListener != null){
                                evernoteCompleteListener.onEvernoteComplete();
                            }
                        }
                    });
                }
            }, 1500);
        }
    }

    public void setEvernoteCompleteListener(EvernoteCompleteListener evernoteCompleteListener) {
        this.evernoteCompleteListener = evernoteCompleteListener;
    }

    interface EvernoteCompleteListener{
        void onEvernoteComplete();
    }


    public void setImageState(boolean pullEnable) {
        syncIcon.setEnabled(pullEnable);
    }

    /**
     * Scales the icon from 1 to 1.3 about its centre and keeps the result. Selecting is skipped
     * while any animation, including the sync spin, is on the icon, and deselecting clears
     * whatever animation is there.
     */
    public void setImageScale(boolean selected) {
        if(imageScaleAnimation == null){
            imageScaleAnimation = new ScaleAnimation(1, 1.3f, 1, 1.3f, syncIcon.getWidth()/2.0f, syncIcon.getHeight()/2.0f);
        }
        if(selected){
            if(syncIcon.getAnimation() != null){
                return;
            }
            imageScaleAnimation.setDuration(300);
            imageScaleAnimation.setFillAfter(true);
            syncIcon.startAnimation(imageScaleAnimation);
        }else {
            if(syncIcon.getAnimation() == null){
                return;
            }
            syncIcon.clearAnimation();
        }

    }
}
