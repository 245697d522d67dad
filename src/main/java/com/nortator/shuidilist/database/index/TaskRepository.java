/*
 * Singleton through which tasks and tags are written to the ActiveAndroid tables; it also works
 * out repeat rules, next occurrences and reminder alarms from them. Creating or reopening a task
 * takes nextPosition, one above the highest of the three order columns, so the item lands on top
 * of the main, tag and by-time lists at once; a drag rewrites only the affected span of one
 * column. Queries go through findShown, which hides removed and expunged tasks, and calendar tasks
 * unless the setting allows them; the by-day views add unsaved copies of repeating tasks. Deleting
 * happens in two stages: Removed is the recycle bin and Expunged the final hide.
 */
package com.nortator.shuidilist.database.index;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.alibaba.fastjson.JSON;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.calendar.CalendarSync;
import com.nortator.shuidilist.database.UserSession;
import com.nortator.shuidilist.reminder.RemindingWakeReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Task and tag storage, repeat rules and reminder alarms. Times are epoch seconds, as MainTask
 * stores them. Lists are ordered by one of the three position columns, highest first, so a new
 * task (the next position) shows on top; a page holds 30 tasks.
 */
public class TaskRepository {

    /**
     * Page length for every paged query and for the before filter.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Calendar units as the tasks store them; the index of each is its place in the repeat picker.
     * 0 is no repeat, 16 a day, 8192 a week, 8 a month, 4 a year.
     */
    private static final int[] CALENDAR_UNITS = {0, 16, 8192, 8, 4};

    /**
     * Runs parallel to CALENDAR_UNITS: index i of both arrays names the same repeat, so a FREQ
     * value maps to a unit through its index. Index 0 is null and is skipped when matching.
     */
    private static final String[] FREQUENCIES = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    /**
     * Indexed by DAY_OF_WEEK minus 1, since Calendar counts Sunday as 1.
     */
    private static final String[] WEEKDAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * Uses the same Sunday-first order as WEEKDAYS.
     */
    private static final int[] WEEKDAY_NAMES = {R.string.repo_weekly_sunday, R.string.repo_weekly_monday,
            R.string.repo_weekly_tuesday, R.string.repo_weekly_wednesday, R.string.repo_weekly_thursday,
            R.string.repo_weekly_friday, R.string.repo_weekly_saturday};

    /**
     * Column names, also used as keys that tell reorder which of the three task positions to read
     * and write.
     */
    private static final String POSITION = "Position";
    private static final String TAG_POSITION = "TagPosition";
    private static final String TAG_TIME_POSITION = "TagTimePosition";

    private static TaskRepository instance;

    public static synchronized TaskRepository getInstance() {
        if (instance == null) {
            instance = new TaskRepository();
        }
        return instance;
    }

    /**
     * Epoch seconds as an int, the unit of every stored time here.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ================================ 创建与修改 ================================

    public MainTask createSimpleTask(String title, Integer expire, MainTag tag) {
        // Unit 0 and a null rule make a one-off task.
        return createTaskWithCalendarUnit(title, expire, tag, 0, null);
    }

    /**
     * The repeat is rule text such as "FREQ=WEEKLY" or "RRULE:FREQ=DAILY"; it is stored in the
     * app's own form. A null repeat makes a one-off task.
     */
    public MainTask createRepeatingTask(String title, int expire, MainTag tag, String repeat) {
        // An unknown or null FREQ gives unit 0, and buildRRule then returns null, so the task is
        // one-off. The stored rule is rebuilt from the unit and the time, so any BYDAY or other
        // part of the given text is dropped.
        int unit = getCalendarUnitFromRule(repeat);
        return createTaskWithCalendarUnit(title, expire, tag, unit, buildRRule(unit, expire));
    }

    public MainTask createTaskWithCalendarUnit(String title, Integer expire, MainTag tag, int calendarUnit,
                                               String repeatRule) {
        MainTask task = new MainTask();
        task.setUuid(UUID.randomUUID().toString());
        task.setTitle(title);
        task.setTagName(tag == null ? null : tag.getTagName());
        task.setCreated(now());
        // A null time is stored as 0, which every query and rule here reads as no time.
        task.setExpire(expire == null ? 0 : expire);
        task.setCalendarUnit(calendarUnit);
        task.setRepeatType(repeatRule);
        // All three columns share one new position so that the task tops every list; e.g. if the
        // highest existing position is 41, the task gets 42.
        int position = nextPosition();
        task.setPosition(position);
        task.setTagPosition(position);
        task.setTagTimePosition(position);
        // Saved before it is returned, so callers always get a stored task.
        task.save();
        return task;
    }

    /**
     * A finished one-off task with the title, time and tag of the given one.
     */
    public MainTask createFinishedCopy(MainTask task) {
        // Goes through normal creation so that the copy gets its own uuid and a top position
        // before it is marked finished; the repeat is not copied.
        MainTask copy = createTaskWithCalendarUnit(task.getTitle(), task.getExpire(),
                getOrCreateTag(task.getTagName()), 0, null);
        finishTask(copy);
        return copy;
    }

