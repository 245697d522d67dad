/*
 * Drives a task reminder through four intent actions: SHOW posts a notification for a task passed
 * as JSON and starts vibration and sound, COMPLETE and SNOOZE arrive from that notification's
 * buttons carrying the same JSON, and FINISH only silences the alert. Each handler parses the task
 * from its own intent, so no task is kept between calls; vibrator and notificationManager are the
 * only shared state. On Android 10 and later the reminder is raised as a foreground notification
 * with a full-screen intent, while older versions start the reminder activity directly.
 * stopReminder runs before completing or snoozing and on destroy.
 */
package com.nortator.shuidilist.reminder.handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import lib.core.base.util.PermissionUtils;
import lib.core.base.util.SettingsManager;
import lib.core.base.util.SoundPlayer;
import lib.core.app.calendar.CalendarEvents;
import lib.core.app.data.task.TaskRepository;
import lib.core.app.sync.DataSync;

import com.alibaba.fastjson.JSON;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.reminder.RemindingTopActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class RemindingService extends Service {

    /**
     * Assigned only in startVibrating and null until then, so stopReminder checks it first.
     */
    public Vibrator vibrator;

    /**
     * Refreshed on each start with a non-null intent, before dispatch, because startVibrating
     * reads it right after showReminder.
     */
    public NotificationManager notificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the service also cancels any running vibration, sound and foreground state.
        stopReminder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if ("com.nortator.shuidi.Reminder.SHOW".equals(action)) {
                showReminder(intent);
                startVibrating();
            } else if ("com.nortator.shuidilist.reminder.handlers.action.COMPLETE".equals(action)) {
                completeTaskFromIntent(intent);
            } else if ("com.nortator.shuidilist.reminder.handlers.action.SNOOZE".equals(action)) {
                openSnoozeActivity(intent);
            } else if ("com.nortator.shuidilist.reminder.handlers.action.FINISH".equals(action)) {
                stopReminder();
            }
        }
        // START_NOT_STICKY means a killed service is not recreated just to replay an old reminder.
        return Service.START_NOT_STICKY;
    }

    public void showReminder(Intent intent) {
        String json = intent.getStringExtra("shuidi.Extra.TASK");
        MainTask task = JSON.parseObject(json, MainTask.class);

        Intent activityIntent = new Intent(this, RemindingTopActivity.class);
        activityIntent.putExtra("shuidi.Extra.TASK", json);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random request code gives each reminder its own PendingIntent, so a later reminder
        // cannot overwrite the task JSON of an earlier one.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                this,
                UUID.randomUUID().hashCode(),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent completeIntent = new Intent(this, RemindingService.class);
        completeIntent.setAction("com.nortator.shuidilist.reminder.handlers.action.COMPLETE");
        completeIntent.putExtra("shuidi.Extra.TASK", json);
        PendingIntent completePendingIntent = PendingIntent.getService(this, UUID.randomUUID().hashCode(), completeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action completeAction = new NotificationCompat.Action.Builder(
                2131165386,
                getString(2131624025),
                completePendingIntent).build();

        Intent snoozeIntent = new Intent(this, RemindingService.class);
        snoozeIntent.setAction("com.nortator.shuidilist.reminder.handlers.action.SNOOZE");
        snoozeIntent.putExtra("shuidi.Extra.TASK", json);
        PendingIntent snoozePendingIntent = PendingIntent.getService(this, UUID.randomUUID().hashCode(), snoozeIntent, 0);
        NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
                2131165386,
                getString(2131624525),
                snoozePendingIntent).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "shuidi102");
        // Expire is in seconds and the formatter wants milliseconds; an expire of 90 becomes
        // 90000. The long literal keeps the multiplication in long arithmetic.
        long time = task.getExpire() * 1000L;
        String timeText = (new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())).format(time);
        builder.setContentTitle(task.getTitle())
                .setContentText(timeText)
                .setSmallIcon(2131165343)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165272))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // The first posting uses the task hash as id and disappears after 3000 ms.
        builder.setTimeoutAfter(3000L);
        notificationManager.notify(task.hashCode(), builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The foreground posting stays until the reminder is handled, without the 3 s timeout.
            builder.setTimeoutAfter(0)
                    .setFullScreenIntent(activityPendingIntent, true)
                    .setContentIntent(activityPendingIntent)
                    .addAction(completeAction)
                    .addAction(snoozeAction);
            // 先停掉前面启动的 foreground
            stopForeground(true);
            // Reusing task.hashCode() as the id makes this foreground posting replace the timed
            // one posted above.
            startForeground(task.hashCode(), builder.build());
        } else {
            // Below Android 10 the activity is started directly, and the notification keeps
            // neither the buttons nor the content intent, only title and time.
            startActivity(activityIntent);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final void startVibrating() {
        // Vibration and sound play only on Android 6.0 and later, and only while the interruption
        // filter is ALL, so Do Not Disturb silences them both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL)) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The 3000 ms one-shot vibration matches the 3 s notification timeout.
                vibrator.vibrate(VibrationEffect.createOneShot(3000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(3000);
            }

            // Sound id and vibrate flag come from user settings and go to SoundPlayer.
            int sound = SettingsManager.getInstance().getReminderSound();
            boolean vibrate = SettingsManager.getInstance().isReminderVibrate();

            Context context = this;
            SoundPlayer.getInstance().play(context, sound, vibrate);
        }
    }

    public final void stopReminder() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        SoundPlayer.stop();
        // Foreground is stopped only on Android 10 and later, the only versions where showReminder
        // starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopForeground(true);
        }
    }

    public final void completeTaskFromIntent(Intent intent) {
        stopReminder();
        String json = intent.getStringExtra("shuidi.Extra.TASK");
        MainTask task = JSON.parseObject(json, MainTask.class);
        processTask(task);
    }

    /**
     * Sync is requested and data marked changed before branching, so both paths are synced. A task
     * that is already finished is restored instead, with its calendar event added back when
     * calendar write permission is granted.
     */
    public void processTask(MainTask task) {
        DataSync.requestSync(this);
        SettingsManager.getInstance().markDataChanged();
        if (task.isFinished()) {
            TaskRepository.getInstance().restoreTask(task);
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                CalendarEvents.addEvent(this, task);
            }
        } else {
            // The completion sound plays only for tasks being finished now, not for restores.
            if (SettingsManager.getInstance().isCompletionSoundEnabled()) {
                SoundPlayer.getInstance().play(this, 1, SettingsManager.getInstance().isCompletionVibrate());
            }
            if (!TextUtils.isEmpty(task.getRepeatType())) {
                // The current occurrence is completed before the next one is created from the same
                // task.
                TaskRepository.getInstance().completeRepeatTask(task);
                TaskRepository.getInstance().createNextRepeatTask(task);
            } else {
                // 一次性任务
                TaskRepository.getInstance().completeTask(task);

                // Only one-time tasks with a positive event id and calendar write permission have
                // their calendar event deleted.
                if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR) && task.getEventId() > 0) {
                    CalendarEvents.deleteEvent(this, task);
                }
            }
        }
    }

    public final void openSnoozeActivity(Intent intent) {
        stopReminder();
        String json = intent.getStringExtra("shuidi.Extra.TASK");

        Intent snoozeIntent = new Intent(this, RemindingTopActivity.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TASK clears any task that
        // activity already has, so snoozing opens fresh with the SNOOZE action and the task JSON.
        snoozeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        snoozeIntent.setAction("com.nortator.shuidilist.reminder.handlers.action.SNOOZE");
        snoozeIntent.putExtra("shuidi.Extra.TASK", json);
        startActivity(snoozeIntent);
    }
}
