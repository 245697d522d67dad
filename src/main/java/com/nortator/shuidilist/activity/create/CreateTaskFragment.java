/*
 * Builds the task-creation screen from three stacked layouts (editor, option buttons, date picker)
 * and serves as their shared CreateEditorCallback. The fragment swaps the option bar and the date
 * picker as the user opens, picks or clears a date. onCreateView wires the layouts and offsets
 * them by the POSITION argument. onViewCreated applies the DATE argument, fades the views in and
 * opens the keyboard after a delay. saveTask builds a repeat rule from the chosen unit, creates
 * the task, pushes it to the calendar when permitted, refreshes the widget, returns the task as
 * JSON and finishes. The voice callbacks are empty here, and subclasses override them along with
 * saveTask, animateIn, inflateView and setInitialDate.
 */
package com.nortator.shuidilist.activity.create;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.Calendar;
import java.util.Locale;

public class CreateTaskFragment extends BaseFragment implements CreateEditorCallback {
    /**
     * The layout fields are assigned in onCreateView and read by subclasses, so they are null
     * before the view exists.
     */
    protected CreateViewEditorLayout editorLayout;
    protected CreateViewOptionLayout optionLayout;
    protected CreateViewDateLayout dateLayout;

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View view = inflateView(inflater, parent);

        float density = getResources().getDisplayMetrics().density;
        // The offset is in dp and defaults to 10. For example, at density 3 the editor's top
        // margin is 10*3 = 30 px and base_empty is (10+60)*3 = 210 px tall.
        int offset = getArguments().getInt("shuidi.Extra.POSITION", 10);

