/*
 * Handles system broadcasts by first refreshing finished repeat tasks in the background and then
 * acting on the action. A calendar provider change with WRITE_CALENDAR permission syncs the
 * calendar on a background thread. A date change schedules alarms using a time one hour from now.
 * Any other action, or a provider change without that permission, reschedules alarms for now and
 * marks tasks as changed.
 */
package com.nortator.shuidilist.reminder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nortator.base.util.AppInfoUtils;
import com.nortator.base.util.AppPreferences;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.TaskRepository;

import java.util.Calendar;
import java.util.Locale;

/**
 * Reschedules task reminders on system broadcasts.
 *
 */
public class RemindingUpdateReceiver extends BroadcastReceiver {

    /**
     * Runs the repository's repeat refresh off the main thread; its Boolean result is not used.
     */
    public static void refreshReminders() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return TaskRepository.getInstance().refreshFinishedRepeats();
            }
        }.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        refreshReminders();

        // calendar provider changed: sync the calendar if the permission is granted
        String intentAction = intent != null ? intent.getAction() : null;
        // Without calendar permission, a provider change falls through to the full reschedule at
        // the end.
        if (!TextUtils.isEmpty(intentAction) && intentAction.equals(Intent.ACTION_PROVIDER_CHANGED)) {
            if (AppInfoUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
                new AsyncTask<Context, Void, Void>() {
                    @Override
                    protected Void doInBackground(Context... params) {

                        // Uses the application context for the sync rather than the receiver's
                        // context.
                        CalendarSync.syncCalendar(params[0].
                            getApplicationContext(),
                            AppPreferences.getInstance().getCalendarAccountId());

                        return null;
                    }
                }.execute(context);
                return;
            }
        }

        if (!TextUtils.isEmpty(intentAction) && intentAction.equals(Intent.ACTION_DATE_CHANGED)) {
            Calendar copy = Calendar.getInstance(Locale.getDefault());
            // The reference time is one hour ahead, so a broadcast at 00:00 schedules using 01:00
            // of the same day.
            copy.add(Calendar.HOUR_OF_DAY, 1);
            TaskRepository.getInstance().scheduleAlarmsForDay(context, copy);
            return;
        }

        // reset all reminder
        TaskRepository.getInstance().scheduleAlarmsForDay(context, Calendar.getInstance(Locale.getDefault()));
        AppPreferences.getInstance().markTaskChanged();
    }

}
