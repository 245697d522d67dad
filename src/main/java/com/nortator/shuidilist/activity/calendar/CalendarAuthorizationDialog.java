/*
 * Shows a centered authorization prompt and reports the user's choice only through the dismissal
 * result: the confirm view closes it with -20000, while the bottom and close views both close it
 * with -10000.
 */
package com.nortator.shuidilist.activity.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.R;

/**
 * 授权弹出框
 */
public class CalendarAuthorizationDialog extends BaseDialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Three views share this dialog as their click listener, and onClick tells them apart by
        // id.
        View container_view = inflater.inflate(R.layout.dialog_calendar_authorization, container, false);

        container_view.findViewById(R.id.dialog_ensure).setOnClickListener(this);
        container_view.findViewById(R.id.dialog_bottom).setOnClickListener(this);
        container_view.findViewById(R.id.dialog_close).setOnClickListener(this);

        return container_view;
    }

    @Override
    public void onClick(View view) {
        // Every click not on dialog_ensure takes the else branch, so dialog_bottom and
        // dialog_close count alike as a decline.
        if (R.id.dialog_ensure == view.getId()) {
            dismissWithResult(-20000);
        } else {
            dismissWithResult(-10000);
        }
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }
}
