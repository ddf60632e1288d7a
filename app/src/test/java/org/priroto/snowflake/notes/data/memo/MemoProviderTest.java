/*
 * Writes a coolmemo.db with note and mutimedia_info tables, then reads it back through the memo
 * provider. The reads go through the plain note uri, the join uri and a single-note uri. The test
 * then checks that inserts, deletes and unknown paths are refused. The memo table pairs with its
 * media rows through note_id: memo 11 has one media row and memo 12 has none.
 */
package org.priroto.snowflake.notes.data.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The read-only legacy memo provider over an existing coolmemo.db.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoProviderTest {

    @Test
    public void legacyMemosAreReadAndWritesRefused() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("coolmemo.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY, note_id INTEGER, content TEXT,"
                + " create_date LONG, update_date LONG)");
        db.execSQL("CREATE TABLE mutimedia_info (_id INTEGER PRIMARY KEY, note_id INTEGER, path TEXT, type INTEGER)");
        db.execSQL("INSERT INTO note VALUES (1, 11, 'first memo', 10, 100), (2, 12, 'second memo', 20, 200)");
        db.execSQL("INSERT INTO mutimedia_info VALUES (1, 11, '/sdcard/a.jpg', 1)");
        // The version is stored before closing so the provider opens the file as it is.
        db.setVersion(5);
        db.close();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Table-qualified names are accepted in the projection. With no sort order given, "second
        // memo" must come first.
        Cursor notes = resolver.query(MemoContract.NoteColumns.contentUri,
                new String[]{"note.content", "note.update_date"}, null, null, null);
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals("second memo", notes.getString(notes.getColumnIndexOrThrow("content")));
        notes.close();

        // This join keeps memos that have no media: ordered by create_date, memo 11 comes first
        // with its path and memo 12 follows with a null path.
        Cursor joined = resolver.query(MemoContract.NoteColumns.joinMediaUri,
                new String[]{"note.content", "mutimedia_info.path"}, null, null, "create_date ASC");
        joined.moveToFirst();
        assertEquals("first memo", joined.getString(0));
        // The qualified media column is exposed under the name mutimedia_info_path.
        assertEquals("/sdcard/a.jpg", joined.getString(joined.getColumnIndexOrThrow("mutimedia_info_path")));
        joined.moveToNext();
        assertNull(joined.getString(1));
        joined.close();

        // The trailing id selects the row whose _id is 2, so exactly one memo comes back.
        Cursor one = resolver.query(Uri.parse("content://" + MemoContract.AUTHORITY + "/note/2"),
                new String[]{"note.content"}, null, null, null);
        one.moveToFirst();
        assertEquals(1, one.getCount());
        assertEquals("second memo", one.getString(0));
        one.close();

        // Harmless mistakes: a write is refused, an unknown uri too.
        try {
            ContentValues values = new ContentValues();
            values.put("content", "new");
            // Writes must throw UnsupportedOperationException; fail() catches the case where one
            // is accepted.
            resolver.insert(MemoContract.NoteColumns.contentUri, values);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(MemoContract.NoteColumns.contentUri, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // The unknown path "memo" throws IllegalArgumentException rather than returning an
            // empty cursor.
            resolver.query(Uri.parse("content://" + MemoContract.AUTHORITY + "/memo"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
