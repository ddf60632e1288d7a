/*
 * Checks how FileCopier sorts paths by extension, and how TextReadTask reads a batch of shared
 * uris into one text for a TextLoadCallback. The read helper runs the task, blocks on its future,
 * then drains the main looper, so callbacks posted there have arrived before the Result fields are
 * checked. The tests then cover four cases: text files are concatenated and other files skipped,
 * over-long text is cut, a batch with nothing readable gives empty text, and a failing file
 * reports its error on the main thread.
 */
package org.priroto.snowflake.notes.ui.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.util.FileCopier;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The file-type and reading rules of text shared into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TextReadTaskTest {

    /**
     * TemporaryFolder gives each test method a fresh directory and deletes it afterwards, so file
     * names only need to be unique within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the task hands the editor, and on which thread. */
    private static class Result implements TextFileLoader.TextLoadCallback {
        CharSequence text;
        /**
         * Every progress value is kept in arrival order, so a test can look at the first one the
         * task reported.
         */
        List<Object> progress = new ArrayList<>();
        String error;
        Looper errorLooper;

        @Override
        public void onTextLoaded(CharSequence text) {
            this.text = text;
        }

        @Override
        public void onProgress(Object o) {
            progress.add(o);
        }

        @Override
        public void onError(String msg) {
            error = msg;
            // Looper.myLooper() returns the looper of the calling thread, or null on a thread
            // without one; recording it lets a test prove which thread delivered the error.
            errorLooper = Looper.myLooper();
        }
    }

    /** Writes text as UTF-8 into a new file of folder. */
    static Uri file(TemporaryFolder folder, String name, String text) throws Exception {
        // newFile fails if the name already exists in the folder, so each call within one test
        // must use a distinct name.
        File file = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(file);
        // The text is encoded as UTF-8 explicitly, so non-ASCII characters such as the umlauts in
        // a.txt reach the file the same way whatever the platform default is.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return Uri.fromFile(file);
    }

    private Result read(Uri... uris) throws Exception {
        Result result = new Result();
        TextReadTask task = new TextReadTask(RuntimeEnvironment.getApplication(), null, result);
        // get() blocks the test thread until the background work is done; callbacks the task posts
        // to the main looper still wait in its queue at this point.
        task.execute(uris).get();
        // Running the queued main-looper tasks delivers those callbacks into result before it is
        // returned.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void fileTypesFollowTheExtension() {
        // The same code comes back for .txt and for upper-case .HTML, so the extension match
        // ignores case; a missing extension, an unknown one, and a null path all give 0.
        assertEquals(3, FileCopier.getFileType("/sdcard/Download/list.txt"));
        assertEquals(3, FileCopier.getFileType("/a/b/page.HTML"));
        assertEquals(1, FileCopier.getFileType("photo.jpg"));
        assertEquals(0, FileCopier.getFileType("/a/archive.zip"));
        assertEquals(0, FileCopier.getFileType("/a/README"));
        assertEquals(0, FileCopier.getFileType(null));
        assertEquals("text/plain", FileCopier.getMimeType("x.txt"));
        assertNull(FileCopier.getMimeType(""));
    }

    @Test
    public void textFilesAreReadTogetherAndOthersLeftOut() throws Exception {
        // b.png holds plain text but is still left out, so selection goes by extension, not
        // content; a.txt and c.txt are joined with nothing added, and a.txt's own trailing newline
        // is the only break.
        Result result = read(file(folder, "a.txt", "Erste Zeile äö\n"), file(folder, "b.png", "not text"), file(folder, "c.txt", "second"));
        assertEquals("Erste Zeile äö\nsecond", result.text.toString());
        // The first progress value is false here, where readable files were found; compare the
        // all-unreadable batch below, where it is true.
        assertEquals(false, result.progress.get(0));
        assertNull(result.error);

        // A single file of 31000 characters comes back cut to exactly 30000.
        assertEquals(30000, read(file(folder, "long.txt", "x".repeat(31000))).text.length());

        // Nothing readable: the progress tells so and the text stays empty.
        result = read(file(folder, "d.zip", "zip"));
        assertEquals(true, result.progress.get(0));
        assertEquals("", result.text.toString());

        // A text file that can't be read: the error reaches the main thread, the text read before
        // it is kept.
        File broken = folder.newFolder("broken.txt");
        result = read(file(folder, "e.txt", "kept"), Uri.fromFile(broken));
        // e.txt comes before the broken entry, so its text has already been collected when the
        // failure happens.
        assertEquals("kept", result.text.toString());
        assertTrue(result.error != null);
        assertSame(Looper.getMainLooper(), result.errorLooper);
    }
}
