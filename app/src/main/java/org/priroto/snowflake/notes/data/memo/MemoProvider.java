/*
 * Read-only content provider over the memo database. A static UriMatcher maps "note_only" to 0,
 * "note_join_media" to 1 and "note/#" to 2, and query turns each code into a FROM clause, with an
 * optional id filter, for an SQLiteQueryBuilder. Every code shares one projection map from
 * qualified column names to aliased expressions. The cursor that comes back is tied to the request
 * uri for change notifications. insert, update and delete always throw.
 */
package org.priroto.snowflake.notes.data.memo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;

import org.priroto.snowflake.notes.util.DebugLog;

public class MemoProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Built once in the static block and shared by all queries; it is only read after that.
     */
    private static final HashMap<String, String> projectionMap;

    static {
        uriMatcher.addURI(MemoContract.AUTHORITY, "note_only", 0);
        uriMatcher.addURI(MemoContract.AUTHORITY, "note_join_media", 1);
        uriMatcher.addURI(MemoContract.AUTHORITY, "note/#", 2);

        projectionMap = buildProjectionMap();
    }

    private MemoDatabaseHelper dbHelper;

    /**
     * Keys are table-qualified names, so a caller's projection names columns as "note.content" or
     * "mutimedia_info.path". Note columns keep their plain name as alias, for example
     * "note.content AS content", while media columns get a table prefix, for example
     * "mutimedia_info.path AS mutimedia_info_path", so that note_id from both tables stays
     * distinct in a join.
     */
    private static HashMap<String, String> buildProjectionMap() {
        // The two projection arrays give 4 + 3 = 7 entries, which fit within capacity 8 at load
        // factor 1 without a resize.
        HashMap<String, String> map = new HashMap<>(8, 1F);
        for (String col : MemoContract.NoteColumns.projection) {
            String qname = MemoContract.NoteColumns.qualifiedName(col);
            map.put(qname, qname + " AS " + col);
        }
        for (String col : MemoContract.MultimediaInfoColumns.projection) {
            String qname = MemoContract.MultimediaInfoColumns.qualifiedName(col);
            map.put(qname, qname + " AS " + MemoContract.MultimediaInfoColumns.aliasName(col));
        }
        return map;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MemoProvider ONLY provide query access!");
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type;

        // Codes 0 and 1 return sets of rows and get the dir type; code 2 addresses one note and
        // gets the item type.
        switch (uriMatcher.match(uri)) {
            case 0:
            case 1:
                type = "vnd.android.cursor.dir/vnd.qiku.memo";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.qiku.memo";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("MemoProvider ONLY provide query access!");
    }

    @Override
    public boolean onCreate() {
        dbHelper = new MemoDatabaseHelper(getContext());

        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[]
            selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        StringBuilder from = new StringBuilder();
        String defaultSortOrder = "update_date DESC";

        switch (uriMatcher.match(uri)) {
            case 0:
                builder.setProjectionMap(projectionMap);
                from.append(MemoDatabaseHelper.MemoNoteTable.TABLE_NAME);
                break;
            case 1:
                builder.setProjectionMap(projectionMap);
                // Builds "note LEFT OUTER JOIN mutimedia_info ON (note.note_id =
                // mutimedia_info.note_id)", so notes without media still appear, with null media
                // columns.
                from.append(MemoDatabaseHelper.MemoNoteTable.TABLE_NAME)
                        .append(" LEFT OUTER JOIN ")
                        .append(MemoDatabaseHelper.MultimediaInfoTable.TABLE_NAME)
                        .append(" ON (")
                        .append(MemoContract.NoteColumns.qualifiedName(MemoContract.NoteColumns.COLUMN_NAME_NOTE_ID))
                        .append(" = ")
                        .append(MemoContract.MultimediaInfoColumns.qualifiedName(
                                MemoContract.MultimediaInfoColumns.COLUMN_NAME_NOTE_ID))
                        .append(")");
                break;
            case 2:
                builder.setProjectionMap(projectionMap);
                from.append(MemoDatabaseHelper.MemoNoteTable.TABLE_NAME);
                builder.appendWhere(MemoContract.NoteColumns.qualifiedName(MemoContract.NoteColumns
                        ._ID) + " = " + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Undefined Uri in MemoProvider -> " + uri);
        }

        builder.setTables(from.toString());
        DebugLog.error(builder.getTables());

        // A null or empty sort order falls back to newest update first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = defaultSortOrder;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;

        try {
            // Any failure in building or running the SQL, such as a projection column missing from
            // the map, is logged and answered with null instead of a thrown exception.
            cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            DebugLog.error(e.getMessage());

            return null;
        }

        if (getContext() == null)
            throw new UnsupportedOperationException("ContentProvider's onCreate() NOT called ever?");

        // Ties the cursor to the request uri so that a change notified on that uri prompts the
        // cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MemoProvider ONLY provide query access!");
    }
}
