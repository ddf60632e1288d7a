/*
 * Drives NotePersister and FilePersistIntentService against the provider and reads results back
 * with helpers shared from the editor's tests. save runs one persist, waits for its callback and
 * returns the callback's result: a Uri when a row is inserted and an update count otherwise. The
 * first test walks one note through insert, update and soft delete, and then covers an id that has
 * no row. The second test makes the picture folder unwritable before running the service and
 * checks that the note's detail is left untouched.
 */
package org.priroto.snowflake.notes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.picture;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.resolver;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * What the editor's save rests on: NotePersister inserts a new note, updates a saved
 * one and marks a saved note left blank deleted; a blank new note is not inserted. The title comes
 * from the first non-empty line without image tags. After the save, FilePersistIntentService copies
 * the note's pictures into the app's picture folder.
 */
@RunWith(RobolectricTestRunner.class)
public class NotePersisterTest {

    /**
     * The one-element array lets the anonymous callback hand its result back to this method. The
     * wait ends only when the result is non-null.
     */
    private static Object save(NotesData note, String detail) throws Exception {
        final Object[] cookie = new Object[1];
        new NotePersister().persistNotes(note.copyWithDetail(detail, 0, true), new NotePersister.PersistCallback() {
            public void onComplete(Object result) {
                cookie[0] = result;
            }
        });
        waitFor(() -> cookie[0] != null);
        return cookie[0];
    }

    /**
     * Counts every notes row, including rows marked deleted.
     */
    private static int rows() {
        try (Cursor c = resolver().query(NotesProvider.notesUri, new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertUpdateOrDelete() throws Exception {
        // new and blank: nothing is inserted
        int before = rows();
        // With a null callback there is nothing to wait on, so a fixed sleep and a looper idle
        // have to stand in for completion.
        new NotePersister().persistNotes(NotesData.newNote(1, "").copyWithDetail(" \n ", 0, true), null);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(before, rows());

        // new with text: inserted, titled by its first non-empty line without image tags
        Object inserted = save(NotesData.newNote(1, ""),
                "<img w=10 h=10 alt=a src=Notes_IMG_x.jpg>\n\n  Title line\nbody");
        assertTrue(inserted instanceof Uri);
        // The new row id is the last path segment of the returned Uri.
        long id = Long.parseLong(((Uri) inserted).getLastPathSegment());
        // The image-only line and the empty line are skipped, and the leading spaces of the first
        // text line are kept.
        assertEquals("  Title line", query(id, "title"));
        assertEquals("Notes_IMG_x.jpg", query(id, "thumb_pic"));

        // saved: updated in place
        NotesData saved = NotesData.newNote(1, "");
        saved.setId(id);
        // An update returns its row count, 1, rather than a Uri.
        assertEquals(1, save(saved, "Second\ntext"));
        assertEquals("Second", query(id, "title"));
        assertEquals("0", query(id, "deleted"));

        // saved and left blank: marked deleted
        assertEquals(1, save(saved, "   "));
        // The row stays in the table; only its deleted flag becomes 1.
        assertEquals("1", query(id, "deleted"));

        // a missing note id inserts again
        NotesData gone = NotesData.newNote(1, "");
        gone.setId(id + 1000);
        assertTrue(save(gone, "again") instanceof Uri);
        // The insert gets a fresh id, so no row ever appears at id + 1000.
        assertNull(query(id + 1000, "detail"));
    }

    @Test
    public void pictureThatCannotBeCopiedKeepsItsSource() throws Exception {
        // The picture is created outside the app's picture folder, so the service would have to
        // copy it.
        File photo = picture(RuntimeEnvironment.getApplication().getExternalCacheDir(), "kept.png", 4, 4, Color.GREEN);
        long id = insertNote("Trip\n<img w=4 h=4 alt= src=" + Uri.fromFile(photo) + ">", null);
        String detail = query(id, "detail");
        // the picture folder cannot be written: a plain file stands in its place
        File dir = StorageUtils.getImagesDir();
        File aside = new File(dir.getPath() + ".aside");
        // Moving the folder aside and putting a plain file at its path means no file can be
        // created inside it.
        assertTrue(dir.renameTo(aside) && dir.createNewFile());
        try {
            // handleIntent runs the service's work synchronously on this thread, so the assertion
            // below sees its result.
            Robolectric.buildIntentService(FilePersistIntentService.class,
                    new Intent().putExtra("notes_id", id)).create().handleIntent();
        } finally {
            // Runs even if the service throws, so the picture folder is back in place for later
            // tests.
            assertTrue(dir.delete() && aside.renameTo(dir));
        }
        // The img src still points at the original file, because the copy failed.
        assertEquals(detail, query(id, "detail"));
    }
}
