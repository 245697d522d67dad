/*
 * Bottom sheet with a clickable title and a clickable tip. base_title passes -20000 to
 * dismissWithResult, and base_tip, or any other view using this listener, passes -30000. Text and
 * an optional title colour come from one of the two setters, which must run before the view is
 * created.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.shuidilist.R;

/**
 * 通用 选择器
 *
 * @see R.layout#dialog_option_single
 */
public class SingleOptionDialog extends FullScreenDialogFragment implements View.OnClickListener {

    // 标题 文字
    private String title;
    // 提示 文字
    private String tip;
    // 标题颜色
    private int titleColor;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_option_single, container, false);
        TextView title = root.findViewById(R.id.base_title);
        title.setOnClickListener(this);
        title.setText(this.title);
        // 0 means no colour was given, so the layout's colour is kept. As a side effect, a fully
        // transparent 0x00000000 colour cannot be requested.
        if (titleColor != 0) {
            title.setTextColor(titleColor);
        }

        TextView tip = root.findViewById(R.id.base_tip);
        tip.setOnClickListener(this);
        tip.setText(this.tip);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (R.id.base_title == v.getId()) {
            dismissWithResult(-20000);
        } else {
            dismissWithResult(-30000);
        }
    }

    /**
     * titleColor is left unchanged, so a colour set earlier through setTitleTipAndColor still
     * applies.
     */
    public void setTitleAndTip(String title, String tip) {
        this.title = title;
        this.tip = tip;
    }

    /**
     * color is an ARGB value passed to setTextColor, not a colour resource id. For example,
     * 0xFFFF0000 gives red.
     */
    public void setTitleTipAndColor(String title, String tip, int color) {
        this.title = title;
        this.tip = tip;
        this.titleColor = color;
    }

    @Override
    public int getAnimationStyle() {
        return R.style.DialogAnim_Bottom;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }
}
