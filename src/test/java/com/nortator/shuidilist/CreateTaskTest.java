package com.nortator.shuidilist;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.android.providers.calendar.CalendarProvider;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.create.CreateMainTaskActivity;
import com.nortator.shuidilist.database.index.MainTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The task editor: create, date and repeat, voice, edit. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private CreateMainTaskActivity start(Intent intent) {
        CreateMainTaskActivity activity = Robolectric.buildActivity(CreateMainTaskActivity.class,
                intent.setClass(app, CreateMainTaskActivity.class)).setup().get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    private static List<MainTask> tasks() {
        return DbUtils.findAll(MainTask.class);
    }

    @Test
    public void plusCreatesTaggedTaskForTodayAndReturnsIt() {
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        CreateMainTaskActivity activity = start(new Intent());

        type(activity, R.id.home_create_editor_input, "Buy milk");
        click(activity, R.id.home_create_menu_tag);
        type(activity, R.id.home_create_editor_auto, "#shop");
        click(activity, R.id.home_create_menu_today);
        click(activity, R.id.base_enable);

        MainTask task = tasks().get(0);
        assertEquals("Buy milk", task.getTitle());
        assertEquals("#shop", task.getTagName());
        assertEquals(ApiConfig.getNextMorningTime().getTimeInMillis() / 1000L, task.getExpire());
        assertTrue(task.getEventId() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MainTask returned = JSON.parseObject(shadowOf(activity).getResultIntent().getStringExtra("shuidi.Extra.TASK"), MainTask.class);
        assertEquals(task.getUuid(), returned.getUuid());
        assertEquals("widget.Action.UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(activity.isFinishing());
    }
}
