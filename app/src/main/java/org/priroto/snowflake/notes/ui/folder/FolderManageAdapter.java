/*
 * Shows each folder as a row with its name, using one view type. Callers can remove one row or
 * append several, and the adapter sends RecyclerView the matching change notices so only those
 * rows are updated.
 */
package org.priroto.snowflake.notes.ui.folder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.List;

import org.priroto.snowflake.notes.folder.FolderBean;

public class FolderManageAdapter extends FolderBaseAdapter {

    public void removeFolder(int position) {
        // A list must already be set. The folder is removed by index, and then that single row is
        // reported as removed.
        folders.remove(position);
        notifyItemRemoved(position);
    }

    public void addFolders(List<FolderBean> folders) {
        this.folders.addAll(folders);
        // This is computed after addAll: 5 existing folders plus 3 added gives a size of 8, so
        // rows 5 to 7 are reported as inserted.
        int startPosition = this.folders.size() - folders.size();
        notifyItemRangeInserted(startPosition, folders.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ManageItemViewHolder itemViewHolder = (ManageItemViewHolder) holder;
        // This row shows getName, while the drawer rows show getDisplayName.
        itemViewHolder.getNameView().setText(folders.get(position).getName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.folder_manage_list_item, parent, false);
        return new ManageItemViewHolder(itemView);
    }


    private static class ManageItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        public ManageItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
        }

        public TextView getNameView() {
            return nameView;
        }
    }
}
