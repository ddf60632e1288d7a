/*
 * Turns folder requests from the detail screen into updates of the title label and stored folder
 * data, reporting back through a FolderMoveView. A move first refreshes the label and then asks
 * its own FolderQueryHandler to store the note's new folder id. Creating a folder cleans the name,
 * rejects an empty result, and asks the loader to create the folder. Its callback then moves a
 * saved note or only relabels an unsaved one, and in both cases marks the new folder as selected.
 */
package org.priroto.snowflake.notes.folder;

import android.text.TextUtils;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.data.NotesData;

/**
 * 处理文件夹相关的行为.
 * 1、新建文件夹；2、移动文件
 */
public class FolderActionHandler implements FolderActions {

    /**
     * Receives every title, selection and failure report; in the app this is the
     * FolderMoveController that builds this handler.
     */
    private FolderMoveView folderView;
    private FolderQueryHandler folderLoader;

    public FolderActionHandler(FolderMoveView folderView) {
        this.folderView = folderView;
        folderLoader = new FolderQueryHandler();
    }

    /**
     * 移动文件夹
     * 更新detail页标签
     * 修改便签的folder id
     */
    @Override
    public void moveNote(long noteId, FolderBean folder) {
        // The label is updated before the store call, so the view's selected id changes even if
        // the stored move later fails.
        folderView.updateTitle(folder.getName(), folder.getId());
        // 修改文件夹等于更新当前文件夹id
        folderLoader.moveNote(noteId, folder.getId());
    }

    /**
     * 新建文件夹，以及完成新建文件夹后移动便签到新文件夹的动作
     * step 1: 判断文件夹名是否为空；
     * step 2: 将后台生成的文件夹id回传给detail页
     * step 3: 移动到新文件夹
     *
     * @param note       当前便签实体
     * @param folderName 新命名的文件夹名
     */
    @Override
    public void createFolder(final NotesData note, final String folderName) {

        final String name = folderName.trim().replace("\uffff", "");
        if (TextUtils.isEmpty(name)) {
            // 文件夹命名不可为空
            folderView.onCreateFailed(note, R.string.folder_name_null_reinput);
        } else {
            folderLoader.createFolder(name, new FolderQueryHandler.FolderActionListener() {

                @Override
                public void onError(int messageRes) {
                    folderView.onCreateFailed(note, messageRes);
                }

                @Override
                public void onFolderCreated(long folderId, String createdName) {
                    // 新建文件夹的同时将便签移动到新文件夹
                    if (note.getId() != -1) { // 已保存便签：需要移动文件夹
                        FolderBean folder = new FolderBean();
                        folder.setId(folderId);
                        folder.setName(createdName);
                        moveNote(note.getId(), folder);
                    } else { // 新便签：更新视图，不需要移动文件夹
                        // Passes the locally cleaned name, not createdName from the callback.
                        folderView.refreshTitle(name, folderId);
                    }
                    // 便签选中新文件夹后，修改文件夹面板列表选项
                    folderView.onFolderSelected(folderId);
                }
            });
        }
    }
}
