/*
 * Bottom sheet with two tappable areas for deleting a list. dialog_top passes -20000 to
 * dismissWithResult, and any other view using this listener, here dialog_bottom, passes -10000.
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
 * 删除列表 底部弹框
 *
 * @see R.layout#dialog_delete_list
 */
public class DeleteListDialog extends FullScreenDialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Unlike the other dialogs here, this two-argument inflate attaches the layout to
        // container when container is non-null.
        View root = inflater.inflate(R.layout.dialog_delete_list, container);

        root.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        root.findViewById(R.id.dialog_top).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_top) {
            dismissWithResult(-20000);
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
