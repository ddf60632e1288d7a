/*
 * Exposes the notes and folder tables through a content provider. A UriMatcher turns each request
 * uri into a code, and query, insert, update, delete and the batch methods branch on that code to
 * reach notes_main or notes_folder through one shared DatabaseHelper. Writes that change rows end
 * with change notifications on the affected uri, on notesUri and on a folder-count uri. Inserting
 * a note, or updating it through the plain notes uri, also reads the touched rows back and hands
 * their alarm and calendar data to CalendarIntentService; the two sync-calendar uris update
 * without that step and without notifying. Search queries filter database rows in memory into a
 * MatrixCursor.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.StoragePaths;

public class NotesProvider extends ContentProvider {

    private static final String authority = "com.dalrira.notes.provider.Authority";

    /**
     * Match codes come in pairs: the collection code, and that code plus one for the single-row
     * form with a trailing numeric id. So 11 and 12, 13 and 14, and 15 and 16 must not collide
     * with 0, 2 or 3.
     */
    private static final int NOTE_MAIN = 11;

    /**
     * NOTES_URI, UPDATE_URI and UNMODIFIED_UPDATE_URI are aliases of the lowercase uris. Every
     * path string here must match its addURI pattern in the static block.
     */
    public static final Uri notesUri = Uri.parse("content://"+authority+"/notes_main");

    public static final Uri NOTES_URI = notesUri;

    private static final int NOTE_MAIN_FOR_SYNC_CALENDAR = 13;

    public static final Uri notesSyncCalendarUri = Uri.parse("content://"+authority+"/notes_main_sync_calendar");

    public static final Uri UPDATE_URI = notesSyncCalendarUri;

    /**
     * An update through this uri calls prepareForUpdate(false, ...) instead of prepareForModify,
     * and, like the other sync-calendar uri, it never notifies observers.
     */
    private static final int NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME = 15;

    public static final Uri notesSyncCalendarNoCheckUri = Uri.parse("content://"+authority+"/notes_main_sync_calendar_without_check_modify_time");

    public static final Uri UNMODIFIED_UPDATE_URI = notesSyncCalendarNoCheckUri;

    /**
     * The explore uri returns one fixed descriptive row rather than table data.
     */
    private static final int NOTE_ATTACHMENT_EXPLORE = 0;

    private static final int NOTE_SEARCHER = 2;

    /**
     * Only query handles this uri: insert and update throw for it, and delete returns 0.
     */
    public static final Uri userSearchUri = Uri.parse("content://"+authority+"/notes_main_user_search");

    private static final int FOLDER_MAIN = 3;

    public static final Uri folderUri = Uri.parse("content://"+authority+"/notes_folder");

    private static final UriMatcher uriMatcher;

    private DatabaseHelper dbHelper;

    /**
     * This uri is notified after every successful insert, bulk insert, delete and plain notes
     * update, separately from the table uris.
     */
    public static final Uri folderCountChangeUri = Uri.parse("content://"+authority+"/notes_folder_count_change");

    static {
        // NO_MATCH makes an unregistered uri match -1. query, insert, update and getType throw for
        // it, delete returns 0 and bulkInsert returns -1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority,"notes_main", NOTE_MAIN);
        // The '#' wildcard matches digits only: notes_main/42 yields code 12, and withIdSelection
        // later reads 42 from the last segment.
        uriMatcher.addURI(authority,"notes_main/#", NOTE_MAIN + 1);

        uriMatcher.addURI(authority,"notes_main_sync_calendar", NOTE_MAIN_FOR_SYNC_CALENDAR);
        uriMatcher.addURI(authority,"notes_main_sync_calendar/#", NOTE_MAIN_FOR_SYNC_CALENDAR + 1);

        uriMatcher.addURI(authority,"notes_main_sync_calendar_without_check_modify_time",
                NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME);
        uriMatcher.addURI(authority,"notes_main_sync_calendar_without_check_modify_time/#",
                NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME + 1);

        uriMatcher.addURI(authority,"explore", NOTE_ATTACHMENT_EXPLORE);

        uriMatcher.addURI(authority,"notes_main_user_search", NOTE_SEARCHER);

        uriMatcher.addURI(authority,"notes_folder", FOLDER_MAIN);
    }

    /**
     * Adds an _id equality taken from the uri's last path segment to the caller's selection. For
     * notes_main/42 with selection "deleted = 0", the result is "deleted = 0 AND _id = 42".
     */
    private static String withIdSelection(String selection, Uri uri) {
        String condition = "_id = " + uri.getLastPathSegment();
        return combineSelection(selection, condition);
    }

    /**
     * Joins two where clauses with AND, caller's selection first. An empty selection returns extra
     * unchanged and an empty extra returns selection, so neither side is left with a dangling AND.
     */
    private static String combineSelection(String selection, String extra) {
        if (!TextUtils.isEmpty(selection)) {
            if (TextUtils.isEmpty(extra)) {
                extra = selection;
            } else {
                extra = selection + " AND " + extra;
            }
        }

        return extra;
    }

    @Override
    public boolean onCreate() {
        // The helper only receives the file name and version 4 here; the database is opened when
        // an operation calls getWritableDatabase.
        dbHelper = new DatabaseHelper(getContext(), "notes_360OS.db", null, 4);
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Reads use the same writable handle as the write paths.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;
            MatrixCursor matrixCursor = null;
            int matchCode = uriMatcher.match(uri);
            if (matchCode == NOTE_MAIN || matchCode == NOTE_MAIN + 1) {
                if (matchCode == NOTE_MAIN + 1) {
                    selection = withIdSelection(selection, uri);
                }
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("notes_main");
                // The builder passes the caller's projection, selection and sort order through
                // unchanged. The notification uri lets the returned cursor hear changes notified
                // on the request uri.
                cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } else if (matchCode == NOTE_SEARCHER) {
                // The database query uses this same projection, so it must contain every column
                // read from sCursor below. Values are added to rows by column name, and names
                // missing from the projection are dropped from the result.
                matrixCursor = new MatrixCursor(projection);
                SQLiteQueryBuilder searchBuilder = new SQLiteQueryBuilder();
                searchBuilder.setTables("notes_main");
                Cursor sCursor = searchBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (sCursor != null) {
                    DebugLog.debug("SEARCH--> selection: "+selection+" Cursor Count: "+ sCursor.getCount());
                    try {
                        // The user's search text is the argument wrapped in '%'
                        String userSearch = null;
                        // The first argument that both starts and ends with '%' is taken as the
                        // search text, with those signs removed: "%milk%" gives "milk". If no
                        // argument qualifies, userSearch stays null and is passed on as null.
                        for (String arg : selectionArgs) {
                            if (arg.startsWith("%") && arg.endsWith("%")) {
                                userSearch = arg.substring(1, arg.length() - 1);
                                break;
                            }
                        }
                        while (sCursor.moveToNext()) {
                            String detail = sCursor.getString(sCursor.getColumnIndex("detail"));
                            String title = sCursor.getString(sCursor.getColumnIndex("title"));
                            // The SQL selection only picks candidate rows. This in-memory test
                            // decides which rows are kept: the detail must match the search text,
                            // or the title must contain its keywords.
                            if ((detail != null && NoteUtil.matchesSearchText(detail, userSearch)) ||
                                    (title != null && NoteUtil.titleContainsKeywords(userSearch, title))) {
                                final long _id = sCursor.getLong(sCursor.getColumnIndex("_id"));
                                final long modify_time = sCursor.getLong(sCursor.getColumnIndex("modify_time"));
                                final long alarm_time = sCursor.getLong(sCursor.getColumnIndex("alarm_time"));
                                final int favorite = sCursor.getInt(sCursor.getColumnIndex("favorite"));
                                final String thumb_pic = sCursor.getString(sCursor.getColumnIndex("thumb_pic"));
                                final String template = sCursor.getString(sCursor.getColumnIndex("template"));
                                // Each value goes to its named column of the projection.
                                matrixCursor.newRow().add("_id", _id)
                                        .add("modify_time", modify_time)
                                        .add("alarm_time", alarm_time)
                                        .add("favorite", favorite)
                                        .add("title", title)
                                        .add("detail", detail)
                                        .add("thumb_pic", thumb_pic)
                                        .add("template", template);
                            }
                        }
                    } catch (Throwable e) {
                        DebugLog.debugWithThrowable("SEARCH--> While Error:" + e.getMessage(),e);
                        // The error is logged and rethrown; for an Exception, the outer catch logs
                        // it once more before it reaches the caller.
                        throw e;
                    } finally {
                        // The database cursor is closed on every path. The result is bound to
                        // notesUri instead of the search uri because note writes notify notesUri,
                        // never the search uri.
                        sCursor.close();
                        matrixCursor.setNotificationUri(getContext().getContentResolver(), notesUri);
                    }
                }
                // When the database query returns null, the caller gets the empty MatrixCursor.
                cursor = matrixCursor;
            } else if (matchCode == FOLDER_MAIN) {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("notes_folder");
                cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }else if (matchCode == NOTE_ATTACHMENT_EXPLORE) {
                // The capacity of 1 fits the single row. Its values are positional and must follow
                // the column order declared here.
                matrixCursor = new MatrixCursor(new String[] {
                        "ATT_IMAGE_STORAGE_PATH",
                        "ATT_OTHER_STORAGE_PATH",
                        "CONTENT_URI_NOTES",
                        "PERMISSION_READ",
                        "PERMISSION_WRITE"
                }, 1);
                matrixCursor.newRow().add(StoragePaths.imagesDir)
                        .add(StoragePaths.othersDir)
                        .add(notesUri.toString())
                        .add("com.dalrira.notes.android.permission.READ_NOTES")
						.add("com.dalrira.notes.android.permission.WRITE_NOTES");
                cursor = matrixCursor;
            } else {
                // Codes without a query branch end here, including all four sync-calendar codes.
                throw new IllegalArgumentException(uri+" query() with Unknown matched node -> " + matchCode);
            }
            return cursor;
        } catch (Exception e) {
            // Newlines become "--" so the message logs on one line, and String.valueOf turns a
            // null message into "null" instead of throwing.
            DebugLog.errorAlways("NotesProvider-Exception:"+String.valueOf(e.getLocalizedMessage()).replaceAll("\n", "--"));
            throw e;
        }
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // One outer transaction wraps the whole batch. super.applyBatch runs each operation
        // through this provider's insert, update and delete, and their own transactions nest
        // inside this one. An exception that escapes the batch therefore rolls back every
        // operation in it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        long resultCount = 0;
        try {
            if (uriMatcher.match(uri) == NOTE_MAIN) {
                // prepareForInsert prepares all values before any row is written. Any uri other
                // than the notes collection inserts nothing and commits an empty transaction.
                NotesData.prepareForInsert(this, values);
                for (ContentValues value : values) {
                    // A row whose insert returns -1 is skipped and left out of the count.
                    if (db.insert("notes_main",null,value) != -1) resultCount++;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DebugLog.errorAlways("Notes bulk insert error : "+e.getLocalizedMessage());
            // The transaction rolls back, so no row counts as inserted.
            resultCount = 0;
        } finally {
            db.endTransaction();
            if (resultCount > 0) {
                // Notifications are sent only after endTransaction, so observers re-query
                // committed rows.
                notifyUriChange(uri);
                notifyFolderCountChange();
            }
        }
        // The caller gets the number of inserted rows, or -1 when none were inserted.
        return resultCount > 0 ? (int) resultCount : -1;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int matchCode = uriMatcher.match(uri);

        String out = null;
        // Collection codes map to a dir type and numeric-id codes to an item type. Search and
        // explore are listed as dir types although they have no item form.
        switch (matchCode) {
            case NOTE_MAIN:
            case FOLDER_MAIN:
            case NOTE_SEARCHER:
            case NOTE_MAIN_FOR_SYNC_CALENDAR:
            case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME:
            case NOTE_ATTACHMENT_EXPLORE:
                out = "vnd.android.cursor.dir/vnd.com.qiku.android.notes";
                break;
            case NOTE_MAIN + 1:
            case NOTE_MAIN_FOR_SYNC_CALENDAR + 1:
            case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME + 1:
                out = "vnd.android.cursor.item/vnd.com.qiku.android.notes";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri : "+uri);
        }

        return out;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri out = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long rowId = 0;
            String tableName = null;
            int matchCode = uriMatcher.match(uri);
            if (NOTE_MAIN == matchCode) {
                NotesData.prepareForInsert(this, values);
                tableName = "notes_main";
                rowId = db.insert(tableName, null, values);
                // The new row is read back by its rowid and passed to calendar sync before the
                // result uri is built.
                if (rowId != -1) startCalendarSync(db, BaseColumns._ID + " = ?", new String[]{String.valueOf(rowId)});
                // out stays null after a failed insert, which also suppresses the notifications in
                // finally.
                if (rowId != -1) out = ContentUris.withAppendedId(notesUri,rowId);
            } else if (FOLDER_MAIN == matchCode) {
                tableName = "notes_folder";
                rowId = db.insert(tableName, null, values);
                if (rowId != -1) out = ContentUris.withAppendedId(folderUri,rowId);
            } else {
                throw new IllegalArgumentException(uri+" insert() with Unknown matched code -> " + matchCode);
            }
        } catch (SQLiteException e) {
            DebugLog.errorAlways("NotesProvider-insert() ERROR: "+e.getLocalizedMessage());
        } finally {
            if (out != null) {
                // The new row's uri never equals notesUri or folderUri, so notifyUriChange
                // notifies notesUri as well, even for a folder row.
                notifyUriChange(out);
                notifyFolderCountChange();
            }
        }


        return out;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = 0;
        int matchCode = uriMatcher.match(uri);
        String tableName = null;
        // Only the two collection uris delete anything. Any other uri, including notes_main/42,
        // returns 0 without touching the database.
        if (matchCode == NOTE_MAIN) {
            tableName = "notes_main";
            db.beginTransaction();
            try {
                deletedRows = db.delete(tableName,selection,selectionArgs);
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                e.printStackTrace();
                DebugLog.errorAlways(e.getMessage());
            } finally {
                db.endTransaction();
            }
        } else if (matchCode == FOLDER_MAIN){
            tableName = "notes_folder";
            deletedRows = db.delete(tableName,selection,selectionArgs);
        }
        if (deletedRows > 0) {
            notifyUriChange(uri);
            notifyFolderCountChange();
        }
        return deletedRows;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d("tsdg","update -> "+uri+" "+selection+" "+Arrays.toString(selectionArgs));
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int updateCount = 0;
        String tableName = null;
        // One transaction covers file cleanup, the update and the calendar read-back, so the sync
        // reads the updated rows on the same connection.
        db.beginTransaction();
        int matchCode = uriMatcher.match(uri);
        try {
            switch (matchCode) {
                case NOTE_MAIN:
                case NOTE_MAIN + 1:
                    if (matchCode == NOTE_MAIN + 1) {
                        selection = withIdSelection(selection, uri);
                    }
                    // The calendar event id is never written through this uri
                    values.remove("calendar_event_id");
                    // Cleanup runs before the update with the same selection and arguments, so it
                    // still sees the rows' current detail. It acts only when values set deleted to
                    // 1.
                    cleanupDeletedNoteFiles(values, selection, selectionArgs, db);
                    NotesData.prepareForModify(this, values);
                    tableName = "notes_main";
                    updateCount = db.update(tableName, values, selection, selectionArgs);
                    // Only this branch starts calendar sync; the sync-calendar uris below write
                    // rows without it.
                    if (updateCount > 0) startCalendarSync(db, selection, selectionArgs);
                    break;
                case NOTE_MAIN_FOR_SYNC_CALENDAR:
                case NOTE_MAIN_FOR_SYNC_CALENDAR + 1:
                    if (matchCode == (NOTE_MAIN_FOR_SYNC_CALENDAR + 1)) {
                        selection = withIdSelection(selection, uri);
                    }
                    NotesData.prepareForModify(this, values);
                    tableName = "notes_main";
                    updateCount = db.update(tableName, values, selection, selectionArgs);
                    break;
                case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME:
                case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME + 1:
                    if (matchCode == (NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME + 1)) {
                        selection = withIdSelection(selection, uri);
                    }
                    // The only difference from the branch above is this prepareForUpdate(false,
                    // ...) call in place of prepareForModify.
                    NotesData.prepareForUpdate(false, this, values);
                    tableName = "notes_main";
                    updateCount = db.update(tableName, values, selection, selectionArgs);
                    break;
                case FOLDER_MAIN:
                    tableName = "notes_folder";
                    updateCount = db.update(tableName, values, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException(uri+" update() with Unknown matched code -> " + matchCode);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.errorAlways("NotesProvider update error: "+e.getLocalizedMessage());
            // After logging, the exception is rethrown, and finally still ends the transaction
            // without marking it successful.
            throw e;
        } finally {
            db.endTransaction();
            // Sync-calendar uris never notify observers. Every other successful update notifies
            // its uri, notesUri and the folder-count uri after the transaction ends.
            if (updateCount > 0) {
                switch (matchCode){
                    case NOTE_MAIN_FOR_SYNC_CALENDAR + 1:
                    case NOTE_MAIN_FOR_SYNC_CALENDAR:
                    case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME:
                    case NOTE_MAIN_FOR_SYNC_CALENDAR_KEEP_MODIFY_TIME + 1:
                        DebugLog.debug("No need to track calendar with match result -> "+matchCode);
                        break;
                    default:
                        notifyUriChange(uri);
                        notifyFolderCountChange();
                }
            }
        }

        return updateCount;
    }

    /**
     * For an update that sets deleted to 1, deletes every non-empty image source found in the
     * detail of each row the where clause matches; the rows themselves stay in the table. Errors
     * are logged and swallowed, so the update that follows still runs.
     */
    private void cleanupDeletedNoteFiles(ContentValues values, String whereClause, String[] whereArgs, SQLiteDatabase db) {
        if (values.containsKey("deleted") && values.getAsInteger("deleted") == 1) {
            Cursor deletingNoteCursor = null;
            try {
                String query = "SELECT _id, detail FROM notes_main WHERE " + whereClause;
                deletingNoteCursor = db.rawQuery(query, whereArgs);
                if (deletingNoteCursor != null) {
                    while (deletingNoteCursor.moveToNext()) {
                        String noteDetail = deletingNoteCursor.getString(deletingNoteCursor.getColumnIndex("detail"));
                        List<String> imageSources = NoteUtil.getImageSources(noteDetail);
                        for (String source : imageSources) {
                            if (!TextUtils.isEmpty(source)) {
                                NoteUtil.deleteImage(source);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.errorAlways("deleteAsUpdate Error: "+e);
                e.printStackTrace();
            } finally {
                if (deletingNoteCursor != null) {
                    deletingNoteCursor.close();
                }
            }

        }
    }

    /**
     * Reads calendar data for the rows matching the where clause. When at least one valid track
     * results, starts CalendarIntentService with 2 as CalendarServiceAction and the track list as
     * a parcelable extra; otherwise no service starts.
     */
    private void startCalendarSync(SQLiteDatabase db, String whereClause, String[] args) {
        ArrayList<CalendarTrackBean> tracks = queryCalendarTracks(db, whereClause, args);
        if (tracks != null && tracks.size() > 0) {
            Intent calendarTrackIntent = new Intent(getContext(), CalendarIntentService.class);
            calendarTrackIntent.putExtra("CalendarServiceAction", 2);
            calendarTrackIntent.putParcelableArrayListExtra("CalendarParcelableArrayList", tracks);
            getContext().startService(calendarTrackIntent);
        }
    }

    /**
     * Notifies the given uri and, unless it is notesUri or folderUri itself, notesUri as well. So
     * notes_main/42 notifies both uris, while folderUri notifies only itself.
     */
    private void notifyUriChange(Uri notifyUri) {
        if (notifyUri != null) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(notifyUri, null);
            if (!notesUri.equals(notifyUri) && !notifyUri.equals(folderUri)) {
                resolver.notifyChange(notesUri,null);
            }
        }
    }

    private void notifyFolderCountChange() {
        Log.d("tsdg","------------------------------notifyFolderCountChange!!");
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(folderCountChangeUri, null);
    }

    /**
     * Builds one CalendarTrackBean per matching notes row, in ascending _id order, and keeps only
     * those whose isValid is true. The description is the detail with image tags stripped. Returns
     * null, not an empty list, when the query yields no cursor or no rows; the list can still be
     * empty if no bean is valid.
     */
    private ArrayList<CalendarTrackBean> queryCalendarTracks(SQLiteDatabase db, String whereClause, String[] args) {
        ArrayList<CalendarTrackBean> tracks = null;
        SQLiteQueryBuilder notesQueryBuilder = new SQLiteQueryBuilder();
        notesQueryBuilder.setTables("notes_main");

        String[] columns = {
                BaseColumns._ID,
                "alarm_time",
                "calendar_event_id",
                "title",
                "detail"
        };

        // Look up the rows which match the where clause and read their calendar information.
        Cursor cursor = notesQueryBuilder.query(db,
                columns,
                whereClause,
                args, null, null,
                BaseColumns._ID + " ASC");


        if (cursor != null && cursor.getCount() >= 1) {
            tracks = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                CalendarTrackBean trackBean = new CalendarTrackBean();
                trackBean.setNotesId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                trackBean.setStartTime(cursor.getLong(cursor.getColumnIndex("alarm_time")));
                trackBean.setEventId(cursor.getLong(cursor.getColumnIndex("calendar_event_id")));
                trackBean.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                trackBean.setDescription(NoteUtil.stripImageTags(cursor.getString(cursor.getColumnIndex("detail"))));
                if (trackBean.isValid()) tracks.add(trackBean);
            }
        } else {
            String arg = args != null ? Arrays.toString(args) : "Null";
            DebugLog.debug(whereClause + " Insert or update but influenced nothing (Delete empty folder?) -> selectionArgs = " + arg);
        }
        if (cursor != null) {
            cursor.close();
        }
        return tracks;
    }
}
