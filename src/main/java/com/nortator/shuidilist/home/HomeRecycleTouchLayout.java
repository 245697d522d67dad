/*
 * A swipeable task row on top of the base swipe layout. It caches the item view and the delete,
 * delay and modify action views as the base class adds them, then reacts to drags in two
 * directions. A positive drag previews a change by marking part of the title, tag and date through
 * TextFormatter.markText, and a release past half the max length reports action 1. A negative drag
 * past the delete threshold slides the delete view out and hides the others, and a far enough
 * release hides the row and reports action 0. setSwipeData rebinds a recycled row, undoing
 * leftover delete state and choosing whether the delay view shows.
 */
package com.nortator.shuidilist.home;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nortator.base.util.TextFormatter;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

/**
 * Home Recycle Touch Layout
 */
public class HomeRecycleTouchLayout extends TouchingSwipeStartLayout<MainTask> {

    /**
     * Row content that the previews redraw. setItemView sets it, and it must be set before
     * setSwipeData gets a non-null task or a positive drag arrives.
     */
    private HomeRecycleItemLayout itemLayout;

    /**
     * Gates the positive-direction preview in onSwipeMove.
     */
    private boolean swipeEndEnabled = true;

    /**
     * Gates the delete-threshold handling in onSwipeMove.
     */
    private boolean swipeStartEnabled = true;

    /**
     * When false, onSwipeMove and setSwipeData leave the delay view's visibility alone.
     */
    private boolean tomorrowEnabled = true;

    /**
     * Cached by addSwipeView from the ids it is handed. setSwipeTomorrowEnable checks delayView
     * for null; the swipe paths and setSwipeData expect all three to be present.
     */
    private View deleteView, delayView, modifyView;

    /**
     * True while the delete view is slid out past the threshold, so the slide and the hiding of
     * the other views run once per crossing. setSwipeData clears it for a recycled row.
     */
    private boolean deleteAnimated = false;

    /**
     * Last positive preview progress. A later move at zero or below rebinds the task only while
     * this is above zero, then resets it.
     */
    private float swipeProgress = 0;

    public HomeRecycleTouchLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeRecycleTouchLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeRecycleTouchLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeEndEnable(boolean enable) {
        this.swipeEndEnabled = enable;
    }

    public void setSwipeStartEnable(boolean enable) {
        this.swipeStartEnabled = enable;
    }

    public void setSwipeTomorrowEnable(boolean enable) {
        this.tomorrowEnabled = enable;
        // Disabling hides the delay view at once. Enabling does not show it; setSwipeData decides
        // that per task.
        if (delayView != null && !enable) {
            delayView.setVisibility(GONE);
        }
    }

    public void setSwipeDoneVisible(boolean visible) {
        // Has no effect until setItemView has cached the item layout.
        if (itemLayout != null) {
            itemLayout.setIconVisible(visible);
        }
    }

    @Override
    public void addSwipeView(int leftMargin, float translation, int velocityX, boolean fromUser) {
        // The base class adds the view first, so the same value can be compared with the three
        // action ids and used to look the view up.
        super.addSwipeView(leftMargin, translation, velocityX, fromUser);

        if (leftMargin == R.id.adapter_swipe_delete) {
            this.deleteView = findViewById(leftMargin);
        } else if (leftMargin == R.id.adapter_swipe_delay) {
            this.delayView = findViewById(leftMargin);
        } else if (leftMargin == R.id.adapter_swipe_modify) {
            this.modifyView = findViewById(leftMargin);
        }
    }

    /**
     * 设置空间图片
     */
    public void setViewImage(int id, int icon) {
        // The id must name an ImageView inside this layout, since the cast and the call depend on
        // it.
        ImageView imageView = (ImageView) findViewById(id);
        imageView.setImageResource(icon);
    }

    @Override
    public void setItemView(int viewId, OnClickListener listener) {
        super.setItemView(viewId, listener);
        // The base class registers the view first; the cast requires it to be a
        // HomeRecycleItemLayout.
        itemLayout = (HomeRecycleItemLayout) findViewById(viewId);
    }

