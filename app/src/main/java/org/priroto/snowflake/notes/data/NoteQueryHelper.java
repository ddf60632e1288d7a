/*
 * Runs note queries and updates asynchronously against the notes provider through one
 * AsyncQueryHandler and routes the results by token. queryFolder and search start queries with
 * token 0, and their cursors go to resultCallback. Two internal chains end in a folder refresh. In
 * the first, a delete completed with token 4102 queries the preset tip rows (4099) and rewrites
 * each one for the current locale (4100), and the last update refreshes the current folder (4101).
 * In the second, a query result with token 4103 rewrites detail text whose image paths resolve
 * differently (4104), and each such update refreshes the folder (4105).
 */
package org.priroto.snowflake.notes.data;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.support.annotation.StringRes;
import android.util.Log;
import android.util.Pair;

import com.dalrira.android.memo.R;

import java.util.Locale;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.SystemProps;
import org.priroto.snowflake.notes.util.TextUtil;

public class NoteQueryHelper {
    /**
     * Receives token-0 results from queryFolder and search, and folder refreshes while no
     * cursorCallback is set.
     */
    private ResultCallback resultCallback;
    /**
     * When set, takes folder refresh results ahead of resultCallback and is also given the preset
     * tip cursor.
     */
    private CursorCallback cursorCallback;
    private final NoteAsyncHandler queryHandler = new NoteAsyncHandler();

    /**
     * Columns for folder listings; unlike detailProjection, it leaves out the detail text.
     */
    private static final String[] briefProjection = {
            "_id",
            "modify_time",
            "alarm_time",
            "favorite",
            "title",
            "thumb_pic",
            "template",
    };

    private static final String[] detailProjection = {
            "_id",
            "modify_time",
            "alarm_time",
            "favorite",
            "title",
            "detail",
            "thumb_pic",
            "template",
    };

    public interface CursorCallback {
        void onCursorLoaded(Cursor cursor);
    }

    /**
     * Tip string ids in the order PresetProvider returns them; onQueryComplete pairs element i
     * with the i-th preset tip row by creation time.
     */
    private @StringRes
    final int[] presetTipIds = new PresetProvider().getPresetTipIds();


    private class NoteAsyncHandler extends AsyncQueryHandler {

