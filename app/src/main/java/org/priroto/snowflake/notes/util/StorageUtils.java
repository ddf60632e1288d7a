/*
 * Resolves the app's note folders from the StoragePaths paths, creating a missing folder with
 * mkdirs before handing it out, and asks the package manager whether any activity matches an
 * intent. The public hasActivityFor builds a plain intent from an action string and shares the
 * private query with shouldSendEmailDirectly, which probes a bare mailto SENDTO intent through the
 * application context.
 */
package org.priroto.snowflake.notes.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.priroto.snowflake.notes.NotesApplication;

/**
 * The folders the notes keep their files in, all under StoragePaths.notesDir, and lookups of the
 * activities that can take an intent.
 */
public final class StorageUtils {

    /**
     * Where saved pictures and camera shots go (StoragePaths.notesDir), created on demand.
     */
    public static File getAppStorageDir() {
        return ensureDir(StoragePaths.notesDir);
    }

    /**
     * Where note images live (StoragePaths.imagesDir, the path /explore advertises). A note refers
     * to a file here by its bare name.
     */
    public static File getImagesDir() {
        return ensureDir(StoragePaths.imagesDir);
    }

    /**
     * Empties the temp folder of the app storage (notesDir/.temp), which holds files of unfinished
     * copies only.
     */
    public static void clearTempCache() {
        // listFiles gives null when .temp is missing or is not a folder, so there is nothing to
        // clear then; delete does not recurse, so a non-empty subfolder stays.
        File[] files = new File(StoragePaths.notesDir, ".temp").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean hasActivityFor(Context context, String action) {
        return hasActivityFor(context, new Intent(action));
    }

    /**
     * True when no app answers a mailto link, so an email is sent as ACTION_SEND to the address.
     */
    public static boolean shouldSendEmailDirectly() {
        return !hasActivityFor(NotesApplication.getAppContext(),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    private static boolean hasActivityFor(Context context, Intent intent) {
        // Without a context no query can be made, so the answer is that no activity exists.
        if (context == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    private static File ensureDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
