/*
 * A bottom sheet of share targets that closes with a number: onCreateView points every target and
 * the close button at the dialog itself, and onClick turns the clicked view's id into a code for
 * dismissWithResult. The FullScreenDialogFragment base reads the animation style and the bottom
 * gravity.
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
 * 分享目标 底部弹框
 *
 * @see R.layout#dialog_image_save
 */
public class ImageSaveDialog extends FullScreenDialogFragment implements View.OnClickListener {

    // Targets in result order 1..6: WeChat moments, WeChat, QQ, Sina, gallery, system chooser
    private static final int[] TARGETS = {R.id.share_wechat_circle, R.id.share_wechat, R.id.share_qq,
            R.id.share_sina, R.id.share_gallery, R.id.share_system};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_image_save, container, false);
        for (int id : TARGETS) {
            root.findViewById(id).setOnClickListener(this);
        }
        root.findViewById(R.id.dialog_close).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // The code is the view's position in TARGETS plus one, so share_qq at index 2 gives 3, and
        // reordering the array changes every code. Any other view, such as dialog_close, falls
        // through to -10000.
        for (int i = 0; i < TARGETS.length; i++) {
            if (TARGETS[i] == v.getId()) {
                dismissWithResult(i + 1);
                return;
            }
        }
        dismissWithResult(-10000);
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
