/*
 * Copies files and whole folders byte for byte, maps uris to file paths, and maps paths to
 * MIME-based kinds. It also turns file uris into content uris that other apps may open.
 * copyDirectory recurses through copyInto, which ends in copyFile and the shared buffered copy;
 * FileTextReader and NoteUtil reuse copy and closeQuietly. copyForShare joins the pieces: it
 * copies the file into the share cache with copyFile, then wraps the copy through toContentUri and
 * the FileProvider.
 */
package org.priroto.snowflake.notes.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.priroto.snowflake.notes.data.CacheManager;

/**
 * File copies, paths and types of shared or sharing uris.
 */
public final class FileCopier {

    /**
     * Authority of the FileProvider declared in the manifest (paths in res/xml/file_paths.xml).
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.dalrira.android.memo.fileprovider";

    /**
     * Results of getFileType. UNKNOWN covers both a path with no MIME type and a type outside the
     * four groups.
     */
    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_AUDIO = 2;
    public static final int FILE_TYPE_TEXT = 3;
    public static final int FILE_TYPE_VIDEO = 4;

    /**
     * Copies the folder source, with all it holds, into the folder targetParent under the same
     * name: copyDirectory(a/notes, b, ..) fills b/notes. Files already there are overwritten.
     *
     * @param preserveFileDate keep the last-modified time of each copied file
     */
    public static void copyDirectory(File source, File targetParent, boolean preserveFileDate) throws IOException {
        // A missing source, or a plain file, is rejected before anything is created.
        if (source == null || !source.isDirectory()) {
            throw new IOException("Not a directory -> " + source);
        }
        // The source's own name is appended, so the tree lands one level below targetParent rather
        // than spilling into it.
        copyInto(source, new File(targetParent, source.getName()), preserveFileDate);
    }

    private static void copyInto(File source, File target, boolean preserveFileDate) throws IOException {
        if (source.isDirectory()) {
            // An existing folder is reused. A plain file in the way makes mkdirs fail, and the
            // copy stops with an exception; whatever was already copied stays in place.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Can't create directory -> " + target);
            }
            // listFiles gives null when the folder can't be read. Such a folder is created empty
            // instead of failing.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyInto(child, new File(target, child.getName()), preserveFileDate);
                }
            }
        } else {
            copyFile(source, target);
            if (preserveFileDate) {
                // The result of setLastModified is ignored, so a file system that keeps no times
                // still counts as a successful copy.
                target.setLastModified(source.lastModified());
            }
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            copy(in, out);
        } finally {
            // Both streams are closed even when opening the output or copying throws; the
            // exception still reaches the caller.
            closeQuietly(in, out);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop ends only at end of stream (-1). The output is flushed but left open, because
        // closing belongs to the caller.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * The file system path of a file uri, or of a content uri whose provider tells its data
     * column; null when the uri names no readable path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme()) && context != null) {
            Cursor cursor = null;
            try {
                // Only the DATA column is asked for. A provider without it gives index -1 or
                // throws, and both cases end in null.
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index != -1) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                // Failures are logged only when debug output is on. They turn into null instead of
                // reaching the caller.
                DebugLog.error("getPath(" + uri + ") -> " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The MIME type for the extension of the path ("text/plain" for "a.txt"), or null.
     */
    public static String getMimeType(String path) {
        String extension = TextUtils.isEmpty(path) ? null : NoteUtil.getFileExtension(path);
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        // Lower-casing lets "Photo.JPG" find the same type as "photo.jpg".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The kind of file the path names, by its MIME type: FILE_TYPE_TEXT (3) for text/*, image,
     * audio, video, else FILE_TYPE_UNKNOWN (also for null).
     */
    public static int getFileType(String path) {
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return FILE_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("text/")) {
            return FILE_TYPE_TEXT;
        } else if (mimeType.startsWith("image/")) {
            return FILE_TYPE_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            return FILE_TYPE_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            return FILE_TYPE_VIDEO;
        }
        return FILE_TYPE_UNKNOWN;
    }

    /**
     * A uri another app may read: a file is copied into the share cache (cleared after 30
     * minutes) and handed out through the FileProvider; a content uri is returned as it is.
     */
    public static Uri copyForShare(Uri uri, Context context) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        File source = new File(uri.getPath());
        // The current time in the name keeps two shares of the same file from overwriting each
        // other's copy, unless both are made in the same millisecond.
        File target = CacheManager.getShareCacheFile("Notes_Share_Cache_"
                + System.currentTimeMillis() + "_" + source.getName());
        try {
            copyFile(source, target);
        } catch (IOException e) {
            DebugLog.error("copyForShare(" + uri + ") -> " + e);
            // On failure the partial copy is removed and the original file uri is handed back
            // unchanged.
            target.delete();
            return uri;
        }
        return toContentUri(Uri.fromFile(target), context);
    }

    /**
     * The FileProvider uri of a file uri; other uris are returned as they are.
     */
    public static Uri toContentUri(Uri uri, Context context) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        // The file must lie under one of the provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(uri.getPath()));
    }

    public static void closeQuietly(Closeable... closeables) {
        // A null array and null entries are skipped, so callers can pass streams that were never
        // opened.
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }
}
