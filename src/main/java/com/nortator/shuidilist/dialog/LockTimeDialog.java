/*
 * Bottom picker for the lock-screen interval. It loads display labels from the dialog_lock_show
 * array and preselects the row that matches the interval stored in AppPreferences. Taps on
 * adapter_left or adapter_right pass a code to dismissWithResult. The caller then reads the chosen
 * label through getSelectedOption.
 */
package com.nortator.shuidilist.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.NumberPickerView;

/**
 * 锁屏时长
 */
public class LockTimeDialog extends FullScreenDialogFragment implements View.OnClickListener {

    private NumberPickerView picker;

    private String[] options;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_option_lock, container, false);
        root.findViewById(R.id.adapter_left).setOnClickListener(this);
        root.findViewById(R.id.adapter_right).setOnClickListener(this);
        this.picker = root.findViewById(R.id.base_time);

        // options is kept in a field so that getSelectedOption can map the picker index back to
        // its label.
        options = getResources().getStringArray(R.array.dialog_lock_show);
        this.picker.updateDisplayedValues(options);

        // 按已保存的间隔时长选中对应项
        long time = AppPreferences.getInstance().getIntevalTime();
        // The stored interval is in milliseconds. Values of 0, 1, 5, 15 and 60 minutes map to rows
        // 0 to 4. Any other value, for example 30 minutes (1800000), selects row 5, which acts as
        // the catch-all.
        if (time == 0) {
            this.picker.setValue(0);
        } else if (time == 60 * 1000L) {
            this.picker.setValue(1);
        } else if (time == 5 * 60 * 1000L) {
            this.picker.setValue(2);
        } else if (time == 15 * 60 * 1000L) {
            this.picker.setValue(3);
        } else if (time == 60 * 60 * 1000L) {
            this.picker.setValue(4);
        } else {
            this.picker.setValue(5);
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        // adapter_left gives -30000 and adapter_right gives -20000. -10000 appears only if another
        // view is wired to this listener.
        if (R.id.adapter_left == v.getId()) {
            dismissWithResult(-30000);
        } else if (R.id.adapter_right == v.getId()) {
            dismissWithResult(-20000);
        } else {
            dismissWithResult(-10000);
        }
    }

    /**
     * This works only after onCreateView has assigned picker and options. Before that, both fields
     * are still null.
     */
    public String getSelectedOption() {
        return options[picker.getValue()];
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
