/*
 * Tests the note editor's reminder against the CalendarProviderStub registered before each test.
 * Picking a day and time saves alarm_time and lists the note under the selection DatabaseHelper
 * gives for 4. The CalendarIntentService that the provider starts then creates an event at that
 * time. An event start changed in the calendar is read back when the note opens, and without
 * calendar permission a tap only asks for it. Helpers from NotesEditActivityTest insert notes,
 * open the editor, read a column and poll a condition.
 */
package org.priroto.snowflake.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.openEditor;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Pair;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProviderStub;
import com.dalrira.android.memo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.CalendarIntentService;
import org.priroto.snowflake.notes.data.DatabaseHelper;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * Setting a note's reminder in the editor, kept in the calendar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DetailFragmentReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered before each test, so the calendar service has a provider to write and read
        // events.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
    }

    /** Taps the reminder text and picks the day and time; returns the time picked. */
    private long pickReminder(TextView alarm, int daysAhead) {
        // The tap opens a DatePickerDialog and confirming it opens a TimePickerDialog; each idle
        // lets the next dialog appear.
        alarm.performClick();
        ShadowLooper.idleMainLooper();
        // Today plus daysAhead days, so -1 is yesterday, with the date fields copied into the
        // picker.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Seconds and milliseconds are zeroed because the pickers set only hour and minute, so
        // 9:30:00.000 is what the note should store.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        return when.getTimeInMillis();
    }

    private long eventStart(long eventId) {
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DTSTART}, "_id = ?", new String[]{String.valueOf(eventId)}, null);
        // -1 when no event has that id.
        long start = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return start;
    }

    @Test
    public void aReminderPickedInTheEditorIsSavedAndKeptInTheCalendar() throws Exception {
        // Both calendar permissions are granted, so the tap goes straight to the pickers.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        final long id = insertNote("Dentist\nbring the card", null);
        NotesEditActivity activity = openEditor(id, null).get();
        final TextView alarm = (TextView) activity.findViewById(R.id.textview_alarm);
        // With no reminder yet, the text shows the add-alarm string.
        assertEquals(app.getString(R.string.menu_add_alarm), alarm.getText().toString());

        final long when = pickReminder(alarm, 2);
        // The save is not read at once but polled; alarm_time holds the milliseconds as a string.
        waitFor(() -> String.valueOf(when).equals(query(id, "alarm_time")));
        assertEquals(NoteUtil.formatFutureTime(when), alarm.getText().toString());
        // The selection must find this note as its first row.
        Pair<String, String[]> reminders = DatabaseHelper.getNotesSelection(4);
        Cursor c = app.getContentResolver().query(NotesProvider.notesUri, new String[]{"_id"},
                reminders.first, reminders.second, null);
        assertTrue(c.moveToFirst() && c.getLong(0) == id);
        c.close();

        // The provider started the calendar service for the saved reminder.
        Intent[] service = new Intent[1];
        // Polls until a started service is recorded; the one-element array lets the lambda hand it
        // out.
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(CalendarIntentService.class.getName(), service[0].getComponent().getClassName());
        // Robolectric does not run started services itself, so the test runs it; afterwards the
        // note holds the event id.
        Robolectric.buildIntentService(CalendarIntentService.class, service[0]).create().handleIntent();
        long eventId = Long.parseLong(query(id, "calendar_event_id"));
        assertEquals(when, eventStart(eventId));

        // A day in the past: the reminder shows as expired.
        long past = pickReminder(alarm, -1);
        // A past time shows the expired string instead of a formatted time, and is still saved.
        waitFor(() -> app.getString(R.string.expired).equals(alarm.getText().toString()));
        waitFor(() -> String.valueOf(past).equals(query(id, "alarm_time")));
    }

    @Test
    public void aReminderMovedInTheCalendarShowsWhenTheNoteOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 1);
        ContentValues values = new ContentValues();
        values.put("alarm_time", soon.getTimeInMillis());
        final long id = insertNote("Call Anna", values);
        // Inserting with alarm_time already set starts the calendar service; running it creates
        // the event.
        Intent insert = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(CalendarIntentService.class, insert).create().handleIntent();
        long eventId = Long.parseLong(query(id, "calendar_event_id"));
        // One day later: 86400000 ms is 24 × 60 × 60 × 1000.
        final long moved = soon.getTimeInMillis() + 86400000L;
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.DTSTART, moved);
        // Changes the event in the provider directly, as an edit in a calendar app would.
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                event, null, null);

        NotesEditActivity activity = openEditor(id, null).get();
        Intent reread = shadowOf(app).getNextStartedService();
        // Opening the note starts the service with CalendarServiceAction 1; running it copies the
        // event's new start into alarm_time.
        assertEquals(1, reread.getIntExtra("CalendarServiceAction", 0));
        Robolectric.buildIntentService(CalendarIntentService.class, reread).create().handleIntent();
        final TextView alarm = (TextView) activity.findViewById(R.id.textview_alarm);
        waitFor(() -> NoteUtil.formatFutureTime(moved).equals(alarm.getText().toString()));
        assertEquals(String.valueOf(moved), query(id, "alarm_time"));
    }

    @Test
    public void withoutTheCalendarPermissionItIsAskedFirst() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        long id = insertNote("Train", null);
        NotesEditActivity activity = openEditor(id, null).get();
        // Clears earlier dialogs so the null check sees only what the tap opened.
        ShadowDialog.reset();
        activity.findViewById(R.id.textview_alarm).performClick();
        ShadowLooper.idleMainLooper();
        // The tap asked for permissions with request code 1 and opened no picker, and alarm_time
        // stays 0.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0", query(id, "alarm_time"));
    }
}
