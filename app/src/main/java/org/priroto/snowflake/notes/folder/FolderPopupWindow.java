/*
 * Folder-move dropdown built on FolderListPopup with the folder_popup_move layout, a FolderAdapter
 * for the rows and a separate create button. bindViews runs from the base constructor, so
 * createButton is set before this constructor body runs. folderAdapter is only created afterwards,
 * which is why it is attached here rather than in bindViews.
 */
package org.priroto.snowflake.notes.folder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.ArrayList;

/**
 * 移动文件夹的弹出列表.
 */
public class FolderPopupWindow extends FolderListPopup {

    /**
     * Left without an initializer so the value assigned in bindViews during super() is not
     * overwritten.
     */
    private TextView createButton;
    private FolderAdapter folderAdapter;

    public FolderPopupWindow(Context context) {
        super(context);
        folderAdapter = new FolderAdapter(context);
        setAdapter(folderAdapter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.folder_popup_move;
    }

    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        createButton = (TextView) root.findViewById(R.id.folder_create);
    }

    /**
     * Hands both the list and the selected id to the adapter, which decides how the current folder
     * is shown.
     */
    public void setFolders(ArrayList<FolderBean> folders, long selectFolderId) {
        folderAdapter.updateFolders(folders, selectFolderId);
    }

    public void setCreateListener(final OnCreateClickListener listener) {
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is always false from this button.
                listener.onCreateClick(false, v);
            }
        });
    }


    public interface OnCreateClickListener {
        void onCreateClick(boolean menuItemClicked, View v);
    }
}
