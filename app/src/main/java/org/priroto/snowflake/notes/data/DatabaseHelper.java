/*
 * Creates, seeds and migrates the SQLite store behind the notes app: a notes_main table of notes
 * and a notes_folder table of folders. onCreate builds both tables, then adds five default folders
 * with ids 0 to 4 and preset folders numbered from 100. onUpgrade replays numbered migration steps
 * inside one transaction, and onDowngrade drops every table and rebuilds. getNotesSelection is the
 * static piece used by readers: it turns a folder id into a WHERE clause over the deleted,
 * stashed, favorite, alarm_time and notes_folder_id columns. The context kept at construction is
 * used to read string resources for folder names and preset note text.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import com.dalrira.android.memo.R;

import java.util.List;
import java.util.Locale;

import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.SystemProps;

public class DatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Stores a preset note whose content holds image tags. The title is the first line of the text
     * left once image tags are replaced by newlines, and thumb_pic is the first image's src. The
     * offset is added to both timestamps so notes inserted in one loop keep their loop order by
     * time. Returns the new row id, or -1 if the insert fails.
     */
    private long insertImageNote(SQLiteDatabase db, String content, int offset) {
        String resolvedContent = NoteUtil.resolveImagePaths(content);
        String plainText = NoteUtil.replaceImageTags(resolvedContent, "\n");
        String title = plainText.split("\n")[0];

        ContentValues values = new ContentValues();
        values.put("detail", resolvedContent);
        values.put("title", title);
        values.put("preset_tip", 1); // ! special note
        values.put("create_time", System.currentTimeMillis() + offset);
        values.put("modify_time", System.currentTimeMillis() + offset);
        // getThumbSrc throws when no image src is found, which aborts the caller's whole batch.
        values.put("thumb_pic", getThumbSrc(resolvedContent));
        values.put("notes_folder_id", FolderBean.FOLDER_PRESET_ID_ALL_NOTES);

        return db.insert("notes_main", null, values);
    }

    /**
     * Plain-text variant of insertImageNote: no thumbnail, the title is derived by NoteUtil from
     * the content, and it uses the same timestamp offset and folder.
     */
    private long insertTextNote(SQLiteDatabase db, String content, int offset) {
        ContentValues values = new ContentValues();
        values.put("detail", content);
        values.put("title", NoteUtil.getTitleFromContent(content));
        values.put("preset_tip", 1); // ! special note
        values.put("create_time", System.currentTimeMillis() + offset);
        values.put("modify_time", System.currentTimeMillis() + offset);
        values.put("notes_folder_id", FolderBean.FOLDER_PRESET_ID_ALL_NOTES);

        return db.insert("notes_main", null, values);
    }


    /**
     * Selection and arguments for the notes listed under the given folder id.
     * Ids 0 to 4 are the default folders inserted by insertDefaultFolders().
     */
    public static Pair<String, String[]> getNotesSelection(long folderId){
        final String selection;
        final String[] selectionArgs;
        // Every branch excludes rows with deleted = 1, which deleteFromRecycleBin sets, so such
        // rows never appear in any listing.
        switch ((int) folderId) {
            case FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED: // unclassified: any folder below the preset folders
                // insertPresetFolders numbers its folders from 100, so notes filed in those
                // folders are left out here.
                selection = "deleted != ? AND stashed != ? AND notes_folder_id < ?";
                selectionArgs = new String[]{"1", "1", String.valueOf(100)};
                break;
            case FolderBean.FOLDER_PRESET_ID_ALL_NOTES: // all notes
                selection = "deleted != ? AND stashed != ?";
                selectionArgs = new String[]{"1", "1"};
                break;
            case FolderBean.FOLDER_PRESET_ID_STAR: // starred notes
                selection = "deleted != ? AND stashed != ? AND favorite = ?";
                selectionArgs = new String[]{"1", "1", "1"};
                break;
            case FolderBean.FOLDER_PRESET_ID_RECYCLE: // recycle bin
                // Only stashed rows are listed here, the inverse of every other branch;
                // moveToRecycleBin sets stashed = 1.
                selection = "deleted != ? AND stashed = ?";
                selectionArgs = new String[]{"1", "1"};
                break;
            case FolderBean.FOLDER_PRESET_ID_REMIND: // reminders
                // alarm_time defaults to 0, so only notes with a positive reminder time match.
                selection = "deleted != ? AND stashed != ? AND alarm_time > ?";
                selectionArgs = new String[]{"1", "1", "0"};
                break;
            default:
                // Any other id is taken as a folder row id; for example, 100 lists notes whose
                // notes_folder_id is 100.
                selection = "deleted != ? AND stashed != ? AND notes_folder_id = ?";
                selectionArgs = new String[]{"1", "1", String.valueOf(folderId)};
                break;
        }
        return Pair.create(selection, selectionArgs);
    }

    /**
     * Returns the text between "src=" and the last character of the first image tag. For "<img
     * src=a.png>", start is 5 + 4 = 9 and end is 14, giving "a.png".
     */
    private String getThumbSrc(String content) {
        String src = null;
        final String srcPrefix = "src=";
        List<String> imgList = NoteUtil.getImageTags(content);
        if (imgList != null && imgList.size() > 0) {
            String img = imgList.get(0);
            int start = img.indexOf(srcPrefix) + srcPrefix.length();
            int end = img.length() - 1;
            // A tag too short to hold a value leaves src null, which ends in the exception below.
            if (end > start) {
                src = img.substring(start, end);
            }
        }
        if (src == null) {
            throw new IllegalArgumentException("No <img> tag matched within preset tip");
        }
        return src;
    }

    /**
     * The array index doubles as the folder _id, so the order of resIds has to line up with the
     * FolderBean preset ids that the count check compares against.
     */
    private void insertDefaultFolders(SQLiteDatabase db) {
        int[] resIds = new int[]{
                R.string.folder_unclassified,
                R.string.folder_all_notes,
                R.string.folder_star,
                R.string.folder_recycle_bin,
                R.string.folder_reminder,
        };

        int noteCount = 0;

        Cursor cursor = null;
        try {
            // Counts notes that are not marked deleted, stashed ones included; with no rows,
            // moveToFirst fails and the count stays 0.
            cursor = db.query("notes_main", null, "deleted != ?", new String[]{"1"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                noteCount = cursor.getCount();
            }

            for (int i = 0; i < resIds.length; i++) {
                String folderName = context.getString(resIds[i]);

                ContentValues cv = new ContentValues();
                cv.put("_id", i);
                cv.put("name", folderName);

                // Only the unclassified and all-notes folders start with the existing notes count
                cv.put("count", i == FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED
                        || i == FolderBean.FOLDER_PRESET_ID_ALL_NOTES ? noteCount : 0);

                cv.put("preset", 1);
                // Adding i gives each folder a distinct create_time that rises in array order.
                cv.put("create_time", System.currentTimeMillis() + i);
                cv.put("modify_time", System.currentTimeMillis() + i);
                cv.put("deleted", 0);

                db.insert("notes_folder", null, cv);
            }

        } catch (Exception e) {
            // A failure is printed and swallowed; folders inserted before it remain, since no
            // transaction is opened here.
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the folders named by PresetProvider with _id 100, 101 and so on, which keeps them clear
     * of the default ids 0 to 4 and outside the unclassified filter in getNotesSelection.
     */
    private void insertPresetFolders(SQLiteDatabase db) {
        String[] presetFolderNames = new PresetProvider().getFolderNames();

        try {
            for (int i = 0; i < presetFolderNames.length; i++) {
                String folderName = presetFolderNames[i];

                ContentValues cv = new ContentValues();
                cv.put("_id", i + 100);
                cv.put("name", folderName);
                cv.put("count", 0);
                // preset = 0 marks these as ordinary folders, unlike the defaults, which are
                // written with 1.
                cv.put("preset", 0);
                cv.put("create_time", System.currentTimeMillis() + (i + 1000)); //预设分组必须在默认分组之后
                cv.put("modify_time", System.currentTimeMillis() + (i + 1000));
                cv.put("deleted", 0);

                long insertRet = db.insert("notes_folder", null, cv);
                DebugLog.debug("insertDefaultCanOperate -> " + insertRet + " offset = " + i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IF NOT EXISTS lets the migrations call this after renaming notes_main: only the missing
     * table is created, and an existing notes_folder is kept.
     */
    private void createTables(SQLiteDatabase db) {
        final String NOTE_MAIN = "CREATE TABLE IF NOT EXISTS notes_main ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "create_time LONG DEFAULT 0,"
                + "modify_time LONG DEFAULT 0,"
                + "alarm_time LONG DEFAULT 0,"
                + "calendar_event_id LONG DEFAULT 0,"
                + "favorite INTEGER DEFAULT 0,"
                + "deleted INTEGER DEFAULT 0,"
                + "title TEXT NOT NULL,"
                + "detail TEXT NOT NULL,"
                + "thumb_pic TEXT,"
                + "template TEXT,"
                + "preset_tip INTEGER DEFAULT 0,"
                + "stashed INTEGER DEFAULT 0,"
                + "notes_folder_id INTEGER DEFAULT 1" + ");";

        final String NOTE_FOLDER = "CREATE TABLE IF NOT EXISTS notes_folder ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "count INTEGER DEFAULT 0,"
                + "preset INTEGER DEFAULT 0,"
                + "create_time LONG DEFAULT 0,"
                + "modify_time LONG DEFAULT 0,"
                + "deleted INTEGER DEFAULT 0" + ");";

        db.execSQL(NOTE_MAIN);
        db.execSQL(NOTE_FOLDER);
    }

    /**
     * Notes are inserted before folders so that insertDefaultFolders counts them into the
     * unclassified and all-notes folder counts.
     */
    private void populateDatabase(SQLiteDatabase db, boolean withPresetNotes) {
        if (withPresetNotes) {
            insertPresetNotes(db);
        }
        insertDefaultFolders(db);
        insertPresetFolders(db);
    }

    /**
     * All preset notes share one transaction. A Throwable from any insert, such as getThumbSrc
     * finding no image, skips setTransactionSuccessful, so endTransaction rolls back every preset
     * note.
     */
    private void insertPresetNotes(SQLiteDatabase db) {
        int[] presetTipResIds = new PresetProvider().getPresetTipIds();
        try {
            String content;
            db.beginTransaction();
            // Passing the index as the offset gives each note a later time than the one before it.
            for (int i = 0; i < presetTipResIds.length; i++) {
                content = context.getString(presetTipResIds[i]);
                if (presetTipResIds[i] == R.string.preset_tip_1_basic) {
                    insertImageNote(db, content, i);
                } else if (presetTipResIds[i] == R.string.preset_tip_2_sync) {
                    // This resource is a format string whose argument is the cloud host from
                    // SystemProps.
                    insertTextNote(db, String.format(Locale.getDefault(), content, SystemProps.getCloudHost()), i);
                } else {
                    insertTextNote(db, content, i);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get tables and folders only; preset notes are not inserted on this path.
        createTables(db);
        populateDatabase(db, false);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrading discards all notes and folders, plus the notes_pos table, and rebuilds an
        // empty schema.
        db.execSQL("DROP TABLE IF EXISTS notes_main");
        db.execSQL("DROP TABLE IF EXISTS notes_pos");
        db.execSQL("DROP TABLE IF EXISTS notes_folder");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.debug("oldVersion:" + oldVersion + "  newVersion:" + newVersion);
        Log.d("tt23", "oldVersion:" + oldVersion + "  newVersion:" + newVersion);
        // All steps share one transaction, so an exception from any step is printed and the
        // transaction ends without being marked successful, which rolls the steps back together.
        db.beginTransaction();
        try {
            migrateSchema(db, oldVersion, newVersion);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /* Runs the migration step of every version from oldVersion up to newVersion */
    private void migrateSchema(final SQLiteDatabase db,
            final int oldVersion, final int newVersion) {
        // The name grows by one suffix for each rebuilding step, so an upgrade that runs steps 1
        // and 3 uses notes_main_temp_1 and then notes_main_temp_1_3.
        StringBuilder tempTableName = new StringBuilder("notes_main_temp");

        // Both ends are inclusive; an upgrade from 1 to 3 runs steps 1, 2 and 3 in that order.
        for (int i = oldVersion; i <= newVersion; ++i) {
            switch (i) {
                case 1:
                    tempTableName.append("_").append(i);
                    // Rename the current notes table to a temporary one
                    db.execSQL("ALTER TABLE notes_main RENAME TO " + tempTableName);
                    // The folder table is dropped so that createTables recreates it empty, ready
                    // for populateDatabase below.
                    db.execSQL("DROP TABLE IF EXISTS notes_folder");

                    createTables(db);

                    // Only these eight columns are carried over, and rows with deleted = 1 are
                    // left behind. The other columns take their defaults, such as stashed 0 and
                    // notes_folder_id 1.
                    String copyUndeletedNotesSql = "INSERT INTO notes_main"
                            + " (_id, create_time, modify_time, favorite, title, detail, thumb_pic, preset_tip)"
                            + " SELECT _id, create_time, modify_time, favorite, title, detail, thumb_pic, preset_tip"
                            + " FROM " + tempTableName + " WHERE deleted != 1";
                    db.execSQL(copyUndeletedNotesSql);
                    //Drop表
                    db.execSQL("DROP TABLE IF EXISTS " + tempTableName);

                    // Runs after the copy so that the default folder counts include the copied
                    // notes.
                    populateDatabase(db, false);
                    break;

                case 2:
                    /** * 因为升级后presetTip这个列弃用了 ! */
                    ContentValues cv = new ContentValues(1);
                    cv.put("preset_tip", 0);
                    // Clears preset_tip on every row that has it set.
                    int affectedRows = db.update("notes_main", cv, "preset_tip != ?", new String[] {"0"});
                    DebugLog.debug("Deprecated PRESET_TIP column, onUpgrade() invoked, "
                            + "(from " + oldVersion + " to " + newVersion + ") -> affected rows : " + affectedRows);
                    break;

                case 3:
                    tempTableName.append("_").append(i);
                    // Rename无用版本的表
                    db.execSQL("ALTER TABLE notes_main RENAME TO " + tempTableName);

                    createTables(db);

                    // Every column except template is copied, so template is NULL in each rebuilt
                    // row.
                    String copyNotesSql = "INSERT INTO notes_main"
                            + " (_id, create_time, modify_time, alarm_time, calendar_event_id, favorite, deleted, title, detail, thumb_pic, preset_tip, stashed, notes_folder_id)"
                            + " SELECT _id, create_time, modify_time, alarm_time, calendar_event_id, favorite, deleted, title, detail, thumb_pic, preset_tip, stashed, notes_folder_id"
                            + " FROM " + tempTableName;
                    db.execSQL(copyNotesSql);

                    // drop old tables anyway
                    db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
                    break;

                default:
                    break;
            }
        }
    }
}
