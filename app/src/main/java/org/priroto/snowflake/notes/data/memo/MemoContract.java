package org.priroto.snowflake.notes.data.memo;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names and uris for MemoProvider. The last path segment of each uri must equal a pattern
 * registered in its UriMatcher.
 */
public final class MemoContract {

    public static final String AUTHORITY = "com.dalrira.android.memo.provider.Authority";

    /**
     * The qualified NoteColumns
     */
    public static final class NoteColumns implements BaseColumns {

        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/note_only");

        /**
         * The Uri that represents a query of table { note LEFT OUTER JOIN mutimedia_info }
         */
        public static final Uri joinMediaUri = Uri.parse("content://" + AUTHORITY + "/note_join_media");

        /**
         * The create date to the note.
         */
        public static final String COLUMN_NAME_CREATE_DATE = "create_date";

        /**
         * The last modification date of the note.
         */
        public static final String COLUMN_NAME_UPDATE_DATE = "update_date";

        /**
         * The content of the note.
         */
        public static final String COLUMN_NAME_NOTE_CONTENT = "content";

        /**
         * The note id that the mutimedia_info rows refer to.
         */
        public static final String COLUMN_NAME_NOTE_ID = "note_id";

        /**
         * The note columns that are put into the projection map.
         */
        public static final String[] projection = {
                COLUMN_NAME_CREATE_DATE,
                COLUMN_NAME_UPDATE_DATE,
                COLUMN_NAME_NOTE_CONTENT,
                COLUMN_NAME_NOTE_ID
        };

        /**
         * Produces the projection-map key, e.g. "content" becomes "note.content".
         */
        public static String qualifiedName(String unqualifiedName) {
            return MemoDatabaseHelper.MemoNoteTable.TABLE_NAME + '.' + unqualifiedName;
        }
    }

    public static final class MultimediaInfoColumns implements BaseColumns {

        public static final String COLUMN_NAME_NOTE_ID = "note_id";

        public static final String COLUMN_NAME_PATH = "path";

        public static final String COLUMN_NAME_TYPE = "type";

        public static final String[] projection = {
                COLUMN_NAME_NOTE_ID,
                COLUMN_NAME_PATH,
                COLUMN_NAME_TYPE
        };

        /**
         * e.g. "path" becomes "mutimedia_info.path", a projection-map key for the join uri.
         */
        public static String qualifiedName(String unqualifiedName) {
            return MemoDatabaseHelper.MultimediaInfoTable.TABLE_NAME + '.' + unqualifiedName;
        }

        /**
         * Cursor alias for a media column, e.g. "note_id" becomes "mutimedia_info_note_id". This
         * keeps it distinct from the note table's own "note_id".
         */
        public static String aliasName(String unqualifiedName) {
            return MemoDatabaseHelper.MultimediaInfoTable.TABLE_NAME + '_' + unqualifiedName;
        }
    }
}
