/*
 * Computes storage directory paths once, when the class loads, and exposes them as constants. The
 * root is external storage when it is mounted, otherwise the app's external cache directory or,
 * failing that, its internal cache directory. notesDir is named by a system property value,
 * imagesDir and othersDir sit under it, and fallbackNotesDir always uses the default name. The
 * directories are only named here, not created.
 */
package org.priroto.snowflake.notes.util;

import android.os.Environment;

import java.io.File;

import org.priroto.snowflake.notes.NotesApplication;

public final class StoragePaths {

    public static final String notesDir;
    public static final String fallbackNotesDir;//sdcard/360OS/notes
    public static final String imagesDir;
    public static final String othersDir;

    private static String storageRoot;

    private static final String displayMark;

    static {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File externalCacheDir = NotesApplication.getAppContext().getExternalCacheDir();
            File rootDir = externalCacheDir != null ? externalCacheDir : NotesApplication.getAppContext().getCacheDir();
            storageRoot = rootDir.getAbsolutePath();
        }

        // When the lookup yields the default, notesDir and fallbackNotesDir are the same path.
        displayMark = SystemProps.getPropertyOrDefault("ro.qiku.display.mark", "360OS");
        notesDir = storageRoot + File.separator + displayMark + File.separator + "notes";
        fallbackNotesDir = storageRoot + File.separator + "360OS" + File.separator + "notes";
        imagesDir = notesDir + File.separator + "imgs";
        othersDir = notesDir + File.separator + "others";

    }
}
