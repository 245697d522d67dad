/*
 * Shows a date-and-time panel with four pickers (a day list around today, hour, minute and a unity
 * type) plus confirm and clear buttons whose clicks go to a CreateCallback. setSelectedDate must
 * run before confirm is clicked or getDateUnity is called, because it is what finds and fills the
 * four pickers; until then those fields are null. On confirm, the day index, hour and minute are
 * turned back into epoch milliseconds and passed on with the unity type, while clear only reports
 * onDateCleared.
 */
package com.nortator.shuidilist.create;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.home.TaskRepository;
import com.nortator.shuidilist.widget.NumberPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeCreateDateLayout extends RelativeLayout implements View.OnClickListener {

    public HomeCreateDateLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeCreateDateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeCreateDateLayout(@NonNull Context context,
                                @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.activity_home_create_date, this);

        // Both buttons share onClick, which tells them apart by id.
        findViewById(R.id.home_create_date_confirm).setOnClickListener(this);
        findViewById(R.id.home_create_date_clear).setOnClickListener(this);
    }

    private CreateCallback callback;
    public void setCreateEditorCallback(CreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            if (v.getId() == R.id.home_create_date_confirm) {
                // Starting from the current moment means only the day offset, hour and minute need
                // adjusting, and seconds and milliseconds are zeroed below. For example, index
                // 181, hour 8 and minute 30 give tomorrow at 08:30:00.000, and index 179 gives
                // yesterday.
                Calendar calendar = Calendar.getInstance(Locale.getDefault());
                // date picker index 180 stands for today
                calendar.add(Calendar.DAY_OF_YEAR, datePicker.getValue() - 180);
                calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
                calendar.set(Calendar.MINUTE, minutePicker.getValue());
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                int type = getDateUnity();
                callback.onDateConfirmed(calendar.getTimeInMillis(), type);
            } else {
                callback.onDateCleared();
            }
        }
    }

    private NumberPickerView hourPicker;
    private NumberPickerView minutePicker;
    private NumberPickerView unityPicker;
    private NumberPickerView datePicker;

    /**
     * Rebuilds all four pickers on every call. A fresh "now" calendar is passed to initDatePicker
     * because that method moves it to midnight and then walks it day by day.
     */
    public void setSelectedDate(@NonNull Calendar calendar, int unity) {

        Calendar now = Calendar.getInstance(Locale.getDefault());
        initDatePicker(now, calendar.getTimeInMillis());
        initTimePickers(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        initUnityPicker(unity);
    }

    private AlphaAnimation fadeAnimation;
    /**
     * The animation is built once and reused. The panel becomes visible at once but fades from
     * transparent to opaque over 300 ms after a 500 ms delay.
     */
    public void showWithAnimation() {
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setDuration(300);
            fadeAnimation.setStartOffset(500);
        }

        setVisibility(VISIBLE);
        startAnimation(fadeAnimation);
    }

    /**
     * The picker row index is mapped through TaskRepository to the type value handed to
     * onDateConfirmed; initUnityPicker uses getUnityIndex to choose the starting row from a type.
     */
    public int getDateUnity() {
        int selector = unityPicker.getValue();
        return TaskRepository.getInstance().getUnityByIndex(selector);
    }

    private void initTimePickers(int defaultHour, int defaultMinute) {
        List<String> hours = new ArrayList<>();
        // Row i shows i zero-padded to two digits, so the row index equals the hour (0 to 23) or
        // minute (0 to 59). That is why setValue takes the raw hour and onClick reads getValue
        // straight into HOUR_OF_DAY and MINUTE.
        for (int index = 0; index < 24; index++) {
            hours.add(index < 10 ? "0" + index : String.valueOf(index));
        }
        hourPicker = (NumberPickerView) findViewById(R.id.home_create_date_hour);
        hourPicker.refreshDisplayedValues(hours.toArray(new String[hours.size()]));
        hourPicker.setValue(defaultHour);

        List<String> minutes = new ArrayList<>();
        for (int index = 0; index < 60; index++) {
            minutes.add(index < 10 ? "0" + index : String.valueOf(index));
        }
        minutePicker = (NumberPickerView) findViewById(R.id.home_create_date_minute);
        minutePicker.refreshDisplayedValues(minutes.toArray(new String[minutes.size()]));
        minutePicker.setValue(defaultMinute);
    }

    /**
     * Fills the date picker with 180 days before today, today and 366 days after it.
     */
    private void initDatePicker(Calendar start, long selectedDate) {
        // Indexed with DAY_OF_WEEK - 1, so Calendar.SUNDAY (1) maps to entry 0 and the array needs
        // seven entries.
        String[] day = getResources().getStringArray(R.array.home_create_date_week);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Today's midnight is kept so the second loop can restart from it and the selected index
        // can be measured against it.
        long current = start.getTimeInMillis();
        List<String> content = new ArrayList<>();
        // Today's row gets a distinct label instead of a date; it ends up at index 180 once the
        // 180 earlier days are inserted in front of it.
        content.add(0, formatWeekday(start.get(Calendar.DAY_OF_WEEK)));

        for (int index = 1; index <= 180; index++) {
            // Each earlier day is inserted at position 0, so the list stays in ascending date
            // order while the loop walks backwards.
            start.add(Calendar.DAY_OF_YEAR, -1);
            int value = start.get(Calendar.DAY_OF_WEEK) - 1;
            content.add(0, format.format(new Date(start.getTimeInMillis())) + " " + day[value]);
        }

        start.setTimeInMillis(current);
        // Later days are appended, giving 180 + 1 + 366 = 547 rows, the last at index 546.
        for (int index = 1; index <= 366; index++) {
            start.add(Calendar.DAY_OF_YEAR, 1);
            int value = start.get(Calendar.DAY_OF_WEEK) - 1;
            content.add(format.format(new Date(start.getTimeInMillis())) + " " + day[value]);
        }

        datePicker = (NumberPickerView) findViewById(R.id.home_create_date);
        datePicker.refreshDisplayedValues(content.toArray(new String[content.size()]));

        // Whole days from today's midnight, rounded down. For example, two days ahead at 09:00
        // gives (2 × 86400000 + 9 × 3600000) / 86400000 = 2, so the index is 182, and two days
        // back at 09:00 gives -2, so the index is 178.
        int selector = (int) Math.floorDiv(selectedDate - current, 86400000L);
        datePicker.setValue(180 + selector);
    }

    private void initUnityPicker(int type) {
        // Rows are the repository's titles in list order; getUnityIndex supplies the row for the
        // given type.
        List<String> titles = TaskRepository.getInstance().getUnityTitles(getResources());
        unityPicker = (NumberPickerView) findViewById(R.id.home_create_date_unity);
        unityPicker.refreshDisplayedValues(titles.toArray(new String[titles.size()]));

        int selector = TaskRepository.getInstance().getUnityIndex(type);
        unityPicker.setValue(selector);
    }

    /**
     * Builds today's label as the localized "today" string, two spaces, then the weekday name,
     * using the same DAY_OF_WEEK - 1 indexing as initDatePicker.
     */
    private String formatWeekday(int value) {
        StringBuilder builder = new StringBuilder(getResources()
                .getString(R.string.home_create_date_today));
        String[] weekday = getResources().getStringArray(R.array.home_create_date_week);
        builder.append("  ").append(weekday[value - 1]);
        return builder.toString();
    }
}
