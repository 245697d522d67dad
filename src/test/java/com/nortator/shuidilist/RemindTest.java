/*
 * Robolectric tests that run the reminder flow end to end. A task's alarm is scheduled through
 * TaskRepository and its saved intent is broadcast. That starts RemindingService, which opens
 * RemindingTopActivity, and the tests check its rows, window flags, vibration, sound and delay
 * choices. setUp makes AsyncTask work run inline and records every media source the player is
 * asked about, so the sound chosen can be matched to an asset by its offset. Helpers build the
 * page in one of two ways: through the whole alarm chain (fire, remind), or straight from an
 * intent that carries the task as JSON (wentOff). Persisted results are read back from the
 * database by UUID.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.providers.calendar.CalendarProvider;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.LaunchActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.reminder.RemindDelayDialog;
import com.nortator.shuidilist.reminder.RemindingService;
import com.nortator.shuidilist.reminder.RemindingTopActivity;
import com.nortator.shuidilist.reminder.RemindingUpdateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import layout.CustomWidgetActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders: the alarm, the reminder page, acting on it, rescheduling, and the quick-add notification. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    private final TaskRepository repository = TaskRepository.getInstance();
    /**
     * Each DataSource the MediaPlayer shadow was asked to describe, in order, so index 0 is the
     * first sound the page loaded.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so database and service work has finished
        // before a test asserts on it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sounds are told apart by where they start in the packed assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source the player prepares passes through here, which is how the played list is
        // filled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // MediaInfo reports a 2500 ms duration and no preparation delay, so playback can start
            // without the test advancing the clock.
            return new ShadowMediaPlayer.MediaInfo(2500, 0);
        });
    }

    /**
     * Unix time in seconds plus the given minutes. A negative value gives a past time, for example
     * inMinutes(-1) is sixty seconds ago.
     */
    private static int inMinutes(int minutes) {
        return (int) (System.currentTimeMillis() / 1000L) + minutes * 60;
    }

    private DataSource asset(String name) throws IOException {
        // Builds the same "asset@offset" key that the transform in setUp produces, so it equals a
        // played source only when that source came from the same asset offset.
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(name).getStartOffset());
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        // Returns the shadow's list of scheduled alarms. The tests read index 0 or the last entry,
        // so the order in which alarms were set matters.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static MainTask stored(MainTask task) {
        // Reloads the row by UUID, so assertions see what was persisted and not the in-memory
        // object.
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
    }

    /** The task's alarm goes off: wake receiver, reminder service, and the page it opens. */
    private Intent fire(MainTask task) {
        repository.scheduleTaskAlarm(app, task);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).get(0);
        // The alarm must trigger exactly at the task's expire time, converted from seconds to
        // milliseconds.
        assertEquals(task.getExpire() * 1000L, alarm.triggerAtTime);
        // Delivers the alarm's saved intent as a broadcast instead of advancing the clock to its
        // trigger time.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // Idling lets the wake receiver run, and that receiver is what starts the reminder
        // service.
        shadowOf(getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Runs the service by hand with flags 0 and start id 1. Its start command is what opens
        // the reminder page.
        Robolectric.buildService(RemindingService.class, service).create().startCommand(0, 1);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindingTopActivity.class.getName(), page.getComponent().getClassName());
        return page;
    }

    private static View row(RemindingTopActivity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.base_recycler);
        // RecyclerView creates no child rows until it is measured and laid out. A fixed 480x800
        // area gives room for the first rows, and getChildAt then returns null for an index that
        // was not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(index);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.adapter_title)).getText().toString();
    }

    private RemindingTopActivity remind(MainTask task) {
        // Builds the page from the intent that the alarm chain produced, so the page sees the same
        // extras a real alarm would send.
        return Robolectric.buildActivity(RemindingTopActivity.class, fire(task)).setup().get();
    }

    /** The page as the service opens it for a reminder that went off a moment ago. */
    private RemindingTopActivity wentOff(MainTask task) {
        // Skips the alarm and the service, so it also works for tasks whose time is already past.
        // The task travels as a fastjson string under this extra key.
        Intent intent = new Intent(app, RemindingTopActivity.class)
                .putExtra("com.nortator.shuidi.Reminding.TASK", JSON.toJSONString(task));
        return Robolectric.buildActivity(RemindingTopActivity.class, intent).setup().get();
    }

    private RemindingTopActivity delay(MainTask task, int option) {
        RemindingTopActivity activity = wentOff(task);
        // The delay control on the first row opens RemindDelayDialog. The idle commits the
        // fragment transaction so the dialog exists.
        row(activity, 0).findViewById(R.id.adapter_swipe_delay).performClick();
        shadowOf(getMainLooper()).idle();
        RemindDelayDialog dialog = null;
        // Takes the RemindDelayDialog among the page's fragments. If none was shown, dialog stays
        // null and the click below throws, which fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RemindDelayDialog) dialog = (RemindDelayDialog) fragment;
        }
        // option is a view id inside the dialog. The tests below use dialog_top and dialog_bottom.
        dialog.getDialog().findViewById(option).performClick();
        return activity;
    }

    private static String toast() {
        // Only the most recent toast is read, and its view is cast to a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void anAlarmOpensTheReminderOverTheLockScreenWithVibrationAndSound() throws IOException {
        MainTask task = repository.createSimpleTask("Take pills", inMinutes(30), null);
        RemindingTopActivity activity = remind(task);

        // The page window must carry FLAG_SHOW_WHEN_LOCKED so it appears over the lock screen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertEquals("Take pills", title(row(activity, 0)));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // With default preferences the vibration lasts 3000 ms.
        assertEquals(3000L, shadowOf(vibrator).getMilliseconds());
        // With default preferences the first sound is the default1.mp3 asset.
        assertEquals(asset("default1.mp3"), played.get(0));
        PowerManager.WakeLock wakeLock = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getLatestWakeLock();
        // The wake lock taken for the alarm has been released by the time the page is up.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void manyTimesPlaysTheLongSoundOfTheChosenType() throws IOException {
        // The remind type and the times count together pick the asset, for example "waterdrop"
        // with 5 gives waterdrop5.mp3.
        AppPreferences.getInstance().setRemindType("waterdrop");
        AppPreferences.getInstance().setRemindTimes(5);
        remind(repository.createSimpleTask("Stand up", inMinutes(10), null));
        assertEquals(asset("waterdrop5.mp3"), played.get(0));
    }

    @Test
    public void laterRemindersStackOnTheOpenPage() {
        MainTask first = repository.createSimpleTask("Take pills", inMinutes(30), null);
        // The controller is kept so the second reminder reaches this same activity instance
        // through newIntent.
        ActivityController<RemindingTopActivity> controller =
                Robolectric.buildActivity(RemindingTopActivity.class, fire(first)).setup();
        MainTask second = repository.createSimpleTask("Call back", inMinutes(40), null);
        // fire reads alarm index 0, so the first alarm is cancelled to leave the second task's
        // alarm at that index.
        repository.cancelTaskAlarm(app, first);
        controller.newIntent(fire(second));

        // The newest reminder is placed on top and the earlier one moves to row 1.
        assertEquals("Call back", title(row(controller.get(), 0)));
        assertEquals("Take pills", title(row(controller.get(), 1)));
    }

    @Test
    public void completingAOneOffFinishesItAndClosesThePage() {
        MainTask task = repository.createSimpleTask("Take pills", inMinutes(30), null);
        RemindingTopActivity activity = remind(task);
        // Tapping the row image marks the task complete.
        row(activity, 0).findViewById(R.id.adapter_image).performClick();

        assertTrue(stored(task).isFinished());
        assertTrue(row(activity, 0).findViewById(R.id.adapter_image).isSelected());
        // The page closes itself within 1.5 seconds of completing a one-off task.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completingARepeatStoresAFinishedCopyAndAdvances() {
        // One minute in the past. The page is built with wentOff because an alarm for a past time
        // is not used here.
        int expire = inMinutes(-1);
        MainTask task = repository.createTaskWithCalendarUnit("Stretch", expire, null, 16, repository.buildRRule(16, expire));
        RemindingTopActivity activity = wentOff(task);
        row(activity, 0).findViewById(R.id.adapter_image).performClick();

        // The repeat keeps its UUID and moves forward one day, so an expire E becomes E + 86400.
        assertEquals(expire + 24 * 3600, stored(task).getExpire());
        assertFalse(stored(task).isFinished());
        // Exactly one finished copy is stored, and it keeps the time of the occurrence that was
        // completed.
        List<MainTask> copies = DbUtils.findAllWhere(MainTask.class, "Title=? AND Finished=?", "Stretch", true);
        assertEquals(1, copies.size());
        assertEquals(expire, copies.get(0).getExpire());
        assertTrue(row(activity, 0).findViewById(R.id.adapter_image).isSelected());
    }

    @Test
    public void delayingMovesTheTaskItsAlarmAndItsCalendarEvent() {
        // Registers the calendar provider under the authority "com.android.calendar" so
        // CalendarContract URIs resolve in the test.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        // A single calendar named "Phone" is inserted so the push has a calendar to write the
        // event into.
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        int expire = inMinutes(1);
        MainTask task = repository.createSimpleTask("Take pills", expire, null);
        // The event id is read later from this same task object, so the push must record it on the
        // task it is given.
        CalendarSync.pushTaskToCalendar(app, task);

        // dialog_top adds ten minutes, so inMinutes(1) becomes inMinutes(1) + 600 seconds. The
        // task, its alarm and the event's DTSTART must all move by that amount.
        RemindingTopActivity activity = delay(task, R.id.dialog_top);
        assertEquals(expire + 600, stored(task).getExpire());
        assertEquals((expire + 600) * 1000L, alarms(activity).get(0).triggerAtTime);
        Cursor event = app.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                task.getEventId()), null, null, null, null);
        event.moveToFirst();
        // DTSTART is stored in milliseconds, hence the conversion.
        assertEquals((expire + 600) * 1000L, event.getLong(event.getColumnIndex(CalendarContract.Events.DTSTART)));
        assertEquals(activity.getString(R.string.remind_delay_10minute_done), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void delayingUntilTomorrowKeepsTheClockTime() {
        // Two minutes in the past. dialog_bottom adds a full day, so the clock time stays the
        // same.
        int expire = inMinutes(-2);
        MainTask task = repository.createSimpleTask("Take pills", expire, null);
        RemindingTopActivity activity = delay(task, R.id.dialog_bottom);

        assertEquals(expire + 24 * 3600, stored(task).getExpire());
        assertEquals(activity.getString(R.string.remind_delay_tomorrow_done), toast());
        // After the delay exactly one alarm is scheduled, for the new time.
        assertEquals(1, alarms(activity).size());
    }

    @Test
    public void systemBroadcastsRefreshRepeatsAndSetTheDaysAlarms() {
        // 24 * 60 - 30 minutes ago is 23.5 hours ago, so one daily step lands thirty minutes in
        // the future.
        int yesterday = inMinutes(-24 * 60 + 30);
        MainTask repeat = repository.createTaskWithCalendarUnit("Stretch", yesterday, null, 16,
                repository.buildRRule(16, yesterday));
        // The repeat is finished first, so the date change has to reopen it as well as advance it.
        repository.finishTask(repeat);
        MainTask later = repository.createSimpleTask("Soon", inMinutes(60), null);

        // On a date change the finished repeat is reopened and advanced one day. The last alarm
        // set is the later task's, and the task-changed flag is not raised.
        new RemindingUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_DATE_CHANGED));
        assertFalse(stored(repeat).isFinished());
        assertEquals(yesterday + 24 * 3600, stored(repeat).getExpire());
        assertEquals(later.getExpire() * 1000L, alarms(app).get(alarms(app).size() - 1).triggerAtTime);
        assertFalse(AppPreferences.getInstance().consumeTaskChanged());

        // Boot schedules both tasks, giving two alarms, and does raise the task-changed flag.
        new RemindingUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms(app).size());
        assertTrue(AppPreferences.getInstance().consumeTaskChanged());
    }

    @Test
    public void theStartShowsTheQuickAddNotificationOnlyWhileItsSwitchIsOn() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Launching starts RemindingService. Running that service posts notification 101 on the
        // "shuidi101" channel.
        Robolectric.buildService(RemindingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("shuidi101", shadowOf(notifications).getNotification(101).getChannelId());

        // With the notification switch off, launching starts no service and no notification
        // appears.
        AppPreferences.getInstance().setPreferNotificationState(false);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void theQuickAddNotificationOpensTheTextAndVoiceEditors() {
        // Starting the service with the notification action posts the quick-add notification
        // directly, without launching the app.
        Robolectric.buildService(RemindingService.class,
                new Intent(app, RemindingService.class).setAction("com.nortator.shuidi.Reminder.NOTIFICATION"))
                .create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101);
        assertEquals("shuidi101", notification.getChannelId());
        // The notification is ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Action 0 opens the text editor and action 1 the voice recorder. The choice travels in
        // the "widget.Custom.ACTION" extra to CustomWidgetActivity.
        Intent text = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent voice = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(CustomWidgetActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("widget.Action.EDITOR", text.getStringExtra("widget.Custom.ACTION"));
        assertEquals("widget.Action.RECORD", voice.getStringExtra("widget.Custom.ACTION"));
        // Android treats PendingIntents with matching intents and request codes as the same token,
        // and the two actions must differ so each one opens its own editor.
        assertNotEquals(notification.actions[0].actionIntent, notification.actions[1].actionIntent);
    }
}
