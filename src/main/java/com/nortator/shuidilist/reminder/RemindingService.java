/*
 * Handles two started-service actions. NOTIFICATION posts a persistent notification: tapping it
 * opens the home screen, and it has two actions that open the widget activity for adding a task or
 * recording. SHOW arrives from RemindingWakeReceiver; it wakes the screen, starts
 * RemindingTopActivity with the task JSON, and then completes the wakeful intent. Any other
 * intent, or a null one, just returns START_STICKY.
 */
package com.nortator.shuidilist.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;

import layout.CustomWidgetActivity;

/**
 * Manage the reminder of pushing a task notification.
 *
 */
public class RemindingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, so both checks test for
        // null first and then do nothing.
        if (intent != null && "com.nortator.shuidi.Reminder.NOTIFICATION".equals(intent.getAction())) {
            showNotification();
            return START_STICKY;
        }
        // alarm got, wake the screen, show reminder activity
        if (intent != null && "com.nortator.shuidi.Reminder.SHOW".equals(intent.getAction())) {
            // The screen wake lock is held only while the activity launch is requested. The
            // activity's own window flags then turn the screen on and show it over the lock
            // screen.
            ScreenWakeHelper.getInstance(this).acquire();
            // open a new activity
            Intent showIntent = new Intent(this, RemindingTopActivity.class);
            // Copies the task JSON from the receiver's extra key to the key RemindingTopActivity
            // reads. A missing task makes that activity close at once.
            showIntent.putExtra("com.nortator.shuidi.Reminding.TASK",
                    intent.getStringExtra("com.nortator.shuidi.Reminder.TASK"));
            // NEW_TASK is needed to start an activity from a service context.
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(showIntent);
            ScreenWakeHelper.getInstance(this).release();
            // Releases the wake lock that startWakefulService took in RemindingWakeReceiver.
            // Without this call that lock would stay held.
            RemindingWakeReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    private void showNotification() {
        Intent intent = new Intent(this, HomeIndexMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("wotodo.Extra.NOTIFY", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. The two widget
        // intents differ only in extras, so they use distinct request codes (605 and 618) to keep
        // them from being merged into one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // This builder has no channel id and is used only on the branch below Android 8.0.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        Intent addIntent = new Intent(this, CustomWidgetActivity.class);
        addIntent.putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent addTaskIntent =
                PendingIntent.getActivity(this, 605, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent recordIntent = new Intent(this, CustomWidgetActivity.class);
        recordIntent.putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        recordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent recordTaskIntent =
                PendingIntent.getActivity(this, 618, recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8.0 and above the channel must exist before posting, and the notification is
        // posted as ongoing with id 101. Below 8.0 the same content is shown through
        // startForeground with id -41202, which also runs the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this,"shuidi101")
                    .setOngoing(true)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.reminding_notification_tip))
                    .setSmallIcon(R.mipmap.ic_launcher_small)
                    .setLargeIcon(bm)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(R.drawable.ic_widget_add, getResources().getString(R.string.notification_text_add), addTaskIntent)
                    .addAction(R.drawable.ic_widget_voice,getResources().getString(R.string.notification_voice_add), recordTaskIntent)
                    .build();
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);
            notificationManager.notify(101, notification);
        }else {
            mBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.reminding_notification_tip))
                    .setSmallIcon(R.mipmap.ic_launcher_small)
                    .setLargeIcon(bm)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .addAction(R.drawable.ic_widget_add, getResources().getString(R.string.notification_text_add), addTaskIntent)
                    .addAction(R.drawable.ic_widget_voice,getResources().getString(R.string.notification_voice_add), recordTaskIntent);
            startForeground(-41202, mBuilder.build());
        }
    }

    /**
     * Notification channel config on Android 8.0 and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The channel id shuidi101 must match the id given to the builder in showNotification.
        // Creating a channel that already exists again is allowed by the platform.
        CharSequence name = "backgroundService";
        NotificationChannel mChannel = new NotificationChannel("shuidi101", name,NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setLightColor(Color.BLUE);
        // Private visibility hides the notification content on a secure lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(mChannel);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

}
