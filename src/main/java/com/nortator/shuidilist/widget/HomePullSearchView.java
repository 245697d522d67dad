/*
 * Provides a pull-down header that reveals a search icon as the user drags down, and turns a long
 * enough pull into opening the search screen. onPullDistance grows or shrinks the header height,
 * clamped to 0–60dp. It sets state to 1 while the height exceeds the layout's natural height and 0
 * otherwise. Once the height reaches 40dp, tryOpenSearch sets state 2 and openSearch starts the
 * search activity while widening the background. closeSearch reverses those animations, collapses
 * this view and the paired HomePullSpaceView, and 700ms later resets state to 0 and notifies the
 * listener. The state field is what blocks a second trigger in between.
 */
package com.nortator.shuidilist.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexFragment;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;
import com.nortator.shuidilist.activity.home.HomeSearchActivity;
import skin.support.content.res.SkinCompatResources;

/**
 * 首页搜索图标View
 */
public class HomePullSearchView extends LinearLayout {
    /**
     * Context from construction, used for dp conversions and the broadcast; the search methods
     * receive their own context argument for the activity cast.
     */
    private Context context;
    private FrameLayout container;
    private View backgroundView;
    private Space cancelSpace;
    private ImageView startImage;
    private HomePullSpaceView spaceView;
    /**
     * Natural height of the inflated layout, measured unconstrained; onPullDistance uses it as the
     * line between state 0 and state 1.
     */
    private int headerHeight;
    /**
     * Created lazily on the first setImageScale call, so its pivot is the icon's centre at that
     * moment; a zero-sized icon gives a pivot at 0,0.
     */
    private ScaleAnimation imageScaleAnimation;

    /**
     * 该View状态
     * 0：下拉高度未超过头部高度
     * 1：下拉高度超过头部高度
     * 2：已触发搜索
     */
    private int state;
    private SearchCompleteListener searchCompleteListener;
    /**
     * The four animators are rebuilt on every openSearch or closeSearch call and kept as fields so
     * one listener can start another and onDetachedFromWindow can reach them.
     */
    private ValueAnimator marginHideAnimator;
    private ValueAnimator marginShowAnimator;
    private ValueAnimator widthHideAnimator;
    private ValueAnimator widthShowAnimator;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean useable;

    public HomePullSearchView(Context context) {
        this(context, null);
    }