        editorLayout = view.findViewById(R.id.base_top);
        editorLayout.setCreateEditorCallback(this);
        editorLayout.setCurrentTag(getArguments().getString("shuidi.Extra.TAG"));
        editorLayout.setTagSuggestions(getActivity(), TaskRepository.getInstance().getAllTags());
        // The margin is set only when the editor sits in a RelativeLayout, because only those
        // params are cast and changed.
        if (editorLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) editorLayout.getLayoutParams()).setMargins(0, (int) (offset * density), 0, 0);
        }

        optionLayout = view.findViewById(R.id.base_center);
        optionLayout.setCreateEditorCallback(this);
        // The option buttons start disabled. They are enabled only once updateOptions reports a
        // non-empty title.
        optionLayout.setButtonsEnabled(false);

        dateLayout = view.findViewById(R.id.base_bottom);
        dateLayout.setCreateEditorCallback(this);
        // The pickers are set up here so that setInitialDate, called from onViewCreated, can
        // already set a timestamp on them.
        dateLayout.initPickers();

        View viewEmpty = view.findViewById(R.id.base_empty);
        if (viewEmpty != null) {
            viewEmpty.getLayoutParams().height = (int) ((offset + 60) * density);
        }

        return view;
    }

    /**
     * Hook for subclasses. CreateUnderstandFragment casts the result to RelativeLayout and adds
     * its voice overlay to it.
     */
    @NonNull
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_create_task_editor, parent, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The DATE argument is in seconds; the default 0 means no preset time.
        setInitialDate(getArguments().getInt("shuidi.Extra.DATE", 0));

        // The keyboard is opened 600 ms later through a main-thread Handler; the editor fade in
        // animateIn starts 500 ms in and runs until 800 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(getActivity(), editorLayout.getEditorFocus());
            }
        }, 600);

        animateIn(view);
    }

    /**
     * Runs the entrance only while base_empty is GONE. base_empty fades over 0–300 ms, the option
     * bar becomes visible when that fade ends, and the editor fades in over 500–800 ms.
     */
    public void animateIn(View view) {
        final View viewEmpty = view.findViewById(R.id.base_empty);
        if (viewEmpty == null || viewEmpty.getVisibility() != View.GONE) {
            return;
        }

        // 下方按钮的渐显
        final AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                optionLayout.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(300);

        viewEmpty.setVisibility(View.VISIBLE);
        viewEmpty.startAnimation(anim);

        // 中间文字的渐显
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setStartOffset(500);
        animation.setDuration(300);

        editorLayout.setVisibility(View.VISIBLE);
        editorLayout.startAnimation(animation);
    }

    /**
     * Takes milliseconds, shows the time and repeat flag in the editor, then refocuses the input
     * with the cursor moved to the end of the text.
     */
    public void setDateTime(long timestamp, boolean repeat) {
        editorLayout.setDateTime(timestamp, repeat);

        EditText editText = editorLayout.getEditorFocus();
        if (editText != null) {
            KeyboardUtils.showSoftInput(getActivity(), editText);
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }
    }

    public void setInitialDate(int timestamp) {
        // Converts seconds to milliseconds for the editor, while the picker keeps seconds with
        // unit 0; e.g. 1700000000 becomes 1700000000000 ms.
        if (timestamp > 0) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeInMillis(timestamp * 1000L);
            setDateTime(calendar.getTimeInMillis(), false);
            dateLayout.setTimestamp(timestamp, 0);
        } else {
            dateLayout.setTimestamp(0, 0);
        }
    }

    @Override
    public void saveTask(String title, String tag, Integer timestamp) {
        // Unit 0 from the picker means no repeat; the same unit and timestamp feed both the rule
        // and the stored task.
        final int calendarUnit = dateLayout.getDateUnity();

        // 保存到数据库
        final TaskRepository repository = TaskRepository.getInstance();
        final String repeatRule = repository.buildRRule(calendarUnit, timestamp);
        final MainTask task = repository.createTaskWithCalendarUnit(title, timestamp,
                repository.getOrCreateTag(tag), calendarUnit, repeatRule);

        // 添加到日历中
        if (AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) && getActivity() != null) {
            CalendarSync.pushTaskToCalendar(getActivity(), task);
        }

        // 更新 Widget
        WidgetUpdater.sendUpdateBroadcast(getActivity());

        // 标记日历更新
        AppPreferences.getInstance().markCalendarChanged();

        // The caller reads the created task back from shuidi.Extra.TASK as JSON.
        final Intent intent = new Intent();
        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
        getActivity().setResult(Activity.RESULT_OK, intent);

        editorLayout.hideKeyboard();
        getActivity().finish();
    }

    @Override
    public void updateOptions(int length) {
        // An empty title leaves the option buttons disabled.
        optionLayout.setButtonsEnabled(length > 0);
    }

    /**
     * Reverse of onPickDate: the editor's date is reset, the picker is hidden and the option bar
     * returns.
     */
    @Override
    public void onDateCleared() {
        EditText editText = editorLayout.resetDate();
        if (editText != null) {
            KeyboardUtils.showSoftInput(getActivity(), editText);
            editText.setSelection(editText.getText().length());
        }

        dateLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeTask() {
        editorLayout.hideKeyboard();
        getActivity().finish();
    }

    @Override
    public void onTagSelected() {
        editorLayout.focusTag();
    }

    @Override
    public void onVoiceStart() {

    }

    @Override
    public void onVoiceCancel() {

    }

    @Override
    public void onVoiceStop() {

    }

    /**
     * The keyboard is hidden and input disabled first; the option bar is swapped for the picker
     * only if the picker is not already visible, so repeated taps do not re-run show().
     */
    @Override
    public void onPickDate() {
        EditText edit = editorLayout.getEditorFocus();
        if (edit != null) {
            KeyboardUtils.hideSoftInput(getActivity(), edit);
        }

        editorLayout.disableInput();

        if (dateLayout.getVisibility() != View.VISIBLE) {
            optionLayout.setVisibility(View.GONE);
            dateLayout.show();
        }
    }

    @Override
    public void onDateSelected(long timestamp, int calendarUnit) {
        setDateTime(timestamp, calendarUnit != 0);

        dateLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTodaySelected() {
        Calendar defaultCal = ApiConfig.getNextHourToday();
        setDateTime(defaultCal.getTimeInMillis(), false);
        dateLayout.setDate(defaultCal);
    }

    @Override
    public void onTomorrowSelected() {
        long timestamp = ApiConfig.getTomorrowMorning();
        setDateTime(timestamp, dateLayout.getDateUnity() != 0);

        Calendar defaultCal = Calendar.getInstance(Locale.getDefault());
        defaultCal.setTimeInMillis(timestamp);
        dateLayout.setDate(defaultCal);
    }
}