        public NoteAsyncHandler() {
            super(NotesApplication.getAppContext().getContentResolver());
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            Log.d("onDeleteComplete", "token -> " + token + ", result -> " + result);
            // Only this token restarts the preset tip chain; other deletes are just logged.
            if (token == 4102) {
                //重新query preset tips.
                queryPresetTips();
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            // 4101 and 4105 deliver refreshed folder lists to cursorCallback, or to resultCallback
            // while no cursorCallback is set. Tokens not handled here, including 0 from queryFolder
            // and search, go to resultCallback.
            if (token == 4101 || token == 4105) {
                if (cursorCallback != null) cursorCallback.onCursorLoaded(cursor);
                else if (resultCallback != null) resultCallback.onResult(token, cursor);
            } else if (token == 4099) {
                // Locale of the saved app language, used to recognise tips whose text the user has
                // not edited.
                Locale locale = Locale.forLanguageTag(NoteUtil.getSavedLocale());
                //更新所有prsetTip保证强制刷新 preTipId一一对应
                if (cursorCallback != null) cursorCallback.onCursorLoaded(cursor);
                // cookie标记是否为最后一条更新，最后一条更新完成后重新查询
                if (cursor != null && cursor.getCount() > 0) {
                    // Walks rows and ids together and stops at whichever runs out first, so the
                    // row created i-th is matched with presetTipIds[i].
                    for (int i = 0; cursor.moveToNext() && i <= presetTipIds.length - 1; i++) {
                        ContentValues contentValues = new ContentValues();
                        // The row's existing modify time is written back unchanged in every
                        // update.
                        long modifyTime = cursor.getLong(cursor.getColumnIndex("modify_time"));
                        contentValues.put("modify_time", modifyTime);
                        String detailOld = cursor.getString(cursor.getColumnIndex("detail"));
                        // A row is rewritten only while its detail still matches the tip in the
                        // saved app locale, so edited tips keep the user's text.
                        String savedLocaleTip = getLocalizedString(locale, presetTipIds[i]);
                        String currentLocaleTip = getLocalizedString(NotesApplication
                                .getAppContext().getResources().getConfiguration().locale, presetTipIds[i]);
                        // Each tip is compared after ignoring its variable parts: image names for
                        // the basic tip, and the cloud host and its format placeholder for the
                        // sync tip. The share tip must match exactly, and any other id throws.
                        if (presetTipIds[i] == R.string.preset_tip_1_basic) {
                            if (TextUtil.equalsIgnoringSequences(detailOld, savedLocaleTip,
                                    new CharSequence[]{"Notes_IMG_", "tip.png", "tip_zh-rCN.png"})) {
                                currentLocaleTip = NoteUtil.resolveImagePaths(currentLocaleTip);
                                contentValues.put("title",
                                        NoteUtil.replaceImageTags(currentLocaleTip, "\n").split("\n")[0]);
                                contentValues.put("detail", currentLocaleTip);
                            }
                        } else if (presetTipIds[i] == R.string.preset_tip_2_sync) {
                            String host = SystemProps.getCloudHost();
                            if (TextUtil.equalsIgnoringSequences(detailOld, savedLocaleTip,
                                    new CharSequence[]{host, "%1$s"})) {
                                // The current-locale template has its %1$s replaced by the host
                                // from SystemProps.
                                currentLocaleTip = String.format(Locale.getDefault(), currentLocaleTip, host);
                                contentValues.put("title",
                                        NoteUtil.getTitleFromContent(currentLocaleTip));
                                contentValues.put("detail", currentLocaleTip);
                            }
                        } else if (presetTipIds[i] == R.string.preset_tip_3_share) {
                            if (detailOld.equals(savedLocaleTip)) {
                                contentValues.put("title",
                                        NoteUtil.getTitleFromContent(currentLocaleTip));
                                contentValues.put("detail", currentLocaleTip);
                            }
                        } else {
                            throw new IllegalArgumentException("Unexpected preset tip with total size -> " + presetTipIds.length);
                        }

                        // An unmatched row keeps its old detail but is still updated, so every row
                        // in range gets an update, and the one for the last tip id carries cookie
                        // true.
                        if (!contentValues.containsKey("detail")) {
                            contentValues.put("detail", detailOld);
                        }
                        startUpdate(4100, i == presetTipIds.length - 1,
                                NotesProvider.notesUri, contentValues,
                                "_id = ?",
                                new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))});
                    }
                } else {
                    //说明不存在任何preset tip
                    queryFolderWithToken(NoteUtil.getCurrentFolderId(), 4101);
                }
            } else if (token == 4103) {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Rows without a detail column are skipped; a row is updated only when
                        // resolving its image paths changes the text.
                        int columnIndex = cursor.getColumnIndex("detail");
                        if (columnIndex > -1) {
                            String detail = cursor.getString(columnIndex);
                            String resolvedDetail = NoteUtil.resolveImagePaths(detail);
                            if (!detail.equals(resolvedDetail)) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("detail", resolvedDetail);
                                // Each changed row gets its own update, and each completion starts
                                // a 4105 folder refresh, so n changed rows give n refreshes.
                                startUpdate(4104, 0, NotesProvider.notesUri,
                                        contentValues,
                                        "_id = ? ",
                                        new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")))});
                            }
                        }
                    }
                }
                // This cursor is closed here because it is not handed to any callback; cursors
                // routed to callbacks are left open for them.
                if (cursor != null) cursor.close();
            } else {
                if (resultCallback != null) resultCallback.onResult(token, cursor);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            if (token == 4100) {
                DebugLog.debug("onUpdateComplete: " + cookie);
                // The cookie is the Boolean passed to startUpdate for token 4100 and is unboxed
                // here.
                if ((boolean) cookie) {
                    queryFolderWithToken(NoteUtil.getCurrentFolderId(), 4101);
                }
            } else if (token == 4104) {
                queryFolderWithToken(NoteUtil.getCurrentFolderId(), 4105);
            }
        }
    }

    private void queryPresetTips() {
        //查询所有预设tip
        String selection = "( preset_tip = 1)";
        // Sorted by creation time ascending so that row order matches presetTipIds.
        queryHandler.startQuery(4099, null,
                NotesProvider.notesUri,
                new String[]{"_id", "detail",
                        "modify_time"},
                selection, null,
                "create_time ASC");
    }


    /**
     * A null locale falls back to the app's current resources; otherwise the current font scale is
     * copied into the new configuration.
     */
    private String getLocalizedString(Locale locale, @StringRes int id) {
        Context appContext = NotesApplication.getAppContext();
        if (locale == null) return appContext.getResources().getString(id);
        // A separate configuration context with the locale and font scale set is built, so the
        // app's shared configuration is not changed.
        Configuration newConfig = new Configuration();
        newConfig.locale = locale;
        newConfig.fontScale = appContext.getResources().getConfiguration().fontScale;
        return appContext.createConfigurationContext(newConfig).getResources().getString(id);
    }

    private String buildLikeClause(String firstColumn, String secondColumn) {
        // Example: ("detail", "title") gives "(detail LIKE ? COLLATE NOCASE OR title LIKE ?
        // COLLATE NOCASE)"; its two placeholders need two arguments after the folder ones.
        return "(" + firstColumn + " LIKE ? COLLATE NOCASE OR " + secondColumn + " LIKE ? COLLATE NOCASE)";
    }


    private void queryFolderWithToken(long folderId, int token) {
        // Selection and arguments for the folder come from DatabaseHelper; results use
        // briefProjection, newest first.
        Pair<String, String[]> selection = DatabaseHelper.getNotesSelection(folderId);
        queryHandler.startQuery(token, null, NotesProvider.notesUri, briefProjection,
                selection.first, selection.second,
                "modify_time DESC");
    }

    private void searchNotes(int token, String searchString) {

        Pair<String, String[]> selection = DatabaseHelper.getNotesSelection(NoteUtil.getCurrentFolderId());
        String selectionStr = selection.first + " AND ";
        selectionStr += buildLikeClause("detail", "title");
        String[] folderArgs = selection.second;
        String[] likeArgs = {"%" + searchString + "%", "%" + searchString + "%"};
        // Arguments follow placeholder order: folder arguments first, then the two LIKE patterns.
        // Example: folder args ["3"] and search "ab" give ["3", "%ab%", "%ab%"].
        String[] selectionArgs = new String[folderArgs.length + likeArgs.length];
        System.arraycopy(folderArgs, 0, selectionArgs, 0, folderArgs.length);
        System.arraycopy(likeArgs, 0, selectionArgs, folderArgs.length, likeArgs.length);
        // Searches go to the user search URI and also fetch detail, newest first.
        queryHandler.startQuery(token, null, NotesProvider.userSearchUri, detailProjection,
                selectionStr,
                selectionArgs,
                "modify_time DESC");
    }


    public void queryFolder(long folderId) {
        queryFolderWithToken(folderId, 0);
    }

    public void search(String searchString) {
        searchNotes(0, searchString);
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public interface ResultCallback {
        void onResult(int token, Cursor cursor);
    }
}
