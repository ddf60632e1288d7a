/*
 * Writes a template path into one note's "template" column through the notes provider without
 * blocking the caller. updateTemplate queues an asynchronous update on its AsyncQueryHandler and
 * passes the listener along as the cookie. When the resolver finishes, onUpdateComplete hands the
 * affected row count back to that listener.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.data.NotesProvider;

public class NoteTemplateUpdater {

    private final UpdateHandler updateHandler;

    /**
     * The handler is created here, so its completion callback runs on the thread that constructs
     * this updater, and that thread needs a Looper.
     */
    public NoteTemplateUpdater() {
        updateHandler = new UpdateHandler();
    }

    public void updateTemplate(long currentNoteId, String path, UpdateListener listener) {
        final ContentValues values = new ContentValues(1);
        values.put("template", path);

        //真正处理更新的地方
        updateHandler.startUpdate(0,listener,NotesProvider.notesUri,values,"_id = ?",new String[]{String.valueOf(currentNoteId)});
    }

    public class UpdateHandler extends AsyncQueryHandler {

        public UpdateHandler() {
            super(NotesApplication.getAppContext().getContentResolver());
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);

            // Token 0 is the only token updateTemplate sends. A cookie that is not an
            // UpdateListener, null included, is ignored, so no callback fires.
            if (token == 0 && cookie instanceof UpdateListener) {
                ((UpdateListener) cookie).onTemplateUpdated(result);
            }
        }
    }

    public interface UpdateListener {

        void onTemplateUpdated(int updatedRows);
    }
}
