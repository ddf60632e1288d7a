/*
 * Runs folder and note operations asynchronously against the notes content provider and routes
 * each result by token. Some requests carry their callback as the cookie, while others keep it in
 * a field, so a second call of the same kind before the first result arrives replaces the stored
 * callback. Folder creation is a chain: createFolder queries every folder row, insertFolder checks
 * for a duplicate name and the folder limit and picks the next id, and onInsertComplete reports
 * through the listener. Preset folder renaming is a second chain of lookup, name search and
 * update.
 */
package org.priroto.snowflake.notes.folder;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.dalrira.android.memo.R;

import java.util.ArrayList;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.data.DatabaseHelper;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.data.PresetProvider;
import org.priroto.snowflake.notes.util.NoteUtil;

public class FolderQueryHandler extends AsyncQueryHandler {
    private static final String[] FOLDER_PROJECTION = {"_id", "name", "count", "preset", "create_time",
            "modify_time", "deleted"};

    private static final String[] NOTE_PROJECTION = {"_id", "modify_time", "alarm_time", "favorite", "title",
            "thumb_pic", "template", "notes_folder_id", "stashed"};

    /**
     * Move, rename and delete share token 1, as does stashFolderNotes, and onUpdateComplete reacts
     * to none of them.
     */
    private static final int TOKEN_MOVE_NOTE = 1;
    private static final int TOKEN_RENAME_FOLDER = 1;
    private static final int TOKEN_DELETE_FOLDER = 1;
    private static final int TOKEN_NOTIFY_DONE = 3;
    private static final int TOKEN_INSERT_FOLDER = 4;
    private static final int QUERY_TOKEN_SINGLE_FOLDER = 16;
    private static final int TOKEN_QUERY_NOTES = 17;
    private static final int QUERY_TOKEN_CREATE_FOLDER = 18;
    private static final int QUERY_TOKEN_ALL_FOLDER = 32;
    private static final int QUERY_TOKEN_FUZZY_SEARCH = 48;
    private static final int QUERY_TOKEN_COUNT_FOLDER = 64;

    private FolderActionListener listener;
    private CursorCallback cursorCallback;
    private NameCallback nameCallback;
    private DoneCallback doneCallback = null;
    private long pendingFolderId = -1;
    private String pendingFolderName = null;

    public FolderQueryHandler() {
        super(NotesApplication.getAppContext().getContentResolver());
    }

