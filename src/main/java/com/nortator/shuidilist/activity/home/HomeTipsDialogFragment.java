/*
 * Shows the home tips layout as a dialog whose submit button closes it and passes -10000 back
 * through dismissWithResult.
 */
package com.nortator.shuidilist.activity.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

public class HomeTipsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_home_tips, container, false);
        // The submit button is the only control given a listener; any click on it closes the
        // dialog.
        view.findViewById(R.id.dialog_submit).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismissWithResult(-10000);
    }
}
