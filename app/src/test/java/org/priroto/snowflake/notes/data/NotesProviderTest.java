/*
 * Uses NotesProvider through the ContentResolver, the way a client app would, and opens old
 * database files directly to check DatabaseHelper's upgrade and downgrade. The row and ids helpers
 * turn cursors into a map of string columns and a set of ids, so each assertion compares one whole
 * value. The tests cover the explore row, insert, bulk insert, batch update and delete, and the
 * effects the provider adds on its own. Those effects are derived titles and thumbnails, trimmed
 * details, picture removal on delete and change notifications. They also cover folder selections,
 * search that skips picture text, and the schema steps between versions.
 */
package org.priroto.snowflake.notes.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.resolver;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.values;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.util.StoragePaths;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * NotesProvider as another app uses it through a ContentResolver, and the database
 * upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {

    /**
     * Used both to build raw provider uris and as the authority for applyBatch.
     */
    private static final String AUTHORITY = "com.dalrira.notes.provider.Authority";

    /**
     * Returns null when no row has the id. Every column is read as a string, so numeric values are
     * compared as text such as "1".
     */
    private ContentValues row(long id) {
        Cursor c = resolver().query(NotesProvider.notesUri, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) {
                values.put(c.getColumnName(i), c.getString(i));
            }
            return values;
        } finally {
            c.close();
        }
    }

    /**
     * Reads column 0 as a long, so the projection must list _id first. The selection and its
     * arguments come together as a Pair, like the ones getNotesSelection returns.
     */
    private Set<Long> ids(Uri uri, String[] projection, Pair<String, String[]> selection) {
        Set<Long> ids = new HashSet<>();
        Cursor c = resolver().query(uri, projection, selection.first, selection.second, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    private static Set<Long> setOf(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    @Test
    public void anotherAppExploresInsertsUpdatesAndDeletesNotes() throws Exception {
        // The explore row holds five columns, in order: images dir, others dir, notes uri, read
        // permission, write permission.
        Cursor explore = resolver().query(Uri.parse("content://" + AUTHORITY + "/explore"), null, null, null, null);
        assertEquals(1, explore.getCount());
        explore.moveToFirst();
        assertEquals(StoragePaths.imagesDir, explore.getString(0));
        assertEquals(StoragePaths.othersDir, explore.getString(1));
        assertEquals(NotesProvider.notesUri.toString(), explore.getString(2));
        assertEquals("com.dalrira.notes.android.permission.READ_NOTES", explore.getString(3));
        assertEquals("com.dalrira.notes.android.permission.WRITE_NOTES", explore.getString(4));
        explore.close();

        // The file has to exist so that the later soft delete can be seen removing it.
        File picture = new File(StorageUtils.getImagesDir(), "Notes_IMG_milk.jpg");
        assertTrue(picture.createNewFile());
        // Two notes are inserted here. The first must come out titled by its first non-empty line,
        // with its trailing blank lines trimmed and its leading ones kept, and its thumb_pic taken
        // from the img src.
        long shopping = insertNote("\n\nShopping\nmilk <img w=10 h=10 alt=milk src=Notes_IMG_milk.jpg>\n\n", null);
        long call = insertNote("Call Anna", values("notes_folder_id", 100));
        ContentValues first = row(shopping);
        assertEquals("Shopping", first.getAsString("title"));
        assertEquals("Notes_IMG_milk.jpg", first.getAsString("thumb_pic"));
        assertEquals("\n\nShopping\nmilk <img w=10 h=10 alt=milk src=Notes_IMG_milk.jpg>", first.getAsString("detail"));
        assertTrue(first.getAsLong("create_time") > 0 && first.getAsLong("modify_time") > 0);

        // A row without its detail is refused and not counted.
        assertEquals(2, resolver().bulkInsert(NotesProvider.notesUri, new ContentValues[]{
                values("detail", "one"), values("title", "no detail"), values("detail", "two")}));

        // Of the two rows bulk-inserted above, "one" is deleted and "two" survives. With
        // autoincrement ids following call, the live notes become shopping, call and call + 2.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(NotesProvider.notesUri).withValue("favorite", 1)
                .withSelection("_id = ?", new String[]{String.valueOf(call)}).build());
        batch.add(ContentProviderOperation.newDelete(NotesProvider.notesUri)
                .withSelection("detail = ?", new String[]{"one"}).build());
        resolver().applyBatch(AUTHORITY, batch);
        assertEquals("1", row(call).getAsString("favorite"));
        assertEquals(setOf(shopping, call, call + 2), ids(NotesProvider.notesUri, new String[]{"_id"},
                DatabaseHelper.getNotesSelection(1)));

        // Deleting a note for good removes its pictures.
        assertEquals(1, resolver().update(ContentUris.withAppendedId(NotesProvider.notesUri, shopping),
                values("deleted", 1), null, null));
        // Setting deleted to 1 through the id uri is enough to remove the note's picture file.
        assertFalse(picture.exists());
        // A real delete removes the row, so row(call) then finds nothing.
        assertEquals(1, resolver().delete(NotesProvider.notesUri, "_id = ?", new String[]{String.valueOf(call)}));
        assertEquals(null, row(call));

        List<Uri> notified = new ArrayList<>();
        // Robolectric records every notifyChange, so this list shows which uris the provider
        // signalled during the test.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(resolver()).getNotifiedUris()) {
            notified.add(n.uri);
        }
        assertTrue(notified.contains(NotesProvider.notesUri));
        assertTrue(notified.contains(NotesProvider.folderCountChangeUri));

        // A harmless mistake: an unknown uri is refused.
        try {
            // An unknown path must throw IllegalArgumentException; fail() catches the case where
            // the query returns instead.
            resolver().query(Uri.parse("content://" + AUTHORITY + "/notes_unknown"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void folderSelectionsPickTheirNotes() {
        // Selection 0 picks live notes in the default folder, starred and reminded ones included.
        // Selection 1 adds notes in other folders. Selections 2, 3 and 4 pick starred, stashed and
        // reminded notes, and a user folder id picks its own notes. The purged note matches none
        // of them.
        long plain = insertNote("plain", null);
        long inFolder = insertNote("in folder", values("notes_folder_id", 101));
        long starred = insertNote("starred", values("favorite", 1));
        long reminded = insertNote("reminded", values("alarm_time", 4102444800000L));
        long stashed = insertNote("stashed", values("stashed", 1));
        insertNote("purged", values("deleted", 1));
        String[] id = {"_id"};
        assertEquals(setOf(plain, starred, reminded), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(0)));
        assertEquals(setOf(plain, inFolder, starred, reminded), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(1)));
        assertEquals(setOf(starred), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(2)));
        assertEquals(setOf(stashed), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(3)));
        assertEquals(setOf(reminded), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(4)));
        assertEquals(setOf(inFolder), ids(NotesProvider.notesUri, id, DatabaseHelper.getNotesSelection(101)));
    }

    @Test
    public void insertAndUpdateArePrepared() {
        // Insert: an explicit title and create time are kept, preset_tip is forced to 0, trailing
        // blanks are trimmed, and no picture leaves an empty thumbnail.
        long id = insertNote("text  \n \n", values("title", "Given", "create_time", 5, "preset_tip", 1));
        ContentValues row = row(id);
        assertEquals("Given", row.getAsString("title"));
        assertEquals("5", row.getAsString("create_time"));
        assertEquals("0", row.getAsString("preset_tip"));
        // "text  \n \n" loses both its trailing spaces and its trailing blank lines.
        assertEquals("text", row.getAsString("detail"));
        assertEquals("", row.getAsString("thumb_pic"));

        // Update: stashing clears the alarm, a new detail renews the thumbnail and modify time,
        // and calendar_event_id is never written through notesUri.
        long reminded = insertNote("soon", values("alarm_time", 4102444800000L, "modify_time", 7));
        // One update both renews the thumbnail from the new img src and drops calendar_event_id,
        // which stays 0.
        resolver().update(NotesProvider.notesUri, values("detail", "x <img w=1 h=1 alt= src=Notes_IMG_b.png>",
                "calendar_event_id", 9), "_id = ?", new String[]{String.valueOf(reminded)});
        row = row(reminded);
        assertEquals("Notes_IMG_b.png", row.getAsString("thumb_pic"));
        assertEquals("0", row.getAsString("calendar_event_id"));
        // The modify_time given at insert was 7, so any renewal lands above it.
        assertTrue(row.getAsLong("modify_time") > 7);
        resolver().update(NotesProvider.notesUri, values("stashed", 1), "_id = ?", new String[]{String.valueOf(reminded)});
        // Stashing resets alarm_time to 0 even though only stashed was written.
        assertEquals("0", row(reminded).getAsString("alarm_time"));

        // The calendar uris write the event id; the unmodified one keeps the modify time.
        resolver().update(NotesProvider.UNMODIFIED_UPDATE_URI, values("calendar_event_id", 3),
                "_id = ?", new String[]{String.valueOf(id)});
        // Unlike notesUri, the calendar update uris do store calendar_event_id.
        assertEquals("3", row(id).getAsString("calendar_event_id"));
        // The id appended to the uri selects the row, so no where clause is passed.
        resolver().update(ContentUris.withAppendedId(NotesProvider.UPDATE_URI, id), values("calendar_event_id", 4),
                null, null);
        assertEquals("4", row(id).getAsString("calendar_event_id"));

        // Folders are plain rows.
        resolver().insert(NotesProvider.folderUri, values("_id", 200, "name", "Work"));
        // Folder updates return their row count just as note updates do.
        assertEquals(1, resolver().update(NotesProvider.folderUri, values("name", "Job"), "_id = ?", new String[]{"200"}));
        assertEquals(setOf(200), ids(NotesProvider.folderUri, new String[]{"_id"}, Pair.create("name = ?", new String[]{"Job"})));
    }

    @Test
    public void userSearchIgnoresPictureText() {
        // Of these three notes, "cat" appears in the first one's detail, only in the second one's
        // img alt, and in the third one's title, so only the first and third must match.
        long cat = insertNote("my cat\nsleeps", null);
        insertNote("dog <img w=1 h=1 alt=cat src=Notes_IMG_c.png>", null);
        long titled = insertNote("body", values("title", "Cat list"));
        Pair<String, String[]> all = DatabaseHelper.getNotesSelection(1);
        // The first two arguments keep the folder selection's own placeholders, and the two
        // "%cat%" patterns fill the detail and title LIKE clauses.
        String[] args = {all.second[0], all.second[1], "%cat%", "%cat%"};
        String[] projection = {"_id", "modify_time", "alarm_time", "favorite", "title", "detail", "thumb_pic", "template"};
        assertEquals(setOf(cat, titled), ids(NotesProvider.userSearchUri, projection,
                Pair.create(all.first + " AND (detail LIKE ? COLLATE NOCASE OR title LIKE ? COLLATE NOCASE)", args)));
    }

    /**
     * Writes the file directly with the given schema, then stores the version so DatabaseHelper
     * upgrades from it on first open. The two rows are note 7, live, starred and with preset_tip
     * 1, and note 8, marked deleted.
     */
    private void createOldDatabase(String name, int version, String table) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(table);
        db.execSQL("INSERT INTO notes_main (_id, create_time, modify_time, favorite, title, detail, preset_tip, deleted)"
                + " VALUES (7, 1, 2, 1, 'Old', 'Old note', 1, 0), (8, 1, 2, 0, 'Gone', 'Gone', 0, 1)");
        db.setVersion(version);
        db.close();
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedWithItsNotes() {
        // This version 1 schema has no folder, alarm or stashed columns.
        createOldDatabase("notes_360OS.db", 1, "CREATE TABLE notes_main (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " create_time LONG, modify_time LONG, favorite INTEGER, deleted INTEGER, title TEXT NOT NULL,"
                + " detail TEXT NOT NULL, thumb_pic TEXT, preset_tip INTEGER)");
        // The first provider query opens the old file and runs the whole upgrade.
        Cursor c = resolver().query(NotesProvider.notesUri, new String[]{"_id", "title", "favorite", "notes_folder_id"},
                null, null, null);
        // Only note 7 comes back; the deleted note 8 does not.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(7, c.getLong(0));
        assertEquals("Old", c.getString(1));
        assertEquals(1, c.getInt(2));
        // After the upgrade, the old note sits in folder 1.
        assertEquals(1, c.getInt(3));
        c.close();
        // The five preset folders 0 to 4 must exist, and the first of them, folder 0, counts the
        // one surviving note.
        Cursor folders = resolver().query(NotesProvider.folderUri, new String[]{"_id", "count"}, "_id < ?", new String[]{"5"}, "_id");
        assertEquals(5, folders.getCount());
        folders.moveToFirst();
        assertEquals(1, folders.getInt(1));
        folders.close();
    }

    @Test
    public void migrationStepsKeepRowsAndDowngradeRecreates() {
        // The same table text serves the version 2 and version 3 files, so only the stored version
        // decides which upgrade steps run.
        String v3 = "CREATE TABLE notes_main (_id INTEGER PRIMARY KEY AUTOINCREMENT, create_time LONG DEFAULT 0,"
                + " modify_time LONG DEFAULT 0, alarm_time LONG DEFAULT 0, calendar_event_id LONG DEFAULT 0,"
                + " favorite INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, title TEXT NOT NULL, detail TEXT NOT NULL,"
                + " thumb_pic TEXT, preset_tip INTEGER DEFAULT 0, stashed INTEGER DEFAULT 0,"
                + " notes_folder_id INTEGER DEFAULT 1)";
        // Folder 150 is a user folder; it must survive every step.
        String folders = "CREATE TABLE notes_folder (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, count INTEGER,"
                + " preset INTEGER, create_time LONG, modify_time LONG, deleted INTEGER)";
        for (int version = 2; version <= 3; version++) {
            String name = "v" + version + ".db";
            createOldDatabase(name, version, v3);
            SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(name).getPath(),
                    null, SQLiteDatabase.OPEN_READWRITE);
            old.execSQL(folders);
            old.execSQL("INSERT INTO notes_folder VALUES (150, 'Mine', 1, 0, 1, 1, 0)");
            old.close();

            // Opening at version 4 upgrades from the stored version. Selecting template would fail
            // if the upgrade had not added that column.
            SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication(), name, null, 4).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT _id, preset_tip, template FROM notes_main ORDER BY _id", null);
            // Both rows survive the upgrade, the deleted one included.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(7, c.getLong(0));
            // Step 2 (run from version 2 only) drops the old preset tips.
            assertEquals(version == 2 ? 0 : 1, c.getInt(1));
            c.close();
            Cursor f = db.rawQuery("SELECT name FROM notes_folder WHERE _id = 150", null);
            assertTrue(f.moveToFirst());
            assertEquals("Mine", f.getString(0));
            f.close();
            db.close();
        }

        // The file is now at version 4, so opening it at 3 is a downgrade: the notes table comes
        // back empty and only the preset folders 0 to 4 are recreated.
        DatabaseHelper downgraded = new DatabaseHelper(RuntimeEnvironment.getApplication(), "v3.db", null, 3);
        SQLiteDatabase db = downgraded.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(*) FROM notes_main", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        Cursor f = db.rawQuery("SELECT _id FROM notes_folder WHERE _id < 5 ORDER BY _id", null);
        List<Long> ids = new ArrayList<>();
        while (f.moveToNext()) {
            ids.add(f.getLong(0));
        }
        f.close();
        assertArrayEquals(new Long[]{0L, 1L, 2L, 3L, 4L}, ids.toArray(new Long[0]));
        db.close();
    }
}
