/*
 * Slides one bound item view sideways by changing its left margin during a swipe, and shifts the
 * right margin of each registered side view in step, scaled by its weight. bindSwipeItem must run
 * first, because the swipe, release and animation methods all read itemLayout. onSwipeMove and
 * onSwipeRelease override hooks of TouchingSwipeLayout. On release, the code picks an end margin
 * of 0 or maxLength through updateAnimationStep. animateStep then moves the margin by the given
 * step until applyLeftMargin reports a clamp. Clicks on side views and dispatched actions reach
 * the listener together with this layout.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class TouchingSwipeStartLayout<D> extends TouchingSwipeLayout implements View.OnClickListener {

    /**
     * Kept for callers through getSwipeData; dispatchSwipeClick sends its own argument, not this
     * field.
     */
    private D swipeData;
    private TouchingClickListener<D> touchingClickListener;
    /**
     * Layout params of the bound item view, edited in place so that margin changes apply on the
     * next layout pass; null until bindSwipeItem runs.
     */
    private RelativeLayout.LayoutParams itemLayout;
    private List<SwipeView> swipeViews = new ArrayList<>();
    /**
     * Margin of the fully open position; applyLeftMargin clamps the margin between this value and
     * 0.
     */
    private int maxLength = 0;
    /**
     * Set by animateStep and by a resetPosition without animation.
     */
    private boolean opened = false;

    public TouchingSwipeStartLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchingSwipeStartLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchingSwipeStartLayout(@NonNull Context context) {
        super(context);
    }

    public void setSwipeData(D data) {
        this.swipeData = data;
    }

    public D getSwipeData() {
        return swipeData;
    }

    public void setTouchingClickListener(TouchingClickListener<D> touchingClickListener) {
        this.touchingClickListener = touchingClickListener;
    }

    public void dispatchSwipeClick(D data, int action) {
        if (touchingClickListener != null) {
            touchingClickListener.onTouchingItemClick(this, data, action);
        }
    }

    @Override
    public void onClick(View v) {
        if (touchingClickListener != null) {
            touchingClickListener.onTouchingClick(this, v);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the item as wide as this layout, so changing its left margin moves it instead of
        // resizing it.
        if (w > 0 && itemLayout != null) {
            itemLayout.width = w;
        }
    }

    public RelativeLayout.LayoutParams getItemLayout() {
        return itemLayout;
    }

    @Override
    public void onSwipeMove(float offsetX) {
        // A 20-pixel dead zone: offsets within ±20 leave the item at its rest position, and beyond
        // that only the excess counts. Example: closed with offsetX -60 gives margin -40; open
        // with offsetX 30 gives maxLength + 10.
        if (opened && offsetX >= 20) {
            applyLeftMargin(maxLength + (int) offsetX - 20);
        } else if (opened && offsetX <= -20) {
            applyLeftMargin(maxLength + (int) offsetX + 20);
        } else if (opened) {
            applyLeftMargin(maxLength);
        } else if (offsetX <= -20) {
            applyLeftMargin((int) offsetX + 20);
        } else if (offsetX >= 20) {
            applyLeftMargin((int) offsetX - 20);
        } else {
            applyLeftMargin(0);
        }
    }

    @Override
    public void onSwipeRelease(float offsetX) {
        // A sixth of maxLength is the threshold. Example with maxLength -180, so the threshold is
        // 30: an open item released at offsetX 40 returns to 0, while one released at 20 stays at
        // maxLength. A closed item released at -40 opens, and one released at -20 returns to 0.
        if (opened && offsetX > -maxLength / 6) {
            updateAnimationStep(0, itemLayout.leftMargin, 5);
        } else if (opened) {
            updateAnimationStep(maxLength, itemLayout.leftMargin, -5);
        } else if (offsetX < maxLength / 6) {
            updateAnimationStep(maxLength, itemLayout.leftMargin, -5);
        } else {
            updateAnimationStep(0, itemLayout.leftMargin, 5);
        }
    }

    public void resetPosition(boolean animation) {
        // 重新定位位置
        if (itemLayout != null) {
            updateAnimationStep(0, itemLayout.leftMargin, 5);
        }

        // 设置为显示状态
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);

        // With animation, the inherited run() is called after the target 0 is set above; without
        // animation, the margin jumps to 0 and opened clears at once.
        if (animation) {
            TouchingSwipeStartLayout.this.run();
        } else {
            applyLeftMargin(0);
            opened = false;
        }
    }

    public void reset() {
        resetPosition(true);
    }


    public void setMaxLength(int length) {
        this.maxLength = length;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public boolean animateStep(int step) {
        // Adds one step to the current margin. opened becomes true once the margin reaches or
        // passes maxLength, and the result is true only while the margin stays strictly inside the
        // range.
        int newLeftMargin = itemLayout.leftMargin + step;
        opened = newLeftMargin <= maxLength;
        return applyLeftMargin(newLeftMargin);
    }

    public boolean applyLeftMargin(int leftMargin) {
        // Values at or above 0 clamp to 0, and values at or below maxLength clamp to maxLength;
        // both cases return false. Only a margin strictly between the two is applied as given and
        // returns true. Example with maxLength -200: -50 is applied and returns true, while -250
        // becomes -200 and returns false.
        if (leftMargin >= 0) {
            itemLayout.leftMargin = 0;
            for (SwipeView swipeView : swipeViews) {
                applyMargin(swipeView, 0);
            }
            requestLayout();
            return false;
        } else if (leftMargin <= maxLength) {
            itemLayout.leftMargin = maxLength;
            for (SwipeView swipeView : swipeViews) {
                applyMargin(swipeView, maxLength);
            }
            requestLayout();
            return false;
        } else {
            itemLayout.leftMargin = leftMargin;
            for (SwipeView swipeView : swipeViews) {
                applyMargin(swipeView, leftMargin);
            }
            requestLayout();
            return true;
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public void addSwipeView(int swipeViewId, float weight, int margin, boolean hasClickEvent) {
        // The id must exist inside this layout. With hasClickEvent set, clicks go to onClick,
        // which forwards them to the listener.
        View view = findViewById(swipeViewId);
        if (hasClickEvent) {
            view.setOnClickListener(this);
        }
        swipeViews.add(new SwipeView(view, weight, margin));
    }

    public void bindSwipeItem(int itemId, View.OnClickListener itemClickListener) {
        View view = findViewById(itemId);
        view.setOnClickListener(itemClickListener);
        // The item's parent must be a RelativeLayout for this cast to work. The width is set now
        // if this layout is already measured; otherwise onSizeChanged sets it later.
        itemLayout = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (getWidth() > 0)
            itemLayout.width = getWidth();
    }

    public void applyMargin(SwipeView swipeView, int leftMargin) {
        // A weight of 0 leaves the right margin untouched. Example: margin 10, weight 0.5 and
        // leftMargin -100 give radio -50, so rightMargin becomes 10 - (-50) = 60, with any
        // fraction truncated.
        if (swipeView.getWeight() != 0) {
            float radio = swipeView.getWeight() * leftMargin;
            swipeView.getParams().rightMargin = swipeView.getMargin() - (int) radio;
        }
    }

    public List<SwipeView> getSwipeViews() {
        return swipeViews;
    }

    public interface SwipeStateListener<T> {
        void onFinishClick(T swipeData);

        void onSwipeAction(T swipeData, int action);

        void onEmptyChanged(boolean empty);

        void onDelayClick(T swipeData);

        void onDeleteClick(T swipeData);

        void onTagClick(T swipeData);

        void onDateClick(T swipeData);

        void onModifyClick(T swipeData);
    }

    public interface TouchingClickListener<T> {
        void onTouchingClick(TouchingSwipeStartLayout layout, View view);

        void onTouchingItemClick(TouchingSwipeStartLayout layout, T data, int action);
    }

    public static class SwipeView {
        private ViewGroup.MarginLayoutParams params;
        private int margin;
        private float weight;
        private View view;

        private SwipeView(View view, float weight, int margin) {
            // The params are read once here, so the view must already carry MarginLayoutParams,
            // and later margin edits go to this captured object.
            this.params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            this.view = view;
            this.margin = margin;
            this.weight = weight;
        }

        public ViewGroup.MarginLayoutParams getParams() {
            return params;
        }

        public float getWeight() {
            return weight;
        }

        public int getMargin() {
            return margin;
        }

        public View getView() {
            return view;
        }
    }

}