    /**
     * A null expire leaves the task without a time, and so without a repeat.
     */
    public void updateTask(MainTask task, String title, Integer expire, MainTag tag, int calendarUnit) {
        int time = expire == null ? 0 : expire;
        // A repeat needs a time: a null or 0 expire forces unit 0, and buildRRule then gives null.
        // E.g. unit 8192 with time 0 stores no repeat.
        int unit = time == 0 ? 0 : calendarUnit;
        task.setTitle(title);
        task.setTagName(tag == null ? null : tag.getTagName());
        task.setExpire(time);
        task.setCalendarUnit(unit);
        // The rule is rebuilt from the new time, so moving a weekly task from a Monday to a Friday
        // also changes its BYDAY.
        task.setRepeatType(buildRRule(unit, time));
        task.save();
    }

    public void updateEvernoteId(MainTask task, String guid) {
        task.setEvernoteID(guid);
        task.save();
    }

    /**
     * Restores a task from its backup note: created and updated are the note's times in
     * milliseconds (updated holds the finish time), the map the fields of the hidden span, where
     * "null" stands for no value. A task with the same uuid is written over.
     */
    public void importTask(String title, long created, long updated, String guid, Map<String, String> fields) {
        MainTask task = new MainTask();
        task.setTitle(title);
        // Backup times are in milliseconds, so dividing by 1000 gives the stored seconds; the
        // note's update time is used as the finish time.
        task.setCreated((int) (created / 1000L));
        task.setFinishTime((int) (updated / 1000L));
        task.setEvernoteID(guid);
        task.setUuid(field(fields, "uuid"));
        // A note without a uuid gets a new one, so each such import adds a new task rather than
        // writing over one.
        if (task.getUuid() == null) {
            task.setUuid(UUID.randomUUID().toString());
        }
        task.setTagName(field(fields, "tagName"));
        task.setRepeatType(field(fields, "repeat"));
        // Missing or non-numeric numbers become 0 through intField, which means no time, no repeat
        // or position 0.
        task.setCalendarUnit(intField(fields, "calendarUnit"));
        task.setExpire(intField(fields, "expire"));
        task.setFinalExpire(intField(fields, "finalExpire"));
        task.setPosition(intField(fields, "position"));
        task.setTagPosition(intField(fields, "tagPosition"));
        task.setTagTimePosition(intField(fields, "tagTimePosition"));
        // Makes sure the task's tag exists in the tag table; getOrCreateTag skips a null name.
        getOrCreateTag(task.getTagName());
        // The uuid decides whether the row is written over or added.
        DbUtils.saveUnique(task, "Uuid=?", new Object[]{task.getUuid()});
    }

    private static String field(Map<String, String> fields, String key) {
        String value = fields.get(key);
        // Both an empty value and the text null become Java null.
        return TextUtils.isEmpty(value) || "null".equals(value) ? null : value;
    }

