/*
 * Builds a panel for picking a due date, a time of day and a repeat unit, and reports the choice
 * to a CreateEditorCallback. initPickers must run before anything else because it assigns all four
 * picker fields. The date picker holds 911 labels: 180 past days, the base day at index 180, then
 * 730 future days. Its tag stores the base day's midnight in milliseconds, and onClick, selectDate
 * and setCalendar use it to convert between picker index and time. setSelection and setCalendar
 * position the pickers and rebuild the date list when the target day falls outside it.
 */
package layout;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.create.CreateEditorCallback;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.NumberPickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import skin.support.widget.SkinCompatRelativeLayout;

/**
 * 设置日期
 */
public class CreateViewDateLayout extends SkinCompatRelativeLayout implements View.OnClickListener {

    /**
     * Index 180 is the base day. The tag is a Long holding that day's midnight, set by each
     * populateDates call.
     */
    private NumberPickerView datePicker;
    private NumberPickerView hourPicker;
    private NumberPickerView minutePicker;
    /**
     * The tag, set by setUnity, holds a unit index that getDateUnity prefers over the picker's own
     * value until onClick clears it.
     */
    private NumberPickerView unityPicker;

    /**
     * Stays null until setCreateEditorCallback is called. While it is null, both buttons do
     * nothing.
     */
    private CreateEditorCallback callback;
    /**
     * Created on the first showWithAnimation call and reused after that.
     */
    private AlphaAnimation fadeAnimation;

    public CreateViewDateLayout(@NonNull Context context) {
        this(context, null);
    }

    public CreateViewDateLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateViewDateLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only the two buttons are wired here. The picker fields stay null until initPickers runs.
        LayoutInflater.from(context).inflate(R.layout.view_create_widget_date, this);
        findViewById(R.id.home_create_date_confirm).setOnClickListener(this);
        findViewById(R.id.home_create_date_clear).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // 确认和清除按钮
        if (callback == null) {
            return;
        }

        // Clearing the tag before getDateUnity below makes the confirmed unit come from the
        // picker's current position, not from the value set by setUnity.
        unityPicker.setTag(null);

