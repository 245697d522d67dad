/*
 * Stand-in for the system calendar provider (the host's CalendarContract provider): the
 * Calendars, Events and Reminders tables over SQLite. Tests register it under the authority
 * "com.android.calendar"; the app's code reaches it through the ContentResolver as on a device.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {

    private static final String[] TABLES = {"Calendars", "Events", "Reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.calendar", "calendars", 0);
        MATCHER.addURI("com.android.calendar", "events", 1);
        MATCHER.addURI("com.android.calendar", "reminders", 2);
        MATCHER.addURI("com.android.calendar", "calendars/#", 3);
        MATCHER.addURI("com.android.calendar", "events/#", 4);
        MATCHER.addURI("com.android.calendar", "reminders/#", 5);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " account_name TEXT, account_type TEXT, calendar_displayName TEXT,"
                        + " visible INTEGER, calendar_color INTEGER, calendar_access_level INTEGER,"
                        + " sync_events INTEGER, calendar_timezone TEXT, ownerAccount TEXT,"
                        + " canOrganizerRespond INTEGER)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, rrule TEXT,"
                        + " eventTimezone TEXT, hasAlarm INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, minutes INTEGER, method INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URL " + uri);
        return code;
    }

    /** The row condition of a uri: an id segment narrows the caller's selection to that row. */
    private String where(Uri uri, int code, String selection) {
        if (code < 3) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return helper.getReadableDatabase().query(TABLES[code % 3], projection, where(uri, code, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // This stub stores values unchecked, whereas the platform provider rejects an event that
        // lacks required fields such as dtstart or calendar_id.
        long id = helper.getWritableDatabase().insert(TABLES[code % 3], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().update(TABLES[code % 3], values, where(uri, code, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().delete(TABLES[code % 3], where(uri, code, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while the platform provider returns MIME types, for events
        // among others.
        return null;
    }
}
