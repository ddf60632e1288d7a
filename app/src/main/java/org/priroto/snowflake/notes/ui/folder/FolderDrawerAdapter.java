/*
 * Adapts the folder list for the navigation drawer, using two row types. Each non-null FolderBean
 * becomes a folder row showing its display name, its child count and a focus icon. Each null entry
 * becomes the manage row, whose button forwards clicks to manageClickListener. The focus icon
 * follows NoteUtil.getCurrentFolderId() each time a row is bound, and selectedPosition tracks
 * which row showed it last, so that a later selection can rebind both the old row and the new one.
 */
package org.priroto.snowflake.notes.ui.folder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.util.NoteUtil;

public class FolderDrawerAdapter extends FolderBaseAdapter {
    /**
     * The view type comes from the entry itself: a FolderBean gives TYPE_FOLDER_ITEM and a null
     * entry gives TYPE_FOLDER_MANAGE.
     */
    private static final int TYPE_FOLDER_ITEM = 1;
    private static final int TYPE_FOLDER_MANAGE = 2;
    /**
     * This is updated both by setSelectedPosition and by bind whenever the bound folder is the
     * current folder.
     */
    private int selectedPosition;
    private View.OnClickListener manageClickListener;

    /**
     * Both rows are rebound, for example rows 2 and 5 when moving from 2 to 5. Their icons follow
     * NoteUtil.getCurrentFolderId(), not this field, so the current folder id must change before
     * this call for the focus icon to move.
     */
    public void setSelectedPosition(int position) {
        notifyItemChanged(selectedPosition);
        notifyItemChanged(position);
        selectedPosition = position;
    }

    public void setManageClickListener(View.OnClickListener manageClickListener) {
        this.manageClickListener = manageClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // This is only reached with a non-null list, because getItemCount returns 0 until a list
        // is set.
        return folders.get(position) != null ? TYPE_FOLDER_ITEM : TYPE_FOLDER_MANAGE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because onCreateViewHolder only creates FolderViewHolder
        // subclasses.
        FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
        folderViewHolder.bind(folders.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FolderViewHolder viewHolder;
        switch (viewType) {
            case TYPE_FOLDER_ITEM:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder_drawer_list_item, parent, false);
                viewHolder = new FolderItemViewHolder(view);
                break;
            case TYPE_FOLDER_MANAGE:
                View segment = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.folder_drawer_manage_item, parent, false);
                viewHolder = new ManageSegmentViewHolder(segment);
                break;
            default:
                throw new IllegalArgumentException("Unexpected view type -> " + viewType);
        }
        return viewHolder;
    }


    private class FolderItemViewHolder extends FolderViewHolder {
        private final TextView countView;
        private final ImageView focusIcon;

        FolderItemViewHolder(View itemView) {
            super(itemView);
            countView = (TextView) itemView.findViewById(R.id.folder_child_count);
            focusIcon = (ImageView) itemView.findViewById(R.id.current_folder_focus);
        }

        @Override
        void bind(FolderBean folderBean) {
            super.bind(folderBean);
            if (folderBean != null) {
                if (countView != null) {
                    countView.setText(String.valueOf(folderBean.getCount()));
                }

                if (focusIcon != null) {
                    // INVISIBLE keeps the icon's space in the layout, so the row does not shift
                    // when the focus moves away from it.
                    if (folderBean.getId() == NoteUtil.getCurrentFolderId()) {
                        // This records the row that now holds the focus, so the next
                        // setSelectedPosition call also rebinds it and clears its icon.
                        selectedPosition = getAdapterPosition();
                        focusIcon.setVisibility(View.VISIBLE);
                    } else {
                        focusIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private class ManageSegmentViewHolder extends FolderViewHolder {

        ManageSegmentViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.nav_folder_manage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time, so one set after this row was created
                    // still receives clicks.
                    if (manageClickListener != null) {
                        manageClickListener.onClick(view);
                    }
                }
            });
        }

        @Override
        void bind(FolderBean data) {
            // The manage row must always be bound with the null entry that selected its view type.
            if (data != null) {
                throw new IllegalArgumentException("Data of ManagementSegmentViewHolder is NOT null!");
            }
        }
    }

    abstract class FolderViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        FolderViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.folder_name);
        }

        void bind(FolderBean data) {
            if (data != null) {
                nameView.setText(data.getDisplayName());
            }
        }
    }
}