    @Override
    public void onSwipeRelease(float translationX) {
        // The max length is negative, as the base class takes it. A release past half its size to
        // the right (150 with max -300) snaps back over 5 and reports action 1 for the current task.
        if (!isSwipeOpen()
                && translationX > -getMaxLength() / 2) {
            scrollSwipe(0, 0, 5);

            if (getSwipeData() != null) {
                onSwipeAction(getSwipeData(), 1);
            }
        } else if (!isSwipeOpen()
                && translationX > 20) {
            // A drag between 20 and half the max length only undoes the preview by rebinding the
            // task; the base release is not called.
            if (getSwipeData() != null) {
                itemLayout.bindTask(getSwipeData());
            }
        } else if (!isSwipeOpen()
                && translationX < getMaxLength() + getMaxLength() / 2) {
            // Not open and dragged past one and a half max lengths (-450 with max -300): the row
            // is hidden and action 0 is reported.
            setVisibility(INVISIBLE);
            onSwipeAction(getSwipeData(), 0);
        } else if (isSwipeOpen()
                && translationX < getMaxLength() / 2) {
            // Already open and dragged past half the max length (-150 with max -300): same hide
            // and action 0.
            setVisibility(INVISIBLE);
            onSwipeAction(getSwipeData(), 0);
        } else {
            // Anything else, such as a short drag, is left to the base class.
            super.onSwipeRelease(translationX);
        }
    }

    @Override
    public void resetSwipe(boolean animated) {
        super.resetSwipe(animated);
        // Rebinding after the base reset clears any preview marking left on the item.
        if (itemLayout != null && getSwipeData() != null) {
            itemLayout.bindTask(getSwipeData());
        }
    }

    @Override
    public boolean onSwipeMove(int distanceX) {
        if (swipeEndEnabled && getSwipeData() != null) {
            // Progress reaches 1.0 at half the max length. For example, with max -300 and distanceX
            // 150, progress is 2 * 150 / 300 = 1.0.
            float progress = 2.0f * distanceX / -getMaxLength();
            // Only a positive drag previews; zero or negative falls to the else branch.
            if (progress > 0) {
                swipeProgress = progress;

                // If the base swipe had shifted the item, onSwipeMove(0) first runs the path below
                // with zero. That rebinds the task, clears swipeProgress, restores the action
                // views if the delete view was out, and hands 0 to the base class.
                if (getItemLayout().leftMargin != 0) {
                    onSwipeMove(0);
                }

                // The helper's result is returned directly, so a drag too short to mark anything
                // returns false without reaching the base class.
                return getSwipeData().isFinished()
                        ? applyFinishedSwipe(getSwipeData(), progress)
                        : applyUnfinishedSwipe(getSwipeData(), progress);
            } else if (swipeProgress > 0) {
                // The drag came back to zero or below after a preview, so the task's normal look
                // is restored once.
                swipeProgress = 0;
                itemLayout.bindTask(getSwipeData());
            }
        }

        // With max -300 the threshold is -400 and the item is offset by distanceX + 100. deleteView,
        // delayView and modifyView must already have been cached by addSwipeView.
        if (swipeStartEnabled && distanceX < getMaxLength() + getMaxLength() / 3) {
            // The guard starts the slide-out only on the first move past the threshold.
            if (!deleteAnimated) {
                ViewCompat.animate(deleteView).translationX(getMaxLength()).setDuration(200).start();
                if (tomorrowEnabled && delayView.getVisibility() == VISIBLE) {
                    delayView.setVisibility(INVISIBLE);
                }
                modifyView.setVisibility(GONE);
                deleteAnimated = true;
            }

            getItemLayout().leftMargin = distanceX - getMaxLength() / 3;
            for (TouchingSwipeStartLayout.SwipeView state : getSwipeViews()) {
                // Each action view is laid out with the same offset as the item.
                layoutSwipeView(state, distanceX - getMaxLength() / 3);
            }

            requestLayout();
            return true;
        }

        // Back above the threshold after the slide-out: the delete view returns over 200 ms, and
        // the modify view (plus the delay view if tomorrowEnabled) shows again.
        if (swipeStartEnabled && deleteAnimated) {
            ViewCompat.animate(deleteView).translationX(0).setDuration(200).start();
            if (tomorrowEnabled && delayView.getVisibility() == INVISIBLE) {
                delayView.setVisibility(VISIBLE);
            }
            modifyView.setVisibility(VISIBLE);
            deleteAnimated = false;
        }

        // Moves not handled above go to the base class, including every start-side move when
        // swipeStartEnabled is false.
        return super.onSwipeMove(distanceX);
    }

