/*
 * Backs a popup list of folders from a private list that updateFolders replaces wholesale. getView
 * reuses row views through a ViewHolder tag, labels the all-notes, recycle, star and reminder ids
 * from string resources and other folders by their stored name, marks the row whose id equals
 * selectedId with a focus icon and hides the divider under the last row.
 */
package org.priroto.snowflake.notes.folder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<FolderBean> folders;
    private Context context;
    /**
     * Starts at -1, which matches none of the preset ids 0 to 4.
     */
    private long selectedId;

    public FolderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.folders = new ArrayList<FolderBean>();
        this.selectedId = -1;
    }

    public FolderBean getFolder(int position) {
        return folders.get(position);
    }

    /**
     * Selected id 0 (unclassified) is shown as 1 (all notes), so the all-notes row gets the focus
     * icon. The items are copied, and a null newFolders throws from addAll.
     */
    public void updateFolders(ArrayList<FolderBean> newFolders, long newSelectedId) {
        selectedId = newSelectedId;
        if (selectedId == FolderBean.FOLDER_PRESET_ID_UNCLASSIFIED) {
            selectedId = FolderBean.FOLDER_PRESET_ID_ALL_NOTES;
        }
        folders.clear();
        folders.addAll(newFolders);

        // Without this call the list view keeps drawing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position, not the folder id; use getFolder(i).getId() for the folder.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FolderBean folder = folders.get(position);
        String name;

        // A null convertView means a fresh row, so it is inflated and its child views cached in
        // the tag; a recycled row reads them back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.folder_popup_list_item, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.folder_name);
            holder.focusIcon = (ImageView) convertView.findViewById(R.id.current_folder_focus);
            holder.divider = convertView.findViewById(R.id.divider_folder_popup);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //为预置文件夹设置本地化文件夹名称
        if (folder.getId() == FolderBean.FOLDER_PRESET_ID_ALL_NOTES) {
            name = context.getString(R.string.folder_all_notes);
        } else if (folder.getId() == FolderBean.FOLDER_PRESET_ID_RECYCLE) {
            name = context.getString(R.string.folder_recycle_bin);
        } else if (folder.getId() == FolderBean.FOLDER_PRESET_ID_STAR) {
            name = context.getString(R.string.folder_star);
        } else if (folder.getId() == FolderBean.FOLDER_PRESET_ID_REMIND) {
            name = context.getString(R.string.folder_reminder);
        } else {
            name = folder.getName();
        }
        holder.nameText.setText(name);

        // Reset first, because a recycled row may still show the icon from the folder it displayed
        // before.
        holder.focusIcon.setVisibility(View.INVISIBLE);
        if (selectedId == folder.getId()) {
            holder.focusIcon.setVisibility(View.VISIBLE);
        }

        // With three folders, rows 0 and 1 show a divider and row 2 does not.
        holder.divider.setVisibility((position == getCount() - 1) ? View.GONE : View.VISIBLE);

        return convertView;
    }

    private static class ViewHolder {
        TextView nameText;
        ImageView focusIcon;
        View divider;
    }

}
