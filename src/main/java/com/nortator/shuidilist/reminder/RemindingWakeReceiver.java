/*
 * Receives the alarm broadcast carrying a task as JSON and forwards it to RemindingService with
 * the SHOW action under a wake lock. RemindingService releases that lock after launching the
 * reminder page.
 */
package com.nortator.shuidilist.reminder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.nortator.base.util.LogUtils;

/**
 * Receives the task reminder alarm.
 *
 */
public class RemindingWakeReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String jsonData = intent.getStringExtra("com.nortator.shuidi.Task.DATA");
        if (LogUtils.isDebug()) {
            LogUtils.log("reminder receive : " + jsonData);
        }
        // An alarm without task data starts nothing, so no wake lock is taken.
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }
        Intent serviceIntent = new Intent(context, RemindingService.class);
        serviceIntent.setAction("com.nortator.shuidi.Reminder.SHOW");
        serviceIntent.putExtra("com.nortator.shuidi.Reminder.TASK", jsonData);
        startWakefulService(context, serviceIntent);
    }

}
