/*
 * Dialog with two actions from the dialog_drolist_sister_add layout. adapter_right passes -10000
 * and adapter_top passes -20000 to dismissWithResult. It takes no arguments.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

public class SisterAddDialog extends BaseDialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_drolist_sister_add, container, false);
        root.findViewById(R.id.adapter_top).setOnClickListener(this);
        root.findViewById(R.id.adapter_right).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Only the two registered views reach this method, so there is no fallback branch. A click
        // from any other view would be ignored and the dialog would stay open.
        if (R.id.adapter_right == v.getId()) {
            dismissWithResult(-10000);
        } else if (R.id.adapter_top == v.getId()) {
            dismissWithResult(-20000);
        }
    }

}
