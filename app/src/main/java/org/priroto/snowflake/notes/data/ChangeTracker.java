/*
 * Runs recount on the executor's single thread. It walks the folders not marked deleted, counts
 * each folder's notes through the provider, collects the counts that differ from the stored ones,
 * writes them and broadcasts. A recount interrupted by a newer one stops at its next check without
 * broadcasting, so only the last one in a burst announces.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.DebugLog;

/**
 * Keeps notes_folder.count in step with the notes. Each notifyChange recounts the notes of every
 * folder (DatabaseHelper.getNotesSelection) on a LatestTaskExecutor, where a newer request cancels
 * the one pending, writes only the counts that changed, then sends the package-scoped
 * "FolderCountUpdate" broadcast that reloads the drawer.
 */
public class ChangeTracker {

    public static final String ACTION_FOLDER_COUNT_UPDATE = "FolderCountUpdate";

    /**
     * Created lazily under getInstance's lock and kept for the life of the process.
     */
    private static ChangeTracker instance;

    /**
     * Its single thread means recounts never overlap.
     */
    private final LatestTaskExecutor executor = new LatestTaskExecutor();

    private final Runnable recountTask = new Runnable() {
        @Override
        public void run() {
            recount();
        }
    };

    private ChangeTracker() {
    }

    public static synchronized ChangeTracker getInstance() {
        if (instance == null) {
            instance = new ChangeTracker();
        }
        return instance;
    }

    /**
     * Returns at once from any thread; the work happens on the executor's thread.
     */
    public void notifyChange() {
        executor.execute(recountTask);
    }

    private void recount() {
        Context context = NotesApplication.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        Cursor folders = resolver.query(NotesProvider.folderUri, new String[]{"_id", "count"},
                "deleted != ?", new String[]{"1"}, null);
        // No cursor means no writes and no broadcast.
        if (folders == null) {
            return;
        }
        List<Pair<Long, Integer>> changed = new ArrayList<>();
        try {
            while (folders.moveToNext()) {
                // cancel(true) interrupts this thread; returning here leaves every stored count as
                // it was, since none is written before the loop ends.
                if (Thread.currentThread().isInterrupted()) {
                    // a newer recount replaces this one
                    return;
                }
                long folderId = folders.getLong(0);
                int count = countNotes(resolver, folderId);
                // A count of -1 (the notes query failed) leaves that folder's count alone.
                // Example: stored 3 with 5 notes now gives the pair (id, 5); stored 5 with 5 notes
                // gives nothing.
                if (count >= 0 && count != folders.getInt(1)) {
                    changed.add(Pair.create(folderId, count));
                }
            }
            // Written after the loop, all of them: a write notifies folderCountChangeUri again,
            // and the recount it starts (which finds no change) interrupts this one.
            for (Pair<Long, Integer> change : changed) {
                ContentValues values = new ContentValues(1);
                values.put("count", change.second);
                resolver.update(NotesProvider.folderUri, values, "_id = ?",
                        new String[]{String.valueOf(change.first)});
            }
        } catch (RuntimeException e) {
            DebugLog.error("ChangeTracker recount failed: " + e);
            return;
        } finally {
            // Runs on every return, including the interrupted one.
            folders.close();
        }
        if (Thread.currentThread().isInterrupted()) {
            // the newer recount sends the broadcast once it is done
            return;
        }
        context.sendBroadcast(new Intent(ACTION_FOLDER_COUNT_UPDATE).setPackage(context.getPackageName()));
    }

    /**
     * Returns the note count of one folder, or -1 when the provider gives no cursor; the folder's
     * selection comes from DatabaseHelper.
     */
    private int countNotes(ContentResolver resolver, long folderId) {
        Pair<String, String[]> selection = DatabaseHelper.getNotesSelection(folderId);
        Cursor notes = resolver.query(NotesProvider.notesUri, new String[]{"_id"}, selection.first,
                selection.second, null);
        if (notes == null) {
            return -1;
        }
        try {
            return notes.getCount();
        } finally {
            notes.close();
        }
    }
}
