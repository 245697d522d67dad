/*
 * Mirrors tasks into the Android calendar provider and pulls events back as tasks, using the event
 * row id stored on each task as the link between them. findCalendarId resolves the calendar to
 * work in, creating one through insertCalendar; pushTaskToCalendar and updateCalendarEvent write a
 * task's title, due time and repeat rule into an event, and removeTaskFromCalendar deletes it.
 * importCalendarEvents and syncCalendar read the calendar's non-deleted events and create tasks
 * for unlinked recent ones, and syncCalendar also removes tasks whose event has gone and copies
 * event fields onto linked tasks. Push, remove, import and sync return quietly unless both
 * calendar permissions are granted. Due times are seconds on tasks and milliseconds in the
 * provider.
 */
package com.nortator.shuidilist.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.kf5.sdk.system.permission.EasyPermissions;
import com.nortator.base.util.AppPreferences;
import com.nortator.base.util.DbUtils;
import com.nortator.shuidilist.R;
import com.nortator.shuidilist.database.index.MainTask;
import com.nortator.shuidilist.database.index.TaskRepository;
import com.nortator.shuidilist.widget.WidgetUpdater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarSync {

  /**
   * Returns the id of the calendar with the given name. When calendars exist but none matches,
   * the app's local calendar is created; when there are no calendars at all, -1 is returned.
   */
  public static long findCalendarId(Context context, String accountName) {
    Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");

    Cursor calendarCursor = context.getContentResolver().query(calendarUri, null, null, null, null);

    if (calendarCursor == null) {
      if (calendarCursor != null) {
        calendarCursor.close();
      }

      return -1;
    }

    try {
      if (calendarCursor.getCount() > 0) {
        calendarCursor.moveToFirst();

        while (!calendarCursor.isAfterLast()) {
          // Rows are compared by their NAME column and the first exact match wins; accountName
          // must not be null, since equals is called on it.
          long id = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
          String name = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars.NAME));
          if (accountName.equals(name)) {
            return id;
          }
          calendarCursor.moveToNext();
        }
        // The created calendar's NAME is shuidi_calendar, so a later call finds it only when
        // accountName equals that text.
        return insertCalendar(context, "shuidi_calendar", "account_name_local", "LOCAL", "水滴清单");
      }
      return -1;
    }
    finally {
      // Runs on every return inside the try, so the cursor is closed even after the early match or
      // the insert.
      if (calendarCursor != null)
        calendarCursor.close();
    }
  }

  /**
   * The first argument is written as NAME, the column findCalendarId matches on, and the second as
   * both ACCOUNT_NAME and OWNER_ACCOUNT.
   */
  public static long insertCalendar(Context context, String accountName, String calendarName,String accountType, String displayName) {
    TimeZone timeZone = TimeZone.getDefault();
    ContentValues contentValues = new ContentValues();
    contentValues.put(CalendarContract.Calendars.NAME, accountName);
    contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, calendarName);
    contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
    contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
    contentValues.put(CalendarContract.Calendars.VISIBLE, 1);
    contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
    contentValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_OWNER);
    contentValues.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
    contentValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
    contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarName);
    contentValues.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);


    Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
    // The provider lets only sync adapters insert calendars, so the URI marks the caller as one
    // and names the account and type it acts for; these must agree with the values written above.
    calendarUri = calendarUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, calendarName)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();

    Uri result = context.getContentResolver().insert(calendarUri, contentValues);

    // The new row id is the last segment of the returned URI; a null result means the insert
    // failed.
    return result == null ? -1 : ContentUris.parseId(result);

  }


  /**
   * Writes a task with a due time as a one-hour event with an alert reminder, then stores the new
   * event id and a rebuilt repeat rule on the task.
   */
  public static void pushTaskToCalendar(Context context, MainTask task) {
    if (!(EasyPermissions.hasPermissions(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))) {
      return;
    }

    // An expire of zero means the task has no due time, so it gets no event.
    if (0 == task.getExpire()) {
      return;
    }

    // The calendar is looked up by the account id kept in preferences; a negative id means no
    // calendar could be found or created.
    long calendarId = findCalendarId(context, AppPreferences.getInstance().getCalendarAccountId());
    if (calendarId < 0) {
      return;
    }

    ContentValues eventValues = new ContentValues();

    eventValues.put(CalendarContract.Events.TITLE, task.getTitle());
    if (task.getTagName()!=null){
      // The substring spans the full length, so the whole tag name becomes the description.
      eventValues.put(CalendarContract.Events.DESCRIPTION, task.getTagName().substring(0,task.getTagName().length()));
    }else {
      eventValues.put(CalendarContract.Events.DESCRIPTION, "");
    }
    eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);

    Calendar calendar = Calendar.getInstance();
    // Expire is in seconds; multiplying by the long 1000L keeps the millisecond value from
    // overflowing int, which seconds for any present-day date times 1000 would do.
    calendar.setTimeInMillis(task.getExpire() * 1000L);

    long start = calendar.getTimeInMillis();
    calendar.add(Calendar.HOUR_OF_DAY, 1);
    long end = calendar.getTimeInMillis();

    if (!TextUtils.isEmpty(task.getRepeatType())) {
      String rrule = task.getRepeatType();
      // The events RRULE column takes the bare rule, so stored prefixes are removed:
      // "RRULE:FREQ=DAILY" becomes "FREQ=DAILY".
      rrule = rrule.replace("RRULE:", "");
      rrule = rrule.replace("LUNAR:", "");
      eventValues.put(CalendarContract.Events.RRULE, rrule);
    }
    eventValues.put(CalendarContract.Events.DTSTART, start);
    eventValues.put(CalendarContract.Events.DTEND, end);
    eventValues.put(CalendarContract.Events.HAS_ALARM, 1);
    eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    Uri newEvent = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), eventValues);

    if (newEvent == null) return;

    // The last path segment of the returned URI is the new event's row id, which links the task to
    // the event from here on.
    task.setEventId(Integer.parseInt(newEvent.getLastPathSegment()));
    // Replaces the repeat type read above with a rule rebuilt from the task's calendar unit and
    // due time.
    task.setRepeatType(TaskRepository.getInstance().buildRRule(task.getCalendarUnit(), task.getExpire()));
    // The task is saved before the reminder insert, so the event link is stored even when that
    // insert fails.
    task.save();

    ContentValues values = new ContentValues();
    values.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(newEvent));
    // One minute before the start.
    values.put(CalendarContract.Reminders.MINUTES, 1);
    values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

    Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), values);

    if (uri == null) return;

  }

  public static void removeTaskFromCalendar(Context context, MainTask task) {
    if (!(EasyPermissions.hasPermissions(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))) {
      return;
    }

    String eventId = "";
    // Concatenation turns the int id into its decimal text, compared below with each row's _id.
    eventId += task.getEventId();

    // Repeating tasks keep their calendar event unless they were removed
    if (!TextUtils.isEmpty(task.getRepeatType()) && !"null".equals(task.getRepeatType())){
      if (!task.isRemoved()){
        return;
      }
    }

    // No selection is given, so every event row is scanned and the one whose _id equals the task's
    // event id is deleted.
    Cursor calendarCursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
            null,
            null,
            null,
            null);

    if (calendarCursor == null) {
      if (calendarCursor != null) {
        calendarCursor.close();
      }
      return;
    }

    try {
      if (calendarCursor.getCount() > 0) {
        calendarCursor.moveToFirst();

        while (!calendarCursor.isAfterLast()) {
          long id = calendarCursor.getLong(calendarCursor.getColumnIndex("_id"));
          if (!TextUtils.isEmpty(eventId) && eventId.equals(id + "")) {
            Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), id);
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            if (rows == -1) {
              return;
            }
          }
          calendarCursor.moveToNext();
        }
      }
    }
    finally {
      if (calendarCursor != null)
        calendarCursor.close();
    }

  }

  /**
   * Each new task gets the laboratory_calendar tag, a scheduled alarm, the event's id and the
   * from-calendar flag.
   */
  public static void importCalendarEvents(Context context, String accountName) {

    if (!(EasyPermissions.hasPermissions(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))) {
      return;
    }

    long calendarId = findCalendarId(context, accountName);


    Uri calendarUri = Uri.parse("content://com.android.calendar/events");
    Cursor eventCursor = context.getContentResolver().query(calendarUri,
            null,
            "calendar_id=? AND (deleted != 1)",
            new String[]{calendarId + ""},
            null,
            null);


    if (eventCursor == null) {
      return;
    }

    // On an empty cursor isAfterLast is already true, so the loop body never runs.
    eventCursor.moveToFirst();

    while (!eventCursor.isAfterLast()) {
      int id = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID));
      long expireTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART));

      // Only import events not linked to a task yet and not older than 60 days
      MainTask existingTask = DbUtils.findFirst(MainTask.class, "EventId=? AND Expunged=?", new Object[]{id, false});
      // 60 * 86400000L is 5,184,000,000 ms, sixty days, compared against the event's DTSTART in
      // milliseconds.
      if ( existingTask == null && expireTime >= System.currentTimeMillis() - 60 * 86400000L) {
        String title = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
        String description = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
        String rrule = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.RRULE));

        int expire = (int) (expireTime / 1000);

        // The event's RRULE is turned into a calendar unit, and that unit with the due time builds
        // the task's repeat rule, so the task keeps the app's own rule format.
        MainTask task = TaskRepository.getInstance().createTaskWithCalendarUnit(title,
                expire,
                TaskRepository.getInstance().getOrCreateTag(context.getResources().getString(R.string.laboratory_calendar)),
                TaskRepository.getInstance().getCalendarUnitFromRule(rrule),
                TaskRepository.getInstance().buildRRule(TaskRepository.getInstance().getCalendarUnitFromRule(rrule), expire));
        TaskRepository.getInstance().scheduleTaskAlarm(context, task);
        task.setEventId(id);
        task.setFromCalendar(true);
        task.save();
      }
      eventCursor.moveToNext();
    }

    if (!eventCursor.isClosed()) {
      eventCursor.close();
    }

  }


  /**
   * Runs three passes over the named calendar: create tasks for recent unlinked non-repeating
   * events, mark tasks removed whose event is gone, then copy event fields onto linked tasks,
   * saving the whole list at the end.
   */
  public static void syncCalendar(Context context, String accountName) {

    if (!(EasyPermissions.hasPermissions(context, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))) {
      return;
    }

    long calendarId = findCalendarId(context, accountName);

    Uri calendarUri = Uri.parse("content://com.android.calendar/events");

    Cursor eventCursor = context.getContentResolver().query(calendarUri,
            null,
            "calendar_id=? AND (deleted != 1)",
            new String[]{calendarId + ""},
            null,
            null);


    if (eventCursor == null) {
      if (eventCursor != null && !eventCursor.isClosed()) {
        eventCursor.close();
      }
      return;
    }

    try {

      // Both change flags are set whenever the query succeeds, whether or not any task changes
      // below.
      AppPreferences.getInstance().markTaskChanged();
      AppPreferences.getInstance().markCalendarChanged();

      // eventIdList records every event id for the removal pass; eventList keeps each event's
      // fields for the copy pass.
      List<Integer> eventIdList = new ArrayList<>();
      List<CalendarEvent> eventList = new ArrayList<>();

      eventCursor.moveToFirst();

      while (!eventCursor.isAfterLast()) {
        CalendarEvent calendarEvent = new CalendarEvent();
        String title = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
        calendarEvent.setTitle(title);
        int id = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID));
        eventIdList.add(id);
        calendarEvent.setEventId(id);
        int expire = (int) (eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART)) / 1000);
        calendarEvent.setExpire(expire);
        String rrule = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.RRULE));
        calendarEvent.setRrule(rrule);
        eventList.add(calendarEvent);

        // Matches a live task linked to this event: not expunged, not removed, and either
        // unfinished or finished without a repeat type.
        MainTask existingTask = DbUtils.findFirst(MainTask.class, "EventId=? AND Expunged=? AND Removed=? AND (Finished=? OR (Finished=? AND RepeatType is NULL))", new Object[]{id, false, false, false, true});
        // Same sixty-day window as importCalendarEvents, measured on DTSTART in milliseconds.
        if (existingTask == null && eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART)) >= System.currentTimeMillis() - 60 * 86400000L) {

          String rrules = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.RRULE));

          int expires = (int) (eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.DTSTART)) / 1000);

          // Only events without a repeat rule become new tasks here, unlike importCalendarEvents,
          // which also takes repeating ones.
          if (TextUtils.isEmpty(rrules)) {
            MainTask task = TaskRepository.getInstance().createTaskWithCalendarUnit(title,
                    expires,
                    TaskRepository.getInstance().getOrCreateTag(context.getResources().getString(R.string.laboratory_calendar)),
                    TaskRepository.getInstance().getCalendarUnitFromRule(rrules),
                    TaskRepository.getInstance().buildRRule(TaskRepository.getInstance().getCalendarUnitFromRule(rrules), expires));
            TaskRepository.getInstance().scheduleTaskAlarm(context, task);
            task.setEventId(id);
            task.setFromCalendar(true);
            task.save();
            WidgetUpdater.sendUpdateBroadcast(context);
          }
        }
        eventCursor.moveToNext();
      }

      // Uses the same live-task filter as the lookup above, so every task a matching event could
      // update is in this list.
      List<MainTask> list = DbUtils.findAllWhere(MainTask.class, "Expunged=? AND Removed=? AND (Finished=? OR (Finished=? AND RepeatType is NULL))", new Object[]{false, false, false, true});

      // Tasks whose calendar event no longer exists are marked as removed
      for (MainTask task : list) {
        int eventId = task.getEventId();
        // An event id of zero means the task was never linked to an event, so it is skipped.
        if (!eventIdList.contains(eventId) && eventId != 0) {
          // A finished repeating task is only flagged here; it is written by the saveAll call
          // after the copy pass.
          if (!task.isRemoved() && task.isFinished() && !TextUtils.isEmpty(task.getRepeatType()) && !"null".equals(task.getRepeatType())) {
            task.setRemoved(true);
            continue;
          } else if (!task.isRemoved() && task.isFinished() && TextUtils.isEmpty(task.getRepeatType())) {
            task.setFinished(true);
            continue;
          }
          // What reaches here is an unremoved, unfinished linked task; it is saved at once and its
          // alarm is cancelled.
          if (task.isRemoved()) continue;
          task.setRemoved(true);
          task.save();
          WidgetUpdater.sendUpdateBroadcast(context);
          TaskRepository.getInstance().cancelTaskAlarm(context, task);
        }
      }

      // Copy title, time and repeat rule of matching events onto their tasks
      for (int i = 0; i < list.size(); i++) {
        for (int j = 0; j < eventList.size(); j++) {
          if (eventList.get(j).getEventId() == list.get(i).getEventId()) {
            // The alarm is cancelled before the fields change and scheduled again after, so it
            // follows the new title and time.
            TaskRepository.getInstance().cancelTaskAlarm(context, list.get(i));
            list.get(i).setTitle(eventList.get(j).getTitle());
            // Only tasks without a repeat type take the event's start time; repeating tasks keep
            // their own due time while their rule is rebuilt from the event's.
            if (TextUtils.isEmpty(list.get(i).getRepeatType())){
              list.get(i).setExpire(eventList.get(j).getExpire());
            }
            list.get(i).setRepeatType(TaskRepository.getInstance().buildRRule(TaskRepository.getInstance().getCalendarUnitFromRule(eventList.get(j).getRrule()), eventList.get(j).getExpire()));
            list.get(i).setCalendarUnit(TaskRepository.getInstance().getCalendarUnitFromRule(eventList.get(j).getRrule()));
            TaskRepository.getInstance().scheduleTaskAlarm(context, list.get(i));
          }
        }
      }

      // Persists every change made to the list, including the removed flags set without saving in
      // the removal pass.
      DbUtils.saveAll(list);
      WidgetUpdater.sendUpdateBroadcast(context);
    }finally {
      if (eventCursor != null && !eventCursor.isClosed()) {
        eventCursor.close();
      }
    }


  }

  /**
   * Writes the task's title, one-hour time span and repeat rule onto the event row its stored
   * event id points to.
   */
  public static void updateCalendarEvent(Context context, MainTask task){

    int eventId = task.getEventId();
    ContentValues values = new ContentValues();
    values.put(CalendarContract.Events.TITLE, task.getTitle());
    values.put(CalendarContract.Events.DTSTART, task.getExpire()*1000L);
    // The event keeps its one hour, as pushTaskToCalendar writes it.
    values.put(CalendarContract.Events.DTEND, task.getExpire()*1000L + 3600000L);
    String rrule = task.getRepeatType();
    // An empty repeat type leaves the RRULE column out of the update, so the event keeps whatever
    // rule it had.
    if (!TextUtils.isEmpty(rrule)){
      rrule = rrule.replace("RRULE:", "");
      rrule = rrule.replace("LUNAR:", "");
      values.put(CalendarContract.Events.RRULE, rrule);
    }


    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

    try {
      // The number of updated rows is not checked; an IllegalArgumentException from the provider
      // is printed and the method returns normally.
      context.getContentResolver().update(uri, values, null, null);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
  }

}
