/*
 * Applies calendar work requested by intents on the service's worker thread and writes the outcome
 * back into notes. Each intent needs calendar permission and a writable calendar from
 * CalendarStore; otherwise it is dropped. The int extra "CalendarServiceAction" then picks the
 * work. Action 1 reads an event's real alarm time, stores it with the event id in the note, and
 * can report both through a ResultReceiver. Action 2 takes a list of CalendarTrackBean and
 * inserts, updates or deletes one event per bean, saving the new or cleared event id in that
 * bean's note.
 */
package org.priroto.snowflake.notes.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.os.ResultReceiver;

import java.util.ArrayList;

import app.permissions.PermissionHelper;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.util.DebugLog;

public class CalendarIntentService extends IntentService{

    /**
     * One store per service instance, shared by both actions and by syncEvent.
     */
    private final CalendarStore store = new CalendarStore();

    public CalendarIntentService() {
        // The system creates the service through this no-argument constructor, which names the
        // worker thread after the class.
        this(CalendarIntentService.class.getName());
    }

    public CalendarIntentService(String name) {
        super(name);
    }

    private void updateCalendarEventId(final long notesId, final long eventId) {
        final ContentValues values = new ContentValues();
        values.put("calendar_event_id", eventId);

        updateNote(NotesProvider.UPDATE_URI, values, notesId);
    }

    /**
     * The unmodified flag picks UNMODIFIED_UPDATE_URI instead of UPDATE_URI. Both URIs write the
     * alarm time and event id to the same note row.
     */
    private void updateAlarmAndEvent(final long notesId, final long alarmTime, final long eventId, boolean unmodified) {
        final Uri uri = unmodified ? NotesProvider.UNMODIFIED_UPDATE_URI : NotesProvider.UPDATE_URI;

        final ContentValues values = new ContentValues();
        values.put("alarm_time", alarmTime);
        values.put("calendar_event_id", eventId);

        updateNote(uri, values, notesId);
    }

    /**
     * Matches the note by its _id column, which is passed as a bind argument.
     */
    private void updateNote(Uri uri, ContentValues values, long notesId) {
        getContentResolver().update(
                uri,
                values,
                "_id = ?",
                new String[] { String.valueOf(notesId) });
    }

    /**
     * The bean's start time and event id choose the call. With both set the event is updated, with
     * only the start time one is inserted, and with only the event id it is deleted. With neither
     * set the method throws; CalendarTrackBean.isValid also returns false for that case.
     */
    private void syncEvent(final CalendarTrackBean bean) {
        final long start = bean.getStartTime();
        final long eventId = bean.getEventId();

        if (start != 0) {
            if (eventId != 0) { // update event
                store.updateEvent(bean, new CalendarStore.UpdateCallback() {
                    @Override
                    public void onResult(long actualEventId, int eventCount, int reminderCount) {
                        DebugLog.debug("updateEvent: eventId = " + actualEventId + ", changedEventCount = " + eventCount
                                     + ", changedReminderCount = " + reminderCount);
                    }
                });
            } else { // insert event
                store.insertEvent(bean, new CalendarStore.InsertCallback() {

                    @Override
                    public void onInserted(long actualEventId, long reminderId) {
                        DebugLog.debug("insertEvent: calendarAccountId = " + bean.getCalendarId() + ", eventId = " + actualEventId + ", reminderId = " + reminderId);

                        // An event id of -1 means no event was inserted, so the note gets no event
                        // id.
                        if (actualEventId != -1) {
                            updateCalendarEventId(bean.getNotesId(), actualEventId);
                        }
                    }
                });
            }
        } else {
            if (eventId != 0) { // delete event
                store.deleteEvent(eventId, new CalendarStore.UpdateCallback() {
                    @Override
                    public void onResult(long actualEventId, int eventCount, int reminderCount) {
                        DebugLog.debug("deleteEvent: eventId = " + actualEventId + ", changedEventCount = "
                                        + eventCount + ", changedReminderCount = " + reminderCount);

                        // The note's event id is cleared to 0 only when the store reports a
                        // changed event or reminder.
                        if (eventCount != 0 || reminderCount != 0) {
                            updateCalendarEventId(bean.getNotesId(), 0);
                        }
                    }
                });

            } else {
                throw new IllegalArgumentException("Make sure CalendarTrackBean.isValid() checked -> " + bean);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.debug(getClass().getSimpleName() + " onDestroy()");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (!PermissionHelper.hasCalendarPermissions(this)) {
            SkinLog.logError("Calendar permission NOT granted, just RETURN right now" );
            return;
        }

        if (intent != null) {
            // -1 means no writable calendar was found, and the intent is dropped without any
            // result.
            long calendarId = this.store.getWritableCalendarId();

            if (calendarId != -1) {
                // A missing action extra reads as 0 and lands in the default branch, which throws.
                int action = intent.getIntExtra("CalendarServiceAction", 0);

                switch (action) {

                    case 1: // update alarm
                        final ResultReceiver resultReceiver =
                                intent.getParcelableExtra(NotesResultReceiver.class.getSimpleName());

                        final long requestAlarmTime = intent.getLongExtra("AlarmTime", 0);
                        final long eventId = intent.getLongExtra("CalendarEventId", 0);
                        final long notesId = intent.getLongExtra("CalendarNotesId", 0);

                        // Unless both the event id and the note id are non-zero, nothing is
                        // written and the receiver is never called.
                        if (eventId != 0 && notesId != 0) {
                            store.readAlarmTime(calendarId, eventId, new CalendarStore.AlarmCallback() {
                                @Override
                                public void onAlarmTimeRead(final long actualAlarmTime) {
                                    // Example: a request of 1000, event 5 and a read time of 1000
                                    // keep event 5 and mark the row unmodified. A read time of 0
                                    // clears the event id to 0, so unmodified is false even if 0
                                    // was requested.
                                    final long resultEventId = actualAlarmTime != 0 ? eventId : 0;
                                    final boolean unmodified = (actualAlarmTime == requestAlarmTime)
                                            && (resultEventId == eventId);

                                    updateAlarmAndEvent(notesId, actualAlarmTime, resultEventId, unmodified);

                                    if (resultReceiver != null) {
                                        final Bundle resultBundle = new Bundle();
                                        resultBundle.putLong("CalendarEventId", resultEventId);
                                        resultBundle.putLong("DT_START", actualAlarmTime);

                                        // The note id, cast to int, is sent as the result code so
                                        // the receiver can tell which note the bundle belongs to.
                                        // An id beyond the int range loses its high bits.
                                        resultReceiver.send((int) notesId, resultBundle);
                                    }

                                }
                            });

                        }

                        break;

                    case 2: // update events
                        final ArrayList<CalendarTrackBean> tracks = intent.getParcelableArrayListExtra("CalendarParcelableArrayList");

                        // A missing or empty list is treated as a caller error and throws instead
                        // of being ignored.
                        if (tracks != null && tracks.size() != 0) {
                            for (final CalendarTrackBean track : tracks) {
                                // The service's calendar id overwrites whatever calendar id the
                                // sender put in each bean.
                                track.setCalendarId(calendarId);
                                syncEvent(track);
                            }
                        } else {
                            throw new IllegalArgumentException("Unexpected ParcelableArrayListExtra arguments");
                        }

                        break;

                    default:
                        throw new IllegalArgumentException("Unexpected Action type -> " + intent.getIntExtra("CalendarServiceAction", 0));
                }

            }

        }

    }

}
