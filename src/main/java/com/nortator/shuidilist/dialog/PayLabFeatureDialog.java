/*
 * Bottom sheet with three tappable views. dialog_top passes -20000, dialog_title -30000, and
 * dialog_bottom falls through to -10000, each through dismissWithResult. It holds no state, so it
 * can be shown without any setup calls.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.shuidilist.R;

/**
 * 付费实验室 底部弹窗
 *
 * @see R.layout#dialog_pay_lab_featrue
 */
public class PayLabFeatureDialog extends FullScreenDialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_pay_lab_featrue, container, false);

        root.findViewById(R.id.dialog_top).setOnClickListener(this);
        // The title view here is clickable and has its own result code, unlike the titles in the
        // option dialogs.
        root.findViewById(R.id.dialog_title).setOnClickListener(this);
        root.findViewById(R.id.dialog_bottom).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (R.id.dialog_top == v.getId()) {
            dismissWithResult(-20000);
        } else if (R.id.dialog_title == v.getId()) {
            dismissWithResult(-30000);
        } else {
            dismissWithResult(-10000);
        }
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
