/*
 * Manages files under the app's cache directory, preferring external cache storage and falling
 * back to internal storage. getCachePath builds every cache path and makes sure a .nomedia marker
 * exists there; temp paths, share files and the cleanup all go through it. Share cache files
 * expire after thirty minutes. Temp entries are deleted in the background only when no note's
 * detail text contains their name. The class also creates image files in app storage and runs a
 * one-time copy from the fallback notes directory on the app executor.
 */
package org.priroto.snowflake.notes.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.AppPrefs;
import org.priroto.snowflake.notes.util.FileCopier;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.StoragePaths;
import org.priroto.snowflake.notes.util.StorageUtils;

public class CacheManager {

    /**
     * Holds the URI of the last image file that createImageFile actually created; a failed or
     * skipped creation leaves the earlier value in place.
     */
    public static Uri lastImageUri;

    /**
     * Resolves to the cache root plus ".temp"; clearTempCache and isTempPath match against this
     * same prefix.
     */
    public static String getTempPath(Context context) {
        return getCachePath(context, ".temp");
    }


    /**
     * Returns a file in the cache dir; share cache files older than 30 minutes are deleted first.
     *
     * @param fileName name of the file in the cache dir
     * @return the file
     */
    public static File getShareCacheFile(String fileName) {
        File cacheDir = new File(getCachePath(NotesApplication.getAppContext(), ""));
        if (cacheDir.exists()) {
            File[] cacheFiles = cacheDir.listFiles();
            long now = System.currentTimeMillis();
            // Expiry is 30 * 60 * 1000 = 1,800,000 ms: a share file last modified 31 minutes ago
            // is deleted, one from 29 minutes ago stays, and files without the share prefix are
            // never touched here.
            for (File cacheFile : cacheFiles) {
                //30min过期
                if (cacheFile.getName().startsWith("Notes_Share_Cache_") &&
                        (now - cacheFile.lastModified() > 30 * 60 * 1000)) {
                    cacheFile.delete();
                }
            }
        } else {
            cacheDir.mkdir();
        }
        File shareCacheFile =
                new File(getCachePath(NotesApplication.getAppContext(), fileName));
        // An existing file is returned as it is, not emptied; if creation throws, the trace is
        // printed and the File is still returned.
        if (!shareCacheFile.exists()) {
            try {
                shareCacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return shareCacheFile;
    }

    public static String getCachePath(Context context, String childPath) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        String cachePath = cacheDir != null ? cacheDir.getAbsolutePath() : null;
        // The .nomedia marker tells Android media scanners to skip the cache directory; it is
        // checked on every call, and a failure to create it is only logged.
        File nomedia = new File(cachePath, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e("tsdg", "Can't create the nomedia, e:" + e);
            }
        }
        // Example: childPath ".temp" gives "<cache root>/.temp", and an empty childPath gives the
        // root with a trailing separator.
        return cachePath + File.separator + childPath;
    }

    // 旧目录与当前目录不同且尚未迁移时，把旧目录内容拷贝过来，并记录迁移时间
    public static void migrateOldDirectory() {
        ((NotesApplication) NotesApplication.getAppContext()).getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (!StoragePaths.notesDir.equals(StoragePaths.fallbackNotesDir)) {
                    // The key includes the current notes directory, so a change to a new directory
                    // triggers a fresh copy.
                    String migrationKey = "migrateOSDir_" + StoragePaths.notesDir;
                    if (!AppPrefs.getPrefs().contains(migrationKey)) {
                        try {
                            // Contents are copied into the parent of the current notes directory.
                            FileCopier.copyDirectory(new File(StoragePaths.fallbackNotesDir),
                                    new File(StoragePaths.notesDir).getParentFile(), true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Recorded in finally, so the key is saved even when the copy throws,
                            // and the copy is not attempted again for this directory.
                            AppPrefs.getEditor().putString(migrationKey, new Date().toString()).apply();
                        }
                    }
                }
            }
        });
    }


    public static Uri createImageFile() {
        File file = new File(StorageUtils.getAppStorageDir(),
                "Notes_IMG_" + NoteUtil.randomToken() + ".jpg");
        // Null is returned when a file of that name already exists or createNewFile reports false
        // or throws; only a newly created file updates lastImageUri.
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    lastImageUri = Uri.fromFile(file);
                    return lastImageUri;
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        return null;
    }


    /**
     * 清理所有没有保存的和没有被引用的内容
     *
     * @param context context
     */
    public static void clearTempCache(final Context context) {
        ((NotesApplication) NotesApplication.getAppContext()).getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                }
                if (cacheDir != null) {
                    if (cacheDir.isDirectory()) {
                        File[] cacheFiles = cacheDir.listFiles();
                        // A directory holding a single entry is left untouched; with two or more,
                        // each name starting with ".temp" is checked against the notes.
                        if (cacheFiles != null && cacheFiles.length > 1) {
                            for (File cacheFile : cacheFiles) {
                                String fileName = cacheFile.getName();
                                if (fileName.startsWith(".temp")
                                        && !isReferencedByNote(context, fileName)) {
                                    cacheFile.delete();
                                }
                            }
                        }
                    }
                }
                StorageUtils.clearTempCache();
            }
        }, "Clear_Cache_Dir");
    }

    public static boolean isTempPath(Context context, String path) {
        String tempPath = CacheManager.getTempPath(context);
        return path.startsWith(tempPath) || path.startsWith("file://" + tempPath);
    }

    private static boolean isReferencedByNote(Context context, String path) {
        Cursor cursor = null;
        try {
            // Matches by substring: a note whose detail contains the name anywhere, as in an
            // embedded path, counts as a reference.
            cursor = context.getContentResolver().query(NotesProvider.notesUri
                    , new String[]{"_id"}
                    , "detail LIKE ?",
                    new String[]{"%" + path + "%"},
                    null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