    public HomePullSearchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so initView runs once for every instance.
     */
    public HomePullSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // Inflated without a parent, so the container gets its layout params from addView below.
        container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.item_home_header_search, null);
        startImage = container.findViewById(R.id.base_start);
        cancelSpace = container.findViewById(R.id.base_cancel);
        backgroundView = container.findViewById(R.id.view_background);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.setLayoutParams(layoutParams);
        this.setPadding(0, 0, 0, 0);

        // The container starts at zero height, which keeps the header hidden until pulled; its
        // LayoutParams.height is the visible height read and written by the other methods.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        this.addView(container, headerParams);

        // Measured unconstrained so headerHeight is the content's natural height and not the zero
        // height it was added with.
        container.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        headerHeight = container.getMeasuredHeight();
    }

    /**
     * 尝试触发搜索
     *
     */
    public void tryOpenSearch(Context context, Fragment fragment) {
        // State 2 means a search was already triggered; it stays 2 until the delayed reset at the
        // end of closeSearch.
        if (getState() == 2) {
            return;
        }
        // The 40dp trigger sits below the 60dp cap, so it is reachable; at density 2 the visible
        // height must be at least 80px.
        if (getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(this.context, 40)) {
            // Only the home main activity with the home index fragment opens search; any other
            // pair leaves the state unchanged.
            if(context instanceof HomeIndexMainActivity && fragment instanceof HomeIndexFragment){
                setState(2);
                performOpenSearch(context, fragment);
            }
        }
    }

    /**
     * 执行打开操作
     * 展示开启动画
     */
    private void performOpenSearch(Context context, Fragment fragment) {
        openSearch(context, fragment);
    }


    /**
     * Animates from the current height to finalHeight over 300ms, and every frame goes through
     * setVisibleHeight, so the clamp also applies to animated values.
     */
    public void animateVisibleHeight(int finalHeight) {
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
     * Clamps to the range 0 to 60dp before writing it; at density 3 a request of 200px becomes
     * 180px, and a request of -5 becomes 0.
     */
    private void setVisibleHeight(int height) {
        if (height <= 0) {
            height = 0;
        }
        if (height >= EmoticonsKeyboardUtils.dip2px(context, 60)) {
            height = EmoticonsKeyboardUtils.dip2px(context, 60);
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
        // When the header is already collapsed and the distance is zero, there is nothing to
        // change.
        if (getVisibleHeight() <= 0 && distance == 0) {

        } else {
            // The distance arrives in dp and is converted by magnitude so the sign survives; at
            // density 2, -10dp becomes -20px and shrinks the header.
            if (distance > 0) {
                distance = EmoticonsKeyboardUtils.dip2px(context, distance);
            }
            if (distance < 0) {
                distance = -EmoticonsKeyboardUtils.dip2px(context, -distance);
            }
            // The float is truncated to int before being added to the current height, and the sum
            // is then clamped by setVisibleHeight.
            setVisibleHeight((int) distance + getVisibleHeight());

            // Only states 0 and 1 are recomputed, so pulling while a search is open never leaves
            // state 2.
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

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public boolean getUseable() {
        return this.useable;
    }


    public void setImageState(boolean pullEnable) {
        startImage.setEnabled(pullEnable);
    }

    /**
     * Scales the icon from 1 to 1.3 about its centre and keeps the enlarged size afterwards;
     * selecting is skipped while any animation is on the icon, and deselecting clears whatever
     * animation is there.
     */
    public void setImageScale(boolean selected) {
        if(imageScaleAnimation == null){
            imageScaleAnimation = new ScaleAnimation(1, 1.3f, 1, 1.3f, startImage.getWidth()/2.0f, startImage.getHeight()/2.0f);
        }
        if(selected){
            if(startImage.getAnimation() != null){
                return;
            }
            imageScaleAnimation.setDuration(300);
            imageScaleAnimation.setFillAfter(true);
            startImage.startAnimation(imageScaleAnimation);
        }else {
            if(startImage.getAnimation() == null){
                return;
            }
            startImage.clearAnimation();
        }

    }

    /**
     * 搜索打开动画
     */
    public void openSearch(Context context, Fragment fragment) {
        // Expands the background width from 25dp to 300dp over 380ms.
        widthShowAnimator = ValueAnimator.ofInt(EmoticonsKeyboardUtils.dip2px(this.context, 25), EmoticonsKeyboardUtils.dip2px(this.context, 300));
        widthShowAnimator.setDuration(380);
        widthShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams backParams = backgroundView.getLayoutParams();
                // Compares the width from the previous frame, because the new value is written
                // only below; the background turns selected once it passes 180dp.
                if (backParams.width > EmoticonsKeyboardUtils.dip2px(HomePullSearchView.this.context, 180)) {
                    backgroundView.setSelected(true);
                }
                // Starts the icon margin animation once, partway through the expansion, after the
                // width passes 50dp; marginShowAnimator is assigned further down before this
                // animator starts, so it already exists on the first frame.
                if (!marginShowAnimator.isStarted() && backParams.width > EmoticonsKeyboardUtils.dip2px(HomePullSearchView.this.context, 50)) {
                    marginShowAnimator.start();
                }
                backParams.width = animatedValue;
                backgroundView.setLayoutParams(backParams);
            }

        });
        widthShowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Announces by broadcast that the search view is fully shown, only after the
                // expansion ends.
                Intent intent = new Intent("com.searchview_visible");
                HomePullSearchView.this.context.sendBroadcast(intent);
            }
        });

        // Slides the icon's right margin from 0 to 150dp over 280ms.
        marginShowAnimator = ValueAnimator.ofInt(0, EmoticonsKeyboardUtils.dip2px(this.context, 150));
        marginShowAnimator.setDuration(280);
        marginShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) startImage.getLayoutParams();
                marginParams.rightMargin = animatedValue;
                startImage.setLayoutParams(marginParams);
            }
        });
        // The cast needs a HomeIndexMainActivity; tryOpenSearch checks this, but a direct caller
        // must pass one. The search activity is launched with request code 322 before the
        // animation begins.
        HomeIndexMainActivity homeIndexMainActivity = (HomeIndexMainActivity) context;
        Intent searchIntent = new Intent(homeIndexMainActivity, HomeSearchActivity.class);
        homeIndexMainActivity.startActivityForResult(searchIntent, 322);
        // Shows the background unselected and removes the icon's own background before the
        // expansion, so the 180dp rule decides when the selection appears.
        backgroundView.setVisibility(View.VISIBLE);
        startImage.setBackground(null);
        backgroundView.setSelected(false);
        widthShowAnimator.start();
    }

    /**
     * 搜索返回动画
     */
    public void closeSearch() {
        // Reverses the expansion, taking the background width from 300dp down to 25dp over 500ms.
        widthHideAnimator = ValueAnimator.ofInt(EmoticonsKeyboardUtils.dip2px(context, 300), EmoticonsKeyboardUtils.dip2px(context, 25));
        widthHideAnimator.setDuration(500);
        widthHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams backParams = backgroundView.getLayoutParams();
                // Uses the width from the previous frame, as in openSearch, and clears the
                // selection once it drops below 180dp.
                if (backParams.width < EmoticonsKeyboardUtils.dip2px(context, 180)) {
                    backgroundView.setSelected(false);
                }
                backParams.width = animatedValue;
                backgroundView.setLayoutParams(backParams);
            }
        });
        widthHideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the collapse, the background is hidden and the icon gets back its skinned
                // background drawable. Both header views then shrink to zero over 300ms.
                backgroundView.setVisibility(View.INVISIBLE);
                startImage.setBackground(SkinCompatResources.getInstance().getDrawable(R.drawable.selector_home_refresh_background));
                animateVisibleHeight(0);
                spaceView.animateVisibleHeight(0);
                // The state reset to 0 and the listener call wait 700ms, after the 300ms height
                // animations; state stays 2 until then, so a pull cannot retrigger search. The
                // space view and the listener must already be set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(0);
                        searchCompleteListener.onSearchComplete();
                    }
                }, 700);

            }
        });

        // Returns the icon's right margin from 150dp to 0 over 500ms.
        marginHideAnimator = ValueAnimator.ofInt(EmoticonsKeyboardUtils.dip2px(context, 150), 0);
        marginHideAnimator.setDuration(500);
        marginHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) startImage.getLayoutParams();
                marginParams.rightMargin = animatedValue;
                startImage.setLayoutParams(marginParams);
            }
        });
        // The margin starts returning now and the width starts 100ms later, so the icon begins
        // moving back before the background shrinks.
        cancelSpace.setVisibility(View.GONE);
        backgroundView.setSelected(true);
        marginHideAnimator.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                widthHideAnimator.start();
            }
        }, 100);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each animator is null until openSearch or closeSearch has created it, hence the checks.
        if(marginShowAnimator != null){
            marginShowAnimator.removeAllUpdateListeners();
        }
        if(widthShowAnimator != null){
            widthShowAnimator.removeAllUpdateListeners();
        }
        if(widthHideAnimator != null){
            widthHideAnimator.removeAllUpdateListeners();
        }
        if(marginHideAnimator != null){
            marginHideAnimator.removeAllUpdateListeners();
        }
    }

    public void setSpaceView(HomePullSpaceView spaceView) {
        this.spaceView = spaceView;
    }

    public void setSearchCompleteListener(SearchCompleteListener searchCompleteListener) {
        this.searchCompleteListener = searchCompleteListener;
    }

    /**
     * Package-private, so only classes in this package can implement or register a completion
     * callback.
     */
    interface SearchCompleteListener{
        void onSearchComplete();
    }
}
