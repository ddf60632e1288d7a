/*
 * Manages user folders through FolderQueryHandler: loadFolders fills both the full list and the
 * adapter's filtered, sorted list, create and rename reload them, and delete edits both in place.
 * Taps and long presses arrive from RecyclerItemTouchListener as positions that index the
 * adapter's list. One result intent collects extras across every change of the visit and is set
 * again after each, so the caller sees all of them when the screen finishes.
 */
package org.priroto.snowflake.notes.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.Collections;

import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.folder.FolderQueryHandler;
import org.priroto.snowflake.notes.ui.folder.FolderManageAdapter;
import org.priroto.snowflake.notes.ui.folder.RecyclerItemTouchListener;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.widget.popup.EditTextDialogBuilder;

/**
 * Lists the folders the user may change (all but the system folders 0-4): "New folder" creates
 * one, a tap renames a folder, a long press deletes it (its notes go back to all notes). Any change
 * returns RESULT_OK; "FolderDelete" holds a deleted id (the shown folder's when it was deleted),
 * "FolderRename" the new name of the shown folder.
 */
public class FolderManageActivity extends NotesBaseActivity {

    /**
     * Runs the folder queries and writes; lists and create outcomes come back through callbacks.
     */
    private FolderQueryHandler folderLoader;
    private FolderManageAdapter adapter;
    /**
     * Every folder not deleted, system folders too: the names a new name must not take.
     */
    private final ArrayList<FolderBean> allFolders = new ArrayList<>();
    /**
     * Kept for the whole visit, so extras from several edits add up instead of the last edit
     * replacing them.
     */
    private final Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.folder_manage_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        folderLoader = new FolderQueryHandler();
        adapter = new FolderManageAdapter();
        // Starts empty so the adapter has a list before the first query answers.
        adapter.setFolders(new ArrayList<FolderBean>());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.folder_manage_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView,
                new RecyclerItemTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        showRenameDialog(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // A touch on no row reports NO_POSITION, which would not index the list,
                        // so it is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            showDeleteDialog(position);
                        }
                    }
                }));

        findViewById(R.id.folder_manage_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        // The list is filled in the query callback, not here.
        loadFolders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFolders() {
        folderLoader.queryAllFolders(new FolderQueryHandler.FolderListCallback() {
            @Override
            public void onFoldersLoaded(ArrayList<FolderBean> folders) {
                // allFolders keeps the system folders so the rename check also refuses their
                // names; only the adapter's copy drops them.
                allFolders.clear();
                allFolders.addAll(folders);
                ArrayList<FolderBean> userFolders = new ArrayList<>(folders);
                FolderBean.removePresetFolders(userFolders);
                Collections.sort(userFolders);
                adapter.setFolders(userFolders);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** A name dialog with the name selected and a cancel button; the caller adds the OK button. */
    private EditTextDialogBuilder nameDialog(int titleRes, String name) {
        EditTextDialogBuilder dialog = new EditTextDialogBuilder(this);
        dialog.setTitle(titleRes);
        dialog.getEditText().setText(name);
        // Selecting the whole name lets typing replace it at once.
        dialog.getEditText().selectAll();
        dialog.setNegativeButton(R.string.cancel, null);
        return dialog;
    }

    private void showCreateDialog() {
        // The name offered by default is the title's own text.
        final EditTextDialogBuilder dialog = nameDialog(R.string.folder_create, getString(R.string.folder_create));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Trimmed, so "   " becomes "" and is refused as empty.
                String name = dialog.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showFailure(R.string.folder_create_failed, R.string.folder_name_null_reinput);
                    return;
                }
                // The handler refuses a name in use and more than its number of folders.
                folderLoader.createFolder(name, new FolderQueryHandler.FolderActionListener() {
                    @Override
                    public void onError(int status) {
                        showFailure(R.string.folder_create_failed, status);
                    }

                    @Override
                    public void onFolderCreated(long newId, String name) {
                        setResult(Activity.RESULT_OK, result);
                        loadFolders();
                    }
                });
            }
        });
        dialog.create().show();
    }

    private void showRenameDialog(int position) {
        // The folder is captured when the dialog opens, so OK renames that folder even if the list
        // is reloaded meanwhile.
        final FolderBean folder = adapter.getFolders().get(position);
        final EditTextDialogBuilder dialog = nameDialog(R.string.folder_rename, folder.getName());
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String name = dialog.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showFailure(R.string.folder_rename, R.string.folder_name_null_reinput);
                } else if (!name.equals(folder.getName())) {
                    // Names are checked here against allFolders, system folders included, before
                    // the write; for a new folder the handler does the check.
                    for (FolderBean other : allFolders) {
                        if (name.equals(other.getName())) {
                            showFailure(R.string.folder_rename, R.string.folder_name_exist_reinput);
                            return;
                        }
                    }
                    folderLoader.renameFolder(folder.getId(), name);
                    // Only a rename of the folder NoteUtil reports as current sets FolderRename;
                    // other renames only set RESULT_OK.
                    if (folder.getId() == NoteUtil.getCurrentFolderId()) {
                        result.putExtra("FolderRename", name);
                    }
                    setResult(Activity.RESULT_OK, result);
                    loadFolders();
                }
            }
        });
        dialog.create().show();
    }

    private void showDeleteDialog(final int position) {
        final FolderBean folder = adapter.getFolders().get(position);
        new QKAlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.folder_delete_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long folderId = folder.getId();
                        // Notes are moved out before the folder row is deleted, so no note is left
                        // pointing at a deleted folder.
                        folderLoader.moveNotesToUnclassified(folderId);
                        folderLoader.deleteFolder(folderId);
                        // The shown folder's id wins, so the list leaves a folder that is gone.
                        if (folderId == NoteUtil.getCurrentFolderId() || !result.hasExtra("FolderDelete")) {
                            // Example with shown folder 9: deleting 7 then 9 leaves 9; deleting 9
                            // then 7 also leaves 9, since 7 finds the extra already set.
                            result.putExtra("FolderDelete", folderId);
                        }
                        setResult(Activity.RESULT_OK, result);
                        // The row is found again by indexOf on the captured bean, because the
                        // position from the long press may have shifted since the dialog opened.
                        adapter.removeFolder(adapter.getFolders().indexOf(folder));
                        // Removing it from allFolders too lets its name be used again at once.
                        allFolders.remove(folder);
                    }
                })
                .create().show();
    }

    /**
     * Both arguments are string resource ids; the create callback passes the handler's status as
     * messageRes, so that status must be one too.
     */
    private void showFailure(int titleRes, int messageRes) {
        new QKAlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }
}
