/*
 * Draws a vertical wheel around the current value and changes that value by touch. The constructor
 * reads styled attributes into paints and sizes, and onMeasure fits the widest text and showCount
 * rows. onDraw draws the band, the rows around value shifted by dragOffset, and two dividers.
 * onTouchEvent calls step once for each full row dragged, so value always names the centred row
 * and dragOffset holds only the leftover part of a row, which is cleared on release.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nortator.shuidilist.R;

/**
 * A wheel of texts: the value is the index of the text in the middle row. Dragging moves the wheel
 * one row per row height, a tap above or below the middle steps one row, and with
 * npv_WrapSelectorWheel the wheel goes round. Without a text array (npv_TextArray or
 * setDisplayedValues) the numbers from npv_MinValue to npv_MaxValue are shown.
 */
public class NumberPickerView extends View {
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG), selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG), emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(), bandPaint = new Paint();
    private String[] displayedValues;
    /**
     * When displayedValues is set, minValue is 0 and maxValue is its last index, so a value is
     * also an index into the array.
     */
    private int minValue, maxValue, value;
    private int showCount, itemPaddingVertical, itemPaddingHorizontal, dividerAlpha;
    private float dividerHeight, dividerMarginLeft, dividerMarginRight, marginStartOfHint, marginEndOfHint;
    private boolean showDivider, wrap;
    private String hintText, emptyItemHint;
    /**
     * downY moves by one row each time a row is stepped, so dragOffset = y - downY stays under one
     * row in size. dragged records whether the finger has travelled more than a quarter row since
     * the down event.
     */
    private float downY, dragOffset;
    private boolean dragged;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView, defStyleAttr, 0);
        if (a.hasValue(R.styleable.NumberPickerView_npv_BackgroundColor))
            setBackgroundColor(a.getColor(R.styleable.NumberPickerView_npv_BackgroundColor, 0));
        selectedPaint.setFakeBoldText(a.getBoolean(R.styleable.NumberPickerView_npv_CenterTextBold, false));
        // Read before setDividerColor, which scales the colour's alpha by this value.
        dividerAlpha = a.getInt(R.styleable.NumberPickerView_npv_DividerAlpha, 255);
        setDividerColor(a.getColor(R.styleable.NumberPickerView_npv_DividerColor, 0xFFDDDDDD));
        dividerHeight = a.getDimension(R.styleable.NumberPickerView_npv_DividerHeight, density);
        dividerMarginLeft = a.getDimension(R.styleable.NumberPickerView_npv_DividerMarginLeft, 0);
        dividerMarginRight = a.getDimension(R.styleable.NumberPickerView_npv_DividerMarginRight, 0);
        emptyItemHint = a.getString(R.styleable.NumberPickerView_npv_EmptyItemHint);
        hintText = a.getString(R.styleable.NumberPickerView_npv_HintText);
        itemPaddingHorizontal = a.getDimensionPixelSize(R.styleable.NumberPickerView_npv_ItemPaddingHorizontal, (int) (8 * density));
        itemPaddingVertical = a.getDimensionPixelSize(R.styleable.NumberPickerView_npv_ItemPaddingVertical, (int) (8 * density));
        marginEndOfHint = a.getDimension(R.styleable.NumberPickerView_npv_MarginEndOfHint, 0);
        marginStartOfHint = a.getDimension(R.styleable.NumberPickerView_npv_MarginStartOfHint, 4 * density);
        maxValue = a.getInt(R.styleable.NumberPickerView_npv_MaxValue, 0);
        minValue = a.getInt(R.styleable.NumberPickerView_npv_MinValue, 0);
        bandPaint.setColor(a.getColor(R.styleable.NumberPickerView_npv_SelectedBackgroundColor, 0));
        showCount = a.getInt(R.styleable.NumberPickerView_npv_ShowCount, 3);
        showDivider = a.getBoolean(R.styleable.NumberPickerView_npv_ShowDivider, true);
        CharSequence[] texts = a.getTextArray(R.styleable.NumberPickerView_npv_TextArray);
        emptyPaint.setColor(a.getColor(R.styleable.NumberPickerView_npv_TextColorEmpty, 0xFFCCCCCC));
        hintPaint.setColor(a.getColor(R.styleable.NumberPickerView_npv_TextColorHint, 0xFF333333));
        setNormalTextColor(a.getColor(R.styleable.NumberPickerView_npv_TextColorNormal, 0xFF999999));
        setSelectedTextColor(a.getColor(R.styleable.NumberPickerView_npv_TextColorSelected, 0xFF333333));
        normalPaint.setTextSize(a.getDimension(R.styleable.NumberPickerView_npv_TextSizeNormal, 14 * density));
        selectedPaint.setTextSize(a.getDimension(R.styleable.NumberPickerView_npv_TextSizeSelected, 18 * density));
        wrap = a.getBoolean(R.styleable.NumberPickerView_npv_WrapSelectorWheel, false);
        a.recycle();
        // The empty and hint paints take the normal text size; no attribute of their own sets it.
        emptyPaint.setTextSize(normalPaint.getTextSize());
        hintPaint.setTextSize(normalPaint.getTextSize());
        // hintPaint keeps left alignment because the hint is drawn from an x to the right of the
        // centred text.
        for (Paint p : new Paint[]{normalPaint, selectedPaint, emptyPaint}) p.setTextAlign(Paint.Align.CENTER);
        if (texts != null) {
            String[] values = new String[texts.length];
            for (int i = 0; i < texts.length; i++) values[i] = texts[i].toString();
            // Overwrites the minValue and maxValue read above with 0 and the last index.
            setDisplayedValues(values);
        }
        // The wheel starts on the lowest value, which is index 0 when a text array is set.
        value = minValue;
    }

    /** Shows these texts; the values become their indices, 0 to length - 1. */
    public void setDisplayedValues(String[] values) {
        displayedValues = values;
        minValue = 0;
        maxValue = values.length - 1;
        // Clamps the current value into the new range and requests a remeasure, since the text
        // widths change.
        setValue(value);
        requestLayout();
    }

    public void updateDisplayedValues(String[] values) {
        setDisplayedValues(values);
    }

    /** A value outside the range is brought to the nearer end. */
    public void setValue(int value) {
        // For the range 0..11, 15 becomes 11 and -3 becomes 0. With an empty array maxValue is -1,
        // so the result is 0.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setSelectedTextColor(int color) {
        selectedPaint.setColor(color);
        invalidate();
    }

    public void setNormalTextColor(int color) {
        normalPaint.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        // The scaling uses integers: a colour with alpha 255 and dividerAlpha 128 gives 255 * 128
        // / 255 = 128.
        dividerPaint.setAlpha(Color.alpha(color) * dividerAlpha / 255);
        invalidate();
    }

    private String textOf(int v) {
        return displayedValues != null ? displayedValues[v - minValue] : String.valueOf(v);
    }

    private int itemHeight() {
        // Row height is the selected text size plus the vertical padding on both sides: 54 px text
        // with 24 px padding gives 102 px.
        return (int) selectedPaint.getTextSize() + 2 * itemPaddingVertical;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        // Every value in the range is measured, each with the larger selected paint.
        for (int v = minValue; v <= maxValue; v++) width = Math.max(width, selectedPaint.measureText(textOf(v)));
        // The hint width is added twice so the centred text keeps equal room on both sides while
        // the hint sits to its right.
        if (hintText != null) width += 2 * (marginStartOfHint + hintPaint.measureText(hintText) + marginEndOfHint);
        setMeasuredDimension(
                resolveSize((int) width + 2 * itemPaddingHorizontal + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(showCount * itemHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight(), count = maxValue - minValue + 1;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The band covers the middle row and is drawn first so the text lands on top of it.
        canvas.drawRect(0, cy - itemHeight / 2f, getWidth(), cy + itemHeight / 2f, bandPaint);
        // One extra row is drawn on each side, -2..2 for showCount 3, so a row sliding in during a
        // drag is already visible.
        for (int i = -(showCount / 2 + 1); i <= showCount / 2 + 1; i++) {
            float rowCenter = cy + i * itemHeight + dragOffset;
            // The row nearest the centre after the drag shift gets the selected paint. With
            // itemHeight 102 and dragOffset 60, row 0 sits 60 px below the centre and row -1 only
            // 42 px above it, so the previous value is highlighted before release.
            boolean selected = Math.abs(rowCenter - cy) < itemHeight / 2f;
            Paint paint = selected ? selectedPaint : normalPaint;
            int v = value + i;
            String text;
            if (v >= minValue && v <= maxValue) {
                text = textOf(v);
            } else if (wrap && count > 0) {
                // Java's % keeps the sign, so the code adds count and takes % again to land in
                // range: with count 12, v = -1 gives (-1 + 12) % 12 = 11. The count > 0 test
                // avoids a division by zero when the array is empty.
                text = textOf(minValue + ((v - minValue) % count + count) % count);
            } else if (emptyItemHint != null) {
                text = emptyItemHint;
                paint = emptyPaint;
            } else {
                // Without wrapping or an empty-item hint, rows past the ends stay blank.
                continue;
            }
            // ascent is negative, so subtracting half of descent + ascent places the baseline so
            // that the glyphs centre on rowCenter.
            canvas.drawText(text, cx, rowCenter - (paint.descent() + paint.ascent()) / 2, paint);
            if (selected && hintText != null)
                canvas.drawText(hintText, cx + selectedPaint.measureText(text) / 2 + marginStartOfHint,
                        rowCenter - (hintPaint.descent() + hintPaint.ascent()) / 2, hintPaint);
        }
        if (showDivider) {
            // The top divider starts at the band's top edge and the bottom divider ends at its
            // bottom edge, so both sit inside the band.
            for (float y : new float[]{cy - itemHeight / 2f, cy + itemHeight / 2f - dividerHeight})
                canvas.drawRect(dividerMarginLeft, y, getWidth() - dividerMarginRight, y + dividerHeight, dividerPaint);
        }
    }

    /** Moves by steps rows, going round with wrapping, else stopping at the ends. */
    private void step(int steps) {
        int count = maxValue - minValue + 1;
        // With wrapping, value 11, steps 1 and count 12 give 0. Without wrapping, setValue stops
        // at the end.
        if (wrap && count > 0) value = minValue + ((value - minValue + steps) % count + count) % count;
        else setValue(value + steps);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragged = false;
                // Keeps a scrolling parent from taking over the vertical drag. Returning true
                // makes the move and up events that follow arrive here.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                dragged |= Math.abs(dragOffset) > itemHeight / 4f;
                // Each full row dragged down shows the previous value, each row up the next.
                while (Math.abs(dragOffset) >= itemHeight) {
                    // With itemHeight 102, a 230 px drag downward runs this twice: it steps back
                    // two rows, moves downY 204 px down and leaves dragOffset at 26.
                    int dir = dragOffset > 0 ? 1 : -1;
                    step(-dir);
                    downY += dir * itemHeight;
                    dragOffset -= dir * itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A leftover of at least half a row snaps one more row in the drag direction, so
                // 60 px downward steps to the previous value. Otherwise, a touch that never moved
                // more than a quarter row and ended with UP counts as a tap: 110 px below the
                // centre gives round(110 / 102) = 1 and steps one row forward. A cancel never
                // counts as a tap.
                if (Math.abs(dragOffset) >= itemHeight / 2f) step(dragOffset > 0 ? -1 : 1);
                else if (!dragged && event.getActionMasked() == MotionEvent.ACTION_UP)
                    step(Math.round((event.getY() - getHeight() / 2f) / itemHeight));
                // Cleared so the next draw shows the value centred.
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
