/*
 * Tests that an ACTION_SEND_MULTIPLE of text/plain URIs resolves to NotesEditActivity, and that
 * the editor fills a new note from the text files and skips the rest. share checks the manifest
 * offer, then starts the editor with the intent; helpers from other tests write the files, find
 * the editors and poll. Back press saves the note, and the provider query confirms the stored
 * detail.
 */
package org.priroto.snowflake.notes.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.editors;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.priroto.snowflake.notes.ui.task.TextReadTaskTest.file;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dalrira.android.memo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Text files shared by another app open the editor as a new note with their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TextFileLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the "detail" column of the first matching row, or null when none matches;
     * try-with-resources closes the cursor.
     */
    private String query(String selection, String arg) {
        try (Cursor c = app.getContentResolver().query(NotesProvider.notesUri, new String[]{"detail"},
                selection, new String[]{arg}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** What the sharing app sends, and the editor the system opens for it. */
    private NotesEditActivity share(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        // The flag is ORed across every resolved activity, so it is true if any of them is
        // NotesEditActivity, proving the manifest accepts the intent before setClass targets it
        // directly.
        boolean offered = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            offered |= NotesEditActivity.class.getName().equals(info.activityInfo.name);
        }
        assertTrue(offered);
        intent.setClass(app, NotesEditActivity.class);
        return Robolectric.buildActivity(NotesEditActivity.class, intent).setup().get();
    }

    @Test
    public void sharedTextFilesBecomeTheNewNote() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // "Shopping\nmilk\n" followed by "eggs" gives "Shopping\nmilk\neggs": photo.png adds
        // nothing, and the text files are joined in order with no added separator.
        final NotesEditActivity editor = share(file(folder, "list.txt", "Shopping\nmilk\n"),
                file(folder, "photo.png", "not text"), file(folder, "more.txt", "eggs"));
        // Waits for the first editor to exist and hold "eggs", the last file's text.
        waitFor(() -> editors(editor).length > 0 && editors(editor)[0].getText().toString().contains("eggs"));
        assertEquals("Shopping\nmilk\neggs", editors(editor)[0].getText().toString());
        editor.onBackPressed();
        // After the back press, polls the provider until a row with exactly that detail exists.
        waitFor(() -> "Shopping\nmilk\neggs".equals(query("detail = ?", "Shopping\nmilk\neggs")));

        // Nothing readable: the user is told and the note stays empty.
        final NotesEditActivity other = share(file(folder, "archive.zip", "zip"));
        // A zip alone gives the detail_share_no_text toast and an editor that is blank after
        // trimming.
        waitFor(() -> app.getString(R.string.detail_share_no_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", editors(other)[0].getText().toString().trim());
    }
}
