/*
 * Drives the note editor through Robolectric as a user would, and holds static helpers that the
 * main-screen tests also import. Notes are written and read directly through NotesProvider's
 * content URI. The editor is built from an Intent carrying notes_id (-1 for a new note) and
 * search_words. waitFor then runs the main looper until the DetailFragment's state machine has
 * left its init state and the list holds at least one line editor. Text is typed into a
 * MixedNoteLineEditView's Editable at the caret. Each test checks provider rows, the state the
 * fragment reports, toasts and the activity's result after a button, back or recreation.
 */
package org.priroto.snowflake.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.DetailFragment;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine;
import org.priroto.snowflake.notes.widget.mixed.DetailMixedDSLV;
import org.priroto.snowflake.notes.widget.mixed.MixedNoteLineEditView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The note editor, run as a user would: from the list's add button or a row into
 * NotesEditActivity, typing, finish and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NotesEditActivityTest {

    /**
     * Polls up to 100 times, running every due main-looper task before each check and sleeping 30
     * ms after a miss, so background work gets about 3 s of wall time. The condition runs on the
     * test thread, and an exception it throws ends the wait at once instead of counting as a miss.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(30);
        }
        // Reached only when all 100 checks returned false.
        throw new AssertionError("condition not met");
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Puts detail into the given values, or into a fresh set when more is null, so the caller's
     * ContentValues is changed. The new row id is parsed from the URI the provider returns.
     */
    public static long insertNote(String detail, ContentValues more) {
        ContentValues values = more == null ? new ContentValues() : more;
        values.put("detail", detail);
        return ContentUris.parseId(resolver().insert(NotesProvider.notesUri, values));
    }

    /** Column, value, column, value...: every value stored as its String.valueOf. */
    public static ContentValues values(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Reads keys and values in pairs. An odd-length array throws on the last key, and a key
        // that is not a String throws ClassCastException. For example, values("stashed", 1) stores
        // "1", and a null value stores "null".
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return values;
    }

    /**
     * Returns the column's text for the row with that _id, or null when no row matches. Numbers
     * come back as strings, which is why the tests compare against "0" and "1".
     */
    public static String query(long id, String column) {
        try (Cursor c = resolver().query(NotesProvider.notesUri, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Writes a PNG of one colour into dir. */
    public static File picture(File dir, String name, int width, int height, int color) throws Exception {
        // The result of mkdirs is ignored: an existing directory is fine, and a directory that
        // cannot be made shows up as the FileOutputStream failing.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static ActivityController<NotesEditActivity> openEditor(long id, String searchWords) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesEditActivity.class);
        intent.putExtra("notes_id", id);
        intent.putExtra("search_words", searchWords);
        // a user's device is in touch mode (Robolectric's is not by default)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start, resume and making it visible before
        // the first check.
        ActivityController<NotesEditActivity> controller = Robolectric.buildActivity(NotesEditActivity.class, intent).setup();
        final NotesEditActivity activity = controller.get();
        // The editor fills its list asynchronously, so setup alone does not guarantee that a line
        // editor exists or that the state machine has chosen between the detail and edit states.
        waitFor(() -> editors(activity).length > 0 && state(activity) != NotesStateMachine.STATES.NotesInitState);
        return controller;
    }

    public static NotesStateMachine.STATES state(Activity activity) {
        // Finds the fragment by the "detail" tag through the framework FragmentManager. A missing
        // fragment throws NullPointerException here.
        return ((DetailFragment) activity.getFragmentManager().findFragmentByTag("detail")).getCurrentNoteState();
    }

    public static DetailMixedDSLV list(Activity activity) {
        return (DetailMixedDSLV) activity.findViewById(R.id.listview_content);
    }

    /**
     * Walks the list's view tree depth first, so the array follows child order. Only lines
     * attached as views are found, and an empty array means none are laid out yet.
     */
    public static MixedNoteLineEditView[] editors(Activity activity) {
        DetailMixedDSLV list = list(activity);
        java.util.List<MixedNoteLineEditView> found = new java.util.ArrayList<>();
        collect(list, found);
        return found.toArray(new MixedNoteLineEditView[0]);
    }

    private static void collect(View view, java.util.List<MixedNoteLineEditView> found) {
        // Stops descending at a line editor, so nested matches under one are not collected.
        if (view instanceof MixedNoteLineEditView) {
            found.add((MixedNoteLineEditView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    public static void type(MixedNoteLineEditView editor, String text) {
        editor.requestFocus();
        // Inserts at the caret, or at 0 when there is no selection (getSelectionEnd is -1). Going
        // through the Editable lets the view's text watchers see the change as they would for
        // typing. Idling afterwards runs what they post, such as the count update and the limit
        // checks.
        editor.getText().insert(editor.getSelectionEnd() < 0 ? 0 : editor.getSelectionEnd(), text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newNoteFromAddButtonIsSavedOnBack() throws Exception {
        // Covers the whole path: the list starts, its add button fires an intent, and that same
        // intent builds the editor.
        Activity main = Robolectric.buildActivity(NotesMainActivity.class).setup().get();
        // the list ignores a tap within a second of the last one, counted from boot
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> main.findViewById(R.id.fab_inflated) != null);
        main.findViewById(R.id.fab_inflated).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NotesEditActivity.class.getName(), started.getComponent().getClassName());
        // -1 marks a new note; the default of 0 makes a missing extra fail this check.
        assertEquals(-1L, started.getLongExtra("notes_id", 0));

        NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, started).setup().get();
        waitFor(() -> state(editor) == NotesStateMachine.STATES.CreateOrEditState && editors(editor).length > 0);
        // edit mode: the toolbar offers the picture and confirm buttons
        assertEquals("ic_confirm", ((org.priroto.snowflake.notes.widget.NotesImageButton)
                editor.findViewById(R.id.send_finish_button)).getImageResourceEntryName());
        // The text starts with a newline, yet the title saved below is still "Shopping list", the
        // first non-empty line.
        type(editors(editor)[0], "\nShopping list\nmilk");
        // Back both saves and finishes. The write lands later, hence the polling that follows.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        final long[] id = new long[1];
        // Takes the most recently modified undeleted row. Once its detail contains milk the id is
        // kept, and polling continues until the title column also reads "Shopping list".
        waitFor(() -> {
            try (Cursor c = resolver().query(NotesProvider.notesUri, new String[]{"_id", "title", "detail"},
                    "deleted = 0", null, "modify_time DESC")) {
                if (c.moveToFirst() && c.getString(2).contains("milk")) {
                    id[0] = c.getLong(0);
                    return "Shopping list".equals(c.getString(1));
                }
                return false;
            }
        });
        // The detail is stored exactly as typed, leading newline included.
        assertEquals("\nShopping list\nmilk", query(id[0], "detail"));
        // back on the list, the new note is the first row
        android.widget.ListView rows = (android.widget.ListView) main.findViewById(R.id.listview_notes);
        // The main list reloads on its own after the insert, and its first row must carry the new
        // note's id.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0 && rows.getAdapter().getItemId(0) == id[0]);
    }

    @Test
    public void blankNewNoteIsNotSaved() throws Exception {
        // A new note holding only spaces and newlines must not add a row.
        int before = count();
        ActivityController<NotesEditActivity> controller = openEditor(-1, null);
        type(editors(controller.get())[0], "  \n ");
        controller.get().onBackPressed();
        // There is no row to poll for, so a fixed 300 ms plus an idle gives any background save
        // time to land before counting.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(before, count());

        // an existing note closed unchanged keeps its modify time
        long id = insertNote("Unchanged\n", null);
        String modified = query(id, "modify_time");
        ActivityController<NotesEditActivity> again = openEditor(id, null);
        // The pause means a rewrite would most likely stamp a different modify_time, so equality
        // shows the unchanged note was not saved again.
        Thread.sleep(20);
        again.get().onBackPressed();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(modified, query(id, "modify_time"));
    }

    private static int count() {
        // Counts rows with deleted = 0, so notes in the recycle bin (stashed) are still included.
        try (Cursor c = resolver().query(NotesProvider.notesUri, new String[]{"_id"}, "deleted = 0", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void openNoteShowsPreviewThenEditsAndSaves() throws Exception {
        long id = insertNote("Groceries\neggs and bread", null);
        String modifiedBefore = query(id, "modify_time");
        // Opened with the search words "eggs", an existing note starts in DetailState, the
        // preview, not in edit mode.
        ActivityController<NotesEditActivity> controller = openEditor(id, "eggs");
        NotesEditActivity activity = controller.get();
        assertEquals(NotesStateMachine.STATES.DetailState, state(activity));
        TextView count = (TextView) activity.findViewById(R.id.textview_count);
        // The count reads "0" until the content has loaded.
        waitFor(() -> !"0".equals(count.getText().toString()));
        // 24 characters and the three newlines the editor keeps at the end
        assertEquals("27", count.getText().toString());
        assertEquals(activity.getString(R.string.folder_select),
                ((TextView) activity.findViewById(R.id.textview_folder_move)).getText().toString());
        assertEquals(activity.getString(R.string.menu_add_alarm),
                ((TextView) activity.findViewById(R.id.textview_alarm)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.textview_modify_time)).getText().toString().isEmpty());
        // the search words are highlighted in preview
        MixedNoteLineEditView editor = editors(activity)[0];
        int eggs = editor.getText().toString().indexOf("eggs");
        // A foreground or a background colour span over the four characters of eggs counts as the
        // highlight.
        waitFor(() -> editor.getText().getSpans(eggs, eggs + 4, android.text.style.ForegroundColorSpan.class).length
                + editor.getText().getSpans(eggs, eggs + 4, android.text.style.BackgroundColorSpan.class).length > 0);

        // a tap on the text switches to edit mode
        editor.performClick();
        waitFor(() -> state(activity) == NotesStateMachine.STATES.CreateOrEditState);
        // Puts the caret at 24, the end of the stored text, so the typed words are appended to the
        // second line.
        editor.setSelection("Groceries\neggs and bread".length());
        type(editor, " and milk");
        // Confirm saves and returns to DetailState. The provider write is polled separately
        // because it can land after the state change.
        activity.findViewById(R.id.send_finish_button).performClick();
        waitFor(() -> state(activity) == NotesStateMachine.STATES.DetailState);
        waitFor(() -> "Groceries\neggs and bread and milk".equals(query(id, "detail")));
        // Uses >= because a save within the same clock tick keeps the same value.
        assertTrue(Long.parseLong(query(id, "modify_time")) >= Long.parseLong(modifiedBefore));
    }

    @Test
    public void editPastTheLimitsIsUndone() throws Exception {
        NotesEditActivity activity = openEditor(-1, null).get();
        MixedNoteLineEditView editor = editors(activity)[0];
        // 9000 characters stay under the limit and give a text that the next insert pushes past
        // it.
        type(editor, "x".repeat(9000));
        TextView count = (TextView) activity.findViewById(R.id.textview_count);
        waitFor(() -> Integer.parseInt(count.getText().toString()) >= 9000);
        String before = editor.getText().toString();
        // past detail_note_content_max_count (10000 characters), typed inside the text
        editor.setSelection(5);
        // 1500 more takes the text past the character limit, so the whole insert is reverted, not
        // trimmed: the text equals the earlier snapshot.
        type(editor, "y".repeat(1500));
        assertEquals(before, editor.getText().toString());
        assertEquals(5, editor.getSelectionEnd()); // the caret stays where it was
        assertEquals(activity.getString(R.string.detail_content_exceed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // past detail_note_content_max_line (2000 lines)
        NotesEditActivity other = openEditor(-1, null).get();
        MixedNoteLineEditView lines = editors(other)[0];
        type(lines, "short");
        // A second editor is opened for the line limit. The reset makes sure the toast checked
        // below comes from the newline insert, not from the earlier character-limit toast.
        org.robolectric.shadows.ShadowToast.reset();
        type(lines, "\n".repeat(2100));
        // No run of ten newlines survives, so the 2100-line insert did not go in whole. This
        // checks the rejection without depending on how many lines remain.
        assertEquals(-1, lines.getText().toString().indexOf("\n\n\n\n\n\n\n\n\n\n"));
        assertEquals(other.getString(R.string.detail_content_exceed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteMovesToRecycleBinAndReturnsTheId() throws Exception {
        long id = insertNote("To throw away", null);
        ActivityController<NotesEditActivity> controller = openEditor(id, null);
        NotesEditActivity activity = controller.get();
        // On an existing note, delete finishes at once with RESULT_OK and the note's id under
        // Notes_Id_Stash. The row's stashed flag changes later, so it is polled.
        activity.findViewById(R.id.delete_insert_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getLongExtra("Notes_Id_Stash", -1));
        waitFor(() -> "1".equals(query(id, "stashed")));
    }

    @Test
    public void recycleBinNoteCanBeRestoredOrDeletedForGood() throws Exception {
        ContentValues stashed = new ContentValues();
        stashed.put("stashed", 1);
        stashed.put("notes_folder_id", 1);
        // Each insert gets its own copy, because insertNote writes detail into the values it is
        // given.
        long restored = insertNote("Back again", new ContentValues(stashed));
        long purged = insertNote("Gone for good", new ContentValues(stashed));

        // A stashed note opens in the recycle-bin layout: restore and delete-for-good are shown,
        // confirm is hidden, and moving to a folder is disabled.
        NotesEditActivity activity = openEditor(restored, null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_complete_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.send_finish_button).getVisibility());
        assertFalse(activity.findViewById(R.id.textview_folder_move).isClickable());
        // a tap on the text does not edit a note in the recycle bin
        editors(activity)[0].performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(NotesStateMachine.STATES.DetailState, state(activity));
        activity.findViewById(R.id.restore_button).performClick();
        assertTrue(activity.isFinishing());
        waitFor(() -> "0".equals(query(restored, "stashed")));

        NotesEditActivity other = openEditor(purged, null).get();
        other.findViewById(R.id.delete_complete_button).performClick();
        assertTrue(other.isFinishing());
        // Delete-for-good sets deleted = 1 instead of removing the row, since query still finds
        // it.
        waitFor(() -> "1".equals(query(purged, "deleted")));
    }

    @Test
    public void editorKeepsTextAndModeAcrossRecreation() throws Exception {
        long id = insertNote("First line", null);
        ActivityController<NotesEditActivity> controller = openEditor(id, null);
        NotesEditActivity activity = controller.get();
        MixedNoteLineEditView editor = editors(activity)[0];
        editor.performClick();
        waitFor(() -> state(activity) == NotesStateMachine.STATES.CreateOrEditState);
        editor.setSelection("First line".length());
        type(editor, " changed");
        // recreate() destroys and rebuilds the activity through its saved state. The unsaved text,
        // the edit state, the focus and the caret must all come back.
        controller.recreate();
        NotesEditActivity recreated = controller.get();
        waitFor(() -> state(recreated) == NotesStateMachine.STATES.CreateOrEditState
                && editors(recreated).length > 0);
        // getContentWithEscapedImages gives the editor's content as one string, the same form as
        // the stored detail.
        assertEquals("First line changed", list(recreated).getContentWithEscapedImages());
        // focus and caret come back after the list has settled
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        MixedNoteLineEditView restored = editors(recreated)[0];
        assertTrue(restored.isFocused());
        assertEquals("First line changed".length(), restored.getSelectionEnd());
        // nothing was saved yet: the change lives in the editor only
        assertEquals("First line", query(id, "detail"));
        // No result intent shows that recreation neither finished nor saved the note.
        assertNull(shadowOf(recreated).getResultIntent());
    }
    @Test
    public void contentToBlocksAndBack() throws Exception {
        // A 10 by 20 transparent PNG, named as the img tag's src, in the directory StorageUtils
        // gives for images, so the tag points at a real file.
        picture(org.priroto.snowflake.notes.util.StorageUtils.getImagesDir(), "Notes_IMG_a.png", 10, 20, Color.TRANSPARENT);
        String img = "<img w=10 h=20 alt=a&amp;b src=Notes_IMG_a.png>";
        // Each case pairs a stored detail with the content the list gives back. Trailing newlines
        // after plain text are dropped. The img tag, with its &amp; in alt, comes back unchanged
        // whether text comes before it, after it, or both.
        String[][] cases = {
                {"plain text\n\n", "plain text"},
                {"before\n" + img + "after", "before\n" + img + "after"},
                {img + "under a picture", img + "under a picture"},
        };
        for (String[] c : cases) {
            NotesEditActivity activity = openEditor(insertNote(c[0], null), null).get();
            assertEquals(c[1], list(activity).getContentWithEscapedImages());
            // Counts one picture block for a case with an img tag, none otherwise.
            assertEquals(c[1].contains("<img") ? 1 : 0, list(activity).getImgCountNum());
        }
    }
}

