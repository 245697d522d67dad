/*
 * Implements one home-list task row that can be dragged sideways, built on
 * TouchingSwipeStartLayout with MainTask as its swipe data. addSwipeView and bindSwipeItem capture
 * the delete, delay and modify buttons and the row item; setSwipeData binds a task and picks the
 * delay button's visibility. While a drag is in progress, applyLeftMargin either previews
 * finishing or un-finishing the task with a growing or shrinking strike-through, or, past a first
 * threshold, moves the delete button and hides the other two. onSwipeRelease then picks a result
 * from the release offset. resetPosition undoes both effects.
 */
package com.nortator.shuidilist.activity.home;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nortator.base.util.SpanUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.TouchingSwipeStartLayout;

import skin.support.content.res.SkinCompatResources;

/**
 * deleteView, delayView, modifyView and swipeItem stay null until addSwipeView and bindSwipeItem
 * run. resetPosition, applyLeftMargin and onSwipeRelease use them without null checks, so the
 * owner must register all three button ids and bind the item before any swipe happens.
 */
public class HomeTouchingSwipeLayout extends TouchingSwipeStartLayout<MainTask> {

    /**
     * The preview ratio must be above this value before any strike-through is drawn; at or below
     * it the row is rebound to its plain state.
     */
    private static final float SWIPE_LEFT_EDGE_OFFSET = 0.05f;
    private View deleteView;
    private View delayView;
    private View modifyView;
    private HomeTouchingSwipeItem swipeItem;
    /**
     * True while deleteView is translated and the delay and modify buttons are hidden.
     * applyLeftMargin sets it; applyLeftMargin and resetPosition clear it, so the buttons are
     * moved and restored exactly once per crossing.
     */
    private boolean buttonsShifted = false;

    /**
     * When false, the shift and restore code and setSwipeData never make the delay button visible.
     */
    private boolean swipeTomorrowEnabled = true;
    private boolean swipeStartEnabled = true;
    private boolean swipeEndEnabled = true;

