/*
 * Turns a downward drag at the top of this list into a staged pull that opens three header views
 * in turn: a spacer up to 20 dp, a search header up to 60 dp, then a sync header. onTouchEvent
 * grows or shrinks the headers on each move and arms search or sync by height thresholds. On
 * release it opens search, starts sync or collapses everything. Scrolling is switched off through
 * CustomLinearLayoutManager while a header shows or an action runs, and the two completion
 * callbacks switch it back on. None of this happens unless the pullEnable attribute is true.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.kf5.sdk.im.keyboard.utils.EmoticonsKeyboardUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeSwipeTouchListener;

public class HomeRecyclerView extends RecyclerView
        implements HomePullSearchView.SearchCompleteListener,
        HomePullSyncView.EvernoteCompleteListener {
    private Context context;
    /**
     * Pixels per dp, used to scale raw finger movement before it is handed to the header views.
     */
    final float density = getResources().getDisplayMetrics().density;
    private HomePullSearchView searchView;
    private HomePullSyncView syncView;
    private HomePullSpaceView spaceView;
    private CustomLinearLayoutManager layoutManager;
    private Fragment fragment;
    /**
     * -1 marks an unset baseline; both baselines are reset to it after a release or a second
     * finger's change.
     */
    private float lastRawY = -1;
    private float lastRawX = -1;
    /**
     * Raw Y at ACTION_DOWN, kept for the whole gesture to measure the 50 px dead zone below the
     * touch point.
     */
    private float downRawY;
    private boolean pullEnabled;
    /**
     * Asked on every move at the top whether a swipe is already dragging, so it must be set before
     * the first such move.
     */
    private HomeSwipeTouchListener callback;

    public HomeRecyclerView(Context context) {
        this(context, null);
    }

    public HomeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        this.context = context;
        // The header views are created and wired only when pulling is on. Otherwise onTouchEvent
        // returns before using them and the getters return null.
        if (pullEnabled) {
            searchView = new HomePullSearchView(context);
            syncView = new HomePullSyncView(context);
            spaceView = new HomePullSpaceView(context);
            searchView.setSpaceView(spaceView);
            // Both completion callbacks come back to this view, where they collapse headers and
            // switch scrolling back on.
            syncView.setEvernoteCompleteListener(this);
            searchView.setSearchCompleteListener(this);
            searchView.setImageState(true);
        }
    }

    /**
     * Only pullEnable is read. If the attribute is missing, pullEnabled stays false.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HomeRecyclerView);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = array.getIndex(i);
            if (index == R.styleable.HomeRecyclerView_pullEnable) {
                pullEnabled = array.getBoolean(index, false);
            }
        }
        array.recycle();
    }

    /**
     * Passed to tryOpenSearch and tryStartSync on release, so set it before a pull can finish.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pullEnabled) return super.onTouchEvent(event);
        if (searchView != null) {
            // After a reset, only Y is re-taken here, so the first delta Y is 0 while lastRawX is
            // still -1. The sideways test below then holds and re-takes both baselines without
            // moving a header.
            if (lastRawY == -1) {
                lastRawY = event.getRawY();
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawY = event.getRawY();
                    lastRawX = event.getRawX();
                    downRawY = event.getRawY();
                    break;
                // A second finger going down or up does not end the pull; only the baselines
                // are taken again at the next move.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    lastRawY = -1;
                    lastRawX = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // while syncing or searching the list must not scroll
                    if (syncView.getState() == 2 ||
                            searchView.getState() == 2 ||
                            searchView.getState() == 3) {
                        // The layout manager is cast once and cached, so it must be a
                        // CustomLinearLayoutManager, and a later replacement is not seen here.
                        if (layoutManager == null) {
                            layoutManager =
                                    (CustomLinearLayoutManager) getLayoutManager();
                        }
                        layoutManager.setScrollEnabled(false);
                        return super.onTouchEvent(event);
                    }
                    // While a swipe on the list is being dragged, the pull is left alone and the
                    // move goes to normal handling.
                    if (callback.isDragging()) {
                        return super.onTouchEvent(event);
                    }
                    // Pulling begins only when the first visible item is position 0 or there is
                    // none. Elsewhere the move falls through to normal scrolling.
                    if (isAtTop()) {
                        float deltaY = event.getRawY() - lastRawY;
                        float deltaX = event.getRawX() - lastRawX;

                        float downDeltaY = event.getRawY() - downRawY;

                        // Moves that are mostly sideways, or that are less than 50 raw px below
                        // the touch point, scroll normally and carry the baselines along. Example:
                        // 30 px down from the touch point passes through, while a mostly vertical
                        // move at 60 px reaches the headers.
                        if (Math.abs(deltaX) >= Math.abs(deltaY) ||
                                (downDeltaY > 0 && downDeltaY < 50)) {
                            lastRawY = event.getRawY();
                            lastRawX = event.getRawX();
                            return super.onTouchEvent(event);
                        }

                        // Downward moves fill the spacer first, then search, then sync; upward
                        // moves empty them in reverse. A stage hands over downward only when the
                        // one before equals its cap exactly (20 dp, 60 dp), and upward only when
                        // it reaches 0.
                        if (deltaY > 0
                                && spaceView.getVisibleHeight() < EmoticonsKeyboardUtils.dip2px(context, 20)) {
                            // Each delta is divided by twice the density: a 60 px move at density
                            // 3 passes 10.
                            spaceView.onPullDistance(deltaY / (density * 2));
                        } else if (deltaY > 0
                                && spaceView.getVisibleHeight() == EmoticonsKeyboardUtils.dip2px(context, 20)
                                && searchView.getVisibleHeight() < EmoticonsKeyboardUtils.dip2px(context, 60)) {
                            searchView.onPullDistance(deltaY / (density * 2));
                        } else if (deltaY > 0
                                && searchView.getVisibleHeight() == EmoticonsKeyboardUtils.dip2px(context, 60)) {
                            syncView.onPullDistance(deltaY / (density * 2));
                        } else if (deltaY < 0 && syncView.getVisibleHeight() > 0) {
                            syncView.onPullDistance(deltaY / (density * 2));
                        } else if (deltaY < 0 && syncView.getVisibleHeight() == 0 &&
                                searchView.getVisibleHeight() > 0) {
                            searchView.onPullDistance(deltaY / (density * 2));
                        } else if (deltaY < 0 && searchView.getVisibleHeight() == 0
                                && spaceView.getVisibleHeight() > 0) {
                            spaceView.onPullDistance(deltaY / (density * 2));
                        }

                        // Search under 40 dp is disarmed. At exactly 40 dp none of these three
                        // blocks changes anything, so the previous arming stays.
                        if (searchView.getVisibleHeight() < EmoticonsKeyboardUtils.dip2px(context, 40)) {
                            searchView.setUseable(false);
                            searchView.setImageState(false);
                            searchView.setImageScale(false);
                        }
                        // With search above 40 dp and sync under 30 dp, search is armed and sync
                        // disarmed.
                        if (searchView.getVisibleHeight() > EmoticonsKeyboardUtils.dip2px(context, 40) &&
                                syncView.getVisibleHeight() < EmoticonsKeyboardUtils.dip2px(context, 30)) {
                            searchView.setUseable(true);
                            searchView.setImageState(true);
                            searchView.setImageScale(true);
                            syncView.setImageState(false);
                            syncView.setImageScale(false);
                            syncView.setUseable(false);
                        }
                        // From 30 dp of sync on, sync takes over: search is disarmed and set to
                        // state 0, and sync is set to state 1.
                        if (syncView.getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(context, 30)) {
                            searchView.setUseable(false);
                            searchView.setState(0);
                            syncView.setState(1);
                            searchView.setImageState(false);
                            searchView.setImageScale(false);
                            syncView.setImageState(true);
                            syncView.setImageScale(true);
                            syncView.setUseable(true);
                        }

                        // Baselines advance after each handled move, so deltas are per event, not
                        // since the touch point.
                        lastRawY = event.getRawY();
                        lastRawX = event.getRawX();

                        // List scrolling stays off while any search height shows and comes back on
                        // once it is 0, so a pull never also scrolls the list.
                        if (searchView.getVisibleHeight() > 0) {
                            if (layoutManager == null) {
                                layoutManager = (CustomLinearLayoutManager) getLayoutManager();
                            }
                            layoutManager.setScrollEnabled(false);
                            return super.onTouchEvent(event);
                        }
                        if (searchView.getVisibleHeight() == 0) {
                            if (layoutManager == null) {
                                layoutManager = (CustomLinearLayoutManager) getLayoutManager();
                            }
                            layoutManager.setScrollEnabled(true);
                            return super.onTouchEvent(event);
                        }
                    }
                    // Moves away from the top reach the super call at the end.
                    break;
                // This branch covers UP, CANCEL and every other action but a second finger's.
                default:
                    lastRawY = -1;
                    lastRawX = -1;

                    // A release while busy keeps scrolling off and makes no new choice.
                    if (syncView.getState() == 2 ||
                            searchView.getState() == 2 ||
                            searchView.getState() == 3) {
                        if (layoutManager == null) {
                            layoutManager =
                                    (CustomLinearLayoutManager) getLayoutManager();
                        }
                        layoutManager.setScrollEnabled(false);
                        return super.onTouchEvent(event);
                    }
                    // Armed sync wins over search: search is disarmed so the search branch below
                    // is skipped.
                    if (syncView.getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(context, 30)) {
                        searchView.setUseable(false);
                    }
                    // A release with search at 40 dp or more and armed opens search. State 3 is
                    // set first, so moves during the delay are blocked. A taller header shrinks
                    // back to 40 dp and sync hides.
                    if (searchView.getVisibleHeight() >= EmoticonsKeyboardUtils.dip2px(context, 40) &&
                            searchView.getUseable()) {
                        searchView.setState(3);
                        if (searchView.getVisibleHeight() > EmoticonsKeyboardUtils.dip2px(context, 40)) {
                            syncView.animateVisibleHeight(0);
                            searchView.animateVisibleHeight(EmoticonsKeyboardUtils.dip2px(context, 40));
                            searchView.setImageScale(false);
                        }
                        // The open runs 180 ms later, on the thread that created the Handler.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchView.tryOpenSearch(context, fragment);
                                searchView.setImageState(true);
                                syncView.setImageState(false);
                            }
                        }, 180);
                        // Returning true skips the super call, so the list does not handle this
                        // release.
                        return true;
                    }
                    // Otherwise an armed sync starts. With neither header armed and search under
                    // 40 dp, search and spacer collapse to 0.
                    if (!searchView.getUseable() && syncView.getUseable()) {
                        syncView.setImageScale(false);
                        syncView.tryStartSync(context, fragment);
                    } else if (searchView.getVisibleHeight() < EmoticonsKeyboardUtils.dip2px(context, 40) &&
                            !syncView.getUseable()) {
                        searchView.animateVisibleHeight(0);
                        spaceView.animateVisibleHeight(0);
                    }

                    // Every release path that reaches here switches list scrolling back on.
                    if (layoutManager == null) {
                        layoutManager = (CustomLinearLayoutManager) getLayoutManager();
                    }
                    layoutManager.setScrollEnabled(true);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public boolean isAtTop() {
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        // findFirstVisibleItemPosition gives -1 for an empty list, which also counts as the top.
        // The manager must be a LinearLayoutManager.
        int first = manager.findFirstVisibleItemPosition();

        return first <= 0;
    }

    public HomePullSearchView getSearchView() {
        return searchView;
    }

    public HomePullSpaceView getSpaceView() {
        return spaceView;
    }

    public HomePullSyncView getSyncView() {
        return syncView;
    }

    /**
     * Usable only when pullEnable is true, since searchView exists only then.
     */
    public void resetSearchView() {
        searchView.closeSearch();
    }

    public void setCallback(HomeSwipeTouchListener callback) {
        this.callback = callback;
    }

    @Override
    public void onEvernoteComplete() {
        // Collapses all three headers when sync finishes. After 350 ms, search is re-armed, sync
        // is set to state 0 and disarmed, and list scrolling is switched back on.
        syncView.animateVisibleHeight(0);
        searchView.animateVisibleHeight(0);
        spaceView.animateVisibleHeight(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncView.setState(0);
                syncView.setUseable(false);
                searchView.setUseable(true);
                searchView.setImageState(true);
                syncView.setImageState(false);

                if (layoutManager == null) {
                    layoutManager = (CustomLinearLayoutManager) getLayoutManager();
                }
                layoutManager.setScrollEnabled(true);
            }
        }, 350);
    }

    /**
     * Only re-enables list scrolling; header heights and states are not touched here.
     */
    @Override
    public void onSearchComplete() {
        if (layoutManager == null) {
            layoutManager = (CustomLinearLayoutManager) getLayoutManager();
        }
        layoutManager.setScrollEnabled(true);
    }
}
