/*
 * Runs fire-and-forget writes to the notes provider on one shared background HandlerThread, which
 * starts when the class loads. A single Looper serves every post, so the recycle-bin updates and
 * any Runnable given to post run one at a time, in the order they were posted. Failures are only
 * logged, and callers get no result back.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.DebugLog;

public class NoteDatabaseOps {

    private static final HandlerThread workerThread;
    private static final Handler handler;

    static {
        workerThread = new HandlerThread("operate_database_ignore_callback");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /* Set notes row "DELETED" column to '1' */
    public static void deleteFromRecycleBin(final long noteId) {
        // Sets deleted = 1, which every selection in DatabaseHelper.getNotesSelection excludes, so
        // the note drops out of all lists while its row stays.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Context context = NotesApplication.getAppContext();
                try {
                    ContentValues values = new ContentValues();
                    values.put("deleted", 1);
                    context.getContentResolver().update(NotesProvider.notesUri,
                            values, "_id = ?", new String[]{String.valueOf(noteId)});
                } catch (Exception e) {
                    DebugLog.errorAlways("deleteNoteFromRecycleBin update exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Lets callers queue their own work behind earlier updates on the same thread.
     */
    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    // Move one note to recycle bin
    public static void moveToRecycleBin(final long noteId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = NotesApplication.getAppContext();
                try {
                    ContentValues values = new ContentValues();
                    // stashed = 1 is what the recycle-bin selection matches; the row is not
                    // removed.
                    values.put("stashed", 1);
                    // A note moved to the recycle bin loses its star
                    values.put("favorite", 0);
                    context.getContentResolver().update(NotesProvider.notesUri,
                            values, "_id = ?", new String[]{String.valueOf(noteId)});
                } catch (Exception e) {
                    DebugLog.errorAlways("moveNote2RecycleBin update exception:" + e.getMessage());
                }
            }
        });
    }
}
