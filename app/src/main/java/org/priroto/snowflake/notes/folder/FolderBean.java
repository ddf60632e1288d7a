/*
 * Holds one folder row and moves it between components as a Parcelable. The fixed ids 0 to 4 mark
 * the preset folders; isPresetFolderId tests for them, removePresetFolders strips them from a
 * collection and getDisplayName swaps their stored name for a localized string. Instances sort by
 * preset flag and then by creation time through compareTo.
 */
package org.priroto.snowflake.notes.folder;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.dalrira.android.memo.R;

import java.util.Collection;
import java.util.Iterator;

import org.priroto.snowflake.notes.NotesApplication;

public class FolderBean implements Parcelable, Comparable {

    /**
     * Both creator methods forward to the helpers below; createFromParcel rebuilds through the
     * protected Parcel constructor.
     */
    public static final Creator<FolderBean> CREATOR = new Creator<FolderBean>() {
        @Override
        public FolderBean createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public FolderBean[] newArray(int size) {
            return newFolderArray(size);
        }

        public FolderBean fromParcel(Parcel in) {
            return new FolderBean(in);
        }

        public FolderBean[] newFolderArray(int size) {
            return new FolderBean[size];
        }
    };
    /**
     * Ids 0 to 4 are the preset folders that isPresetFolderId recognises.
     */
    public static final int FOLDER_PRESET_ID_UNCLASSIFIED = 0;
    public static final int FOLDER_PRESET_ID_ALL_NOTES = 1;
    public static final int FOLDER_PRESET_ID_STAR = 2;
    public static final int FOLDER_PRESET_ID_RECYCLE = 3;
    public static final int FOLDER_PRESET_ID_REMIND = 4;
    private long id;
    private String name;
    private int count;
    private int preset;
    private long createTime;
    private long modifyTime;
    private int deleted;

    public FolderBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; a change to one needs
     * the same change to the other.
     */
    protected FolderBean(Parcel in) {
        id = in.readLong();
        name = in.readString();
        count = in.readInt();
        preset = in.readInt();
        createTime = in.readLong();
        modifyTime = in.readLong();
        deleted = in.readInt();
    }

    /**
     * Removes through the iterator so the collection is not modified behind the loop, which
     * requires an iterator that supports remove. A null or empty collection returns at once.
     */
    public static void removePresetFolders(Collection<FolderBean> collection) {
        if (collection == null || collection.size() <= 0) {
            return;
        }

        for (Iterator<FolderBean> iterator = collection.iterator(); iterator.hasNext(); ) {
            FolderBean folderBean = iterator.next();
            if (isPresetFolderId(folderBean.getId())) {
                iterator.remove();
            }
        }
    }

    public static boolean isPresetFolderId(long folderId) {
        return folderId == FOLDER_PRESET_ID_UNCLASSIFIED ||
                folderId == FOLDER_PRESET_ID_ALL_NOTES ||
                folderId == FOLDER_PRESET_ID_STAR ||
                folderId == FOLDER_PRESET_ID_RECYCLE ||
                folderId == FOLDER_PRESET_ID_REMIND;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the seven fields in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeInt(count);
        parcel.writeInt(preset);
        parcel.writeLong(createTime);
        parcel.writeLong(modifyTime);
        parcel.writeInt(deleted);
    }

    /**
     * A higher preset value sorts first, then equal preset values sort by older creation time
     * first. For example preset 1 against 0 gives -1, so the preset folder comes first; two
     * folders with preset 0 and create times 100 and 200 give a negative result, so the older one
     * leads.
     */
    public int compareByPresetAndTime(@NonNull FolderBean folderBean) {
        int result;
        //先比是不是预置文件夹
        if (preset > folderBean.getPreset()) {
            result = -1;
        } else if (preset < folderBean.getPreset()) {
            result = 1;
        } else {//再比时间
            result = Long.compare(createTime, folderBean.getCreateTime());
        }
        return result;
    }

    public String getDisplayName() {
        String displayName;
        if (isPresetFolderId(getId())) {
            int strResId;
            // The cast is exact because only ids 0 to 4 get past the check above, so the default
            // case cannot be reached.
            switch ((int) getId()) {
                case FOLDER_PRESET_ID_UNCLASSIFIED:
                    strResId = R.string.folder_unclassified;
                    break;
                case FOLDER_PRESET_ID_ALL_NOTES:
                    strResId = R.string.folder_all_notes;
                    break;
                case FOLDER_PRESET_ID_STAR:
                    strResId = R.string.folder_star;
                    break;
                case FOLDER_PRESET_ID_RECYCLE:
                    strResId = R.string.folder_recycle_bin;
                    break;
                case FOLDER_PRESET_ID_REMIND:
                    strResId = R.string.folder_reminder;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected preset folder id -> " + getId());
            }
            // Resolves through the application context, so NotesApplication must be initialised
            // before this is called.
            displayName = NotesApplication.getAppContext().getString(strResId);
        } else {
            displayName = getName();
        }

        return displayName;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // A non-FolderBean argument makes the cast throw ClassCastException.
        return compareByPresetAndTime((FolderBean) o);
    }
}
