/*
 * Robolectric tests of TaskRepository against the database the application opens. They cover
 * advancing repeats, skipping and removing, manual order, paging of the finished box and recycle
 * bin, tag rename, merge and delete with widget configs, calendar cleanup, day queries and alarms.
 * Tasks are made through the repository and read back by UUID, so assertions check persisted rows.
 * Fixed dates come from a local-time helper, and times in 2037 stay within int seconds.
 */
package com.nortator.shuidilist;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.android.providers.calendar.CalendarProvider;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.database.index.WidgetConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepoTaskRepositoryTest {

    private final TaskRepository repository = TaskRepository.getInstance();
    private Application app;

    @Before
    public void setUp() {
        // The manifest's Application class has opened the preferences and the database.
        app = RuntimeEnvironment.getApplication();
    }

    private static int seconds(int year, int month, int day, int hour, int minute) {
        // Works in local time. The month argument is 1-based and converted to Calendar's 0-based
        // month, and clear() zeroes seconds and milliseconds so equal arguments always give equal
        // values.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    private MainTask repeating(int unit, int expire) {
        // Every repeat made here has the title "repeat" and the rule that buildRRule derives from
        // its unit and start time.
        return repository.createTaskWithCalendarUnit("repeat", expire, null, unit,
                repository.buildRRule(unit, expire));
    }

    private static MainTask stored(MainTask task) {
        return DbUtils.findFirst(MainTask.class, "Uuid=?", new Object[]{task.getUuid()});
    }

    private static List<String> titles(List<MainTask> tasks) {
        // Reduces a list to its titles so order can be compared with Arrays.asList.
        List<String> titles = new ArrayList<>();
        for (MainTask task : tasks) {
            titles.add(task.getTitle());
        }
        return titles;
    }

    @Test
    public void repeatingTasksAdvanceToTheirNextDate() {
        int start = seconds(2037, 1, 31, 8, 0);
        MainTask daily = repeating(16, start);
        MainTask weekly = repeating(8192, start);
        MainTask monthly = repeating(8, start);
        // The monthly rule keeps the start's day of month, 31, in BYMONTHDAY.
        assertEquals("RRULE:FREQ=MONTHLY;BYMONTHDAY=31", monthly.getRepeatType());
        // Maps a weekly rule back to the same unit used to create the weekly task.
        assertEquals(8192, repository.getCalendarUnitFromRule("FREQ=WEEKLY;BYDAY=SA"));

        repository.advanceRepeatTask(daily);
        repository.advanceRepeatTask(weekly);
        repository.advanceRepeatTask(monthly);
        // From Jan 31 08:00 the daily task moves to Feb 1 and the weekly one to Feb 7, both at
        // 08:00.
        assertEquals(seconds(2037, 2, 1, 8, 0), stored(daily).getExpire());
        assertEquals(seconds(2037, 2, 7, 8, 0), stored(weekly).getExpire());
        // February is short, and the next month goes back to the 31st.
        assertEquals(seconds(2037, 2, 28, 8, 0), stored(monthly).getExpire());
        repository.advanceRepeatTask(monthly);
        // Because the rule keeps day 31, the step after Feb 28 lands on Mar 31 rather than Mar 28.
        assertEquals(seconds(2037, 3, 31, 8, 0), stored(monthly).getExpire());

        // An overdue task moves past now, to the first of its dates still ahead.
        Calendar threeDaysAgo = Calendar.getInstance();
        // Starting three days back, a single advance must skip all past dates and land more than
        // zero and at most 24 hours ahead.
        threeDaysAgo.add(Calendar.DATE, -3);
        MainTask overdue = repeating(16, (int) (threeDaysAgo.getTimeInMillis() / 1000L));
        repository.advanceRepeatTask(overdue);
        long ahead = stored(overdue).getExpire() * 1000L - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 86400000L);
    }

    @Test
    public void skippingOneOccurrenceKeepsTheSeriesAndRemovingEndsIt() {
        int start = seconds(2037, 1, 5, 9, 30);
        MainTask kept = repeating(16, start);
        MainTask removed = repeating(16, start);

        // Skipping returns true and moves the task one day, from Jan 5 to Jan 6 at 09:30. Removing
        // returns false and marks the task removed.
        assertTrue(repository.skipOrRemoveTask(app, kept, true));
        assertFalse(repository.skipOrRemoveTask(app, removed, false));

        assertEquals(seconds(2037, 1, 6, 9, 30), stored(kept).getExpire());
        assertFalse(stored(kept).isRemoved());
        assertTrue(stored(removed).isRemoved());
        // Only the skipped task is still listed, so one "repeat" title appears.
        assertEquals(Arrays.asList("repeat"), titles(repository.getTasksByPosition(30)));
    }

    @Test
    public void reorderMovesTheTaskAndShiftsTheOthers() {
        // An expire of 0 means the task has no time, so these tasks get no alarm.
        repository.createSimpleTask("a", 0, null);
        repository.createSimpleTask("b", 0, null);
        repository.createSimpleTask("c", 0, null);
        List<MainTask> list = repository.getTasksByPosition(30);
        // The newest task is listed first.
        assertEquals(Arrays.asList("c", "b", "a"), titles(list));

        // Moving index 0 to index 2 puts "c" last and shifts "b" and "a" up by one.
        repository.reorderPosition(list, 0, 2);
        assertEquals(Arrays.asList("b", "a", "c"), titles(repository.getTasksByPosition(30)));

        // A finished task goes below the open ones, and comes back on top when reopened.
        MainTask b = repository.getTasksByPosition(30).get(0);
        // A finished task drops below the open tasks, and reopening returns it to its earlier top
        // slot.
        repository.finishTask(b);
        assertEquals(Arrays.asList("a", "c", "b"), titles(repository.getTasksByPosition(30)));
        repository.reopenTask(b);
        assertEquals(Arrays.asList("b", "a", "c"), titles(repository.getTasksByPosition(30)));
    }

    @Test
    public void finishedBoxAndRecycleBinComeInPagesOfThirty() {
        // Makes t0 to t34 and finishes them all. t0 to t31 are then removed, which leaves 32 in
        // the bin and t32 to t34 in the finished box.
        for (int i = 0; i < 35; i++) {
            MainTask task = repository.createSimpleTask("t" + i, 0, null);
            repository.finishTask(task);
            if (i < 32) {
                repository.removeTask(task);
            }
        }
        // A finished repeat, used to show that repeats stay out of the finished box.
        repository.finishTask(repeating(16, seconds(2037, 1, 5, 9, 30)));

        // Only one-off tasks are in the finished box.
        assertEquals(Arrays.asList("t34", "t33", "t32"), titles(repository.getFirstPageFinishedTasks()));
        // The next page starts after the tasks already shown.
        assertEquals(Arrays.asList("t32"), titles(repository.getFinishedPositionTasks(2)));
        // The first page holds 30 tasks and page 1 adds the remaining 2, giving 32 in all. The
        // oldest, t0, comes last.
        List<MainTask> bin = repository.getFirstPageRemovedTasks();
        bin.addAll(repository.getRemovedTasks(1));
        assertEquals(30, repository.getFirstPageRemovedTasks().size());
        assertEquals(32, bin.size());
        assertEquals("t0", bin.get(31).getTitle());
    }

    @Test
    public void renamingAndDeletingATagCarriesItsTasksAndWidgets() {
        repository.createSimpleTask("write", 0, repository.getOrCreateTag("#work"));
        repository.createSimpleTask("read", 0, repository.getOrCreateTag("#home"));
        // A bare "#" names no tag, so null comes back.
        assertNull(repository.getOrCreateTag("#"));
        WidgetConfig config = new WidgetConfig();
        // A widget config pointing at "#work", so the test can check that a rename is carried to
        // it.
        config.setSelectTag("#work");
        config.save();

        repository.renameTag("#work", "#office");
        assertEquals(Arrays.asList("write"), titles(repository.getTagTasks("#office")));
        assertEquals("#office", DbUtils.findAll(WidgetConfig.class).get(0).getSelectTag());

        // Renaming into an existing tag merges the two.
        repository.renameTag("#office", "#home");
        // Renaming onto "#home" merges both tasks under it and leaves a single tag.
        assertEquals(Arrays.asList("read", "write"), titles(repository.getTagTasks("#home", 30)));
        assertEquals(1, repository.getAllTags().size());

        // Deleting the tag sends its two tasks to the bin, drops the tag, and clears the widget's
        // selected tag to an empty string.
        repository.removeTasksByTag(app, "#home");
        assertTrue(repository.getTagTasks("#home").isEmpty());
        assertTrue(repository.getAllTags().isEmpty());
        assertEquals(2, repository.getFirstPageRemovedTasks().size());
        assertEquals("", DbUtils.findAll(WidgetConfig.class).get(0).getSelectTag());
    }

    @Test
    public void removedTasksLeaveTheSystemCalendar() {
        // Sets up the calendar provider, the permissions and one calendar so that both pushes
        // below create events.
        Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues phone = new ContentValues();
        phone.put(CalendarContract.Calendars.NAME, "Phone");
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, phone);
        int expire = seconds(2037, 3, 10, 9, 0);
        MainTask once = repository.createSimpleTask("once", expire, repository.getOrCreateTag("#work"));
        MainTask daily = repeating(16, expire);
        CalendarSync.pushTaskToCalendar(app, once);
        CalendarSync.pushTaskToCalendar(app, daily);

        // The one-off leaves through its tag and the repeat through a full removal. After both,
        // the events table must be empty.
        repository.removeTasksByTag(app, "#work");
        repository.skipOrRemoveTask(app, daily, false);

        Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(0, events.getCount());
        events.close();
    }

    @Test
    public void dayQueryTakesTheDayFromMidnightToMidnight() {
        // The day includes midnight at its start and excludes the next midnight, so "before" and
        // "after" fall outside it.
        int dayStart = seconds(2037, 3, 10, 0, 0);
        int nextDay = seconds(2037, 3, 11, 0, 0);
        repository.createSimpleTask("before", dayStart - 1, null);
        repository.createSimpleTask("first", dayStart, null);
        repository.createSimpleTask("last", nextDay - 1, null);
        repository.createSimpleTask("after", nextDay, null);
        // A daily task from an earlier day shows at its time on this day; the stored one stays.
        MainTask daily = repeating(16, seconds(2037, 3, 7, 7, 0));

        // The daily task started on Mar 7 appears at 07:00 on Mar 10, while its stored expire
        // stays on Mar 7.
        List<MainTask> day = repository.getTasksForDate(dayStart, 30);
        assertEquals(Arrays.asList("repeat", "last", "first"), titles(day));
        assertEquals(seconds(2037, 3, 10, 7, 0), day.get(0).getExpire());
        assertEquals(seconds(2037, 3, 7, 7, 0), stored(daily).getExpire());
    }

    @Test
    public void alarmIsSetForATaskWithATimeAndNoneWithout() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // A task with expire 0 gets no alarm.
        repository.scheduleTaskAlarm(app, repository.createSimpleTask("no time", 0, null));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        int expire = (int) (System.currentTimeMillis() / 1000L) + 3600;
        MainTask task = repository.createSimpleTask("call", expire, null);
        repository.scheduleTaskAlarm(app, task);

        // The alarm fires at expire in milliseconds. Its intent targets RemindingWakeReceiver and
        // carries the task as JSON under "com.nortator.shuidi.Task.DATA".
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expire * 1000L, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.nortator.shuidilist.reminder.RemindingWakeReceiver", intent.getComponent().getClassName());
        MainTask sent = JSON.parseObject(intent.getStringExtra("com.nortator.shuidi.Task.DATA"), MainTask.class);
        assertEquals(task.getUuid(), sent.getUuid());

        // Cancelling the alarm leaves no scheduled alarms.
        repository.cancelTaskAlarm(app, task);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
