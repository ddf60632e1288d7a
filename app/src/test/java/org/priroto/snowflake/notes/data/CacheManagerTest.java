/*
 * Tests of storage upkeep. clearTempCache removes ".temp_" files in the cache directory that no
 * note references, and getShareCacheFile removes share-cache files older than the test's 31-minute
 * mark. FileCopier.copyDirectory merges an old notes folder into a new parent. The first test
 * waits for the application's executor first, because the same upkeep runs there at startup and
 * could otherwise remove files the test has just written.
 */
package org.priroto.snowflake.notes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.FileCopier;
import org.priroto.snowflake.notes.util.FileTextReader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The storage upkeep NotesApplication starts: temp files no note references, the share
 * cache, the move of the old notes folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void upkeepDropsUnreferencedTempFilesAndOldShareFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the same upkeep runs when the app starts: it ends before the files are written
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ((NotesApplication) app).getExecutor();
        // Polls for up to 50 × 100 ms = 5 s until every submitted task has completed.
        for (int i = 0; i < 50 && executor.getCompletedTaskCount() < executor.getTaskCount(); i++) {
            Thread.sleep(100);
        }
        File cacheDir = new File(CacheManager.getCachePath(app, ""));
        File referenced = write(new File(cacheDir, ".temp_kept.jpg"), "a");
        File orphan = write(new File(cacheDir, ".temp_orphan.jpg"), "b");
        // Lacks the ".temp_" prefix, so upkeep leaves it alone.
        File other = write(new File(cacheDir, "other.jpg"), "c");
        insertNote("photo <img w=1 h=1 alt= src=file://" + referenced.getPath() + ">", null);

        // The cleanup completes in the background, so the loop polls until the orphan is gone.
        CacheManager.clearTempCache(app);
        for (int i = 0; i < 50 && orphan.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(orphan.exists());
        assertTrue(referenced.exists());
        assertTrue(other.exists());

        File stale = write(new File(cacheDir, "Notes_Share_Cache_1.png"), "old");
        // Backdated 31 minutes, beyond the age at which share-cache files are dropped.
        stale.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
        File fresh = write(new File(cacheDir, "Notes_Share_Cache_2.png"), "new");
        // Asking for a new share file triggers the cleanup of older ones.
        File created = CacheManager.getShareCacheFile("Notes_Share_Cache_3.png");
        assertTrue(created.exists());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void oldNotesFolderIsCopiedIntoTheNewParent() throws Exception {
        // migrateOldDirectory copies <root>/360OS/notes into the parent of the current notesDir.
        File old = new File(folder.getRoot(), "360OS/notes");
        File picture = write(new File(old, "imgs/Notes_IMG_a.jpg"), "picture");
        // A known timestamp, to check the copy preserves it.
        picture.setLastModified(1000000L);
        File newParent = new File(folder.getRoot(), "Mark");
        // A file already in the target, to check the copy merges rather than replaces.
        write(new File(newParent, "notes/imgs/Notes_IMG_b.jpg"), "kept");

        // The source folder's name "notes" is kept, so files land under newParent/notes.
        FileCopier.copyDirectory(old, newParent, true);

        File copied = new File(newParent, "notes/imgs/Notes_IMG_a.jpg");
        assertEquals("picture", FileTextReader.readFile(copied, "UTF-8"));
        assertEquals(1000000L, copied.lastModified());
        assertTrue(new File(newParent, "notes/imgs/Notes_IMG_b.jpg").exists());
        // The source file is still there: the folder is copied, not moved.
        assertTrue(picture.exists());
    }
}
