/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which belongs to
 * the platform and is not there under Robolectric. It keeps calendars, events and reminders in an
 * in-memory SQLite database (starting with one local calendar) and answers CalendarContract's
 * Calendars, Events and Reminders uris (a table uri, or a table uri with an id) with query,
 * insert, update and delete, as data/CalendarStore uses them. Tests and runs register it, e.g.
 * Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY).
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
import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * Unlike the platform calendar provider, none of these methods checks READ_CALENDAR or
 * WRITE_CALENDAR, and inserts, updates and deletes never call notifyChange, so content observers
 * of these uris get no change notification.
 */
public class CalendarProviderStub extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "reminders"};

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Code 2 * i is table i, 2 * i + 1 one row of it.
        for (int i = 0; i < TABLES.length; i++) {
            uriMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
            uriMatcher.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, calendar_displayName TEXT, account_name TEXT, account_type TEXT,"
                        + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " event_id INTEGER, minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)");
                // Like a device, it comes with one local calendar the user owns.
                db.execSQL("INSERT INTO calendars (name, calendar_displayName, account_name, account_type)"
                        + " VALUES ('local', 'Local calendar', 'local', 'LOCAL')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown calendar uri " + uri);
        }
        return code;
    }

    private static String withId(int code, Uri uri, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        // An events query reads the bare events table here, whereas the platform provider answers
        // it from a view joined with calendar columns, so columns such as calendar_displayName are
        // missing from events queries in this stub.
        return helper.getReadableDatabase().query(TABLES[code / 2], projection,
                withId(code, uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().update(TABLES[code / 2], values,
                withId(code, uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        return helper.getWritableDatabase().delete(TABLES[code / 2],
                withId(code, uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + TABLES[code / 2];
    }
}
