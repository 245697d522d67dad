/*
 * Keeps the home screen alive when Back is pressed, frees the reminder helper when the activity is
 * destroyed, and on resume logs a dated start event for a logged-in user whose app start is not
 * yet recorded.
 */
package com.nortator.shuidilist.home;

import android.os.Bundle;

import com.nortator.base.util.ReminderHelper;
import com.nortator.shuidilist.launch.AppState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 描述：入口页面
 */
public class HomeActivity extends HomeLabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        ReminderHelper.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Moving the whole task to the background instead of finishing keeps this activity and its
        // loaded list alive for the next return.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppState.getInstance().isLoggedIn() && !AppState.getInstance().isStartRecorded()) {
            recordAppStart();
        }
    }

    private void recordAppStart() {
        // The event key is the calendar day only, formatted as year-month-day in the default
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = format.format(new Date(System.currentTimeMillis()));
        AppState.getInstance().recordEvent(date, "startapp");
    }
}