        if (view.getId() == R.id.home_create_date_confirm) {

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // Turns the picker index into a day offset from the base day, whose midnight is the
            // picker tag. For example, 181 gives the day after it and 170 ten days before it.
            calendar.setTimeInMillis((long) datePicker.getTag());
            int daysDistance = datePicker.getValue() - 180;
            calendar.add(Calendar.DAY_OF_YEAR, daysDistance);
            // Hour and minute overwrite the midnight of the chosen day. Picker indices equal hours
            // and minutes because the labels start at 00.
            calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
            calendar.set(Calendar.MINUTE, minutePicker.getValue());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            int unit = getDateUnity();
            // Passes the time in milliseconds together with the calendar unit that TaskRepository
            // maps from the unit index.
            callback.onDateSelected(calendar.getTimeInMillis(), unit);

        } else {
            callback.onDateCleared();
        }
    }

    /**
     * Builds the date list around today, so index 180 is today, then fills the hour, minute and
     * unit pickers.
     */
    public void initPickers() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // 日期的选择
        populateDates(calendar, true);

        // 时间的选择
        List<String> hours = new ArrayList<>();
        for (int i=0; i<24; i++) {
            // Zero-pads single digits, so index 5 shows "05" and picker index always equals the
            // hour value.
            hours.add(i < 10 ? ("0" + i) : String.valueOf(i));
        }
        hourPicker = findViewById(R.id.home_create_date_hour);
        hourPicker.setDisplayedValues(hours.toArray(new String[hours.size()]));

        List<String> minutes = new ArrayList<>();
        for (int i=0; i<60; i++) {
            minutes.add(i < 10 ? ("0" + i) : String.valueOf(i));
        }
        minutePicker = findViewById(R.id.home_create_date_minute);
        minutePicker.setDisplayedValues(minutes.toArray(new String[minutes.size()]));

        // 单位的选择
        List<String> unities = TaskRepository.getInstance().getCircleNames(getResources());
        unityPicker = findViewById(R.id.home_create_date_unity);
        unityPicker.setDisplayedValues(unities.toArray(new String[unities.size()]));
    }

    // [-180, 730]
    private void populateDates(Calendar calendar, boolean isPopulateToday) {
        // 清空时分秒
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long baseMills = calendar.getTimeInMillis();

        List<String> dates = new ArrayList<>();

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String[] weeks = getResources().getStringArray(R.array.home_create_date_week);

        // 今天
        if (isPopulateToday) {
            // The base day is labelled "today" plus its weekday instead of a full date.
            dates.add(0, formatTodayLabel(calendar.get(Calendar.DAY_OF_WEEK)));
        } else {
            // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 indexes the weekday array, which
            // needs at least seven entries.
            String week = weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String date = format.format(new Date(calendar.getTimeInMillis())) + " " + week;
            dates.add(0, date);
        }

        // 过去
        for (int i=1; i<=180; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);

            String week = weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String date = format.format(new Date(calendar.getTimeInMillis())) + " " + week;
            // Inserting at the front keeps the list oldest first. After 180 steps the base day
            // sits at index 180.
            dates.add(0, date);
        }
        // 将日期设置回去
        calendar.setTimeInMillis(baseMills);

        // 未来
        for (int i=1; i<=730; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            String week = weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String date = format.format(new Date(calendar.getTimeInMillis())) + " " + week;
            // Appending puts the day n days after the base at index 180 + n. The last index is
            // 910.
            dates.add(date);
        }

        datePicker = findViewById(R.id.home_create_date);
        datePicker.setDisplayedValues(dates.toArray(new String[dates.size()]));
        datePicker.setTag(baseMills);
    }

    /**
     * Sets the time pickers first, then tries to select the date within the current list. If that
     * fails, it rebuilds the list around today and selects by day offset.
     */
    public void setCalendar(Calendar calendar) {
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        boolean selected = selectDate((int) (calendar.getTimeInMillis() / 1000));
        if (selected == false) {
            // Rebuilds the list around today. The day count below starts from its midnight, the
            // picker tag, as populateDates leaves today 730 days ahead.
            Calendar today = Calendar.getInstance(Locale.getDefault());
            populateDates(today, true);
            // Truncates toward zero. For example, 5 days 2 hours after today's midnight gives 5
            // (index 185), and 3 hours before it gives 0 (today), not 179 as selectDate would
            // give.
            int days = (int) (calendar.getTimeInMillis() / 1000 - (long) datePicker.getTag() / 1000) / 24 / 60 / 60;
            datePicker.setValue(180 + days);
        }
    }

    /**
     * unixTime is in seconds. Zero or a negative value keeps the current moment for the hour and
     * minute, and zero selects the base day.
     */
    public void setSelection(int unixTime, int unityValue) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        if (unixTime > 0) {
            // The 1000L factor widens the value to long before multiplying, so second values
            // beyond the int range of milliseconds don't overflow.
            calendar.setTimeInMillis(unixTime * 1000L);
        }

        setUnity(unityValue);
        // Hour and minute must be read here, before populateDates below truncates this calendar to
        // midnight.
        setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        boolean selected = selectDate(unixTime);
        if (selected == false) {
            // Rebuilds the list with the target day as the base, labelled with its date rather
            // than "today", then selects it at index 180.
            populateDates(calendar, false);
            datePicker.setValue(180);
        }
    }

    /**
     * Fades from transparent to opaque over 300 ms after a 500 ms delay.
     */
    public void showWithAnimation() {
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(300);
            fadeAnimation.setStartOffset(500);
        }

        setVisibility(VISIBLE);
        startAnimation(fadeAnimation);
    }

    public int getDateUnity() {
        // A unit set through setUnity wins over the picker position until onClick clears the tag.
        if (unityPicker.getTag() != null) {
            int unitIndex = (int) unityPicker.getTag();
            return TaskRepository.getInstance().indexToCalendarUnit(unitIndex);

        } else {
            return TaskRepository.getInstance().indexToCalendarUnit(unityPicker.getValue());
        }
    }

    // ================================ 内部方法 ================================

    private void setTime(int hour, int minute) {
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
    }

    private void setUnity(int unity) {
        // Value and tag both get the same index, so getDateUnity returns this unit even if the
        // picker position later changes.
        unityPicker.setValue(TaskRepository.getInstance().calendarUnitToIndex(unity));
        unityPicker.setTag(TaskRepository.getInstance().calendarUnitToIndex(unity));
    }

    /**
     * Returns false when the day lies outside the current list, so the caller can rebuild the
     * list. It reads the date picker tag, so initPickers must already have run.
     */
    private boolean selectDate(int unixTime) {
        if (unixTime == 0) { // 不设置日期
            datePicker.setValue(180);
            return true;
        }

        long baseMills = (long) datePicker.getTag();
        // Counts whole days from the base midnight, rounding down, and adds 180. For example, 2
        // days and 3 hours after the base gives 182, and 3 hours before it gives 179.
        int days = Math.floorDiv(unixTime - (int) (baseMills / 1000), 24 * 60 * 60) + 180;
        // Accepts indices from 0 up to, but not including, the picker's max value. Anything else
        // leaves the picker unchanged.
        if (days >= 0 && days < datePicker.getMaxValue()) {
            datePicker.setValue(days);
            return true;

        } else {
            return false;
        }
    }

    /**
     * weekIndex is a Calendar DAY_OF_WEEK value from 1 to 7. The result is the "today" string, two
     * spaces and the weekday name.
     */
    private String formatTodayLabel(int weekIndex) {
        StringBuilder builder = new StringBuilder(getResources().getString(R.string.home_create_date_today));
        String[] weeks = getResources().getStringArray(R.array.home_create_date_week);
        builder.append("  ").append(weeks[weekIndex - 1]);
        return builder.toString();
    }

    public void setCreateEditorCallback(CreateEditorCallback callback) {
        this.callback = callback;
    }
}
