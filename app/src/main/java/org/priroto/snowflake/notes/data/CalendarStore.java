/*
 * Inserts, moves, deletes and reads back a note's calendar event and its reminder through the
 * CalendarContract provider. Every method catches its own exceptions, a missing calendar
 * permission among them, and logs them. It still reports through the callback with -1 or 0 values,
 * except readAlarmTime, which then stays silent. Callbacks run on the calling thread before the
 * method returns, and a null callback is allowed.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.DebugLog;

/**
 * Keeps a note's reminder in the device calendar: one event at the alarm time with one alert
 * reminder at its start. Callers run it off the main thread (CalendarIntentService).
 */
public class CalendarStore {

    /**
     * The reminder rings at the event start.
     */
    private static final int REMINDER_MINUTES = 0;

    /**
     * The application context keeps the resolver usable from a service with no activity alive.
     */
    private ContentResolver getResolver() {
        return NotesApplication.getAppContext().getContentResolver();
    }

    /**
     * The first calendar the notes may write events to, or -1 when there is none.
     */
    public long getWritableCalendarId() {
        // -1 stays the answer when no calendar qualifies or the query fails.
        long calendarId = -1;
        Cursor cursor = null;
        try {
            // An access level of CAL_ACCESS_CONTRIBUTOR or higher allows adding events; sorting by
            // ascending _ID makes the calendar with the lowest id win when several qualify.
            cursor = getResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                    new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
                    CalendarContract.Calendars._ID + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
        } catch (Exception e) {
            DebugLog.error("getWritableCalendarId -> " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendarId;
    }

    /**
     * Shared by insert and update; the calendar id is left out here, so updateEvent never moves an
     * event to another calendar.
     */
    private ContentValues toEventValues(CalendarTrackBean bean) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, bean.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, bean.getDescription());
        // Times go in as the bean gives them; the provider reads DTSTART and DTEND as milliseconds
        // since the epoch.
        values.put(CalendarContract.Events.DTSTART, bean.getStartTime());
        values.put(CalendarContract.Events.DTEND, bean.getEndTime());
        // The provider needs a time zone for every event; the device default is used.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // HAS_ALARM marks the event as carrying reminders, matching the reminder added beside it.
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        return values;
    }

