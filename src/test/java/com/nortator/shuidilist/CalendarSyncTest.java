/*
 * Tests CalendarSync in both directions against a calendar content provider registered under the
 * "com.android.calendar" authority, together with the flows that start a sync: the launch screen,
 * a lab page's permission prompt and the provider-changed broadcast. A task keeps the id of its
 * linked event in eventId. A push writes its title, tag as description, start and a one-hour end
 * in milliseconds, the default time zone, an optional rule and a reminder. Imports and the
 * receiver map events back into tasks. Calendar permissions are granted per test through grant,
 * and the tests without them check that nothing is written.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import android.support.v4.app.Fragment;

import com.android.providers.calendar.CalendarProvider;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.activity.LaunchActivity;
import com.nortator.shuidilist.activity.calendar.CalendarAuthorizationDialog;
import com.nortator.shuidilist.activity.setting.ProfileFunctionActivity;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.reminder.RemindingUpdateReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two-way sync with the system calendar, on the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    /**
     * One hour in seconds; task times are in seconds and the provider stores milliseconds, hence
     * the multiplications by 1000.
     */
    private static final long HOUR = 3600L;
    private final TaskRepository repository = TaskRepository.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider must be registered before anything queries the calendar authority,
        // including the insert below.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's own calendar, as on a phone.
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        // Inserted first, so the app's own calendar created later by a push gets an id above this
        // one, as the push test asserts with greater than 1.
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Now plus that many hours, in seconds. Negative values give past times, for example
     * inHours(-72) is three days ago.
     */
    private static int inHours(long hours) {
        return (int) (System.currentTimeMillis() / 1000L + hours * HOUR);
    }

    private Cursor event(long id) {
        Cursor cursor = app.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null, null, null);
        // Returns a cursor on the first row, or null when no event has that id, which is how a
        // removed event is detected.
        return cursor.moveToFirst() ? cursor : null;
    }

    private static String text(Cursor cursor, String column) {
        // Reads any column as a string, so numeric columns such as DTSTART are compared as their
        // decimal text.
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private long appCalendarId() {
        return CalendarSync.findCalendarId(app, "shuidi_calendar");
    }

    /**
     * Inserts an event straight into the app's calendar, the way another app would. The start is
     * given in milliseconds, no end is set, and a null rrule makes it a single event.
     */
    private long addEvent(String title, long startSeconds, String rrule) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, appCalendarId());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, startSeconds * 1000L);
        values.put(CalendarContract.Events.RRULE, rrule);
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    private static MainTask stored(String title) {
        // Returns the first task with that title, so each test keeps its titles unique.
        return DbUtils.findFirst(MainTask.class, "Title=?", new Object[]{title});
    }

    private void providerChanged() {
        // Calls the receiver directly with the provider-changed action and the calendar URI, as
        // the system broadcast would deliver it after an outside edit.
        new RemindingUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED,
                Uri.parse("content://com.android.calendar")));
    }

    @Test
    public void aTaskIsPushedToTheAppsOwnCalendarUpdatedAndRemoved() {
        grant();
        MainTask task = repository.createSimpleTask("Dentist", inHours(5), repository.getOrCreateTag("#health"));
        CalendarSync.pushTaskToCalendar(app, task);

        // The app's calendar exists only after the first push, which created it.
        assertTrue(appCalendarId() > 1);
        assertTrue(stored("Dentist").getEventId() > 0);
        Cursor cursor = event(task.getEventId());
        assertEquals("Dentist", text(cursor, CalendarContract.Events.TITLE));
        assertEquals("#health", text(cursor, CalendarContract.Events.DESCRIPTION));
        assertEquals(String.valueOf(appCalendarId()), text(cursor, CalendarContract.Events.CALENDAR_ID));
        // For a start of E seconds, DTSTART is E*1000 and DTEND is E*1000 + 3,600,000: the event
        // always lasts one hour.
        long start = task.getExpire() * 1000L;
        assertEquals(String.valueOf(start), text(cursor, CalendarContract.Events.DTSTART));
        assertEquals(String.valueOf(start + HOUR * 1000L), text(cursor, CalendarContract.Events.DTEND));
        assertEquals(TimeZone.getDefault().getID(), text(cursor, CalendarContract.Events.EVENT_TIMEZONE));
        Cursor reminder = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null,
                "event_id=?", new String[]{String.valueOf(task.getEventId())}, null);
        assertTrue(reminder.moveToFirst());
        // A single reminder row is linked to the event, set at one minute.
        assertEquals("1", text(reminder, CalendarContract.Reminders.MINUTES));

        task.setTitle("Dentist at nine");
        task.setExpire(task.getExpire() + (int) HOUR);
        // The title changes and the start moves one hour later; the event keeps its id, and its
        // end moves with the start so it still lasts one hour.
        CalendarSync.updateCalendarEvent(app, task);
        cursor = event(task.getEventId());
        assertEquals("Dentist at nine", text(cursor, CalendarContract.Events.TITLE));
        assertEquals(String.valueOf(task.getExpire() * 1000L), text(cursor, CalendarContract.Events.DTSTART));
        assertEquals(String.valueOf((task.getExpire() + HOUR) * 1000L), text(cursor, CalendarContract.Events.DTEND));

        CalendarSync.removeTaskFromCalendar(app, task);
        // Removal deletes the event row, so looking it up by the old id returns nothing.
        assertNull(event(task.getEventId()));
    }

    @Test
    public void aRepeatingTasksRuleIsWrittenToItsEvent() {
        grant();
        int expire = inHours(24);
        // The repeat type 8192 and its rule from buildRRule are stored on the task; the pushed
        // event must carry that rule without the "RRULE:" prefix, and here it is a weekly rule
        // with BYDAY.
        MainTask task = repository.createTaskWithCalendarUnit("Gym", expire, null, 8192,
                repository.buildRRule(8192, expire));
        CalendarSync.pushTaskToCalendar(app, task);

        String rule = text(event(task.getEventId()), CalendarContract.Events.RRULE);
        assertEquals(task.getRepeatType().replace("RRULE:", ""), rule);
        assertTrue(rule.startsWith("FREQ=WEEKLY;BYDAY="));
    }

    @Test
    public void withoutCalendarPermissionNothingIsPushed() {
        MainTask task = repository.createSimpleTask("Dentist", inHours(5), null);
        CalendarSync.pushTaskToCalendar(app, task);

        // Without the permission the task is not linked (eventId stays 0) and the provider holds
        // no events at all.
        assertEquals(0, stored("Dentist").getEventId());
        Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(0, events.getCount());
    }

    @Test
    public void theFirstLaunchSyncWaitsForCalendarAccess() {
        AppPreferences.getInstance().consumeFirstRun();
        repository.createSimpleTask("Dentist", inHours(5), null);
        // With the first calendar sync marked not done, each launch tries the sync again.
        AppPreferences.getInstance().setFirstSyncWithCalendar(false);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // A launch without access leaves the task unlinked and the flag still set, so a later
        // launch retries.
        assertEquals(0, stored("Dentist").getEventId());
        assertTrue(AppPreferences.getInstance().isFirstSyncWithCalendar());

        grant();
        // An outside event from a day ago; once access is granted, the second launch both pushes
        // the task and imports this event, linking it by its id, then records the sync as done.
        long conference = addEvent("Conference", inHours(-24), null);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(stored("Dentist").getEventId() > 0);
        assertEquals(conference, stored("Conference").getEventId());
        assertFalse(AppPreferences.getInstance().isFirstSyncWithCalendar());
    }

    @Test
    public void theLabPageAsksForAccessAndSyncsOnlyOnceItIsGranted() {
        MainTask task = repository.createSimpleTask("Dentist", inHours(5), null);
        // The page is opened with a JSON function description in the task extra.
        Intent intent = new Intent(app, ProfileFunctionActivity.class).putExtra("shuidi.Extra.TASK",
                "{\"fid\":100,\"token\":\"in_funpin_shuidilist_100\",\"name\":\"Calendar\",\"enabled\":1}");
        ProfileFunctionActivity page = Robolectric.buildActivity(ProfileFunctionActivity.class, intent).setup().get();
        // Lets the page post its authorization dialog; confirming it is what issues the permission
        // request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarAuthorizationDialog) {
                ((CalendarAuthorizationDialog) fragment).getDialog().findViewById(R.id.dialog_ensure).performClick();
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(5554, request.requestCode);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A denied result leaves the task unlinked and the first-sync flag set.
        page.onRequestPermissionsResult(5554, request.requestedPermissions, denied);
        assertEquals(0, stored("Dentist").getEventId());
        assertTrue(AppPreferences.getInstance().isFirstSyncWithCalendar());

        // The permission is granted on the application as well as reported in the callback, before
        // the granted result is delivered again with the same request code.
        grant();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        page.onRequestPermissionsResult(5554, request.requestedPermissions, granted);
        assertEquals(task.getTitle(), text(event(stored("Dentist").getEventId()), CalendarContract.Events.TITLE));
        assertFalse(AppPreferences.getInstance().isFirstSyncWithCalendar());
    }

    @Test
    public void recentUnlinkedEventsAreImportedAsCalendarTasks() {
        grant();
        // One event three days ago and one sixty-one days ago; only the recent one is imported.
        long recent = addEvent("Conference", inHours(-24 * 3), null);
        addEvent("Old trip", inHours(-24 * 61), null);
        CalendarSync.importCalendarEvents(app, "shuidi_calendar");
        // Importing a second time must not make a duplicate, because the event is already linked
        // to a task.
        CalendarSync.importCalendarEvents(app, "shuidi_calendar");

        assertEquals(1, DbUtils.findAllWhere(MainTask.class, "Title=?", "Conference").size());
        MainTask task = stored("Conference");
        assertEquals(recent, task.getEventId());
        assertTrue(task.isFromCalendar());
        // Imported tasks are flagged as coming from the calendar and are tagged with the
        // laboratory_calendar string.
        assertEquals(app.getString(R.string.laboratory_calendar), task.getTagName());
        assertNull(stored("Old trip"));
    }

    @Test
    public void providerChangesAreSyncedBackToTasks() {
        grant();
        MainTask pushed = repository.createSimpleTask("Call mum", inHours(2), null);
        CalendarSync.pushTaskToCalendar(app, pushed);
        MainTask renamed = repository.createSimpleTask("Buy milk", inHours(3), null);
        CalendarSync.pushTaskToCalendar(app, renamed);
        // An event added directly, with no linked task, which the provider-change sync is expected
        // to import.
        addEvent("Team lunch", inHours(26), null);

        // Outside the app: one event deleted, one renamed and moved.
        app.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                pushed.getEventId()), null, null);
        ContentValues change = new ContentValues();
        // The rename and the move are written to the same event, so the sync must map both onto
        // the one linked task.
        change.put(CalendarContract.Events.TITLE, "Buy oat milk");
        change.put(CalendarContract.Events.DTSTART, inHours(4) * 1000L);
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                renamed.getEventId()), change, null, null);
        // The receiver then reconciles: a deleted linked event flags its task removed, and a
        // changed event updates its task's title and time.
        providerChanged();

        assertTrue(stored("Call mum").isRemoved());
        MainTask changed = stored("Buy oat milk");
        // The same task, matched by Uuid, now carries the new title, not a newly created task.
        assertEquals(renamed.getUuid(), changed.getUuid());
        // The two-second delta allows for inHours being taken at two different moments.
        assertEquals(inHours(4), changed.getExpire(), 2);
        assertFalse(changed.isRemoved());
        // The unlinked event is imported during the same pass.
        assertTrue(stored("Team lunch").isFromCalendar());
    }
}