    private static int intField(Map<String, String> fields, String key) {
        try {
            // parseInt of a missing key (null) also throws NumberFormatException, so absent fields
            // read as 0 as well.
            return Integer.parseInt(fields.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void finishTask(MainTask task) {
        task.setFinished(true);
        // The finish time is stamped in seconds; the position is left alone, so the task keeps its
        // place in the order.
        task.setFinishTime(now());
        task.save();
    }

    /**
     * A reopened task goes back to the top of the list.
     */
    public void reopenTask(MainTask task) {
        task.setFinished(false);
        // Only the main position moves; the tag and by-time positions keep their old place.
        task.setPosition(nextPosition());
        task.save();
    }

    public void removeTask(MainTask task) {
        // A soft delete: the row stays and can come back through restoreTask. Unlike removeAll,
        // this does not touch the alarm or the calendar event.
        task.setRemoved(true);
        task.save();
    }

    public void restoreTask(MainTask task) {
        task.setRemoved(false);
        task.save();
    }

    public void expungeTask(MainTask task) {
        // Expunged hides the row from every query here, the recycle bin included, but the row
        // itself is not deleted.
        task.setExpunged(true);
        task.save();
    }

    public void expungeTasks(List<MainTask> tasks) {
        for (MainTask task : tasks) {
            task.setExpunged(true);
        }
        // Saved in one batch rather than with one save per task.
        DbUtils.saveAll(tasks);
    }

    /**
     * Moves the time to its clock time today, or tomorrow when that has passed.
     */
    public void setExpireToNow(MainTask task) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        Calendar time = Calendar.getInstance(Locale.getDefault());
        // Only the hour, minute and second of the old time are kept; the date becomes today's.
        time.setTimeInMillis(task.getExpire() * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
        // E.g. an old time of 08:00 with the clock at 09:30 moves to tomorrow 08:00; at 07:00 it
        // stays today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // The calendar still holds the current instant's milliseconds, and this division drops
        // them.
        task.setExpire((int) (calendar.getTimeInMillis() / 1000L));
        task.save();
    }

    // ================================ 重复规则 ================================

    /**
     * The stored rule of a calendar unit, e.g. "RRULE:FREQ=WEEKLY;BYDAY=MO" for a Monday. The
     * month day (and month) of the time is kept so that later months start from it again. Null
     * for no repeat or no time.
     */
    public String buildRRule(int calendarUnit, Integer expire) {
        // A unit that is not in CALENDAR_UNITS maps to index 0 and so to no rule.
        int index = calendarUnitToIndex(calendarUnit);
        if (index == 0 || expire == null || expire == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(expire * 1000L);
        String rule = "RRULE:FREQ=" + FREQUENCIES[index];
        if (index == 2) {
            // E.g. for a time on a Monday, DAY_OF_WEEK is 2, giving WEEKDAYS[1], which is MO.
            rule += ";BYDAY=" + WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        } else if (index == 3) {
            // E.g. the 31st gives BYMONTHDAY=31, which occurrenceAfter cuts down in shorter
            // months.
            rule += ";BYMONTHDAY=" + calendar.get(Calendar.DAY_OF_MONTH);
        } else if (index == 4) {
            // MONTH starts at 0, hence the +1: a time on 29 February gives
            // BYMONTH=2;BYMONTHDAY=29.
            rule += ";BYMONTH=" + (calendar.get(Calendar.MONTH) + 1) + ";BYMONTHDAY=" + calendar.get(Calendar.DAY_OF_MONTH);
        }
        return rule;
    }

    /**
     * The calendar unit of a rule's FREQ, with or without the "RRULE:" prefix; 0 when it has none.
     */
    public int getCalendarUnitFromRule(String rule) {
        // Only FREQ is read, and case must match, so freq=weekly gives 0.
        String frequency = rulePart(rule, "FREQ");
        // Starts at 1 because FREQUENCIES[0] is null.
        for (int i = 1; i < FREQUENCIES.length; i++) {
            if (FREQUENCIES[i].equals(frequency)) {
                return CALENDAR_UNITS[i];
            }
        }
        return 0;
    }

    private static String rulePart(String rule, String name) {
        if (TextUtils.isEmpty(rule)) {
            return null;
        }
        // Removes every RRULE: prefix, then checks the parts split on semicolons; the first part
        // with that name wins.
        for (String part : rule.replace("RRULE:", "").split(";")) {
            if (part.startsWith(name + "=")) {
                // E.g. the name BYMONTHDAY on the part BYMONTHDAY=15 gives 15.
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * The occurrence of a repeating task after the given one, in seconds; 0 for a one-off task.
     */
    private int occurrenceAfter(MainTask task, int expire) {
        // The unit is read from the stored rule, not from the CalendarUnit column.
        int unit = getCalendarUnitFromRule(task.getRepeatType());
        if (unit == 0 || expire == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(expire * 1000L);
        if (unit == 16) {
            // Daily and weekly steps add calendar days, so the clock time stays the same across
            // daylight-saving changes.
            calendar.add(Calendar.DATE, 1);
        } else if (unit == 8192) {
            calendar.add(Calendar.DATE, 7);
        } else {
            // Monthly and yearly steps go back to the rule's month day; without BYMONTHDAY, the
            // current day of the time is used.
            String monthDay = rulePart(task.getRepeatType(), "BYMONTHDAY");
            int day = monthDay == null ? calendar.get(Calendar.DAY_OF_MONTH) : Integer.parseInt(monthDay);
            // Moving to day 1 first stops add from carrying a long day over into the next month.
            // E.g. monthly from 31 January: day 1, then 1 February, then 31 cut down to 28 gives
            // 28 February, and the next step returns to 31 March.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Anything other than 8 is treated as a year here, because daily and weekly were
            // handled above.
            calendar.add(unit == 8 ? Calendar.MONTH : Calendar.YEAR, 1);
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * The first occurrence after both the task's time and now.
     */
    private int nextOccurrence(MainTask task) {
        int next = occurrenceAfter(task, task.getExpire());
        // Steps on until the time is strictly after now; e.g. a daily task due three days ago
        // takes three or four steps, depending on whether today's clock time has passed. A one-off
        // task gives 0 at once and leaves the loop.
        while (next != 0 && next <= now()) {
            next = occurrenceAfter(task, next);
        }
        return next;
    }

    /**
     * Moves a repeating task on to its next occurrence after now.
     */
    public void advanceRepeatTask(MainTask task) {
        int next = nextOccurrence(task);
        // One-off tasks and tasks without a time are left unchanged.
        if (next == 0) {
            return;
        }
        task.setExpire(next);
        task.save();
    }

    /**
     * Whether the next occurrence falls in the span that the repeat display setting shows from
     * today on: always (1), the day (2), the week (3), the month (4) or the year (5).
     */
    public boolean isNextOccurrenceSoon(MainTask task, Context context) {
        // A one-off task gives 0 here, which isShown counts as inside every span.
        return isShown(nextOccurrence(task), AppPreferences.getInstanceWithContext(context).getCicleTaskMode());
    }

    private static boolean isShown(int expire, int mode) {
        // Mode 1 or lower shows everything; modes above 5 are held to the year span.
        if (mode <= 1) {
            return true;
        }
        Calendar end = startOfDay(now());
        int[] fields = {Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        // The span runs from today's midnight forward by one unit: mode 3 adds one week, so any
        // time within the next seven days counts. Times already past also count, because only the
        // end is checked.
        end.add(fields[Math.min(mode, 5) - 2], 1);
        return expire < end.getTimeInMillis() / 1000L;
    }

    /**
     * Finished repeating tasks come back, at their next occurrence, once it falls in the span that
     * the repeat display setting shows. True when any task changed.
     */
    public Boolean refreshFinishedRepeats() {
        int mode = AppPreferences.getInstance().getCicleTaskMode();
        // Only finished tasks with a stored rule are checked again, and all of them are loaded at
        // once.
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class,
                "Expunged=? AND Removed=? AND Finished=? AND RepeatType IS NOT NULL", false, false, true);
        List<MainTask> changed = new ArrayList<>();
        for (MainTask task : tasks) {
            int expire = task.getExpire();
            // A time still ahead is kept as it is; a time that has passed moves to the next
            // occurrence after now.
            if (expire != 0 && expire <= now()) {
                expire = nextOccurrence(task);
            }
            // Inside the span the task reopens at that time; outside it the task stays finished
            // but still takes the newer time, so the next refresh starts from there.
            if (expire != 0 && isShown(expire, mode)) {
                task.setExpire(expire);
                task.setFinished(false);
                changed.add(task);
            } else if (expire != task.getExpire()) {
                task.setExpire(expire);
                changed.add(task);
            }
        }
        // Only the changed tasks are written, in one batch.
        DbUtils.saveAll(changed);
        // A boxed Boolean, but never null.
        return !changed.isEmpty();
    }

    /**
     * Deletes one occurrence of a repeating task: with keepFuture the task moves on to its next
     * occurrence and true is returned; otherwise the whole series goes to the recycle bin, and
     * its event leaves the system calendar.
     */
    public boolean skipOrRemoveTask(Context context, MainTask task, boolean keepFuture) {
        // The old alarm is cancelled first in both branches, so no reminder fires for the deleted
        // occurrence.
        cancelTaskAlarm(context, task);
        if (keepFuture) {
            advanceRepeatTask(task);
            // Scheduled again at the new time; scheduleTaskAlarm itself skips tasks that are
            // finished or have no future time.
            scheduleTaskAlarm(context, task);
            return true;
        }
        removeTask(task);
        removeCalendarEvent(context, task);
        return false;
    }

    public List<String> getCircleNames(Resources resources) {
        // Copied into a new ArrayList, so callers may add or remove items without touching the
        // resource.
        return new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.repo_circle_names)));
    }

    public int calendarUnitToIndex(int calendarUnit) {
        for (int i = 0; i < CALENDAR_UNITS.length; i++) {
            if (CALENDAR_UNITS[i] == calendarUnit) {
                return i;
            }
        }
        // An unknown unit falls back to 0, the no-repeat index.
        return 0;
    }

    public int indexToCalendarUnit(int index) {
        // An index out of range gives 0, no repeat.
        return index >= 0 && index < CALENDAR_UNITS.length ? CALENDAR_UNITS[index] : 0;
    }

    /**
     * The "every Monday" text of the weekday of a time in seconds.
     */
    public int getWeekdayResId(int expire) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(expire * 1000L);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus 1 into the Sunday-first array.
        return WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * "Today 08:00", "Tomorrow 08:00", "Yesterday 08:00", "05/20 08:00", or with the year when it
     * is another year. The time is in milliseconds.
     */
    public String formatDueDate(Context context, long milliseconds) {
        Date date = new Date(milliseconds);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        long today = startOfDay(now()).getTimeInMillis();
        // Whole days counted from today's midnight and rounded down: e.g. yesterday 23:00 gives
        // -0.04, which becomes -1, and tomorrow 00:30 gives 1.02, which becomes 1.
        long days = (long) Math.floor((milliseconds - today) / 86400000.0);
        if (days == 0) {
            return context.getString(R.string.repo_due_today, time);
        } else if (days == 1) {
            return context.getString(R.string.repo_due_tomorrow, time);
        } else if (days == -1) {
            return context.getString(R.string.repo_due_yesterday, time);
        }
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The current year is read before setTime replaces the calendar's value with the due date.
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(date);
        // Within the current year the year is left out; e.g. 2 March 14:05 of this year shows as
        // 03/02 14:05.
        String pattern = calendar.get(Calendar.YEAR) == year ? "MM/dd HH:mm" : "yyyy/MM/dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    private static Calendar startOfDay(int seconds) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Clearing the hour down to the millisecond in the default zone gives local midnight of
        // that day.
        calendar.setTimeInMillis(seconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // ================================ 排序 ================================

    /**
     * One above the highest position of any task, so a task placed there sorts first.
     */
    public int nextPosition() {
        // The maximum is taken over all rows, removed and expunged ones included, so a new
        // position never equals that of any stored task; tags are not part of it.
        Cursor cursor = Cache.openDatabase().rawQuery("SELECT MAX(MAX(Position), MAX(TagPosition),"
                + " MAX(TagTimePosition)) FROM " + Cache.getTableName(MainTask.class), null);
        try {
            // On an empty table MAX is NULL, which getInt reads as 0, so the first task gets 1.
            return cursor.moveToFirst() ? cursor.getInt(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    public void reorderPosition(List<?> tasks, int from, int to) {
        reorder(tasks, from, to, POSITION);
    }

    public void reorderTagPosition(List<?> tasks, int from, int to) {
        reorder(tasks, from, to, TAG_POSITION);
    }

    public void reorderTagTime(List<?> tasks, int from, int to) {
        reorder(tasks, from, to, TAG_TIME_POSITION);
    }

    /**
     * The list (of tasks, or of tags) is in its order before the move: the moved item takes the
     * place at "to", and the items between keep the positions of the places in turn.
     */
    private void reorder(List<?> items, int from, int to, String column) {
        // Indexes out of range, or equal indexes, leave everything unchanged.
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size() || from == to) {
            return;
        }
        List<Object> moved = new ArrayList<Object>(items);
        // Builds the order after the move; e.g. [A,B,C,D] moving 0 to 2 gives [B,C,A,D].
        moved.add(to, moved.remove(from));
        // Positions are taken from the list before the move, so they stay tied to the places
        // rather than to the items.
        int[] positions = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            positions[i] = getPosition(items.get(i), column);
        }
        List<Model> changed = new ArrayList<>();
        // Only the places from "from" to "to" change: with positions [40,30,20,10] and the move
        // above, B gets 40, C 30 and A 20, while D keeps 10.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            setPosition(moved.get(i), column, positions[i]);
            changed.add((Model) moved.get(i));
        }
        // Only the changed span is saved; items outside it keep their rows as they are.
        DbUtils.saveAll(changed);
    }

    private static int getPosition(Object item, String column) {
        // A tag has only one position, so the column name is ignored for it.
        if (item instanceof MainTag) {
            return ((MainTag) item).getPosition();
        }
        MainTask task = (MainTask) item;
        if (TAG_POSITION.equals(column)) {
            return task.getTagPosition();
        }
        // Any column other than the two tag columns means the main Position.
        return TAG_TIME_POSITION.equals(column) ? task.getTagTimePosition() : task.getPosition();
    }

    private static void setPosition(Object item, String column, int position) {
        if (item instanceof MainTag) {
            ((MainTag) item).setPosition(position);
            return;
        }
        MainTask task = (MainTask) item;
        if (TAG_POSITION.equals(column)) {
            task.setTagPosition(position);
        } else if (TAG_TIME_POSITION.equals(column)) {
            task.setTagTimePosition(position);
        } else {
            task.setPosition(position);
        }
    }

    /**
     * Sorts every list by time: the earliest first, tasks without a time last.
     */
    public void resetPositions() {
        // Sorting on Expire=0 puts timed tasks (0) before untimed ones (1), then orders by
        // earliest time, with the old main position breaking ties.
        List<MainTask> tasks = DbUtils.findAllWhereOrdered(MainTask.class, "Expunged=?",
                new Object[]{false}, "Expire=0, Expire, Position desc");
        // Counting down from the number of tasks gives the earliest time the highest position, so
        // it sorts first; e.g. three tasks get 3, 2 and 1.
        int position = tasks.size();
        for (MainTask task : tasks) {
            task.setPosition(position);
            task.setTagPosition(position);
            // All three columns are written over, so any custom tag or by-time order is lost;
            // removed tasks are numbered too, since only expunged ones are left out.
            task.setTagTimePosition(position);
            position--;
        }
        DbUtils.saveAll(tasks);
    }

    // ================================ 标签 ================================

    /**
     * The stored tag of that name, created on top of the list when new. Null for no name or a
     * lone "#".
     */
    public MainTag getOrCreateTag(String tagName) {
        if (TextUtils.isEmpty(tagName) || "#".equals(tagName)) {
            return null;
        }
        // The name must match exactly, so names that differ only in case are separate tags.
        MainTag tag = DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{tagName});
        if (tag == null) {
            List<MainTag> top = getTagsByPosition(1);
            tag = new MainTag();
            tag.setTuid(UUID.randomUUID().toString());
            tag.setTagName(tagName);
            // A new tag goes one above the current top, e.g. from 7 to 8, and the first tag gets
            // 1; tags keep a position sequence separate from tasks.
            tag.setPosition(top.isEmpty() ? 1 : top.get(0).getPosition() + 1);
            tag.save();
        }
        return tag;
    }

    public List<MainTag> getAllTags() {
        return DbUtils.findAllOrdered(MainTag.class, "Position desc");
    }

    public List<MainTag> getTagsByPosition(int limit) {
        return DbUtils.findAllWhereOrderedLimit(MainTag.class, null, null, "Position desc", limit);
    }

    public void reorderTags(List<?> tags, int from, int to) {
        // A tag has only one position column, so POSITION is passed only because reorder needs a
        // column.
        reorder(tags, from, to, POSITION);
    }

    /**
     * Moves the tasks and widgets of a tag to the new name; into that tag when it exists already.
     */
    public void renameTag(String oldName, String newName) {
        MainTag tag = DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{oldName});
        MainTag existing = DbUtils.findFirst(MainTag.class, "TagName=?", new Object[]{newName});
        // When the new name already exists, the old tag row is deleted and its tasks join the
        // existing tag.
        if (tag != null && existing != null) {
            tag.delete();
        } else if (tag != null) {
            tag.setTagName(newName);
            tag.save();
        }
        // Tasks and widgets are moved even when no tag row had the old name, and every task
        // matches, removed and expunged ones included.
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class, "TagName=?", oldName);
        for (MainTask task : tasks) {
            task.setTagName(newName);
        }
        DbUtils.saveAll(tasks);
        List<WidgetConfig> configs = DbUtils.findAllWhere(WidgetConfig.class, "SelectTag=?", oldName);
        for (WidgetConfig config : configs) {
            config.setSelectTag(newName);
        }
        DbUtils.saveAll(configs);
    }

    /**
     * Sends every task of the tag to the recycle bin and deletes the tag; widgets showing it go
     * back to all tasks.
     */
    public void removeTasksByTag(Context context, String tagName) {
        removeAll(context, DbUtils.findAllWhere(MainTask.class, "TagName=? AND Expunged=? AND Removed=?",
                tagName, false, false));
        // Every tag row with that name is deleted, not only the first.
        DbUtils.deleteAll(DbUtils.findAllWhere(MainTag.class, "TagName=?", tagName));
        List<WidgetConfig> configs = DbUtils.findAllWhere(WidgetConfig.class, "SelectTag=?", tagName);
        for (WidgetConfig config : configs) {
            // Set to an empty string, not null.
            config.setSelectTag("");
        }
        DbUtils.saveAll(configs);
    }

    /**
     * Sends the tasks stored on that day to the recycle bin.
     */
    public void removeTasksOfDay(Context context, int dayStart) {
        // Only timed tasks from dayStart up to the start of the next day match; a repeating task
        // counts only at its stored time.
        removeAll(context, DbUtils.findAllWhere(MainTask.class, "Expire>=? AND Expire<? AND Expunged=? AND Removed=?",
                dayStart, dayEnd(dayStart), false, false));
    }

    private void removeAll(Context context, List<MainTask> tasks) {
        for (MainTask task : tasks) {
            // Each task drops its alarm and its calendar event before the batch save marks them
            // all removed.
            cancelTaskAlarm(context, task);
            task.setRemoved(true);
            removeCalendarEvent(context, task);
        }
        DbUtils.saveAll(tasks);
    }

    /**
     * A removed task's event leaves the system calendar, so that no sync brings it back.
     */
    private static void removeCalendarEvent(Context context, MainTask task) {
        // A positive event id means the task has an event in the system calendar.
        if (task.getEventId() > 0) {
            CalendarSync.removeTaskFromCalendar(context, task);
        }
    }

    // ================================ 查询 ================================

    /**
     * Tasks neither removed nor expunged; tasks from the system calendar only when they are set
     * to show.
     */
    private List<MainTask> findShown(String condition, String orderBy, int limit, Object... params) {
        StringBuilder where = new StringBuilder("Expunged=? AND Removed=?");
        // Arguments are added in the same order as their placeholders, so params must follow the
        // order of the question marks in condition.
        List<Object> args = new ArrayList<>(Arrays.<Object>asList(false, false));
        // Tasks from the system calendar are left out unless the lab setting to show them is on.
        if (!AppPreferences.getInstance().isLaboratorySystemCalendarShow()) {
            where.append(" AND IsFromCalendar=?");
            args.add(false);
        }
        where.append(" AND ").append(condition);
        args.addAll(Arrays.asList(params));
        return DbUtils.findAllWhereOrderedLimit(MainTask.class, where.toString(), args.toArray(), orderBy, limit);
    }

    private static List<MainTask> page(List<MainTask> tasks, int offset) {
        // Drops the first offset items; an offset past the end gives an empty list rather than an
        // exception. E.g. with 45 found and offset 30, the last 15 are kept.
        return new ArrayList<>(tasks.subList(Math.min(offset, tasks.size()), tasks.size()));
    }

    /**
     * Unfinished tasks, then finished ones unless they are hidden, up to the limit.
     */
    public List<MainTask> getTasksByPosition(int limit) {
        List<MainTask> tasks = findShown("Finished=?", "Position desc", limit, false);
        // Finished tasks only fill the room the unfinished ones leave: with limit 30 and 22
        // unfinished tasks, at most 8 finished ones are asked for.
        if (tasks.size() < limit && !UserSession.getInstance().isFinishedHidden()) {
            tasks.addAll(findShown("Finished=?", "Position desc", limit - tasks.size(), true));
        }
        return tasks;
    }

    public List<MainTask> getFirstPagePositionTasks() {
        return findShown("Finished=?", "Position desc", PAGE_SIZE, false);
    }

    public List<MainTask> getPagedPositionTasks(int position) {
        // Keyset paging: the next page holds the 30 unfinished tasks below the lowest position
        // already shown, and that position itself is not included.
        return findShown("Finished=? AND Position<?", "Position desc", PAGE_SIZE, false, position);
    }

    /**
     * The page of finished tasks after the first ones already shown.
     */
    public List<MainTask> getFinishedTasks(int shown) {
        // Offset paging: it loads shown + 30 rows and drops the first shown, so each later page
        // makes a longer query.
        return page(findShown("Finished=?", "Position desc", shown + PAGE_SIZE, true), shown);
    }

    /**
     * The finished box: finished one-off tasks.
     */
    public List<MainTask> getFirstPageFinishedTasks() {
        return getFinishedPositionTasks(0);
    }

    /**
     * The page of the finished box after the tasks already shown.
     */
    public List<MainTask> getFinishedPositionTasks(int shown) {
        // Unlike findShown, this ignores the calendar display setting and takes only one-off
        // tasks.
        return page(DbUtils.findAllWhereOrderedLimit(MainTask.class,
                "Expunged=? AND Removed=? AND Finished=? AND RepeatType IS NULL",
                new Object[]{false, false, true}, "Position desc", shown + PAGE_SIZE), shown);
    }

    public List<MainTask> getFirstPageRemovedTasks() {
        return getRemovedTasks(0);
    }

    public List<MainTask> getRemovedTasks(int pageIndex) {
        // pageIndex counts pages, not items: page 2 loads 90 rows and keeps rows 60 to 89.
        return page(DbUtils.findAllWhereOrderedLimit(MainTask.class, "Removed=? AND Expunged=?",
                new Object[]{true, false}, "Position desc", (pageIndex + 1) * PAGE_SIZE), pageIndex * PAGE_SIZE);
    }

    /**
     * What the widget lists: unfinished tasks not marked "empty" in the backup.
     */
    public List<MainTask> getTasksWithoutEvernote() {
        // findShown is not used here, so tasks from the system calendar are included whatever the
        // setting.
        return DbUtils.findAllWhereOrdered(MainTask.class,
                "Expunged=? AND Removed=? AND Finished=? AND (EverNoteID IS NULL OR EverNoteID!=?)",
                new Object[]{false, false, false, "empty"}, "Position desc");
    }

    public List<MainTask> getTagTasks(String tagName) {
        // Only the first page of unfinished tasks, in the tag's own order.
        return findShown("TagName=? AND Finished=?", "TagPosition desc", PAGE_SIZE, tagName, false);
    }

    /**
     * Unfinished tasks of the tag, then finished ones unless they are hidden, up to the limit.
     */
    public List<MainTask> getTagTasks(String tagName, int limit) {
        List<MainTask> tasks = findShown("TagName=? AND Finished=?", "TagPosition desc", limit, tagName, false);
        // Uses the same fill rule as getTasksByPosition, but with the tag order.
        if (tasks.size() < limit && !UserSession.getInstance().isFinishedHidden()) {
            tasks.addAll(findShown("TagName=? AND Finished=?", "TagPosition desc", limit - tasks.size(), tagName, true));
        }
        return tasks;
    }

    public List<MainTask> getPagedTagTasks(String tagName, int tagPosition) {
        // The position argument is not included, so pass the lowest TagPosition already shown.
        return findShown("TagName=? AND Finished=? AND TagPosition<?", "TagPosition desc", PAGE_SIZE,
                tagName, false, tagPosition);
    }

    public List<MainTask> getFinishedTagTasks(String tagName, int tagPosition) {
        return findShown("TagName=? AND Finished=? AND TagPosition<?", "TagPosition desc", PAGE_SIZE,
                tagName, true, tagPosition);
    }

    private static int dayEnd(int dayStart) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Adding a calendar day rather than 86400 seconds keeps the end at local midnight across
        // daylight-saving changes.
        calendar.setTimeInMillis(dayStart * 1000L);
        calendar.add(Calendar.DATE, 1);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * The tasks of the day from its start (in seconds) to the next, by time position. Unfinished
     * ones include each earlier repeating task at its occurrence on that day: a copy that is not
     * stored.
     */
    private List<MainTask> dayTasks(int dayStart, boolean finished) {
        int dayEnd = dayEnd(dayStart);
        // No order is given; the list is sorted below, once the repeat copies have been added.
        List<MainTask> tasks = findShown("Finished=? AND Expire>=? AND Expire<?", null, 0, finished, dayStart, dayEnd);
        if (!finished) {
            // Repeating tasks whose stored time falls before this day are moved forward to it; a
            // task stored inside the day is already in the list above.
            for (MainTask task : findShown("Finished=? AND RepeatType IS NOT NULL AND Expire>0 AND Expire<?",
                    null, 0, false, dayStart)) {
                int occurrence = task.getExpire();
                // Steps from the stored time until it reaches the day; e.g. a daily 08:00 task
                // stored on the 1st lands on the 10th at 08:00 after nine steps.
                while (occurrence != 0 && occurrence < dayStart) {
                    occurrence = occurrenceAfter(task, occurrence);
                }
                // A weekly or monthly step can jump past the whole day, and then the task does not
                // show.
                if (occurrence != 0 && occurrence < dayEnd) {
                    // Going through JSON makes a separate object, so setting its time leaves the
                    // stored task unchanged.
                    MainTask copy = JSON.parseObject(JSON.toJSONString(task), MainTask.class);
                    copy.setExpire(occurrence);
                    tasks.add(copy);
                }
            }
        }
        Collections.sort(tasks, new Comparator<MainTask>() {
            @Override
            public int compare(MainTask a, MainTask b) {
                // Highest TagTimePosition first, as in the other lists; copies keep the position
                // of their task.
                return Integer.compare(b.getTagTimePosition(), a.getTagTimePosition());
            }
        });
        return tasks;
    }

    private static List<MainTask> before(List<MainTask> tasks, int tagTimePosition) {
        List<MainTask> result = new ArrayList<>();
        for (MainTask task : tasks) {
            // Keeps at most 30 items whose position is below the given one, in the sorted order.
            if (task.getTagTimePosition() < tagTimePosition && result.size() < PAGE_SIZE) {
                result.add(task);
            }
        }
        return result;
    }

    /**
     * Unfinished tasks of the day, then finished ones unless they are hidden, up to the limit.
     */
    public List<MainTask> getTasksForDate(int dayStart, int limit) {
        List<MainTask> tasks = dayTasks(dayStart, false);
        if (!UserSession.getInstance().isFinishedHidden()) {
            // Both halves are built in full and only then cut to the limit.
            tasks.addAll(dayTasks(dayStart, true));
        }
        return new ArrayList<>(tasks.subList(0, Math.min(limit, tasks.size())));
    }

    public List<MainTask> getPagedDayTasks(int tagTimePosition, int dayStart) {
        return before(dayTasks(dayStart, false), tagTimePosition);
    }

    public List<MainTask> getFinishedDayTasks(int tagTimePosition, int dayStart) {
        return before(dayTasks(dayStart, true), tagTimePosition);
    }

    public List<MainTask> getDayTasks(int dayStart) {
        List<MainTask> tasks = dayTasks(dayStart, false);
        // Unlike getTasksForDate, this includes finished tasks whatever the hide setting and has
        // no limit.
        tasks.addAll(dayTasks(dayStart, true));
        return tasks;
    }

    // ================================ 提醒 ================================

    private PendingIntent alarmIntent(Context context, MainTask task) {
        Intent intent = new Intent(context, RemindingWakeReceiver.class);
        // The task travels as JSON in the intent, so the receiver sees its state as it was when
        // the alarm was set.
        intent.putExtra("com.nortator.shuidi.Task.DATA", JSON.toJSONString(task));
        // The request code is the uuid's hash, so each task has one PendingIntent slot:
        // FLAG_UPDATE_CURRENT replaces the extras, and cancel finds the same intent.
        return PendingIntent.getBroadcast(context, task.getUuid().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sets the reminder at the task's time; a task without a future time, or finished, or
     * removed, gets none.
     */
    public void scheduleTaskAlarm(Context context, MainTask task) {
        // Cancelling first keeps at most one alarm per task, even when the new time is turned down
        // below.
        cancelTaskAlarm(context, task);
        // A time of 0 is also in the past, so tasks without a time never get an alarm.
        if (task.getExpire() * 1000L <= System.currentTimeMillis() || task.isFinished() || task.isRemoved()
                || task.isExpunged()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExact with RTC_WAKEUP fires at the clock time even while the device sleeps.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, task.getExpire() * 1000L, alarmIntent(context, task));
    }

    public void cancelTaskAlarm(Context context, MainTask task) {
        PendingIntent pendingIntent = alarmIntent(context, task);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Cancelling the PendingIntent as well removes it from the system, so a later alarmIntent
        // builds a new one.
        pendingIntent.cancel();
    }

    /**
     * Sets the reminders of the unfinished tasks due on the calendar's day.
     */
    public void scheduleAlarmsForDay(Context context, Calendar day) {
        // Moved to local midnight whatever clock time the calendar holds.
        int dayStart = (int) (startOfDay((int) (day.getTimeInMillis() / 1000L)).getTimeInMillis() / 1000L);
        // Unlike dayTasks, this does not move repeating tasks stored on an earlier day forward to
        // this day.
        List<MainTask> tasks = DbUtils.findAllWhere(MainTask.class,
                "Expunged=? AND Removed=? AND Finished=? AND Expire>=? AND Expire<?",
                false, false, false, dayStart, dayEnd(dayStart));
        for (MainTask task : tasks) {
            scheduleTaskAlarm(context, task);
        }
    }

    public String getDeviceId() {
        // A readable device label from the build values, not a unique id.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
