/*
 * Moves images that a note's detail points to into the app's images directory and rewrites the
 * detail to name the new files. onHandleIntent selects the note with the given id if it is not
 * deleted and its detail contains "content" or "file", then hands that selection to persistImages.
 * That method walks the matching rows under a lock shared by all instances. It saves each image
 * src through saveImageToStorage, patches the detail text and updates the note, deleting the new
 * files again if no row was updated. If a ResultReceiver was passed, it finally gets a bundle
 * mapping each old src to its new file name.
 */
package org.priroto.snowflake.notes.data;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.StorageUtils;

/**
 * Copies images referenced in a note's detail into the images directory and rewrites the detail to
 * use the new file names.
 */
public class FilePersistIntentService extends IntentService{

    /**
     * The lock is static, so concurrent persistImages calls from any instance or thread run one
     * after another.
     */
    private static final Object LOCK = new Object();

    public FilePersistIntentService() {
        super(FilePersistIntentService.class.getName());

        setIntentRedelivery(true);  // 设置重传Intent，确保处理结束后直到调用stopSelf(int)才不再传送相同intent
    }

    /**
     * Returns the new file name, or null when the image cannot be loaded, and throws when the file
     * cannot be written. The extension comes from the provider's MIME type when one is known,
     * otherwise from the src text.
     */
    private static String saveImageToStorage(Context context, String src) {
        FileOutputStream out = null;
        CompressFormat format = CompressFormat.JPEG;

        final ContentResolver resolver = context.getContentResolver();

        String fileExtension = null;
        String type = resolver.getType(Uri.parse(src));

        if (type != null) {
            fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        } else {
            fileExtension = NoteUtil.getFileExtension(src);
        }

        // PNG and SVG sources are both written as PNG under a .png name. Every other source is
        // written as JPEG under whatever extension was found.
        if ("png".equalsIgnoreCase(fileExtension) || "svg".equalsIgnoreCase(fileExtension)) {
            fileExtension = "png";
            format = CompressFormat.PNG;
        }

        Bitmap bitmap =
                ImageLoader.getInstance().loadImageSync(src);
        // The name is built only when the image loaded. A null bitmap makes the method return null
        // without touching storage.
        String fileName = bitmap == null ? null : "Notes_IMG_" + NoteUtil.randomToken() + "." + fileExtension;

        if (bitmap != null) {
            File file = new File(StorageUtils.getImagesDir(), fileName);

            // An existing file is overwritten. If createNewFile throws an IOException, it is only
            // printed and the stream is opened anyway.
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        throw new AndroidRuntimeException("File.createNewFile() Exception -> " + file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                out = new FileOutputStream(file);
                // Quality 100 is ignored for PNG and gives the least compression for JPEG.
                if (!bitmap.compress(format, 100, out)) {
                    throw new IOException("Bitmap.compress() failed -> " + file);
                }
                out.flush();
            } catch (IOException e) {
                // A file that cannot be written ends the run like a failed createNewFile, so the
                // note keeps its original image reference.
                throw new AndroidRuntimeException(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * Example: ("a", "b") gives "a AND b", ("a", "") gives "a", and ("", "b") gives "b".
     */
    private String combineSelection(String selection, String secondSelection) {
        if (!TextUtils.isEmpty(selection)) {
            secondSelection = TextUtils.isEmpty(secondSelection)
                    ? selection
                    : selection + " AND " + secondSelection;
        }

        return secondSelection;
    }

    public void persistImages(Context context, ResultReceiver resultReceiver, String selection, String[] selectionArgs) {

        synchronized (LOCK) {
            Cursor cursor = null;
            Bundle bundle = null;

            try {
                // modify_time and title are read only so they can be written back unchanged
                // together with the new detail.
                cursor = context.getContentResolver().query(NotesProvider.NOTES_URI, new String[] { "_id", "modify_time", "title", "detail" }, selection, selectionArgs, null);
                if (cursor == null) {
                    // The return still runs the finally block, so the receiver gets a null bundle.
                    return;
                }

                while (cursor.moveToNext()) {
                    boolean detailChanged = false;
                    final String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                    final int notesId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                    List<String> imageTags = NoteUtil.getImageTags(detail);
                    String newDetail = detail;

                    if (imageTags != null) {
                        final ArrayList<String> savedFileNames = new ArrayList<>();
                        for (String imageTag : imageTags) {
                            // For a tag such as <img src=abc>, start points past "src=" and end
                            // drops the last character, giving abc. If end is not past start, src
                            // stays empty.
                            final int start = imageTag.indexOf("src=") + "src=".length();
                            final int end = imageTag.length() - 1;
                            String src = "";
                            if (end > start) {
                                src = imageTag.substring(start, end);
                            }

                            // Sources that start with the prefix this class gives its generated
                            // names are skipped, so a second run does not copy them again.
                            if (!src.startsWith("Notes_IMG_")){
                                final String newFileName = saveImageToStorage(context, src);
                                if (newFileName != null) {
                                    savedFileNames.add(newFileName);
                                    // Pattern.quote makes the src match literally. Only its first
                                    // occurrence is replaced, so each tag rewrites one occurrence
                                    // in turn.
                                    newDetail = newDetail.replaceFirst(Pattern.quote(src), newFileName);
                                    DebugLog.debug("ensureImageSaved : " + src + "  ->  " + newFileName);


                                    bundle = bundle == null ? new Bundle() : bundle;
                                    // Keys are the original src strings. Two tags with the same
                                    // src save two files, and the bundle keeps the later name.
                                    bundle.putString(src, newFileName);

                                } else {
                                    // An image that cannot be loaded is cut out of the detail,
                                    // which leaves its tag with an empty src.
                                    newDetail = newDetail.replaceFirst(Pattern.quote(src), "");

                                }
                                detailChanged = true;

                                // drop the original image from the memory cache
                                MemoryCacheUtils.removeFromCache(src, ImageLoader.getInstance().getMemoryCache());
                            }
                        }

                        if (detailChanged) {
                            final ContentValues values = new ContentValues();
                            values.put("modify_time", cursor.getLong(cursor.getColumnIndex("modify_time")));
                            values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                            values.put("detail", newDetail);

                            // Because of the deleted = 0 condition, the update hits no row when
                            // the note has been deleted meanwhile, and that removes this note's
                            // new files.
                            if (context.getContentResolver().update(
                                    NotesProvider.UPDATE_URI,
                                    values,
                                    "_id = ? AND deleted = ?",
                                    new String[] { String.valueOf(notesId), String.valueOf(0) }) <= 0) {
                                // delete the files just saved when the note could not be updated (such as deleted..)
                                final File dir = StorageUtils.getImagesDir();
                                for (String savedFileName : savedFileNames) {
                                    File file = new File(dir, savedFileName);
                                    DebugLog.debug("Delete AttImageStorageFolder " + savedFileName + file.delete());
                                }

                            }
                        }

                    } else {
                        // a note without image tags ends the run
                        break;
                    }

                }

            } catch (Throwable e) {
                // Any Throwable, including the AndroidRuntimeException from saveImageToStorage,
                // ends the loop. Notes already updated keep their changes, and the partial bundle
                // is still sent.
                e.printStackTrace();

            } finally {
                if (resultReceiver != null) {
                    // The result code is always 0, and the bundle is null when no image was saved.
                    resultReceiver.send(0, bundle);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ResultReceiver resultReceiver = intent.getParcelableExtra(NotesResultReceiver.class.getSimpleName());
            long notesId = intent.getLongExtra("notes_id", -1);

            // The result is "_id = ? AND deleted = ? AND ( detail LIKE ? OR detail LIKE ? )",
            // filled in order by the four arguments below.
            String selection =
                    combineSelection("_id = ? AND deleted = ?", "( detail LIKE ? OR detail LIKE ? )");

            // The % wildcards make the LIKE terms match "content" or "file" anywhere in the
            // detail.
            persistImages(FilePersistIntentService.this, resultReceiver, selection, new String[] { String.valueOf(notesId), String.valueOf(0), "%content%", "%file%" });

        }

    }
}
