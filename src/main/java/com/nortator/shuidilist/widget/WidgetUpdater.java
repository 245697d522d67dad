/*
 * Asks the app widget provider to refresh by sending it an explicit broadcast with the action
 * widget.Action.UPDATE.
 */
package com.nortator.shuidilist.widget;

import android.content.Context;
import android.content.Intent;

import layout.CustomAppWidgetProvider;

public class WidgetUpdater {

    /**
     * 发送数据更新消息
     */
    public static void sendUpdateBroadcast(Context context) {
        try {
            Intent updateIntent = new Intent(context,
                    CustomAppWidgetProvider.class);
            updateIntent
                    .setAction("widget.Action.UPDATE");
            // Any exception is only printed, so a failed send never reaches the caller.
            context.sendBroadcast(updateIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