    public HomeTouchingSwipeLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeTouchingSwipeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTouchingSwipeLayout(@NonNull Context context,
            @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds the last positive preview ratio. A later non-positive ratio then rebinds the task
     * once, so the partial strike-through does not stay on screen after the drag turns back.
     */
    private float lastSwipeOffset = 0;

    public void setSwipeTomorrowEnable(boolean enable) {
        // Disabling hides the delay button at once. Enabling only sets the flag, and the button
        // appears on the next setSwipeData or restore.
        this.swipeTomorrowEnabled = enable;
        if (delayView != null && !enable) {
            delayView.setVisibility(GONE);
        }
    }

    public void setSwipeDoneVisible(boolean visible) {
        // Only has an effect after bindSwipeItem has run.
        if (swipeItem != null) {
            swipeItem.setIconVisible(visible);
        }
    }

    public void setSwipeStartEnable(boolean enable) {
        // Gates the first-threshold button shift in applyLeftMargin; when false, leftward offsets
        // go straight to the superclass.
        this.swipeStartEnabled = enable;
    }

    public void setSwipeEndEnable(boolean enable) {
        // Gates the finish and un-finish preview in applyLeftMargin.
        this.swipeEndEnabled = enable;
    }

    @Override
    public void addSwipeView(int viewId, float weight, int margin, boolean hasClickEvent) {
        // The lookup runs after super so the added view can already be found; ids other than the
        // three buttons are left to the superclass alone.
        super.addSwipeView(viewId, weight, margin, hasClickEvent);
        if (viewId == R.id.adapter_swipe_delete) {
            deleteView = findViewById(viewId);
        } else if (viewId == R.id.adapter_swipe_delay) {
            delayView = findViewById(viewId);
        } else if (viewId == R.id.adapter_swipe_modify) {
            modifyView = findViewById(viewId);
        }
    }

    @Override
    public void bindSwipeItem(int viewId, OnClickListener onClickListener) {
        super.bindSwipeItem(viewId, onClickListener);
        // The view with this id must be a HomeTouchingSwipeItem, because the generic findViewById
        // result is assigned to that type.
        swipeItem = findViewById(viewId);
    }

    /**
     * viewId must name an ImageView, and resId is a drawable resource id.
     */
    public void setButtonImage(int viewId, int resId) {
        ImageView imageView = findViewById(viewId);
        imageView.setImageResource(resId);
    }

    @Override
    public void onSwipeRelease(float v) {
        // The checks are ordered, so the first match wins. With getMaxLength() at -300 on a closed
        // row: v above 100 snaps back and dispatches code 1, v from 21 to 100 only rebinds the
        // item, and v below -400 hides the row and dispatches code 0.
        if (!isOpened() && v > -getMaxLength() / 3) {
            updateAnimationStep(0, 0, 5);
            if (getSwipeData() != null) {
                dispatchSwipeClick(getSwipeData(), 1);
            }
            return;
        }

        // This is reached only when v is at most -getMaxLength()/3, so it covers small positive
        // releases; rebinding clears any preview text without moving the row.
        if (!isOpened() && v > 20) {
            if (getSwipeData() != null) {
                swipeItem.bindTask(getSwipeData());
            }
            return;
        }
        // The row is made INVISIBLE before dispatching, so it disappears as soon as the listener
        // acts on code 0.
        if (!isOpened() && v < getMaxLength() + getMaxLength() / 3) {
            setVisibility(INVISIBLE);
            dispatchSwipeClick(getSwipeData(), 0);
            return;
        }
        // An already open row that is released past half of getMaxLength(), for example below -150
        // when it is -300, is treated like the closed-row threshold above.
        if (isOpened() && v < getMaxLength() / 2) {
            setVisibility(INVISIBLE);
            dispatchSwipeClick(getSwipeData(), 0);
            return;
        }
        // Releases in between fall through to the superclass's own open or close handling.
        super.onSwipeRelease(v);
    }

    @Override
    public void resetPosition(boolean anim) {
        // Restoring the buttons here is what undoes the shift from applyLeftMargin when the row is
        // put back without a further drag.
        super.resetPosition(anim);

        if (buttonsShifted) {
            ViewCompat.animate(deleteView).translationX(0).setDuration(200).start();
            if (swipeTomorrowEnabled && delayView.getVisibility() == INVISIBLE) {
                delayView.setVisibility(VISIBLE);
            }
            modifyView.setVisibility(VISIBLE);
            buttonsShifted = false;
        }

        // Rebinding replaces any preview strike-through and colours with the task's normal
        // appearance.
        if (swipeItem != null && getSwipeData() != null) {
            swipeItem.bindTask(getSwipeData());
        }
    }

    /**
     *
     * @param offset 列表偏移量
     * @return 是否消费事件，默认是false
     */
    @Override
    public boolean applyLeftMargin(int offset) {
        // The preview only runs during an active drag on a row that has data; otherwise the margin
        // logic below handles every offset.
        if (swipeEndEnabled && getSwipeData() != null && isSwiping()) {
            // The result is a ratio of the offset to half of getMaxLength(), positive when their
            // signs differ. With getMaxLength() at -300, an offset of 75 gives 0.5 and an offset
            // of 150 gives 1.0.
            float offsetValue = offset * 2f / -getMaxLength(); // 向右滑动量占最大向右滑动距离的比例
            if (offsetValue > 0) { // 将列表向右滑动
                lastSwipeOffset = offsetValue;
                // Any leftward margin left from the threshold branch is cleared through a
                // recursive call with 0 before the preview is drawn.
                if (getItemLayout().leftMargin != 0) {
                    applyLeftMargin(0);
                }
                // A finished task previews being un-finished, and an unfinished one previews being
                // finished. The helper's return value becomes this method's "consumed" result.
                if (getSwipeData().isFinished()) {
                    return updateUnfinishedTaskPreview(getSwipeData(), offsetValue);
                } else {
                    return updateFinishedTaskPreview(getSwipeData(), offsetValue);
                }
            } else if (lastSwipeOffset > 0) {
                // The drag has come back to or past the start, so the preview is dropped exactly
                // once.
                lastSwipeOffset  = 0;
                swipeItem.bindTask(getSwipeData());
            }
        }

        // The first threshold is four thirds of getMaxLength(). With getMaxLength() at -300 it is
        // -400, so only offsets below -400 enter this branch.
        if (swipeStartEnabled && offset < getMaxLength() + getMaxLength() / 3) { // 第一临界值
            // The delete button slides by getMaxLength() over 200 ms, and the delay and modify
            // buttons are hidden while the row is past the threshold.
            if (!buttonsShifted) {
                ViewCompat.animate(deleteView).translationX(getMaxLength()).setDuration(200).start();
                if (swipeTomorrowEnabled && delayView.getVisibility() == VISIBLE) {
                    delayView.setVisibility(INVISIBLE);
                }
                modifyView.setVisibility(GONE);
                buttonsShifted = true;
            }
            // The item and every swipe view are moved by the offset minus a third of
            // getMaxLength(). With getMaxLength() at -300 and an offset of -450, the margin is
            // -350. Returning false skips the superclass's margin handling.
            getItemLayout().leftMargin = offset - getMaxLength() / 3;
            for (SwipeView view : getSwipeViews()) {
                applyMargin(view, offset - getMaxLength() / 3);
            }
            requestLayout();
            return false;
        } else if (swipeStartEnabled && buttonsShifted) {
            // Moving back inside the threshold restores the buttons, mirroring resetPosition,
            // before the superclass applies the offset normally.
            ViewCompat.animate(deleteView).translationX(0).setDuration(200).start();
            if (swipeTomorrowEnabled && delayView.getVisibility() == INVISIBLE) {
                delayView.setVisibility(VISIBLE);
            }
            modifyView.setVisibility(VISIBLE);
            buttonsShifted = false;
        }
        return super.applyLeftMargin(offset);
    }

    @Override
    public boolean isEnabled() {
        // A finished task reports the row as disabled no matter what the superclass state is.
        if (getSwipeData() != null && getSwipeData().isFinished()) {
            return false;
        }
        return super.isEnabled();
    }

    // 滑动时预览完成未完成的任务
    private boolean updateFinishedTaskPreview(MainTask task, float offsetValue) {
        // A task without a title gets no preview, and the event is not consumed.
        if (TextUtils.isEmpty(task.getTitle())) {
            return false;
        }
        // At the full ratio, every text field is struck through completely and drawn in the done
        // colour.
        if (offsetValue >= 1f) {
            swipeItem.setIcon(R.drawable.selector_home_task_finish_disable);

            int finishColor = SkinCompatResources.getInstance().getColor(R.color.task_done_title_tag);
            int expireTime = task.getExpire();

            CharSequence delete = SpanUtils.strikethrough(task.getTitle());
            swipeItem.setTitle(delete, finishColor);

            if (!TextUtils.isEmpty(task.getTagName())) {
                delete = SpanUtils.strikethrough(task.getTagName());
                swipeItem.setTip(delete, finishColor);
            }

            // The date is shown only when an expiry is set. getExpire() is in seconds, so it is
            // scaled by 1000L to a long millisecond value, which avoids int overflow.
            if (task.getExpire() > 0) {
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), expireTime * 1000L);
                swipeItem.setDate(SpanUtils.strikethrough(dateTime), finishColor);
                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle_enable : R.drawable
                        .selector_home_create_task_once_enable);
            }
            // Unlike the date, the repeat tip is drawn even when no expiry is set. Unit 8192 shows
            // a weekday name derived from the expiry; any other non-zero unit is looked up in the
            // circle-name list by index.
            if (task.getCalendarUnit() != 0) {
                CharSequence string;
                if (task.getCalendarUnit() == 8192) {
                    string = SpanUtils.strikethrough(getResources()
                            .getString(TaskRepository.getInstance().getWeekdayResId(task
                                    .getExpire())));
                } else {
                    string = SpanUtils.strikethrough(TaskRepository.getInstance().getCircleNames(getResources())
                            .get(TaskRepository.getInstance()
                                    .calendarUnitToIndex(task.getCalendarUnit())));
                }
                swipeItem.setCircleTip(string, finishColor);
            }
            return false;

        } else if (offsetValue > SWIPE_LEFT_EDGE_OFFSET) {
            // Between the edge value and 1, the strike covers a leading share of each text. A
            // 10-character title at ratio 0.45 has characters 0 to 4 struck (4 characters),
            // because the int cast truncates 4.5.
            swipeItem.setIcon(R.drawable.selector_home_task_finish_disable);

            CharSequence delete = SpanUtils.strikethrough(task.getTitle(), 0,
                    (int) (offsetValue * task.getTitle().length()));
            swipeItem.setTitle(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));

            if (!TextUtils.isEmpty(task.getTagName())) {
                delete = SpanUtils.strikethrough(task.getTagName(), 0,
                        (int) (offsetValue * task.getTagName().length()));
                swipeItem.setTip(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
            }

            // An expiry already in the past counts as overdue: its date keeps the expiry colour
            // and the "over" type icons are used.
            if (task.getExpire() > 0 && task.getExpire() * 1000L < System.currentTimeMillis()) {
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), task.getExpire() * 1000L);
                delete = SpanUtils.strikethrough(dateTime, 0, (int) (offsetValue * dateTime.length
                        ()));
                swipeItem.setDate(delete, SkinCompatResources.getInstance().getColor(R.color.expire_task_date));

                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle_over : R.drawable
                        .selector_home_create_task_once_over);
                if (task.getCalendarUnit() != 0) {

                    if (task.getCalendarUnit() == 8192) {
                        String weekStr = getResources()
                                .getString(TaskRepository.getInstance().getWeekdayResId(task
                                        .getExpire()));
                        delete = SpanUtils.strikethrough(
                                getResources().
                                        getString(TaskRepository.getInstance()
                                                .getWeekdayResId(task.getExpire())),
                                0, (int) (offsetValue * weekStr.length()));
                    } else {
                        String unitStr = TaskRepository.getInstance().getCircleNames(getResources())
                                .get(TaskRepository.getInstance()
                                        .calendarUnitToIndex(task.getCalendarUnit()));
                        delete = SpanUtils.strikethrough(
                                TaskRepository.getInstance().getCircleNames(getResources())
                                        .get(TaskRepository.getInstance()
                                                .calendarUnitToIndex(task.getCalendarUnit())),
                                0, (int) (offsetValue * unitStr.length()));
                    }
                    swipeItem.setCircleTip(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));

                }
                return false;
            } else if (task.getExpire() > 0) {
                // A future expiry uses the tip colour and the plain type icons. Either way the
                // finish preview returns false, so it never consumes the event.
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), task.getExpire() * 1000L);
                delete = SpanUtils.strikethrough(dateTime, 0,
                        (int) (offsetValue * dateTime.length()));
                swipeItem.setDate(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));

                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle : R.drawable
                        .selector_home_create_task_once);
                if (task.getCalendarUnit() != 0) {
                    if (task.getCalendarUnit() == 8192) {
                        String weekStr = getResources()
                                .getString(TaskRepository.getInstance().getWeekdayResId(task
                                        .getExpire()));
                        delete = SpanUtils.strikethrough(
                                getResources().
                                        getString(TaskRepository.getInstance()
                                                .getWeekdayResId(task.getExpire())),
                                0, (int) (offsetValue * weekStr.length()));
                    } else {
                        String unitStr = TaskRepository.getInstance().getCircleNames(getResources())
                                .get(TaskRepository.getInstance()
                                        .calendarUnitToIndex(task.getCalendarUnit()));
                        delete = SpanUtils.strikethrough(
                                TaskRepository.getInstance().getCircleNames(getResources())
                                        .get(TaskRepository.getInstance()
                                                .calendarUnitToIndex(task.getCalendarUnit())),
                                0, (int) (offsetValue * unitStr.length()));
                    }
                    swipeItem.setCircleTip(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
                }
                return false;
            }
            return false;

        } else {
            // At or below the edge ratio, the plain task is rebound, which removes any partial
            // preview.
            swipeItem.bindTask(task);
            return false;
        }
    }

    // 滑动时预览取消已完成的任务
    private boolean updateUnfinishedTaskPreview(MainTask task, float offsetValue) {
        // As in the finish preview, an empty title disables the preview.
        if (TextUtils.isEmpty(task.getTitle())) {
            return false;
        }
        // At the full ratio, the texts are shown with no strike-through, and the title uses the
        // base text colour, previewing the task as unfinished again.
        if (offsetValue >= 1f) {
            swipeItem.setIcon(R.drawable.selector_home_task_finish_enable);

            int finishColor = SkinCompatResources.getInstance().getColor(R.color.delete_list_tip);

            int expireTime = task.getExpire();

            swipeItem.setTitle(task.getTitle(), SkinCompatResources.getInstance().getColor(R.color.base_text));
            if (!TextUtils.isEmpty(task.getTagName())) {
                swipeItem.setTip(task.getTagName(), finishColor);
            }

            if (task.getExpire() > 0) {
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), expireTime * 1000L);
                swipeItem.setDate(dateTime, finishColor);
                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle_enable : R.drawable
                        .selector_home_create_task_once_enable);
                if (task.getCalendarUnit() != 0) {
                    CharSequence string;
                    if (task.getCalendarUnit() == 8192) {
                        string = getResources()
                                .getString(TaskRepository.getInstance().getWeekdayResId(task
                                        .getExpire()));
                    } else {
                        string = TaskRepository.getInstance().getCircleNames(getResources()).get
                                (TaskRepository.getInstance()
                                        .calendarUnitToIndex(task.getCalendarUnit()));
                    }
                    swipeItem.setCircleTip(string, finishColor);
                }
            }
            return false;

        } else if (offsetValue > SWIPE_LEFT_EDGE_OFFSET) {
            // Here the strike covers the trailing share instead, so it recedes as the drag grows.
            // A 10-character title at ratio 0.3 keeps characters 3 to 9 struck.
            swipeItem.setIcon(R.drawable.selector_home_task_finish_disable);

            CharSequence delete = SpanUtils.strikethrough(task.getTitle(),
                    (int) (offsetValue * task.getTitle().length()), task.getTitle().length());
            swipeItem.setTitle(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));

            if (!TextUtils.isEmpty(task.getTagName())) {
                delete = SpanUtils.strikethrough(task.getTagName(),
                        (int) (offsetValue * task.getTagName().length()), task.getTagName()
                                .length());
                swipeItem.setTip(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
            }

            // The overdue check and the icon choice match the finish preview; only the strike
            // range differs.
            if (task.getExpire() > 0 && task.getExpire() * 1000L < System.currentTimeMillis()) {
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), task.getExpire() * 1000L);
                delete = SpanUtils.strikethrough(dateTime, (int) (offsetValue * dateTime.length()),
                        dateTime.length());
                swipeItem.setDate(delete, SkinCompatResources.getInstance().getColor(R.color.expire_task_date));

                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle_over : R.drawable
                        .selector_home_create_task_once_over);
                if (task.getCalendarUnit() != 0) {
                    CharSequence string;
                    if (task.getCalendarUnit() == 8192) {
                        String weekday = getResources()
                                .getString(TaskRepository.getInstance().getWeekdayResId(task
                                        .getExpire()));
                        string = SpanUtils
                                .strikethrough(weekday, (int) (offsetValue * weekday.length()),
                                        weekday.length());
                    } else {
                        String weekday = TaskRepository.getInstance().getCircleNames(getResources())
                                .get(TaskRepository.getInstance()
                                        .calendarUnitToIndex(task.getCalendarUnit()));
                        string = SpanUtils
                                .strikethrough(weekday, (int) (offsetValue * weekday.length()),
                                        weekday.length());
                    }
                    swipeItem.setCircleTip(string, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
                }
                // Unlike the finish preview, a mid-range ratio returns true, so applyLeftMargin
                // reports the event as consumed even when there is no expiry.
                return true;

            } else if (task.getExpire() > 0) {
                String dateTime = TaskRepository.getInstance()
                        .formatDueDate(getContext(), task.getExpire() * 1000L);
                delete = SpanUtils.strikethrough(dateTime, (int) (offsetValue * dateTime.length()),
                        dateTime.length());
                swipeItem.setDate(delete, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));

                swipeItem.setTypeIcon(task.getCalendarUnit() != 0 ? R.drawable
                        .selector_home_create_task_circle : R.drawable
                        .selector_home_create_task_once);
                if (task.getCalendarUnit() != 0) {
                    CharSequence string;
                    if (task.getCalendarUnit() == 8192) {
                        String weekday = getResources()
                                .getString(TaskRepository.getInstance().getWeekdayResId(task
                                        .getExpire()));
                        string = SpanUtils
                                .strikethrough(weekday, (int) (offsetValue * weekday.length()),
                                        weekday.length());
                    } else {
                        String weekday = TaskRepository.getInstance().getCircleNames(getResources())
                                .get(TaskRepository.getInstance()
                                        .calendarUnitToIndex(task.getCalendarUnit()));
                        string = SpanUtils
                                .strikethrough(weekday, (int) (offsetValue * weekday.length()),
                                        weekday.length());
                    }
                    swipeItem.setCircleTip(string, SkinCompatResources.getInstance().getColor(R.color.delete_list_tip));
                }
            }
            return true;

        } else {
            // Below the edge ratio, the row returns to its normal binding and nothing is consumed.
            swipeItem.bindTask(task);
            return false;
        }
    }

    /**
     * 复用时要注入MainTask对象，引起更新
     * @param task MainTask对象
     */
    @Override
    public void setSwipeData(MainTask task) {
        // The data is stored first, so resetPosition rebinds the new task and restores any buttons
        // a recycled row left shifted.
        super.setSwipeData(task);

        resetPosition(false);
        if (buttonsShifted) {
            ViewCompat.animate(deleteView).translationX(0).setDuration(5).start();
            setVisibility(VISIBLE);
            buttonsShifted = false;
        }

        // A null task leaves the row reset with nothing bound and the swipe-view tags unchanged.
        if (task == null) {
            return;
        }

        swipeItem.bindTask(task);
        // The delay button is considered only for unfinished tasks whose expiry has passed.
        // Repeating tasks never show it, and one-off tasks show it when delay swiping is enabled.
        if (!task.isFinished() && task.getExpire() != 0 && task.getExpire() * 1000L < System
                .currentTimeMillis()) {
            if (task.getRepeatType() != null) {
                findViewById(R.id.adapter_swipe_delay).setVisibility(GONE);
            } else if (swipeTomorrowEnabled) {
                findViewById(R.id.adapter_swipe_delay).setVisibility(VISIBLE);
            }
        } else {
            if (swipeTomorrowEnabled) {
                findViewById(R.id.adapter_swipe_delay).setVisibility(GONE);
            }
        }

        // Each button is tagged with the bound task, so click handlers can read the task from the
        // clicked view.
        for (SwipeView swipeView : getSwipeViews()) {
            swipeView.getView().setTag(task);
        }
    }
}
