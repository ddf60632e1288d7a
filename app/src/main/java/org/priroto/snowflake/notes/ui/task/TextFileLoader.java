package org.priroto.snowflake.notes.ui.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.priroto.snowflake.notes.DetailFragment;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.FileCopier;

public class TextFileLoader {

    private Context context;
    private Uri[] uris;

    private TextLoadCallback listener;

    /**
     * Context and pending URIs are read from the fragment once, here; later changes on the
     * fragment are not seen by startLoading.
     */
    public TextFileLoader(DetailFragment fragment) {
        context = fragment.getActivityWrapper();
        uris = fragment.getPendingUris();
    }

    private boolean hasPermission(Context context, @NonNull String permission) {
        return context != null && ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps only URIs whose MIME type, looked up through the file path, is empty or does not
     * contain "image". URIs with an unknown type are kept, not dropped.
     */
    private Uri[] dropImageUris(Uri... uris) {
        List<Uri> nonImageUris = new ArrayList();
        if (uris != null) {
            for (Uri current : uris) {
                String path = FileCopier.getPath(context, current);
                String mimeType = FileCopier.getMimeType(path);
                if (TextUtils.isEmpty(mimeType) || !mimeType.contains("image")) {
                    nonImageUris.add(current);
                }
            }
        }
        DebugLog.error("filterOtherUri = " + Arrays.toString(nonImageUris.toArray(new Uri[nonImageUris.size()])));
        return nonImageUris.toArray(new Uri[nonImageUris.size()]);
    }

    public void startLoading() {
        // Nothing starts without URIs or without write-storage permission, and the listener then
        // gets no callback at all.
        if (uris != null && uris.length > 0 && hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Uri[] textUris = dropImageUris(uris);
            // If every URI was an image, no task runs.
            if (textUris.length > 0) {
                // The listener is handed over at construction, so setListener must be called
                // before startLoading to have any effect.
                // The note's text is the files' text alone.
                new TextReadTask(context, null, listener).execute(textUris);
            }
        }
    }


    public void setListener(TextLoadCallback listener) {
        this.listener = listener;
    }

    public interface TextLoadCallback {

        /**
         * Called with the loaded text.
         */
        void onTextLoaded(CharSequence text);

        /**
         * Update the display result according to task's progress
         *
         * @param noReadableText Boolean.TRUE when none of the files is readable text
         */
        void onProgress(Object noReadableText);

        void onError(String msg);
    }
}
