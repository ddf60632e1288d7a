/*
 * Runs FolderManageActivity under Robolectric to create, rename and delete folders through its
 * list and dialogs, then checks the rows shown, the refusal messages and the result intent. The
 * helpers read folder names from the laid-out rows, type into the newest alert dialog, and read
 * and close the failure dialog. A long press is faked with two touch events, and
 * NotesMainActivityTest.settle runs after each step before the screen is read.
 */
package org.priroto.snowflake.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.resolver;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Folder management: create, rename and delete folders, the names it refuses, and the
 * result it gives the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManageActivityTest {

    private static FolderManageActivity start() throws InterruptedException {
        FolderManageActivity activity = Robolectric.buildActivity(FolderManageActivity.class).setup().get();
        NotesMainActivityTest.settle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.folder_manage_list);
    }

    /**
     * Reads only the rows attached to the RecyclerView, in their on-screen order.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            names.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.folder_name)).getText().toString());
        }
        return names;
    }

    /**
     * Sorted copies let the tests compare sets of names without depending on where a new or
     * renamed row lands.
     */
    private static List<String> sorted(String... names) {
        return sorted(Arrays.asList(names));
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    /**
     * A missing name gives index -1, and getChildAt(-1) then gives null.
     */
    private static android.view.View row(Activity activity, String name) {
        return list(activity).getChildAt(names(activity).indexOf(name));
    }

    /** Types the name into the open name dialog and presses OK. */
    private static void enterName(String name) throws InterruptedException {
        // The shadow's view is the EditText set on the name dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotesMainActivityTest.settle();
    }

    private static void create(Activity activity, String name) throws InterruptedException {
        activity.findViewById(R.id.folder_manage_create).performClick();
        enterName(name);
    }

    /** The texts of the failure dialog now showing, which is then closed. */
    private static List<String> failure() throws InterruptedException {
        // The texts are read before the OK button closes the dialog; the assertions expect title,
        // message and button label in that order.
        Dialog dialog = ShadowDialog.getLatestDialog();
        NotesMainActivityTest.settle();
        List<String> texts = NotesMainActivityTest.texts(dialog.getWindow().getDecorView());
        dialog.findViewById(android.R.id.button1).performClick();
        return texts;
    }

    @Test
    public void createsRenamesAndDeletesFoldersAndReportsTheShownOne() throws Exception {
        // The note sits in folder 100, which the delete below expects to be the id of Work.
        long note = NotesMainActivityTest.insertNote("Budget", "notes_folder_id", 100);
        FolderManageActivity activity = start();
        assertEquals(Arrays.asList("Work", "Life", "Travel"), names(activity));

        // The padded name is shown trimmed, as Ideas.
        create(activity, "  Ideas ");
        assertEquals(sorted("Work", "Life", "Travel", "Ideas"), sorted(names(activity)));
        // Creating a folder already sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // renaming the folder the list shows reports its new name
        NoteUtil.saveCurrentFolder(103, "Ideas");
        // The tap opens the rename dialog. Because id 103 was stored as the current folder, the
        // test expects Ideas to have that id, so the result carries the new name.
        NotesMainActivityTest.tap(row(activity, "Ideas"), list(activity));
        enterName("Plans");
        assertEquals(sorted("Work", "Life", "Travel", "Plans"), sorted(names(activity)));
        assertEquals("Plans", shadowOf(activity).getResultIntent().getStringExtra("FolderRename"));

        // a long press deletes: the folder goes, its notes stay (in all notes)
        longPress(row(activity, "Work"), list(activity));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(android.R.id.button1).performClick();
        NotesMainActivityTest.settle();
        assertEquals(sorted("Life", "Travel", "Plans"), sorted(names(activity)));
        Intent result = shadowOf(activity).getResultIntent();
        // The result names the deleted folder's id, and the note falls back to folder 1 without
        // being stashed.
        assertEquals(100L, result.getLongExtra("FolderDelete", -1));
        assertEquals("1", query(note, "notes_folder_id"));
        assertEquals("0", query(note, "stashed"));
        // The folder row stays in the table with deleted set to 1 rather than being removed.
        android.database.Cursor folder = resolver().query(NotesProvider.folderUri,
                new String[]{"deleted"}, "_id = 100", null, null);
        folder.moveToFirst();
        assertEquals(1, folder.getInt(0));
        folder.close();
    }

    /**
     * The touch point is the target's centre, relative to the container, worked out from both
     * window positions. Settling between down and up lets time pass so the press counts as long.
     */
    private static void longPress(android.view.View target, android.view.View inside) throws InterruptedException {
        int[] a = new int[2];
        int[] b = new int[2];
        target.getLocationInWindow(a);
        inside.getLocationInWindow(b);
        float x = a[0] - b[0] + target.getWidth() / 2f;
        float y = a[1] - b[1] + target.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        inside.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        NotesMainActivityTest.settle();
        inside.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void refusesAnEmptyNameANameInUseAndOneFolderTooMany() throws Exception {
        FolderManageActivity activity = start();

        create(activity, "   ");
        assertEquals(Arrays.asList("Could not create the folder", "The name is empty: enter a name", "OK"), failure());
        // Recycle bin is refused as a name in use, so system folders are included in the name
        // check.
        create(activity, "Recycle bin");
        assertEquals("A folder of that name exists: enter another name", failure().get(1));
        NotesMainActivityTest.tap(row(activity, "Work"), list(activity));
        enterName("Life");
        // Renaming to another folder's name fails too, and its dialog carries the rename title.
        assertEquals(Arrays.asList("Rename folder", "A folder of that name exists: enter another name", "OK"), failure());

        // 5 system + 3 preset folders: 97 more reach the 105 allowed
        for (int i = 0; i < 97; i++) {
            ContentValues values = new ContentValues();
            values.put("_id", 200 + i);
            values.put("name", "F" + i);
            resolver().insert(NotesProvider.folderUri, values);
        }
        create(activity, "One more");
        assertEquals("Too many notes: this one could not be created", failure().get(1));
        // A refused create leaves no row with that name behind.
        android.database.Cursor folder = resolver().query(NotesProvider.folderUri,
                new String[]{"_id"}, "name = ?", new String[]{"One more"}, null);
        assertEquals(0, folder.getCount());
        folder.close();
    }
}