    //重命名预置文件夹
    //1:先按id查出文件夹，确认名字仍是默认名
    //2:检查新名字是否存在
    //3:如果不存在则重命名新名
    private void renamePresetFolder(final long folderId, final String newName, final String
            defaultName) {

        // The result arrives through the QUERY_TOKEN_ALL_FOLDER branch of onQueryComplete as a
        // list of FolderBean.
        queryFolder(folderId, new FolderListCallback() {
            @Override
            public void onFoldersLoaded(ArrayList<FolderBean> result) {
                //名字仍是默认名才执行更名操作
                if (result != null && result.size() == 1
                        && defaultName.equals(result.get(0).getName())) {
                    //query to determine if the new name is available
                    searchFolders(newName, new CursorCallback() {
                        @Override
                        public void onCursorLoaded(Cursor cursor) {
                            // The name counts as free only when the LIKE search finds no undeleted
                            // folder containing it, so newName "Work" is also blocked by an
                            // existing "Homework".
                            if (cursor != null && cursor.getCount() == 0) {
                                ContentValues values = new ContentValues(1);
                                values.put("name", newName);

                                // The token is the folder id; ids from initPresetFolders are 100
                                // or more, so it never equals TOKEN_NOTIFY_DONE.
                                startUpdate((int) folderId, null, NotesProvider.folderUri, values,
                                        "_id = ?", new String[]{String.valueOf(folderId)});
                            }
                            if (cursor != null) {
                                // This callback owns the cursor from searchFolders and closes it.
                                cursor.close();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects the cursor from createFolder: every folder row, deleted or not, ordered by _id
     * descending, positioned before the first row.
     */
    private void insertFolder(String folderName, Cursor cursor) {
        int undeletedFolderCount = 0;

        while (cursor.moveToNext()) {
            int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
            if (deleted != 1) {//统计未删除的文件夹的数目
                undeletedFolderCount++;
                String name = cursor.getString(cursor.getColumnIndex("name"));

                // Names are compared exactly and only against undeleted folders, so a deleted
                // folder's name can be reused.
                if (folderName.equals(name)) {
                    listener.onError(R.string.folder_name_exist_reinput);
                    return;
                }
            }
        }

        // The count covers undeleted preset folders as well as user folders, because the query has
        // no filter.
        if (undeletedFolderCount >= 105) {
            listener.onError(R.string.create_notes_fail_too_many);
            return;
        }

        // With _id descending, the first row holds the highest id, including deleted rows, so a
        // deleted folder's id is not handed out again. With no rows moveToFirst fails and the read
        // throws, so at least one folder row must exist.
        cursor.moveToFirst();
        // Highest id 4 gives max(100, 5) = 100; highest id 120 gives 121.
        long newId = Math.max(100L,
                (cursor.getLong(cursor.getColumnIndex("_id")) + 1));//不小于100的整数
        // Kept for onInsertComplete, which reports them once the insert finishes.
        this.pendingFolderId = newId;
        this.pendingFolderName = folderName;

        //先插入用户文件夹
        ContentValues values = new ContentValues();
        values.put("_id", newId);
        values.put("name", folderName);
        values.put("count", 0);
        values.put("preset", 0);
        values.put("create_time", System.currentTimeMillis());
        values.put("modify_time", System.currentTimeMillis());

        startInsert(TOKEN_INSERT_FOLDER, null, NotesProvider.folderUri, values);
    }

    /**
     * Index n pairs with folder id n + 100. That folder is renamed from localizedNames[n] to
     * folderNames[n], and only while it still holds the former.
     */
    public void initPresetFolders() {
        PresetProvider provider = new PresetProvider();
        String[] folderNames = provider.getFolderNames();
        String[] localizedNames = PresetProvider.getLocalizedFolderNames();
        // A null or empty array on either side leaves every folder as it is.
        if (folderNames == null || folderNames.length == 0 || localizedNames == null || localizedNames
                .length == 0) {
            return;
        }

        // localizedNames must be at least as long as folderNames, or the loop throws on the
        // shorter array.
        for (int n = 0; n < folderNames.length; n++) {
            renamePresetFolder(n + 100, folderNames[n], localizedNames[n]);
        }

    }

    /**
     * Negative ids are ignored. Every note in the folder is stashed and unfavourited in one
     * update, and the folder row itself is left unchanged.
     */
    public void stashFolderNotes(long folderId) {
        if (folderId < 0) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("stashed", 1);
        values.put("favorite", 0);
        values.put("modify_time", System.currentTimeMillis());

        startUpdate(1, null, NotesProvider.notesUri, values, "notes_folder_id = ?",
                new String[]{String.valueOf(folderId)});
    }

    public void moveNote(long noteId, long folderId) {
        ContentValues values = new ContentValues();
        values.put("notes_folder_id", folderId);
        startUpdate(TOKEN_MOVE_NOTE, null, NotesProvider.notesUri, values, "_id = ?",
                new String[]{String.valueOf(noteId)});
    }

    public void renameFolder(long folderId, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("modify_time", System.currentTimeMillis());
        startUpdate(TOKEN_RENAME_FOLDER, null, NotesProvider.folderUri, values,
                "_id = ?", new String[]{String.valueOf(folderId)});
    }

    /**
     * Shares QUERY_TOKEN_ALL_FOLDER with queryAllFolders, so the callback cookie receives a
     * FolderListCallback list; an unknown id gives an empty list.
     */
    public void queryFolder(long folderId, FolderListCallback callback) {//folderId mapped to column _id
        startQuery(QUERY_TOKEN_ALL_FOLDER, callback, NotesProvider.folderUri, FOLDER_PROJECTION, "_id = ?",
                new String[]{String.valueOf(folderId)}, "modify_time DESC");
    }

    public void queryNotesInFolder(long folderId, CursorCallback callback) {
        // Held in a field and used by the next TOKEN_QUERY_NOTES result; the callback receives the
        // cursor unclosed and must close it.
        cursorCallback = callback;
        Pair<String, String[]> selection = DatabaseHelper.getNotesSelection(folderId);
        startQuery(TOKEN_QUERY_NOTES, null, NotesProvider.notesUri, NOTE_PROJECTION, selection.first, selection
                .second, "modify_time DESC");
    }

    public void queryFolderName(long id, NameCallback callback) {
        // A missing row makes onQueryComplete hand back the localized all-notes name.
        nameCallback = callback;
        startQuery(QUERY_TOKEN_SINGLE_FOLDER, null, NotesProvider.folderUri, FOLDER_PROJECTION, "_id = ?",
                new String[]{String.valueOf(id)}, null);
    }

    public void createFolder(String folderName, FolderActionListener listener) {
        //检查文件夹是否存在
        this.listener = listener;
        // The name travels as the cookie for insertFolder, and the listener is held in a field for
        // the duplicate and limit errors and the insert result.
        startQuery(QUERY_TOKEN_CREATE_FOLDER, folderName, NotesProvider.folderUri, FOLDER_PROJECTION, null,
                null, "_id DESC");
    }

    public void searchFolders(String folderName, CursorCallback callback) {
        // The name is wrapped in % wildcards, so it matches as a substring, and any % or _ inside
        // it also act as wildcards. The callback receives the cursor, which may be null, and must
        // close it.
        startQuery(QUERY_TOKEN_FUZZY_SEARCH, callback, NotesProvider.folderUri, FOLDER_PROJECTION,
                "deleted != ? AND name LIKE ?", new String[]{"1", "%" + folderName + "%"}, null);
    }

    public void countFolders(CountCallback callback) {
        // Counts undeleted rows, preset folders included.
        startQuery(QUERY_TOKEN_COUNT_FOLDER, callback, NotesProvider.folderUri, FOLDER_PROJECTION, "deleted != ?",
                new String[]{"1"}, null);
    }

    public void queryAllFolders(FolderListCallback callback) {
        // Oldest folder first.
        startQuery(QUERY_TOKEN_ALL_FOLDER, callback, NotesProvider.folderUri, FOLDER_PROJECTION, "deleted != ?",
                new String[]{"1"}, "create_time ASC");
    }

    public void moveNotesToUnclassified(long noteFolderId) {
        // Negative ids and ids that NoteUtil.isSystemFolder accepts are skipped. The notes are
        // given folder id 1, FOLDER_PRESET_ID_ALL_NOTES.
        if (noteFolderId >= 0 && !NoteUtil.isSystemFolder(noteFolderId)) {
            ContentValues values = new ContentValues();
            values.put("notes_folder_id", FolderBean.FOLDER_PRESET_ID_ALL_NOTES);//移动到id为1的文件夹
            values.put("modify_time", System.currentTimeMillis());
            // onUpdateComplete does not react to this token.
            startUpdate(9527, null, NotesProvider.notesUri, values, "notes_folder_id = ?",
                    new String[]{String.valueOf(noteFolderId)});
        }
    }

    public void deleteFolder(long folderId) {
        ContentValues values = new ContentValues();
        // Soft delete: the row stays in the table with deleted = 1, which every folder query
        // except queryFolder and createFolder filters out.
        values.put("deleted", 1);
        startUpdate(TOKEN_DELETE_FOLDER, null, NotesProvider.folderUri, values, "_id = ?",
                new String[]{String.valueOf(folderId)});
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        super.onInsertComplete(token, cookie, uri);
        // Only the folder insert started by insertFolder is reported, and only once a listener was
        // stored by createFolder.
        if (token == TOKEN_INSERT_FOLDER && listener != null) {
            // The provider answers a failed insert with no uri or with row id -1.
            if (uri != null && ContentUris.parseId(uri) != -1) {
                listener.onFolderCreated(pendingFolderId, pendingFolderName);
            } else {
                listener.onError(R.string.folder_create_failed);
            }
        }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);

        //查询并插入文件夹
        if (token == QUERY_TOKEN_CREATE_FOLDER) {
            String folderName = (String) cookie;
            // insertFolder reads the cursor without a null check, so a failed query throws here.
            insertFolder(folderName, cursor);
            cursor.close();
        } else if (token == TOKEN_QUERY_NOTES) {//查询指定文件下的记事本
            // The cursor is passed on unclosed and the callback owns it.
            if (cursorCallback != null) {
                cursorCallback.onCursorLoaded(cursor);
            }
        } else if (token == QUERY_TOKEN_SINGLE_FOLDER) {
            if (nameCallback != null) {
                String name;
                // No matching row falls back to the localized all-notes name.
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                } else {
                    name = NotesApplication.getAppContext().getString(R.string.folder_all_notes);
                }
                nameCallback.onNameLoaded(name);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (token == QUERY_TOKEN_ALL_FOLDER) {//查询并返回文件夹列表
            // A missing or foreign cookie still has its cursor closed, so none is leaked.
            if (!(cookie instanceof FolderListCallback)) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            ArrayList<FolderBean> folders = new ArrayList<FolderBean>();
            if (cursor != null) {

                // Each row becomes one FolderBean with all seven projected columns; a null cursor
                // still delivers an empty list.
                while (cursor.moveToNext()) {
                    FolderBean folder = new FolderBean();
                    folder.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    folder.setName(cursor.getString(cursor.getColumnIndex("name")));
                    folder.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                    folder.setPreset(cursor.getInt(cursor.getColumnIndex("preset")));
                    folder.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    folder.setModifyTime(cursor.getLong(cursor.getColumnIndex("modify_time")));
                    folder.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")));
                    folders.add(folder);
                }
                cursor.close();
            }
            ((FolderListCallback) cookie).onFoldersLoaded(folders);
        } else if (token == QUERY_TOKEN_COUNT_FOLDER) {
            // 统计文件夹数量，查询handler结束时回调一次
            final CountCallback callback = (CountCallback) cookie;
            if (callback != null && cursor != null) {
                // The row count of undeleted folders is the result; a null cursor sends no
                // callback.
                callback.onCountLoaded(cursor.getCount());
            }
            if (cursor != null) {
                cursor.close();
            }
        } else if (token == QUERY_TOKEN_FUZZY_SEARCH) {
            ((CursorCallback) cookie).onCursorLoaded(cursor);
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        // Only TOKEN_NOTIFY_DONE reaches doneCallback; all other update tokens are ignored.
        if (token == TOKEN_NOTIFY_DONE && doneCallback != null) {
            doneCallback.onDone();
        }
    }

    public interface NameCallback {
        void onNameLoaded(String name);
    }

    public interface CursorCallback {
        void onCursorLoaded(Cursor cursor);
    }

    public interface FolderListCallback {
        void onFoldersLoaded(ArrayList<FolderBean> result);
    }

    public interface CountCallback {
        void onCountLoaded(int totalCount);
    }

    public interface FolderActionListener {
        void onError(int messageRes);

        void onFolderCreated(long newId, String name);
    }

    public interface DoneCallback {
        void onDone();
    }
}
