/*
 * Loads and saves single notes through the notes provider without blocking the caller, using an
 * AsyncQueryHandler whose callbacks arrive on the thread that built the NotePersister. A save
 * takes two steps: persistNotes stores the note's ContentValues and callback in fields and queries
 * for its _id, then onQueryComplete chooses an insert when no row matches or an update when one
 * does. The result is reported through persistCallback, with the new row's Uri or the count of
 * updated rows. queryNote passes its QueryCallback as the cookie and calls it only when a row is
 * found.
 */
package org.priroto.snowflake.notes.data;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.NoteUtil;

public class NotePersister {

    public interface QueryCallback {
        void onNoteLoaded(NotesData note);
    }

    public interface PersistCallback {
        void onComplete(Object cookie);
    }

    private final QueryHandler queryHandler;
    /**
     * Set by persistNotes and read once its lookup query completes; a later persistNotes call
     * replaces it.
     */
    private ContentValues values;
    private PersistCallback persistCallback;

    /**
     * Tokens tell onQueryComplete, onInsertComplete and onUpdateComplete which request finished.
     */
    private static final int QUERY_NOTE = 0;
    private static final int QUERY_BEFORE_PERSIST = 1;
    private static final int ASYNC_INSERT = 2;
    private static final int ASYNC_UPDATE = 3;

    private static final String[] noteProjection = {
            "_id",
            "create_time",
            "modify_time",
            "alarm_time",
            "calendar_event_id",
            "favorite",
            "deleted",
            "title",
            "detail",
            "thumb_pic",
            "template",
            "preset_tip",
            "stashed",
            "notes_folder_id"};

    public NotePersister() {
        // AsyncQueryHandler needs a Looper on the constructing thread, and that thread also
        // receives the callbacks.
        queryHandler = new QueryHandler();
    }

    // Inserts only notes whose detail is present and not blank
    private void persistInsert() {
        // With no detail key, or a detail of only whitespace, nothing is inserted and
        // persistCallback is never called.
        if (values.containsKey("detail")) {
            final String detail = values.getAsString("detail");
            if (!TextUtils.isEmpty(detail) && NoteUtil.trimWhitespace(detail).length() != 0) {
                queryHandler.startInsert(ASYNC_INSERT, persistCallback, NotesProvider.notesUri, values);
            }
        }
    }

    private void persistUpdate(long noteId) {
        if (values.containsKey("detail")) {
            final String detail = values.getAsString("detail");
            // A blank detail marks the note deleted, which hides it from every listing; without a
            // detail key, the deleted flag is left as it is.
            if(TextUtils.isEmpty(detail) || NoteUtil.trimWhitespace(detail).length() == 0) {
                values.put("deleted", 1);
            } else {
                // 保证不会被误删
                values.put("deleted", 0);
            }
        }
        queryHandler.startUpdate(ASYNC_UPDATE, persistCallback, NotesProvider.notesUri, values, "_id = ?", new String[]{String.valueOf(noteId)});
    }

    public void queryNote(long noteId, QueryCallback listener) {
        // The listener travels as the cookie and is cast back in onQueryComplete.
        queryHandler.startQuery(QUERY_NOTE, listener, NotesProvider.notesUri, noteProjection, "_id = ?", new String[]{String.valueOf(noteId)}, null);
    }

    public void persistNotes(NotesData note, PersistCallback listener) {
        this.values = note.toContentValues();
        this.persistCallback = listener;

        // The cookie is null here. The insert or update that follows reads values and
        // persistCallback from the fields.
        queryHandler.startQuery(QUERY_BEFORE_PERSIST, null, NotesProvider.notesUri, new String[]{"_id", "notes_folder_id"},
                "_id = ?", new String[]{String.valueOf(note.getId())}, null);
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler() {
            super(NotesApplication.getAppContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            switch (token) {
                case QUERY_NOTE:
                    try {
                        // When no row matches, the listener is never called.
                        if (cursor != null && cursor.moveToFirst()) {
                            NotesData note = new NotesData(cursor);
                            ((QueryCallback) cookie).onNoteLoaded(note);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;

                case QUERY_BEFORE_PERSIST:
                    try {
                        if (cursor != null) {
                            // 0 rows means a new note and 1 means an existing one; more than one
                            // throws, the catch below prints it, and nothing is saved.
                            switch (cursor.getCount()) {
                                case 0:
                                    persistInsert();
                                    break;
                                case 1:
                                    if (cursor.moveToFirst()) {
                                        persistUpdate(cursor.getLong(cursor.getColumnIndex("_id")));
                                    }
                                    break;
                                default:
                                    throw new IllegalStateException("query() before persistNotes found duplicate _id = " + cursor.getLong(cursor.getColumnIndex("_id")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;

                default:
                    // Cursors for any other token are closed without being read.
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            if (token == ASYNC_INSERT && persistCallback != null) {
                // Reports the Uri of the inserted row.
                persistCallback.onComplete(uri);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            if (token == ASYNC_UPDATE && persistCallback != null) {
                // Reports the number of updated rows, boxed as an Integer.
                persistCallback.onComplete(result);
            }
        }
    }

}
