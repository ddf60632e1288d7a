/*
 * Holds the folder list that both folder adapters share. The item count is the list's size, or
 * zero before any list is set.
 */
package org.priroto.snowflake.notes.ui.folder;

import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.priroto.snowflake.notes.folder.FolderBean;

public abstract class FolderBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<FolderBean> folders;

    public List<FolderBean> getFolders() {
        return folders;
    }

    public void setFolders(List<FolderBean> folders) {
        // After the first list has been set, new contents are copied into the list already held,
        // so that list object stays the backing list.
        if (this.folders != null) {
            this.folders.clear();
            this.folders.addAll(folders);
        } else {
            this.folders = folders;
        }
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }

}
