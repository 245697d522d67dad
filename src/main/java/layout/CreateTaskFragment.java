/*
 * Runs a task-creation screen built from three stacked custom layouts: an editor, an option bar
 * and a date picker. Each layout reports back through the CreateEditorCallback methods here.
 * onCreateView finds and wires the layouts using the fragment arguments. onViewCreated then seeds
 * the date, fades the views in and opens the keyboard after a delay. The option bar and date
 * picker swap visibility as a date is picked or cleared, and saveTask stores the task, updates
 * calendar, widgets and alarm, and closes the activity.
 */
package layout;

import android.Manifest;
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

import com.nortator.base.callback.AnimationEndListener;
import com.nortator.base.dialog.BaseFragment;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.create.CreateEditorCallback;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.Calendar;
import java.util.Locale;

public class CreateTaskFragment extends BaseFragment implements View.OnClickListener, CreateEditorCallback {

    /**
     * Set in onCreateView; every callback and animation method here dereferences them, so none of
     * those may run before the view exists.
     */
    protected CreateViewEditorLayout editorLayout;
    protected CreateViewOptionLayout optionLayout;
    protected CreateViewDateLayout dateLayout;

    /**
     * Only base_enable gets this fragment as its click listener, so it is the only id onClick has
     * to handle.
     */
    public View inflateEditorView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.widget_custom_layout_editor, container, false);
        view.findViewById(R.id.base_enable).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date argument is in seconds since the epoch; an absent or 0 value leaves the picker
        // at its empty selection (see applyDate).
        applyDate(getArguments().getInt("shuidi.Extra.DATE", 0));

        // The keyboard opens 600 ms later, after the editor's fade has begun at its 500 ms offset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(getActivity(), editorLayout.getEditorFocus());
            }
        }, 600L);

        animateViewsIn(view);
        editorLayout.setEditorMode(R.drawable.ic_widget_complete);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.base_enable) {
            editorLayout.submitInput();
        }
    }

    @Override
    public void saveTask(String content, String tag, Integer dueTime) {
        // The chosen repeat unit drives both the recurrence rule and the stored task; elsewhere in
        // this fragment a unit of 0 is treated as no repeat.
        int calendarUnit = dateLayout.getDateUnity();

        TaskRepository repository = TaskRepository.getInstance();
        String rrule = repository.buildRRule(calendarUnit, dueTime);
        MainTask addedTask = repository.createTaskWithCalendarUnit(content, dueTime, repository.getOrCreateTag(tag), calendarUnit, rrule);
        // Calendar sync runs only when WRITE_CALENDAR is granted; the task is stored either way.
        if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
            CalendarSync.pushTaskToCalendar(getActivity(), addedTask);
        }
        // Once the task exists, widgets are refreshed, its alarm is scheduled and task and
        // calendar data are marked changed before the activity closes.
        WidgetUpdater.sendUpdateBroadcast(getActivity());
        repository.scheduleTaskAlarm(getActivity(), addedTask);
        showToast(getResources().getString(R.string.setting_prefer_success));
        AppPreferences.getInstanceWithContext(getActivity()).markTaskChanged();
        AppPreferences.getInstanceWithContext(getActivity()).markCalendarChanged();
        getActivity().finish();
    }

    @Override
    public void updateOptions(int length) {
        // Options stay disabled while the editor is empty: typing one character passes length 1
        // and enables them, and deleting it passes 0 and disables them again.
        optionLayout.setOptionsEnabled(length > 0);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateEditorView(inflater, container);
        float density = getResources().getDisplayMetrics().density;
        // POSITION is a top offset in dp, default 10, converted to pixels with the screen density
        // below.
        int startMargin = getArguments().getInt("shuidi.Extra.POSITION", 10);

        editorLayout = view.findViewById(R.id.base_top);
        editorLayout.setCreateEditorCallback(this);
        editorLayout.setCurrentTag(getArguments().getString("shuidi.Extra.TAG"));
        editorLayout.setTags(getActivity(), TaskRepository.getInstance().getAllTags());
        // The margin is applied only when the editor sits in a RelativeLayout; POSITION 10 at
        // density 2.0 gives a 20 px top margin.
        if (editorLayout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) editorLayout.getLayoutParams()).setMargins(0, (int) (startMargin * density), 0, 0);
        }

        optionLayout = view.findViewById(R.id.base_center);
        optionLayout.setCreateEditorCallback(this);
        // Starts disabled to match the empty editor; updateOptions enables it once text is
        // entered.
        optionLayout.setOptionsEnabled(false);

        dateLayout = view.findViewById(R.id.base_bottom);
        dateLayout.setCreateEditorCallback(this);
        dateLayout.initPickers();

        View emptyView = view.findViewById(R.id.base_empty);
        if (emptyView != null) {
            // The spacer is 60 dp taller than the offset: with the default 10 and density 2.0 it
            // is (10 + 60) * 2 = 140 px.
            emptyView.getLayoutParams().height = (int) ((startMargin + 60) * density);
        }
        return view;
    }

    public void animateViewsIn(View view) {
        View emptyView = view.findViewById(R.id.base_empty);

        // Runs only while the spacer is still GONE, so a call after it has become VISIBLE does
        // nothing.
        if (emptyView != null && emptyView.getVisibility() == View.GONE) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            // The option bar appears only when the 300 ms spacer fade ends.
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    optionLayout.setVisibility(View.VISIBLE);
                }
            });
            animation.setDuration(300);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.startAnimation(animation);

            AlphaAnimation editorAnimation = new AlphaAnimation(0, 1);
            // The editor fade waits 500 ms, so it begins 200 ms after the spacer's 300 ms fade has
            // finished, then runs another 300 ms.
            editorAnimation.setStartOffset(500);
            editorAnimation.setDuration(300);
            editorLayout.setVisibility(View.VISIBLE);
            editorLayout.startAnimation(editorAnimation);
        }
    }

    /**
     * Shows the chosen time in the editor, opens the keyboard and puts the caret at the end of the
     * text; repeat marks the displayed time as recurring.
     */
    public void setTimeAndFocus(long taskTime, boolean repeat) {
        editorLayout.setTimeDisplay(taskTime, repeat);
        EditText editView = editorLayout.getEditorFocus();

        if (editView != null) {
            KeyboardUtils.showSoftInput(getActivity(), editView);
            editView.requestFocus();
            editView.setSelection(editView.getText().length());
        }
    }

    public void applyDate(int date) {
        if (date > 0) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // 1000L makes the multiply long; an int multiply would overflow for any present-day
            // seconds value.
            calendar.setTimeInMillis(date * 1000L);
            setTimeAndFocus(calendar.getTimeInMillis(), false);
            // The picker takes the same seconds value; the else branch resets it with 0.
            dateLayout.setSelection(date, 0);
        } else {
            dateLayout.setSelection(0, 0);
        }
    }

    @Override
    public void onDateCleared() {
        // clearInput returns the field that held focus, or null, which decides whether the
        // keyboard is reopened.
        EditText oldFocus = editorLayout.clearInput();

        if (oldFocus != null) {
            KeyboardUtils.showSoftInput(getActivity(), oldFocus);
            oldFocus.setSelection(oldFocus.getText().length());
        }

        // Clearing the date returns to the option bar, the reverse of onPickDate.
        dateLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVoiceStart() {
        //Not need to be implemented.
    }

    @Override
    public void onVoiceCancel() {
        //Not need to be implemented.
    }

    @Override
    public void onVoiceStop() {
        //Not need to be implemented.
    }

    @Override
    public void closeTask() {
        getActivity().finish();
    }

    @Override
    public void onTagSelected() {
        editorLayout.showTagInput();
    }

    @Override
    public void onPickDate() {
        // The keyboard is hidden and editor inputs are disabled before the picker opens; the
        // picker animates in only when not already visible, so repeated taps do not restart it.
        EditText editText = editorLayout.getEditorFocus();
        if (null != editText) {
            KeyboardUtils.hideSoftInput(getActivity(), editText);
        }
        editorLayout.disableInputs();
        if (dateLayout.getVisibility() != View.VISIBLE) {
            optionLayout.setVisibility(View.GONE);
            dateLayout.showWithAnimation();
        }
    }

    @Override
    public void onDateSelected(long timeInMillis, int calendarUnit) {
        // A nonzero unit means a repeating choice and is shown that way in the editor; the picker
        // closes and the option bar returns.
        setTimeAndFocus(timeInMillis, calendarUnit != 0);
        dateLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTodaySelected() {
        // Unlike the tomorrow path, today always displays as non-repeating, and the picker
        // receives the same Calendar instance.
        Calendar calendar = ApiConfig.getNextHourToday();
        setTimeAndFocus(calendar.getTimeInMillis(), false);
        dateLayout.setCalendar(calendar);
    }

    @Override
    public void onTomorrowSelected() {
        long nextReminderTime = ApiConfig.getTomorrowMorning();
        // The repeat flag follows the unit the picker already holds; the Calendar below is rebuilt
        // from the same millis so the picker shows the same moment.
        setTimeAndFocus(nextReminderTime, dateLayout.getDateUnity() != 0);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(nextReminderTime);
        dateLayout.setCalendar(calendar);
    }
}