    /**
     * Used both to insert a reminder and, in updateEvent, to overwrite every reminder of the
     * event.
     */
    private ContentValues toReminderValues(long eventId) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        return values;
    }

    /**
     * Inserts the bean's event into its calendar with its reminder; the callback gets the new
     * event id and reminder id, -1 for what could not be inserted.
     */
    public void insertEvent(CalendarTrackBean bean, InsertCallback callback) {
        long eventId = -1;
        long reminderId = -1;
        try {
            ContentValues values = toEventValues(bean);
            values.put(CalendarContract.Events.CALENDAR_ID, bean.getCalendarId());
            Uri eventUri = getResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (eventUri != null) {
                eventId = ContentUris.parseId(eventUri);
                Uri reminderUri = getResolver().insert(CalendarContract.Reminders.CONTENT_URI,
                        toReminderValues(eventId));
                // If the event went in but the reminder did not, the callback gets the event id
                // with reminderId -1.
                if (reminderUri != null) {
                    reminderId = ContentUris.parseId(reminderUri);
                }
            }
        } catch (Exception e) {
            DebugLog.error("insertEvent -> " + e);
        }
        // Called also after a failure, with whatever ids were reached.
        if (callback != null) {
            callback.onInserted(eventId, reminderId);
        }
    }

    /**
     * Moves the bean's event to its new time, title and description, and gives it its reminder
     * again if the calendar lost it. The callback gets the counts of changed events and
     * reminders (0 and 0 when the event is gone).
     */
    public void updateEvent(CalendarTrackBean bean, UpdateCallback callback) {
        final long eventId = bean.getEventId();
        int eventCount = 0;
        int reminderCount = 0;
        try {
            final String[] args = {String.valueOf(eventId)};
            // The match is by _ID only, so the event is changed whichever calendar holds it; a
            // count of 0 means it is gone, and no reminder is touched.
            eventCount = getResolver().update(CalendarContract.Events.CONTENT_URI, toEventValues(bean),
                    CalendarContract.Events._ID + " = ?", args);
            if (eventCount > 0) {
                ContentValues reminder = toReminderValues(eventId);
                // Every reminder of the event is reset to an alert at its start.
                reminderCount = getResolver().update(CalendarContract.Reminders.CONTENT_URI, reminder,
                        CalendarContract.Reminders.EVENT_ID + " = ?", args);
                // Example: the user removed the reminder in a calendar app, so the update matches
                // 0 rows; a fresh insert brings it back and is reported as 1.
                if (reminderCount == 0
                        && getResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null) {
                    reminderCount = 1;
                }
            }
        } catch (Exception e) {
            DebugLog.error("updateEvent -> " + e);
        }
        if (callback != null) {
            callback.onResult(eventId, eventCount, reminderCount);
        }
    }

    /**
     * Deletes the event and its reminders; the callback gets the counts of deleted rows.
     */
    public void deleteEvent(long eventId, UpdateCallback callback) {
        int eventCount = 0;
        int reminderCount = 0;
        try {
            // Reminders are deleted before their event, so reminderCount counts the reminder rows
            // this call removed.
            final String[] args = {String.valueOf(eventId)};
            reminderCount = getResolver().delete(CalendarContract.Reminders.CONTENT_URI,
                    CalendarContract.Reminders.EVENT_ID + " = ?", args);
            eventCount = getResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events._ID + " = ?", args);
        } catch (Exception e) {
            DebugLog.error("deleteEvent -> " + e);
        }
        if (callback != null) {
            callback.onResult(eventId, eventCount, reminderCount);
        }
    }

    /**
     * Reads back the time of the event in the given calendar as the calendar has it now: its
     * start when it still exists and has a reminder, else 0 (deleted, or its reminders removed).
     * The callback is not called when the calendar cannot be read.
     */
    public void readAlarmTime(long calendarId, long eventId, AlarmCallback callback) {
        // 0 is the answer for a missing, deleted or reminder-less event.
        long alarmTime = 0;
        Cursor event = null;
        Cursor reminder = null;
        try {
            // Matching the calendar id too means an event moved to another calendar reads as gone;
            // the DELETED test excludes rows the provider keeps, marked as deleted, until they are
            // synced.
            event = getResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events.DTSTART},
                    CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events.CALENDAR_ID
                            + " = ? AND " + CalendarContract.Events.DELETED + " != ?",
                    new String[]{String.valueOf(eventId), String.valueOf(calendarId), "1"}, null);
            if (event != null && event.moveToFirst()) {
                reminder = getResolver().query(CalendarContract.Reminders.CONTENT_URI,
                        new String[]{CalendarContract.Reminders._ID},
                        CalendarContract.Reminders.EVENT_ID + " = ?",
                        new String[]{String.valueOf(eventId)}, null);
                // Only the reminder count matters; any number above 0 keeps the start time.
                if (reminder != null && reminder.getCount() > 0) {
                    alarmTime = event.getLong(0);
                }
            }
        } catch (Exception e) {
            // The calendar could not be read: nothing is reported, so the note stays as it is.
            DebugLog.error("readAlarmTime -> " + e);
            // The finally block still closes both cursors before this return.
            return;
        } finally {
            if (event != null) {
                event.close();
            }
            if (reminder != null) {
                reminder.close();
            }
        }
        if (callback != null) {
            callback.onAlarmTimeRead(alarmTime);
        }
    }

    /**
     * Used by both updateEvent and deleteEvent: the event id plus the rows changed or deleted.
     */
    public interface UpdateCallback {
        void onResult(long eventId, int eventCount, int reminderCount);
    }

    public interface InsertCallback {
        void onInserted(long eventId, long reminderId);
    }

    /**
     * alarmTime is the event's DTSTART in milliseconds, or 0 when nothing should ring.
     */
    public interface AlarmCallback {
        void onAlarmTimeRead(long alarmTime);
    }
}
