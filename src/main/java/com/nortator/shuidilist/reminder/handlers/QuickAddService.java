/*
 * Keeps a quick-add notification on screen while the service is started with the notification
 * action string. Tapping the notification opens the home activity with a notify flag, and its two
 * buttons open the widget activity with an editor or a record action extra. On Android 8.0 and
 * later the notification is bound to the service through startForeground; earlier versions only
 * post it through the notification manager, under the same id.
 */
package com.nortator.shuidilist.reminder.handlers;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.nortator.shuidilist.R;
import com.nortator.shuidilist.activity.home.HomeIndexMainActivity;

import layout.CustomWidgetActivity;

public class QuickAddService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent, so nothing is
        // reposted on such a restart.
        if (intent != null) {

            String action = intent.getAction();
            if ("com.nortator.shuidi.Reminder.NOTIFICATION".equals(action)) {
                // 快速添加常驻通知
                showQuickAddNotification();
            }
        }
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    public final void showQuickAddNotification() {
        Intent resultIntent = new Intent(this, HomeIndexMainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("wotodo.Extra.NOTIFY", true);
        // FLAG_ACTIVITY_CLEAR_TASK is set without FLAG_ACTIVITY_NEW_TASK here, unlike the two
        // button intents below.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent editorIntent = new Intent(this, CustomWidgetActivity.class);
        editorIntent.putExtra("widget.Custom.ACTION", "widget.Action.EDITOR");
        editorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two button intents differ only in extras, which PendingIntent matching ignores, so
        // the distinct request codes 605 and 618 keep them apart; with one code,
        // FLAG_UPDATE_CURRENT would make both buttons carry the last extra written.
        PendingIntent editorPendingIntent = PendingIntent.getActivity(this, 605, editorIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent recorderIntent = new Intent(this, CustomWidgetActivity.class);
        recorderIntent.putExtra("widget.Custom.ACTION", "widget.Action.RECORD");
        recorderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent recorderPendingIntent = PendingIntent.getActivity(this, 618, recorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel(false) keeps the notification after it is tapped, so it stays available
        // for the next quick add.
        Notification notification = new NotificationCompat.Builder(this, "shuidi101")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(2131624393))
                .setSmallIcon(2131165343)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165342))
                .setAutoCancel(false)
                .setContentIntent(resultPendingIntent)
                .addAction(2131165269,
                        getResources().getString(2131624338), editorPendingIntent)
                .addAction(2131165329,
                        getResources().getString(2131624339), recorderPendingIntent)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // FOREGROUND only on 8.0+
            // Both branches use id -41202, so calling this again replaces the notification instead
            // of adding a second one.
            startForeground(-41202, notification);
        } else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.notify(-41202, notification);
        }
    }
}
