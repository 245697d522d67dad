/*
 * Bottom sheet with a title and three buttons. setLayoutRes can swap in another layout, as long as
 * it contains dialog_title, dialog_top, dialog_center and dialog_bottom TextViews. The setters run
 * before the view is created, and any text left null keeps what the layout defines. Clicks map
 * dialog_top to -20000, dialog_center to -30000 and dialog_bottom to -10000 through
 * dismissWithResult.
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
 * @see R.layout#dialog_option_three
 */
public class ThreeOptionDialog extends FullScreenDialogFragment implements View.OnClickListener {


    // 任意布局
    private int layoutRes;

    // 标题 文字
    private String title;
    // 顶部按钮 文字
    private String topText;
    // 中间按钮 文字
    private String centerText;
    // 底部按钮 文字
    private String bottomText;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root;
        // 0 is the unset default, so it selects the stock dialog_option_three layout.
        if (layoutRes != 0) {
            root = inflater.inflate(layoutRes, container, false);
        } else {
            root = inflater.inflate(R.layout.dialog_option_three, container, false);
        }

        // A custom layout must contain all four ids, because the lookups are used without null
        // checks.
        TextView title = root.findViewById(R.id.dialog_title);
        // The null checks let a caller override only some labels. For example, setting only
        // topText leaves the title, centre and bottom texts as the layout defines them.
        if (this.title != null) {
            title.setText(this.title);
        }

        TextView top = root.findViewById(R.id.dialog_top);
        top.setOnClickListener(this);
        if (this.topText != null) {
            top.setText(this.topText);
        }

        TextView center = root.findViewById(R.id.dialog_center);
        center.setOnClickListener(this);
        if (this.centerText != null) {
            center.setText(this.centerText);
        }

        TextView bottom = root.findViewById(R.id.dialog_bottom);
        bottom.setOnClickListener(this);
        if (this.bottomText != null) {
            bottom.setText(this.bottomText);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (R.id.dialog_top == vId) {
            dismissWithResult(-20000);
        } else if (R.id.dialog_center == vId) {
            dismissWithResult(-30000);
        } else {
            dismissWithResult(-10000);
        }
    }

    //setter region
    public void setLayoutRes(int layoutRes) {
        // This must be a layout resource id. Leaving it at 0 keeps the default layout.
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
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
