/*
 * Drives the note editor under Robolectric to check the folder label and its popup. The label
 * shows the note's folder, picking a popup row moves the note, and the popup's create button adds
 * a folder and moves the note into it. The helpers insert folder rows through the content
 * resolver. They open the popup by clicking the label and waiting for its list to fill, and they
 * walk dialog view trees to find the name field or a failure message. Two tests skip the UI and
 * call FolderQueryHandler and FolderActionHandler directly, with recording callbacks, to check
 * cursor closing and the naming rules.
 */
package org.priroto.snowflake.notes.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.openEditor;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.resolver;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.NotesEditActivityTest;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Moving a note to another folder from the editor's folder label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FolderMoveControllerTest {

    /**
     * Inserts a folder row with both times set to now and returns the id the provider assigned,
     * parsed from the URI the insert returns.
     */
    private static long folder(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("create_time", System.currentTimeMillis());
        values.put("modify_time", System.currentTimeMillis());
        return ContentUris.parseId(resolver().insert(NotesProvider.folderUri, values));
    }

    /**
     * Holds only the folder column, passed to insertNote as the note's extra fields.
     */
    private static ContentValues inFolder(long folderId) {
        ContentValues values = new ContentValues();
        values.put("notes_folder_id", folderId);
        return values;
    }

    private static TextView label(NotesEditActivity activity) {
        return (TextView) activity.findViewById(R.id.textview_folder_move);
    }

    /**
     * Clicks the label, then waits until the newest popup window is showing and its list has at
     * least one row, because the rows arrive after the click. It then returns that list.
     */
    private static ListView openPopup(NotesEditActivity activity) throws Exception {
        label(activity).performClick();
        waitFor(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing()
                    && ((ListView) popup.getContentView().findViewById(R.id.popupwindow_listview)).getCount() > 0;
        });
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popupwindow_listview);
    }

    /**
     * Walks the popup rows, each a FolderBean, looking for the folder id; gives -1 when the folder
     * is not listed.
     */
    private static int indexOf(ListView list, long folderId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((FolderBean) list.getItemAtPosition(i)).getId() == folderId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void labelShowsTheFolderName() throws Exception {
        long trips = folder("Trips");
        NotesEditActivity inTrips = openEditor(insertNote("Packing", inFolder(trips)), null).get();
        // The folder name is filled in after the editor opens, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> "Trips".equals(label(inTrips).getText().toString()));
        NotesEditActivity inAll = openEditor(insertNote("Anything", inFolder(1)), null).get();
        // Folder id 1 shows the folder_select prompt instead of a folder name, and that text is
        // already set when the activity is returned.
        assertEquals(inAll.getString(R.string.folder_select), label(inAll).getText().toString());
        // a new note opened from that folder shows its name
        NoteUtil.saveCurrentFolder(trips, "Trips");
        // Id -1 opens a new note, whose label takes the folder stored by saveCurrentFolder just
        // before.
        NotesEditActivity fresh = openEditor(-1, null).get();
        waitFor(() -> "Trips".equals(label(fresh).getText().toString()));
    }

    @Test
    public void pickingAFolderMovesTheNote() throws Exception {
        long work = folder("Chores");
        long home = folder("Garden");
        long id = insertNote("Mow the lawn", inFolder(work));
        NotesEditActivity activity = openEditor(id, null).get();
        ListView list = openPopup(activity);
        int index = indexOf(list, home);
        assertTrue(index >= 0);
        // The click passes the row view, its position and its adapter id, as a real tap on the row
        // would.
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        // Idling the main looper lets the click's UI work finish, so the label is checked at once
        // while the database write is awaited separately.
        ShadowLooper.idleMainLooper();
        assertEquals("Garden", label(activity).getText().toString());
        waitFor(() -> String.valueOf(home).equals(query(id, "notes_folder_id")));
        // a later save keeps the new folder
        activity.onBackPressed();
        // The save triggered by back may finish later; the pause and the idle give it time before
        // the check that the save kept the new folder.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(home), query(id, "notes_folder_id"));

        // an unsaved new note takes the folder at its first save
        NotesEditActivity fresh = openEditor(-1, null).get();
        ListView popup = openPopup(fresh);
        int garden = indexOf(popup, home);
        // The folder is picked before any text exists, so this note has no database row yet.
        popup.performItemClick(popup.getChildAt(garden), garden, popup.getItemIdAtPosition(garden));
        ShadowLooper.idleMainLooper();
        NotesEditActivityTest.type(NotesEditActivityTest.editors(fresh)[0], "Seeds to buy");
        fresh.onBackPressed();
        waitFor(() -> {
            // The new note's id is not known here, so its row is found by its text instead.
            try (android.database.Cursor c = resolver().query(NotesProvider.notesUri, new String[]{"notes_folder_id"},
                    "detail = ?", new String[]{"Seeds to buy"}, null)) {
                return c.moveToFirst() && c.getLong(0) == home;
            }
        });
    }

    @Test
    public void labelLeavesTheRecycleBinLookForAFolder() throws Exception {
        long trips = folder("Trips");
        NotesEditActivity activity = openEditor(insertNote("Packing", inFolder(trips)), null).get();
        // A separate controller attached to the editor's detail fragment lets the test call
        // updateTitle directly.
        FolderMoveController controller = new FolderMoveController(activity);
        controller.attach((org.priroto.snowflake.notes.DetailFragment) activity.getFragmentManager()
                .findFragmentByTag("detail"));
        // A null title with folder id 3 makes the label stop acting as a button.
        controller.updateTitle(null, 3);
        assertFalse(label(activity).isClickable());
        // restored or moved out of the recycle bin: the label opens the popup again
        controller.updateTitle("Trips", trips);
        assertTrue(label(activity).isClickable());
        // The normal folder text colour comes back together with clickability.
        assertEquals(activity.getResources().getColor(R.color.detail_note_header_folder__textview_folder_move__text_color),
                label(activity).getCurrentTextColor());
    }

    @Test
    public void folderQueriesCloseTheirCursors() throws Exception {
        final java.util.List<android.database.Cursor> cursors = new java.util.ArrayList<>();
        // Records each cursor before the real onQueryComplete runs, so the check below sees the
        // state that method leaves the cursor in.
        FolderQueryHandler handler = new FolderQueryHandler() {
            @Override
            protected void onQueryComplete(int token, Object cookie, android.database.Cursor cursor) {
                cursors.add(cursor);
                super.onQueryComplete(token, cookie, cursor);
            }
        };
        // The creates need a listener, but the test only looks at cursors, so both callbacks do
        // nothing.
        FolderQueryHandler.FolderActionListener listener = new FolderQueryHandler.FolderActionListener() {
            public void onError(int status) { }
            public void onFolderCreated(long newId, String name) { }
        };
        handler.queryFolderName(100, name -> { });
        handler.queryAllFolders(folders -> { });
        handler.countFolders(count -> { });
        handler.createFolder("Work", listener);
        handler.createFolder("Receipts", listener);
        // each preset folder: a query by id, then the search for its new name
        handler.initPresetFolders();
        // Replies arrive asynchronously, so the test waits until at least 11 cursors are recorded
        // and then requires every one of them to be closed.
        waitFor(() -> cursors.size() >= 11);
        for (android.database.Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void newFolderFromThePopupTakesTheNote() throws Exception {
        folder("Existing");
        long id = insertNote("Plan the trip", inFolder(1));
        NotesEditActivity activity = openEditor(id, null).get();
        // The create button sits in the popup's layout outside the list, so it is found from the
        // list's root view.
        openPopup(activity).getRootView().findViewById(R.id.folder_create).performClick();

        // an empty name is refused, and the user may try again
        AlertDialog nameDialog = nameDialog();
        // A name made only of spaces counts as empty.
        setName(nameDialog, "   ");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the failure dialog brings the name dialog back, which the next nameDialog call
        // waits for.
        failedDialog(R.string.folder_name_null_reinput).findViewById(android.R.id.button1).performClick();

        // a name that exists is refused
        setName(nameDialog(), "Existing");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        failedDialog(R.string.folder_name_exist_reinput).findViewById(android.R.id.button1).performClick();

        setName(nameDialog(), "Holidays");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success sets the label to the new name and moves the note into the new folder, whose id
        // the test expects to be 100 or more.
        waitFor(() -> "Holidays".equals(label(activity).getText().toString()));
        waitFor(() -> {
            String folderId = query(id, "notes_folder_id");
            return folderId != null && Long.parseLong(folderId) >= 100;
        });
    }

    /**
     * Waits until the newest alert dialog is showing and contains a text field, so a failure
     * dialog still showing is not taken for the name dialog.
     */
    private static AlertDialog nameDialog() throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && findEdit(dialog) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void setName(AlertDialog dialog, String name) {
        findEdit(dialog).setText(name);
    }

    /**
     * Returned as a TextView although the search is for an EditText; null when the dialog has no
     * field.
     */
    private static TextView findEdit(AlertDialog dialog) {
        return find(dialog.getWindow().getDecorView(), android.widget.EditText.class);
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the type found,
     * or null if there is none.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the newest dialog of any kind that shows the exact message somewhere in its views.
     * The one-slot array carries that dialog out of the lambda, which cannot assign a local.
     */
    private static android.app.Dialog failedDialog(int messageRes) throws Exception {
        final String message = RuntimeEnvironment.getApplication().getString(messageRes);
        final android.app.Dialog[] shown = new android.app.Dialog[1];
        waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            shown[0] = dialog;
            return dialog != null && dialog.isShowing() && containsText(dialog.getWindow().getDecorView(), message);
        });
        assertFalse(shown[0] == null);
        return shown[0];
    }

    private static boolean containsText(android.view.View view, String text) {
        // Only a whole-text match counts, so a view whose text merely contains the message is not
        // found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
    @Test
    public void createRules() throws Exception {
        folder("Taken");
        final java.util.List<String> events = new java.util.ArrayList<>();
        // A recording FolderMoveView turns each callback into a short string, so the order and
        // kind of calls compare as one list. Folder ids are recorded only as whether they are 100
        // or more.
        FolderActionHandler handler = new FolderActionHandler(new FolderMoveView() {
            public void updateTitle(String title, long folderId) { events.add("title " + title); }
            public void onFolderSelected(long folderId) { events.add("selected " + (folderId >= 100)); }
            public void onCreateFailed(org.priroto.snowflake.notes.data.NotesData note, int messageRes) {
                events.add("failed " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(messageRes));
            }
            public void refreshTitle(String title, long folderId) { events.add("refresh " + title); }
        });
        // This note has no id set, so it counts as unsaved; it gets its title through
        // refreshTitle, while the saved note below gets updateTitle.
        org.priroto.snowflake.notes.data.NotesData unsaved = org.priroto.snowflake.notes.data.NotesData.newNote(1, "");
        // Three creates run in a row: the first name is refused as empty, the second as taken, and
        // the third is trimmed to Fresh and succeeds.
        handler.createFolder(unsaved, " \uffff ");
        handler.createFolder(unsaved, "Taken");
        handler.createFolder(unsaved, "  Fresh  ");
        waitFor(() -> events.size() >= 4);
        assertEquals("[failed folder_name_null_reinput, failed folder_name_exist_reinput, refresh Fresh, selected true]",
                events.toString());

        // a saved note is moved into the new folder
        events.clear();
        long id = insertNote("Kept", inFolder(1));
        org.priroto.snowflake.notes.data.NotesData saved = org.priroto.snowflake.notes.data.NotesData.newNote(1, "Kept");
        // Setting the row id makes the note count as saved, so creating a folder also moves it.
        saved.setId(id);
        handler.createFolder(saved, "Other");
        waitFor(() -> events.size() >= 2);
        assertEquals("[title Other, selected true]", events.toString());
        // Besides the callbacks, the database row itself is moved into the new folder.
        waitFor(() -> Long.parseLong(query(id, "notes_folder_id")) >= 100);

        // 105 folders are the most
        events.clear();
        // Adding 105 folders on top of those already present passes the limit, whatever the count
        // was before.
        for (int i = 0; i < 105; i++) {
            folder("Many " + i);
        }
        handler.createFolder(unsaved, "One more");
        waitFor(() -> events.size() >= 1);
        assertEquals("[failed create_notes_fail_too_many]", events.toString());
    }
}
