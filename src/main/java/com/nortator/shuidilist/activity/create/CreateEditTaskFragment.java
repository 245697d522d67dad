/*
 * Edits an existing task. setInitialDate reads the task from the fragment arguments as JSON and
 * fills the editor and date picker from it. On save, the method either updates directly or asks
 * through a dialog, depending on whether a reminder time is set and whether the repeat unit or the
 * time changed. Each path that writes goes through TaskRepository, syncs the system calendar when
 * WRITE_CALENDAR is granted, broadcasts a widget update, sets a change flag in AppPreferences,
 * returns the task as JSON in the activity result and finishes the activity. The task field is
 * filled by setInitialDate, which the parent's onViewCreated calls before the user can save, and
 * the Today/Tomorrow overrides read it too.
 */
package com.nortator.shuidilist.activity.create;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.alibaba.fastjson.JSON;
import com.nortator.base.callback.IntListener;
import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.KeyboardUtils;
import com.nortator.shuidilist.ApiConfig;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.d.BooleanHolder;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.dialog.ThreeOptionDialog;
import com.nortator.shuidilist.dialog.TwoOptionDialog;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CreateEditTaskFragment extends CreateUnderstandFragment {
    /**
     * Task being edited, parsed from the shuidi.Extra.TASK argument in setInitialDate; when
     * parsing yields null, setInitialDate falls back to the plain new-task date setup.
     */
    private MainTask task;

    /**
     * Unlike the parent, shows the editor and option bars at once instead of fading the editor in
     * after a delay, and fades base_empty over 300 ms only while it is GONE; the BooleanHolder
     * posted with true here is paired with the false one posted in onDestroyView.
     */
    @Override
    public void animateIn(View view) {
        final View viewEmpty = view.findViewById(R.id.base_empty);

        editorLayout.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.VISIBLE);

        if (viewEmpty.getVisibility() == View.GONE) {
            final AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(300);

            viewEmpty.setVisibility(View.VISIBLE);
            viewEmpty.startAnimation(anim);
        }

        BooleanHolder booleanHolder = new BooleanHolder();
        booleanHolder.setEnabled(true);
        EventBus.getDefault().post(booleanHolder);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BooleanHolder booleanHolder = new BooleanHolder();
        booleanHolder.setEnabled(false);
        EventBus.getDefault().post(booleanHolder);
    }

    @Override
    public void saveTask(final String title, final String tag, final Integer timestamp) {
        // Repeat unit chosen in the date picker, where 0 means no repeat; it is compared with the
        // task's stored unit to choose the branch below.
        final int calendarUnit = dateLayout.getDateUnity();

        // 更新数据库
        final TaskRepository repository = TaskRepository.getInstance();
        // The keyboard is hidden before branching, so it is already gone whether the screen
        // finishes or a dialog is shown.
        KeyboardUtils.hideSoftInput(getActivity(), editorLayout.findViewById(R.id.home_create_editor_input));

        // Branches are tried in order: no reminder time; stored unit 0; same time and same unit;
        // same unit but new time (three-option dialog); changed unit (two-option dialog). For
        // example, a task stored with unit 0 takes the second branch even if the user now picked a
        // repeat unit, and updateTask receives that new unit.
        if (timestamp == null) {
            // 无提醒时间
            repository.updateTask(task, title, null,
                    repository.getOrCreateTag(tag), calendarUnit);

            // 从日历中删除相关配置
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                // Without a time the calendar event is removed rather than updated, so the
                // calendar does not keep a stale reminder.
                CalendarSync.removeTaskFromCalendar(getActivity(), task);
            }

            // 更新 Widget
            WidgetUpdater.sendUpdateBroadcast(getActivity());

            // These direct-update paths set the calendar-changed flag, while the split path in the
            // three-option dialog sets the task-changed flag instead.
            AppPreferences.getInstance().markCalendarChanged();

            final Intent intent = new Intent();
            intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
            // The result carries the same task object that was passed to updateTask, under the key
            // that CreateTaskFragment also uses for its result.
            getActivity().setResult(Activity.RESULT_OK, intent);

            finishEditing();

        } else if (task.getCalendarUnit() == 0) {
            // 单个日历更新
            repository.updateTask(task, title, timestamp,
                    repository.getOrCreateTag(tag), calendarUnit);

            // 添加到日历中
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.updateCalendarEvent(getActivity(), task);
            }

            WidgetUpdater.sendUpdateBroadcast(getActivity());
            AppPreferences.getInstance().markCalendarChanged();

            final Intent intent = new Intent();
            intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
            getActivity().setResult(Activity.RESULT_OK, intent);

            finishEditing();

        } else if (task.getExpire() == timestamp && task.getCalendarUnit() == calendarUnit) {
            repository.updateTask(task, title, timestamp,
                    repository.getOrCreateTag(tag), calendarUnit);

            // 添加到日历中
            if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                CalendarSync.updateCalendarEvent(getActivity(), task);
            }

            WidgetUpdater.sendUpdateBroadcast(getActivity());
            AppPreferences.getInstance().markCalendarChanged();

            final Intent intent = new Intent();
            intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
            getActivity().setResult(Activity.RESULT_OK, intent);

            finishEditing();

        } else if (task.getCalendarUnit() == calendarUnit) {
            // A repeating task whose time changed but whose unit did not: the listener receives
            // -10000 for cancel, -20000 to split off this occurrence, or -30000 to update the
            // whole series.
            ThreeOptionDialog dialog = new ThreeOptionDialog();

            final Resources resources = getResources();
            dialog.setTitle(resources.getString(R.string.repeat_modify_option_title));
            dialog.setTopText(resources.getString(R.string.repeat_modify_option_positive));
            dialog.setCenterText(resources.getString(R.string.repeat_modify_option_negative));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int position) {
                    // 1. 取消
                    if (-10000 == position) {
                        // Cancel closes the screen without writing anything and without calling
                        // setResult.
                        finishEditing();
                        return;
                    }

                    // 2. 向后修改
                    if (-20000 == position) {
                        // 2.1 新建单项任务
                        final MainTask newTask = repository.createSimpleTask(title, timestamp, repository.getOrCreateTag(tag));

                        // 2.2 添加到日历中
                        if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                            CalendarSync.pushTaskToCalendar(getActivity(), newTask);
                        }

                        WidgetUpdater.sendUpdateBroadcast(getActivity());
                        AppPreferences.getInstance().markTaskChanged();

                        // 2.3 设置提醒
                        repository.scheduleTaskAlarm(getActivity(), newTask);

                        // 3.1 后续项设置提醒
                        repository.scheduleTaskAlarm(getActivity(), task);

                        // 3.2 后续项累加
                        repository.advanceRepeatTask(task);

                        // The result carries the original repeating task, not the newly created
                        // single task.
                        final Intent intent = new Intent();
                        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
                        getActivity().setResult(Activity.RESULT_OK, intent);

                        finishEditing();

                        return;
                    }

                    // 3. 直接更新任务
                    if (-30000 == position) {
                        // Update all: rewrites the series with the new time and reschedules its
                        // alarm; the direct-update branches outside the dialogs do not call
                        // scheduleTaskAlarm.
                        repository.updateTask(task, title, timestamp,
                                repository.getOrCreateTag(tag), calendarUnit);

                        // 添加到日历中
                        if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                            CalendarSync.updateCalendarEvent(getActivity(), task);
                        }

                        // 设置提醒
                        repository.scheduleTaskAlarm(getActivity(), task);

                        WidgetUpdater.sendUpdateBroadcast(getActivity());
                        AppPreferences.getInstance().markCalendarChanged();

                        final Intent intent = new Intent();
                        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
                        getActivity().setResult(Activity.RESULT_OK, intent);

                        finishEditing();

                        return;
                    }
                }
            });
            showDialog(dialog);

        } else {
            // 日历形式不一致
            TwoOptionDialog dialog = new TwoOptionDialog();

            final Resources resources = getResources();
            dialog.setTitle(resources.getString(R.string.repeat_modify_option_title));
            dialog.setTopText(resources.getString(R.string.repeat_modify_option_negative));
            dialog.setListener(new IntListener() {
                @Override
                public void onItemSelected(int position) {
                    // After cancel there is no return, but the -20000 check below cannot also
                    // match.
                    if (position == -10000) {
                        // 1. 取消
                        finishEditing();
                    }

                    if (position == -20000) {
                        // 2. 直接更新任务
                        repository.updateTask(task, title, timestamp,
                                repository.getOrCreateTag(tag), calendarUnit);

                        // 添加到日历中
                        if (getActivity() != null && AppInfoUtils.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)) {
                            CalendarSync.updateCalendarEvent(getActivity(), task);
                        }

                        // 设置提醒
                        repository.scheduleTaskAlarm(getActivity(), task);

                        WidgetUpdater.sendUpdateBroadcast(getActivity());
                        AppPreferences.getInstance().markCalendarChanged();

                        final Intent intent = new Intent();
                        intent.putExtra("shuidi.Extra.TASK", JSON.toJSONString(task));
                        getActivity().setResult(Activity.RESULT_OK, intent);

                        finishEditing();
                    }
                }
            });
            showDialog(dialog);
        }
    }

    @Override
    public void setInitialDate(int timestamp) {
        // The task argument is read on every call; the timestamp parameter (the DATE argument, in
        // seconds) is used only when no task is present.
        this.task = JSON.parseObject(getArguments().getString("shuidi.Extra.TASK"), MainTask.class);

        // 解析待编辑的任务
        if (task == null) {
            dateLayout.setTimestamp(timestamp, 0);
            return;
        }

        editorLayout.setTask(task);

        // An expire value of 0 means the task has no reminder, so the picker is cleared and the
        // editor shows no time.
        if (task.getExpire() == 0) {
            dateLayout.setTimestamp(0, 0);
            return;
        }

        // expire is in seconds, so it is multiplied by 1000L to get a long millisecond value, e.g.
        // 1700000000 becomes 1700000000000; the repeat flag follows a nonzero stored unit.
        setDateTime(task.getExpire() * 1000L, task.getCalendarUnit() != 0);
        dateLayout.setTimestamp(task.getExpire(), task.getCalendarUnit());
    }

    @Override
    public void onTodaySelected() {
        // For a task with a repeat type, the Today shortcut keeps the repeat flag true, whereas
        // the parent always passes false.
        if (task != null && task.getRepeatType() != null) {
            Calendar defaultCal = ApiConfig.getNextHourToday();
            setDateTime(defaultCal.getTimeInMillis(), true);
            dateLayout.setDate(defaultCal);
            return;
        }

        super.onTodaySelected();
    }

    @Override
    public void onTomorrowSelected() {
        // Same as the Today override; the parent would derive the flag from the picker's current
        // unit instead.
        if (task != null && task.getRepeatType() != null) {
            long timestamp = ApiConfig.getTomorrowMorning();
            setDateTime(timestamp, true);

            Calendar defaultCal = Calendar.getInstance(Locale.getDefault());
            defaultCal.setTimeInMillis(timestamp);
            dateLayout.setDate(defaultCal);
            return;
        }

        super.onTomorrowSelected();
    }

    /**
     * Shared exit for every save path and for cancel: it finishes the host activity, which returns
     * whatever result was set.
     */
    public void finishEditing() {
        // 关闭编辑界面
        getActivity().finish();
    }
}
