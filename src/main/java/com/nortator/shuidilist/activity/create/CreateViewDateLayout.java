/*
 * A date and time panel whose day column runs from 180 days before a base midnight to 730 days
 * after it, next to hour, minute and unity columns. initPickers must run before setDate,
 * setTimestamp, getDateUnity or a click, because it is what looks up every picker view. fillDays
 * stores the base midnight in the day picker's tag, and every day-index calculation depends on
 * that tag. Confirm rebuilds a timestamp from the selected indexes and reports it with the unity
 * through the callback; clear reports only that the date was cleared.
 */
package com.nortator.shuidilist.activity.create;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.NumberPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import skin.support.widget.SkinCompatRelativeLayout;

public class CreateViewDateLayout extends SkinCompatRelativeLayout implements View.OnClickListener {

    /**
     * Receives confirm and clear results; while it is null, clicks do nothing.
     */
    private CreateEditorCallback callback;
    // Picks the day
    private NumberPickerView dayPicker;
    // Pick the hour and minute
    private NumberPickerView hourPicker, minutePicker;
    // The pick of date unity
    private NumberPickerView unityPicker;
    /**
     * Created on the first call to show and reused after that.
     */
    private AlphaAnimation fadeAnimation;

    public CreateViewDateLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                                @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this view and wires both buttons to onClick; the pickers are
        // looked up later, in initPickers.
        LayoutInflater.from(context).inflate(R.layout.view_create_task_date, this);
        findViewById(R.id.home_create_date_confirm).setOnClickListener(this);
        findViewById(R.id.home_create_date_clear).setOnClickListener(this);
    }

    public CreateViewDateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewDateLayout(@NonNull Context context) {
        this(context, null, 0);
    }

    @Override
    public void onClick(View view) {
        if (callback == null) {
            return;
        }
        // Clearing the pinned index before getDateUnity runs below makes confirm use the scrolled
        // unity value, not the one set by selectUnity.
        unityPicker.setTag(null);
        if (view.getId() == R.id.home_create_date_confirm) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // Index 180 is the list's base day, whose midnight is the picker tag, so the offset is
            // relative to it. For example, index 185 gives five days after it and index 170 gives
            // ten days before it.
            calendar.setTimeInMillis((Long) dayPicker.getTag());
            calendar.add(Calendar.DAY_OF_YEAR, dayPicker.getValue() - 180);
            calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
            calendar.set(Calendar.MINUTE, minutePicker.getValue());
            // Seconds and milliseconds are zeroed, so the reported time is always a whole minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int unity = getDateUnity();
            callback.onDateSelected(calendar.getTimeInMillis(), unity);
        } else {
            callback.onDateCleared();
        }
    }

    /**
     * The only place the hour, minute and unity pickers are assigned, so every other method that
     * touches them needs this to have run first.
     */
    public void initPickers() {
        fillDays(Calendar.getInstance(Locale.getDefault()), true);

        List<String> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            // Zero-pads single digits, so 7 shows as 07.
            hours.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        hourPicker = findViewById(R.id.home_create_date_hour);
        hourPicker.setDisplayedValues(hours.toArray(new String[hours.size()]));
        List<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        minutePicker = findViewById(R.id.home_create_date_minute);
        minutePicker.setDisplayedValues(minutes.toArray(new String[minutes.size()]));

        // The order of these labels is the index space that calendarUnitToIndex and
        // indexToCalendarUnit convert against.
        List<String> unityNames = TaskRepository.getInstance().getCircleNames(getResources());
        unityPicker = findViewById(R.id.home_create_date_unity);
        unityPicker.setDisplayedValues(unityNames.toArray(new String[unityNames.size()]));
    }

    /**
     * Builds 911 labels: 180 past days inserted at the front, the base day at index 180, then 730
     * future days appended. The calendar passed in is moved to midnight, and that base is kept in
     * the picker tag for later offset arithmetic.
     */
    private void fillDays(Calendar calendar, boolean labelToday) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long today = calendar.getTimeInMillis();
        List<String> days = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String[] week = getResources().getStringArray(R.array.home_create_date_week);
        // With labelToday, the base entry shows the today string and the weekday; otherwise it
        // shows the formatted date like every other entry.
        if (labelToday) {
            days.add(0, formatToday(calendar.get(Calendar.DAY_OF_WEEK)));
        } else {
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes the week array
            // starting at Sunday.
            String dayOfWeek = week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            days.add(0, dateFormat.format(new Date(calendar.getTimeInMillis())) + " " + dayOfWeek);
        }
        for (int i = 1; i <= 180; i++) {
            // Each earlier day is inserted at position zero, so the list stays in ascending date
            // order.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            String dayOfWeek = week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            days.add(0, dateFormat.format(new Date(calendar.getTimeInMillis())) + " " + dayOfWeek);
        }
        // Restores the base midnight before walking forward, since the loop above left the
        // calendar 180 days back.
        calendar.setTimeInMillis(today);
        for (int i = 1; i <= 730; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            String dayOfWeek = week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            days.add(dateFormat.format(new Date(calendar.getTimeInMillis())) + " " + dayOfWeek);
        }
        dayPicker = findViewById(R.id.home_create_date);
        dayPicker.setDisplayedValues(days.toArray(new String[days.size()]));
        // Stored as a Long; onClick, setDate and selectDay cast it back.
        dayPicker.setTag(today);
    }

    /**
     * Sets the time first, then tries to place the day in the current list. On a miss, the list is
     * rebuilt around today and the index is recomputed from the new base.
     */
    public void setDate(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        selectTime(hour, minute);
        boolean select = selectDay((int) (calendar.getTimeInMillis() / 1000));
        if (!select) {
            Calendar today = Calendar.getInstance(Locale.getDefault());
            fillDays(today, true);
            // The whole-second difference divided by 86400 truncates toward zero; for example, 2.5
            // days after the base gives index 182.
            int day = (int) (calendar.getTimeInMillis() / 1000 - (Long) dayPicker.getTag() / 1000) / (24 * 60 * 60);
            dayPicker.setValue(180 + day);
        }
    }

    /**
     * The timestamp is in seconds. When it is zero or negative, the hour and minute columns take
     * the current time instead.
     */
    public void setTimestamp(int timestamp, int unity) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (timestamp > 0) {
            calendar.setTimeInMillis(timestamp * 1000L);
        }
        selectUnity(unity);
        selectTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // If the day is outside the list, the list is rebuilt with that day's midnight as the base
        // at index 180, labelled with its date rather than the today string.
        if (!selectDay(timestamp)) {
            fillDays(calendar, false);
            dayPicker.setValue(180);
        }
    }

    public void show() {
        // The fade lasts 300 ms and begins 500 ms after startAnimation.
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(300);
            fadeAnimation.setStartOffset(500);
        }
        setVisibility(VISIBLE);
        startAnimation(fadeAnimation);
    }

    public int getDateUnity() {
        // An index pinned by selectUnity wins over the scrolled value until onClick clears the
        // tag.
        int index = ((unityPicker.getTag()) != null)
                ? (Integer) unityPicker.getTag() : unityPicker.getValue();
        return TaskRepository.getInstance().indexToCalendarUnit(index);
    }

    private void selectTime(int hour, int minute) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
    }

    private void selectUnity(int unity) {
        unityPicker.setValue(TaskRepository.getInstance().calendarUnitToIndex(unity));
        // The same index is pinned in the tag, so getDateUnity returns it even if the picker is
        // scrolled before the next click.
        unityPicker.setTag(TaskRepository.getInstance().calendarUnitToIndex(unity));
    }

    private boolean selectDay(int timestamp) {
        // Zero means no date, and selects the base day.
        if (timestamp == 0) {
            dayPicker.setValue(180);
            return true;
        }
        // floorDiv rounds toward negative infinity, so a time one hour before the base midnight
        // gives day -1 (index 179), not 0. A time 3 days and 10 hours after the base gives index
        // 183.
        int day = Math.floorDiv(timestamp - (int) ((Long) dayPicker.getTag() / 1000L), 24 * 60 * 60);
        int selectPos = day + 180;
        // An index outside 0 up to, but not including, getMaxValue returns false, which tells the
        // caller to rebuild the list.
        if (selectPos >= 0 && selectPos < dayPicker.getMaxValue()) {
            dayPicker.setValue(selectPos);
            return true;
        }
        return false;
    }

    private String formatToday(int currentWeek) {
        StringBuilder dayBuilder = new StringBuilder(
                getResources().getString(R.string.home_create_date_today));
        String[] week = getResources().getStringArray(R.array.home_create_date_week);
        return dayBuilder.append("  ").append(week[currentWeek - 1]).toString();
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }
}
