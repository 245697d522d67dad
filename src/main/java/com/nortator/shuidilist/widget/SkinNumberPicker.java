/*
 * A NumberPickerView whose selected text, normal text and divider colors follow the active skin.
 * The constructor keeps the resource ids of those colors rather than the colors themselves.
 * applySkinColors resolves each id through SkinCompatResources, once at construction and again
 * from applySkin.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.nortator.shuidilist.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatHelper;
import skin.support.widget.SkinCompatSupportable;

public class SkinNumberPicker extends NumberPickerView implements SkinCompatSupportable {

    /**
     * 0 means no color resource, and such a color is left as NumberPickerView set it.
     */
    private int
            selectedTextColorResId = 0,
            normalTextColorResId = 0,
            dividerColorResId = 0;

    public SkinNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
        normalTextColorResId = a.getResourceId(
                R.styleable.NumberPickerView_npv_TextColorNormal,
                0
        );
        selectedTextColorResId = a.getResourceId(
                R.styleable.NumberPickerView_npv_TextColorSelected,
                0
        );
        dividerColorResId = a.getResourceId(
                R.styleable.NumberPickerView_npv_DividerColor,
                0
        );
        applySkinColors();
        a.recycle();
    }

    public SkinNumberPicker(Context context) {
        this(context, null);
    }

    public SkinNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void applySkinColors() {
        // Each id passes through SkinCompatHelper.checkResourceId and is stored back. A color is
        // applied only when the result is nonzero, so an attribute missing from the XML never
        // overrides the picker's own color.
        selectedTextColorResId = SkinCompatHelper.checkResourceId(selectedTextColorResId);
        if (selectedTextColorResId != 0) {
            setSelectedTextColor(SkinCompatResources.getInstance().getColor(selectedTextColorResId));
        }
        normalTextColorResId = SkinCompatHelper.checkResourceId(normalTextColorResId);
        if (normalTextColorResId != 0) {
            setNormalTextColor(SkinCompatResources.getInstance().getColor(normalTextColorResId));
        }
        dividerColorResId = SkinCompatHelper.checkResourceId(dividerColorResId);
        if (dividerColorResId != 0) {
            setDividerColor(SkinCompatResources.getInstance().getColor(dividerColorResId));
        }
    }

    @Override
    public void applySkin() {
        applySkinColors();
    }
}
