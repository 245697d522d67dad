/*
 * Bottom-anchored dialog where the user picks an hour and a minute on two number pickers and gets
 * the choice back as text. The caller sets the starting time with setTime and the callback with
 * setListener before the view is built, and onCreateView then fills the pickers from those fields.
 * Confirm passes the picked time on as an hour string and a two-digit minute string. Both buttons
 * close the dialog with a result code.
 */
package com.nortator.shuidilist.activity.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.callback.IntListener;
import com.nortator.base.callback.ValueListener;
import com.nortator.base.dialog.FullScreenDialogFragment;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.NumberPickerView;

/**
 * Classname：NightModeTimeDialog<p>
 * Description：夜间模式时间设置
 */
public class NightModeTimeDialog extends FullScreenDialogFragment implements View.OnClickListener {

    private NumberPickerView hourPicker;
    private NumberPickerView minutePicker;

    /**
     * Starting values read by setupPickers; both stay 0 unless setTime runs before the view is
     * created.
     */
    private int hour;
    private int minute;
    private ValueListener<String[]> listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_night_mode_time_setting, container, false);
        hourPicker = root.findViewById(R.id.home_create_date);
        minutePicker = root.findViewById(R.id.home_create_date_minute);
        root.findViewById(R.id.home_create_date_clear).setOnClickListener(this);
        root.findViewById(R.id.home_create_date_confirm).setOnClickListener(this);
        setupPickers();
        return root;
    }

    private void setupPickers() {
        // Hour labels run 0 to 23 without padding and minute labels 00 to 59 padded to two digits,
        // the same forms setTime parses and onClick returns.
        String[] values = new String[24];
        for (int i = 0; i < values.length; i++) {
            values[i] = i + "";
        }
        hourPicker.setDisplayedValues(values);

        values = new String[60];
        for (int i = 0; i < values.length; i++) {
            if (i < 10) {
                values[i] = "0" + i;
            } else {
                values[i] = i + "";
            }
        }
        minutePicker.setDisplayedValues(values);

        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
    }

    @Override
    public void onClick(View v) {
        if (R.id.home_create_date_clear == v.getId()) {
            // -10000 marks the clear button and -20000 the confirm button for the dismiss
            // listener.
            dismissWithResult(-10000);
        } else if (R.id.home_create_date_confirm == v.getId()) {
            if (listener != null) {
                String[] result = new String[2];
                result[0] = hourPicker.getValue() + "";
                // Example: hour 7 and minute 5 give {"7", "05"}, while minute 45 gives {"7",
                // "45"}.
                if (minutePicker.getValue() < 10) {
                    result[1] = "0" + minutePicker.getValue();
                } else {
                    result[1] = minutePicker.getValue() + "";
                }
                listener.setValue(result);
            }
            dismissWithResult(-20000);
        }
    }

    public void setTime(String hour, String minute) {
        // Strips one leading zero from two-character minutes, so "05" becomes 5 and "00" becomes
        // 0. A non-numeric string throws NumberFormatException.
        if (minute.startsWith("0") && minute.length() == 2) {
            this.minute = Integer.parseInt(minute.substring(1, minute.length()));
        } else {
            this.minute = Integer.parseInt(minute);
        }
        this.hour = Integer.parseInt(hour);
    }

    public void setListener(ValueListener<String[]> listener) {
        this.listener = listener;
        // The same object is cast to IntListener for the dismiss callback, so the listener passed
        // in must implement both interfaces or this cast throws ClassCastException.
        setDismissListener((IntListener) listener);
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getAnimResId() {
        return R.style.DialogAnim_Bottom;
    }
}