    @Override
    public boolean isEnabled() {
        // disabled once the task is finished
        return !(getSwipeData() != null && getSwipeData().isFinished()) && super.isEnabled();
    }

    /**
     * Preview for an unfinished task. At full progress the whole title, tag and date are marked in
     * light gray, with the finish-disable icon. Below that, only a leading share of each text is
     * marked. Returns false only when progress is too small to mark a character, after rebinding
     * the task.
     */
    private boolean applyUnfinishedSwipe(MainTask task, float progress) {
        if (progress >= 1.0f) {
            itemLayout.setIcon(R.drawable.selector_home_task_finish_disable);

            int color = Color.parseColor("#FFE2E2E2");
            int expire = task.getExpire();
            CharSequence title = TextFormatter.markText(task.getTitle());
            itemLayout.setTitle(title, color);

            if (!TextUtils.isEmpty(task.getTagName())) {
                CharSequence sequence = TextFormatter.markText(task.getTagName());
                itemLayout.setTip(sequence, color);
            }

            // Date and type icon change only when the task has an expiry. The expiry is multiplied
            // by 1000L to format it as milliseconds, and the type icon is the circle one when
            // getCalendarUnit is non-zero, else the once one.
            if (task.getExpire() > 0) {
                String text = TaskRepository.getInstance().formatDate(getContext(), expire * 1000L);
                itemLayout.setDate(TextFormatter.markText(text), color);
                itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                        ? R.drawable.selector_home_create_task_circle_enable
                        : R.drawable.selector_home_create_task_once_enable);
            }

            return true;
        } else {
            if (TextUtils.isEmpty(task.getTitle())) {
                // An empty title leaves the row unchanged but still reports the move as handled.
                return true;
            } else if (progress > 1.0f / task.getTitle().length()) {
                // Progress must exceed one over the title length so at least one character is
                // marked. For an 8-character title, progress 0.5 marks the first (int)(8 * 0.5) =
                // 4 characters; the tag and date scale the same way.
                itemLayout.setIcon(R.drawable.selector_home_task_finish_disable);

                // title
                int count = (int) (task.getTitle().length() * progress);
                CharSequence title = TextFormatter.markText(task.getTitle(), 0, count);
                itemLayout.setTitle(title, Color.parseColor("#FF9B9B9B"));

                // sub title
                if (!TextUtils.isEmpty(task.getTagName())) {
                    int tagCount = (int) (task.getTagName().length() * progress);
                    CharSequence tag = TextFormatter.markText(task.getTagName(), 0, tagCount);
                    itemLayout.setTip(tag, Color.parseColor("#FF9B9B9B"));
                }

                // expire
                if (task.getExpire() > 0
                        && task.getExpire() * 1000L < System.currentTimeMillis()) {
                    // An expiry already before the current time gets red text and the over icons;
                    // a later one gets gray and the plain icons.
                    String expire = TaskRepository.getInstance().formatDate(getContext(), task.getExpire() * 1000L);
                    CharSequence text = TextFormatter.markText(expire, 0, (int) (expire.length() * progress));
                    itemLayout.setDate(text, Color.parseColor("#FFBB0000"));
                    itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                            ? R.drawable.selector_home_create_task_circle_over
                            : R.drawable.selector_home_create_task_once_over);
                } else if (task.getExpire() > 0) {
                    String expire = TaskRepository.getInstance().formatDate(getContext(), task.getExpire() * 1000L);
                    CharSequence text = TextFormatter.markText(expire, 0, (int) (expire.length() * progress));
                    itemLayout.setDate(text, Color.parseColor("#FF9B9B9B"));
                    itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                            ? R.drawable.selector_home_create_task_circle
                            : R.drawable.selector_home_create_task_once);
                }
                return true;
            } else {
                // Too little progress to mark anything, so the bound look is shown and the move is
                // reported as unhandled.
                itemLayout.bindTask(task);
                return false;
            }
        }
    }

    /**
     * Mirror of applyUnfinishedSwipe for a finished task. At full progress it shows the unmarked
     * title in black with the finish-enable icon and a gray tag and date. Below that, marking
     * starts after the leading share, so the marked part shrinks from the front as progress grows.
     * Returns false only after rebinding, when progress is too small.
     */
    private boolean applyFinishedSwipe(MainTask task, float progress) {
        if (progress >= 1.0f) {
            itemLayout.setIcon(R.drawable.selector_home_task_finish_enable);

            int color = Color.parseColor("#FF9B9B9B");
            int expire = task.getExpire();
            itemLayout.setTitle(task.getTitle(), Color.BLACK);

            if (!TextUtils.isEmpty(task.getTagName())) {
                itemLayout.setTip(task.getTagName(), color);
            }

            if (task.getExpire() > 0) {
                String text = TaskRepository.getInstance().formatDate(getContext(), expire * 1000L);
                itemLayout.setDate(text, color);
                itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                        ? R.drawable.selector_home_create_task_circle_enable
                        : R.drawable.selector_home_create_task_once_enable);
            }

            return true;
        } else {
            if (TextUtils.isEmpty(task.getTitle())) {
                return true;
            } else if (progress > 1.0f / task.getTitle().length()) {
                // Same threshold as the unfinished case. For an 8-character title at progress 0.5,
                // characters 4 to 8 stay marked.
                itemLayout.setIcon(R.drawable.selector_home_task_finish_disable);

                // title
                int count = (int) (task.getTitle().length() * progress);
                CharSequence title = TextFormatter.markText(task.getTitle(), count, task.getTitle().length());
                itemLayout.setTitle(title, Color.parseColor("#FF9B9B9B"));

                // tag
                if (!TextUtils.isEmpty(task.getTagName())) {
                    int tagCount = (int) (task.getTagName().length() * progress);
                    CharSequence tag = TextFormatter.markText(task.getTagName(), tagCount, task.getTagName().length());
                    itemLayout.setTip(tag, Color.parseColor("#FF9B9B9B"));
                }

                // date
                if (task.getExpire() > 0
                        && task.getExpire() * 1000L < System.currentTimeMillis()) {
                    // Past and future expiries split into red and gray the same way as in
                    // applyUnfinishedSwipe.
                    String text = TaskRepository.getInstance().formatDate(getContext(), task.getExpire() * 1000L);
                    CharSequence date = TextFormatter.markText(text, (int) (text.length() * progress), text.length());
                    itemLayout.setDate(date, Color.parseColor("#FFBB0000"));
                    itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                            ? R.drawable.selector_home_create_task_circle_over
                            : R.drawable.selector_home_create_task_once_over);
                } else if (task.getExpire() > 0) {
                    String text = TaskRepository.getInstance().formatDate(getContext(), task.getExpire() * 1000L);
                    CharSequence date = TextFormatter.markText(text, (int) (text.length() * progress), text.length());
                    itemLayout.setDate(date, Color.parseColor("#FF9B9B9B"));
                    itemLayout.setTypeIcon(task.getCalendarUnit() != 0
                            ? R.drawable.selector_home_create_task_circle
                            : R.drawable.selector_home_create_task_once);
                }
                return true;
            } else {
                itemLayout.bindTask(task);
                return false;
            }
        }
    }

    @Override
    public void setSwipeData(MainTask task) {
        super.setSwipeData(task);
        // A recycled row may still hold the delete state from its last swipe. This snaps the
        // delete view back in 5 ms, undoes the INVISIBLE set on release, and resets the swipe
        // without animation.
        if (deleteAnimated) {
            ViewCompat.animate(deleteView).translationX(0).setDuration(5).start();
            setVisibility(VISIBLE);
            resetSwipe(false);
            deleteAnimated = false;
        }
        if (task != null) {
            itemLayout.bindTask(task);

            // The delay view shows only for an unfinished task whose expiry, in seconds, is
            // already past. When tomorrowEnabled is false its visibility is left as it is.
            if (!task.isFinished()
                    && task.getExpire() != 0
                    && task.getExpire() * 1000L < System.currentTimeMillis()) {
                if (tomorrowEnabled) {
                    findViewById(R.id.adapter_swipe_delay).setVisibility(VISIBLE);
                }
            } else {
                if (tomorrowEnabled) {
                    findViewById(R.id.adapter_swipe_delay).setVisibility(GONE);
                }
            }

            for (TouchingSwipeStartLayout.SwipeView state : getSwipeViews()) {
                // Every action view is tagged with the current task, replacing the task of the
                // row's previous use.
                state.getView().setTag(task);
            }
        }
    }
}
