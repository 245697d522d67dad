/*
 * Lets the user pick a year and a month on two wheels and reports the choice through the callback
 * as one month index before dismissing. The caller sets monthOffset and the callback before the
 * view is built. onCreateView fills the wheels and turns monthOffset into their starting
 * positions, and onClick turns either the wheels or the current date into ApiConfig.monthIndex.
 * Close dismisses with -10000 and reports no value, while both other buttons dismiss with -20000.
 */
package com.nortator.shuidilist.activity.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortator.base.callback.ValueListener;
import com.nortator.base.dialog.BaseDialogFragment;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.widget.NumberPickerView;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日历标题滚轮选择；
 */
public class CalendarDateSelectorDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Read only in onCreateView, so it must be set before the dialog's view is created; later
     * changes do not move the wheels.
     */
    private int monthOffset;
    private NumberPickerView monthPicker, yearPicker;
    private ValueListener<Integer> callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_calendar_date_selector, container, false);

        view.findViewById(R.id.dialog_ensure).setOnClickListener(this);
        view.findViewById(R.id.dialog_submit).setOnClickListener(this);
        view.findViewById(R.id.dialog_close).setOnClickListener(this);

        monthPicker = view.findViewById(R.id.dialog_right);
        yearPicker = view.findViewById(R.id.dialog_left);

        String[] month = getResources().getStringArray(R.array.dialog_calendar_month);
        monthPicker.updateDisplayedValues(month);

        String postfix = getString(R.string.calendar_view_year);
        String[] year = new String[100];

        // The 100 labels cover 1970 through 2069, so wheel value 0 is 1970 and the year is always
        // the wheel value plus 1970.
        for (int i = 0; i < 100; i++) {
            year[i] = (1970 + i) + postfix;
        }

        yearPicker.updateDisplayedValues(year);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        calendar.set(Calendar.YEAR, 1970);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_YEAR, 1);

        // The wheels start at the date reached by adding monthOffset months to this 1970 base; a
        // result after 2069 falls outside the 100 year labels.
        calendar.add(Calendar.MONTH, monthOffset);

        yearPicker.setValue(calendar.get(Calendar.YEAR) - 1970);
        monthPicker.setValue(calendar.get(Calendar.MONTH));

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.dialog_close) {
            // 操作结束；
            dismissWithResult(-10000);
        } else if (id == R.id.dialog_submit) {
            // 操作结束；
            if (callback != null) {
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                // Reports the month of the current date and ignores the wheel positions.
                callback.setValue(ApiConfig.monthIndex(calendar));
            }
            dismissWithResult(-20000);
        } else if (id == R.id.dialog_ensure) {
            // 操作结束；
            if (callback != null) {
                // The year wheel value is an offset from 1970 and the month wheel value is the
                // index into the month labels.
                callback.setValue(ApiConfig.monthIndex(yearPicker.getValue(), monthPicker.getValue()));
            }
            dismissWithResult(-20000);
        }

    }

    public void setMonthOffset(int monthOffset) {
        this.monthOffset = monthOffset;
    }

    public void setCallback(ValueListener<Integer> callback) {
        this.callback = callback;
        // The same callback object is also registered as the dismiss listener.
        setDismissListener(callback);
    }
}
