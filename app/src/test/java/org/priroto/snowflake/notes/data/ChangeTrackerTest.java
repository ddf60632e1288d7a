/*
 * Seeds five notes across folders, runs ChangeTracker's recount, then checks every folder's count,
 * the broadcast that follows and how many count writes were signalled. A broadcast receiver fills
 * the broadcasts list and a content observer increments countWrites, and recountAndWait ties the
 * two together by waiting for exactly one new broadcast. A second recount over unchanged data must
 * still broadcast but must signal no writes at all.
 */
package org.priroto.snowflake.notes.data;

import static org.junit.Assert.assertEquals;
import static org.priroto.snowflake.notes.ui.NotesMainActivityTest.insertNote;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The folder counts the drawer shows: one recount per folder, by its selection, writing
 * only the counts that changed, then the package's "FolderCountUpdate" broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Filled only by the receiver registered in the test, so its size is how recountAndWait tells
     * that a recount has finished.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private int countWrites;

    /**
     * Reads every folder row into an id-to-count map, so a single assertEquals compares all counts
     * at once; Map equality compares entries, not order.
     */
    private Map<Long, Integer> counts() {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        Cursor c = resolver.query(NotesProvider.folderUri, new String[]{"_id", "count"}, null, null, "_id");
        while (c.moveToNext()) {
            counts.put(c.getLong(0), c.getInt(1));
        }
        c.close();
        return counts;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), and then requires exactly one new
     * broadcast, so a recount that sends none or two fails.
     */
    private void recountAndWait() throws InterruptedException {
        int before = broadcasts.size();
        ChangeTracker.getInstance().notifyChange();
        for (int i = 0; i < 100 && broadcasts.size() == before; i++) {
            Thread.sleep(50);
            // Robolectric holds main-looper work until it is idled, so the broadcast could not
            // reach the receiver without this.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, broadcasts.size());
    }

    @Test
    public void recountsEachFolderWritesOnlyChangesAndTellsTheDrawer() throws Exception {
        insertNote("note", "notes_folder_id", 1);                                      // unclassified
        insertNote("note", "notes_folder_id", 100, "favorite", 1);                     // Work, starred
        insertNote("note", "notes_folder_id", 100, "alarm_time", 4102444800000L);      // Work, reminder
        insertNote("note", "notes_folder_id", 102, "stashed", 1);                      // recycle bin only
        insertNote("note", "notes_folder_id", 101, "deleted", 1);                      // purged: nowhere
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("FolderCountUpdate"), Context.RECEIVER_NOT_EXPORTED);
        // The false flag means only notifications on folderCountChangeUri itself are counted, not
        // those on its descendants.
        resolver.registerContentObserver(NotesProvider.folderCountChangeUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                countWrites++;
            }
        });

        recountAndWait();

        // Folder 1 gets 3: the unclassified note and both Work notes. Folders 2, 3 and 4 get 1
        // each, from the starred, stashed and reminder notes. Folder 101 stays 0 because its only
        // note is deleted.
        Map<Long, Integer> expected = new LinkedHashMap<>();
        expected.put(0L, 1);
        expected.put(1L, 3);
        expected.put(2L, 1);
        expected.put(3L, 1);
        expected.put(4L, 1);
        expected.put(100L, 2);
        expected.put(101L, 0);
        expected.put(102L, 0);
        assertEquals(expected, counts());
        // The broadcast is addressed to this app's own package.
        assertEquals(context.getPackageName(), broadcasts.get(0).getPackage());
        // the new database counted the unclassified and all-notes folders when it was made (0):
        // 0, 1, 2, 3, 4 and 100 changed
        assertEquals(6, countWrites);

        countWrites = 0;
        // The second recount still has to broadcast, because recountAndWait asserts one new
        // intent, even though no count changes.
        recountAndWait();
        assertEquals(0, countWrites);
        assertEquals(expected, counts());
    }
}
