/*
 * Tests of reminder sync with the calendar. Inserting or updating notes through NotesProvider
 * queues CalendarIntentService intents, and runStartedServices drains that queue and runs each
 * intent synchronously, so calendar effects can be checked right after. setUp registers
 * CalendarProviderStub under the calendar authority and grants calendar permissions. Action 1
 * reads an event back into its note and reports through NotesResultReceiver. Action 2 applies a
 * list of CalendarTrackBean, inserting, moving or deleting events.
 */
package org.priroto.snowflake.notes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Reminders kept in the calendar: NotesProvider starts CalendarIntentService, which
 * keeps the event through CalendarStore (the device calendar is the stand-in provider).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarIntentServiceTest {

    private static final long T1 = 4102444800000L;
    /**
     * One hour (3,600,000 ms) after T1.
     */
    private static final long T2 = T1 + 3600000L;

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // Granted for every test; serviceBranchesAndRefusals denies write access for one step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /** Runs the service for every intent the provider started, as the system would. */
    private int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            // The count lets a test check how many intents the provider queued.
            count++;
        }
        return count;
    }

    private void run(Intent intent) {
        // handleIntent runs the service's work on the test thread instead of a worker thread.
        Robolectric.buildIntentService(CalendarIntentService.class, intent).create().handleIntent();
    }

    private long insertNote(String detail, long alarm) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        // 0 means no alarm, as the note inserted with 0 shows.
        values.put("alarm_time", alarm);
        return ContentUris.parseId(resolver.insert(NotesProvider.notesUri, values));
    }

    private void updateNote(long id, String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        resolver.update(NotesProvider.notesUri, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    private Cursor event(long eventId) {
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DTSTART, CalendarContract.Events.TITLE, CalendarContract.Events.DTEND},
                "_id = ?", new String[]{String.valueOf(eventId)}, null);
        // Null once the event is deleted; otherwise the cursor is on the event's row and the
        // caller closes it.
        return c.moveToFirst() ? c : null;
    }

    private int count(android.net.Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aNoteReminderIsKeptAsACalendarEvent() {
        long dentist = insertNote("Dentist\nbring card", T1);
        long train = insertNote("Train", T2);
        // Each note with an alarm queues one intent.
        assertEquals(2, runStartedServices());
        long dentistEvent = Long.parseLong(query(dentist, "calendar_event_id"));
        long trainEvent = Long.parseLong(query(train, "calendar_event_id"));
        Cursor e = event(dentistEvent);
        assertEquals(T1, e.getLong(0));
        // The event title is the note's first line only.
        assertEquals("Dentist", e.getString(1));
        // The event ends one hour after it starts.
        assertEquals(T1 + 3600000L, e.getLong(2));
        e.close();
        // One reminder per event.
        assertEquals(2, count(CalendarContract.Reminders.CONTENT_URI));
        // Each note gets its own nonzero event id.
        assertTrue(trainEvent != 0 && trainEvent != dentistEvent);

        // A new time moves the event.
        updateNote(dentist, "alarm_time", T2);
        // The event keeps its id; only its start moves.
        runStartedServices();
        e = event(dentistEvent);
        assertEquals(T2, e.getLong(0));
        e.close();

        // To the recycle bin: the alarm goes, and so does the event.
        updateNote(train, "stashed", 1);
        // Setting stashed queues an intent that removes the event.
        runStartedServices();
        assertNull(event(trainEvent));
        assertEquals(0, Long.parseLong(query(train, "calendar_event_id")));
        // The train reminder went with its event; only the dentist's remains.
        assertEquals(1, count(CalendarContract.Reminders.CONTENT_URI));
    }

    @Test
    public void openingANoteReadsBackTheCalendarTime() {
        long id = insertNote("Meeting", T1);
        runStartedServices();
        long eventId = Long.parseLong(query(id, "calendar_event_id"));
        ContentValues moved = new ContentValues();
        moved.put(CalendarContract.Events.DTSTART, T2);
        // Moves the event in the calendar behind the note's back.
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), moved, null, null);

        // A one-element array so the anonymous listener can hand the bundle out.
        final Bundle[] result = new Bundle[1];
        NotesResultReceiver receiver = new NotesResultReceiver(null);
        receiver.setListener(new NotesResultReceiver.ResultListener() {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                result[0] = resultData;
            }
        });
        Intent intent = new Intent(app, CalendarIntentService.class);
        // Action 1 carries the note's own alarm time, its event and note ids, and the receiver
        // under the receiver class's simple name.
        intent.putExtra("CalendarServiceAction", 1);
        intent.putExtra("AlarmTime", T1);
        intent.putExtra("CalendarEventId", eventId);
        intent.putExtra("CalendarNotesId", id);
        intent.putExtra(NotesResultReceiver.class.getSimpleName(), receiver);
        run(intent);
        // The note takes the calendar's time.
        assertEquals(T2, Long.parseLong(query(id, "alarm_time")));
        assertEquals(T2, result[0].getLong("DT_START"));
        // The receiver gets the new start and the event id.
        assertEquals(eventId, result[0].getLong("CalendarEventId"));

        // The reminder removed in the calendar: the note loses its alarm and event.
        resolver.delete(CalendarContract.Reminders.CONTENT_URI, null, null);
        // The same intent again, now finding no reminder on the event.
        run(intent);
        assertEquals(0, Long.parseLong(query(id, "alarm_time")));
        // With its reminder gone, the note loses both its alarm and its event id.
        assertEquals(0, Long.parseLong(query(id, "calendar_event_id")));
    }

    @Test
    public void serviceBranchesAndRefusals() {
        ArrayList<CalendarTrackBean> beans = new ArrayList<>();
        CalendarTrackBean insert = new CalendarTrackBean();
        insert.setNotesId(insertNote("Plain", 0));
        insert.setTitle("Plain");
        insert.setStartTime(T1);
        beans.add(insert);
        Intent intent = new Intent(app, CalendarIntentService.class);
        intent.putExtra("CalendarServiceAction", 2);
        // A single bean with a start and no event id, so action 2 should insert an event.
        intent.putParcelableArrayListExtra("CalendarParcelableArrayList", beans);

        // Without the calendar permission, or without a calendar, nothing is written.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        // With WRITE_CALENDAR denied, the run writes no events.
        run(intent);
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // With every calendar removed there is nowhere to put the event, so again nothing is
        // written.
        resolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        run(intent);
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI));

        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, "mine");
        // Adding one calendar lets the next run insert.
        resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        run(intent); // start and no event: insert
        // The new event's id is written back to the note.
        long eventId = Long.parseLong(query(insert.getNotesId(), "calendar_event_id"));
        assertEquals(T1, event(eventId).getLong(0));

        insert.setEventId(eventId); // start and event: update
        insert.setStartTime(T2);
        // The list is put again so the intent carries the changed bean.
        intent.putParcelableArrayListExtra("CalendarParcelableArrayList", beans);
        run(intent);
        assertEquals(T2, event(eventId).getLong(0));

        insert.setStartTime(0); // no start and an event: delete
        intent.putParcelableArrayListExtra("CalendarParcelableArrayList", beans);
        run(intent);
        // A bean with no start and an event id deletes the event.
        assertNull(event(eventId));
        // Deleting the event also clears the note's event id.
        assertEquals(0, Long.parseLong(query(insert.getNotesId(), "calendar_event_id")));

        insert.setEventId(0); // neither, no list, an unknown action: refused
        intent.putParcelableArrayListExtra("CalendarParcelableArrayList", beans);
        // A bean with neither a start nor an event id is refused.
        expectRefused(intent);
        intent.putParcelableArrayListExtra("CalendarParcelableArrayList", new ArrayList<CalendarTrackBean>());
        // An empty list is refused.
        expectRefused(intent);
        intent.putExtra("CalendarServiceAction", 5);
        // An action value the service does not handle is refused.
        expectRefused(intent);
    }

    private void expectRefused(Intent intent) {
        try {
            // fail() throws AssertionError, which the catch does not take, so the test fails
            // unless run throws IllegalArgumentException.
            run(intent);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
