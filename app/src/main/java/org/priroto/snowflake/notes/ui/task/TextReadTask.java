/*
 * Reads the text files behind a set of content URIs on a background thread and passes the joined
 * text to a TextLoadCallback on the main thread. Each URI is resolved to a file path, or copied to
 * a file when no path is found, and it is kept only if its file type is text. The listener learns
 * first whether no text file was found. Then it gets any read error, and finally the text, added
 * after an optional prefix and cut to 30000 characters.
 */
package org.priroto.snowflake.notes.ui.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.priroto.snowflake.notes.util.FileCopier;
import org.priroto.snowflake.notes.util.FileTextReader;
import org.priroto.snowflake.notes.util.NoteUtil;

public class TextReadTask extends AsyncTask<Uri, Boolean, String> {

    private final WeakReference<Context> contextRef;
    /**
     * This is the prefix that the loaded text is added to. It may be null, as TextFileLoader
     * passes.
     */
    private String text;
    private Exception error;
    private TextFileLoader.TextLoadCallback listener;

    public TextReadTask(Context context, String text, TextFileLoader.TextLoadCallback listener) {
        contextRef = new WeakReference<>(context);
        this.text = text;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Uri... params) {
        Context context = contextRef.get();
        // If the context has been collected, nothing is read or published, and onPostExecute still
        // delivers the prefix alone, or an empty string.
        if (context == null) {
            return "";
        }
        List<String> filePaths = new ArrayList<>();
        String filePath;
        for (Uri uri : params) {
            filePath = FileCopier.getPath(context, uri);
            if (TextUtils.isEmpty(filePath)) {
                // If the copy fails, the empty path stays and goes to the type check.
                File copiedFile = NoteUtil.copyUriToFile(context, uri);
                if (copiedFile != null) {
                    filePath = copiedFile.getAbsolutePath();
                }
            }

            // only text files are read
            if (FileCopier.getFileType(filePath) == FileCopier.FILE_TYPE_TEXT) {
                filePaths.add(filePath);
            }
        }

        // The value is true when no text file was found, and it reaches the listener through
        // onProgressUpdate before any reading starts.
        publishProgress(filePaths.isEmpty());
        StringBuilder builder = new StringBuilder();
        File file;
        try {
            Iterator<String> iterator = filePaths.iterator();
            while (iterator.hasNext()) {
                filePath = iterator.next();
                file = new File(filePath);
                // Files are joined with no separator between them.
                builder.append(FileTextReader.readFile(file, "UTF-8"));
            }
        } catch (Exception e) {
            // An exception stops reading the remaining files. Text appended so far is still
            // returned; the error is reported on the main thread in onPostExecute.
            error = e;
        }
        return builder.toString();
    }

    @Override
    protected void onPostExecute(String loadedText) {
        super.onPostExecute(loadedText);
        if (error != null && listener != null) {
            listener.onError(error.getMessage());
        }
        // An empty or null prefix is replaced rather than added to, so a null prefix never turns
        // into the string "null".
        if (TextUtils.isEmpty(text)) {
            text = loadedText;
        } else {
            text += loadedText;
        }
        // For example, a prefix "ab" plus 40000 loaded characters gives 40002 characters, and only
        // the first 30000 are shown.
        String displayString = TextUtils.isEmpty(text) ? ""
                : text.length() > 30000 ? text.substring(0, 30000) : text;

        if (listener != null) {
            listener.onTextLoaded(displayString);
        }
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // Only one value is ever published, so values[0] is that single flag.
            listener.onProgress(values[0]);
        }
    }
}
