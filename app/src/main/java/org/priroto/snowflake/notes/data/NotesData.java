/*
 * Holds one note's fields and moves them between a database Cursor, ContentValues and a Parcel.
 * The static prepare methods normalise ContentValues before a write: they trim the trailing
 * characters of detail, zero alarm_time for deleted or stashed rows, derive thumb_pic from detail
 * and stamp the times, and inserts also get a title built from detail. An instance is filled from
 * a cursor column by column, copied from another instance, or rebuilt from a Parcel whose read
 * order must match writeToParcel field for field. toContentValues writes most fields back, but it
 * leaves out id, thumb_pic, preset_tip and sort_order.
 */
package org.priroto.snowflake.notes.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import org.priroto.snowflake.notes.folder.FolderBean;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.util.TextUtil;

public class NotesData implements Parcelable {

    /**
     * Defaults to 0. newNote sets -1, and loadFromCursor overwrites it only when the _id column
     * exists and is not NULL.
     */
    private long id = 0;
    private long createTime;
    private long modifyTime;
    private long alarmTime;
    private long calendarEventId;
    /**
     * The int flags favorite, deleted and stashed are plain ints; clearAlarmIfDeleted treats only
     * the value 1 as set.
     */
    private int favorite;
    private int deleted;
    private String title;
    private String detail;
    private String thumbPic;
    private String template;
    private int presetTip;
    private int stashed;
    private long notesFolderId;
    /**
     * Not read from a cursor and not written by toContentValues, so it is carried only by the
     * setter, the copy constructor and the Parcel.
     */
    private int sortOrder;

    public NotesData() {

    }

    public NotesData(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both, or every later field is misread.
     */
    protected NotesData(Parcel in) {
        this.id = in.readLong();
        this.createTime = in.readLong();
        this.modifyTime = in.readLong();
        this.alarmTime = in.readLong();
        this.calendarEventId = in.readLong();
        this.favorite = in.readInt();
        this.deleted = in.readInt();
        this.title = in.readString();
        this.detail = in.readString();
        this.thumbPic = in.readString();
        this.template = in.readString();
        this.presetTip = in.readInt();
        this.stashed = in.readInt();
        this.notesFolderId = in.readLong();
        this.sortOrder = in.readInt();
    }

    /**
     * Copies every field, including id and sortOrder; the String fields are shared by reference,
     * which is harmless because String is immutable.
     */
    public NotesData(NotesData source) {
        id = source.id;
        createTime = source.getCreateTime();
        modifyTime = source.getModifyTime();
        alarmTime = source.getAlarmTime();
        calendarEventId = source.getCalendarEventId();
        favorite = source.getFavorite();
        deleted = source.getDeleted();
        title = source.getTitle();
        detail = source.getDetail();
        thumbPic = source.getThumbPic();
        template = source.getTemplate();
        presetTip = source.getPresetTip();
        stashed = source.getStashed();
        notesFolderId = source.getNotesFolderId();
        sortOrder = source.getSortOrder();
    }

    /**
     * Title and thumbPic stay null here. The two currentTimeMillis calls are separate, so
     * createTime and modifyTime can differ by a millisecond.
     */
    public static NotesData newNote(long folderId, String content) {
        NotesData note = new NotesData();
        note.id = -1;
        note.createTime = System.currentTimeMillis();
        note.modifyTime = System.currentTimeMillis();
        note.notesFolderId = folderId;
        note.detail = content;
        note.stashed = 0;
        return note;
    }

    /**
     * Both flags are true, so each row gets create_time and modify_time when absent, preset_tip
     * forced to 0 and a title derived by fillTitle.
     */
    public static void prepareForInsert(final ContentProvider provider, ContentValues... newRows) {
        prepareValues(true, true, provider, newRows);
    }

    /**
     * Only an empty title is replaced, by the first non-empty line of detail after image tags are
     * stripped; for example, "\n\nShopping\nmilk" gives "Shopping". A title the caller supplied is
     * still passed through getTitleFromContent.
     */
    private static void fillTitle(ContentValues values) {
        String title = values.getAsString("title");
        if (TextUtils.isEmpty(title)) {
            String body = values.getAsString("detail");
            body = NoteUtil.stripImageTags(body);
            if (!TextUtils.isEmpty(body)) {
                // A line of only spaces is not empty to TextUtils.isEmpty, so it can become the
                // title.
                String[] lines = body.split("\n");
                for (String line : lines) {
                    if (!TextUtils.isEmpty(line)) {
                        title = line;
                        break;
                    }
                }
            }
        }
        values.put("title", NoteUtil.getTitleFromContent(title));
    }

    /**
     * Each column is looked up by name, so a projection that lacks a column leaves that field at
     * its current value. A failure on _id is rethrown with only its message. Failures on the
     * numeric columns fall back to now for the two times and to 0 otherwise, and failures on the
     * string columns are only logged.
     */
    private void loadFromCursor(final Cursor c) {
        try {
            int index = c.getColumnIndex("_id");
            if (index != -1 && !c.isNull(index)) {
                this.id = c.getLong(index);
            }
        } catch (Exception e) {
            throw new AndroidRuntimeException(e.getMessage());
        }
        try {
            int index = c.getColumnIndex("create_time");
            if (index != -1 && !c.isNull(index)) {
                this.createTime = c.getLong(index);
            }
        } catch (Exception e) {
            this.createTime = System.currentTimeMillis();
        }
        try {
            int index = c.getColumnIndex("modify_time");
            if (index != -1 && !c.isNull(index)) {
                this.modifyTime = c.getLong(index);
            }
        } catch (Exception e) {
            this.modifyTime = System.currentTimeMillis();
        }
        try {
            int index = c.getColumnIndex("alarm_time");
            if (index != -1 && !c.isNull(index)) {
                this.alarmTime = c.getLong(index);
            }
        } catch (Exception e) {
            this.alarmTime = 0;
        }
        try {
            int index = c.getColumnIndex("calendar_event_id");
            if (index != -1 && !c.isNull(index)) {
                this.calendarEventId = c.getLong(index);
            }
        } catch (Exception e) {
            this.calendarEventId = 0;
        }
        try {
            int index = c.getColumnIndex("favorite");
            if (index != -1 && !c.isNull(index)) {
                this.favorite = c.getInt(index);
            }
        } catch (Exception e) {
            this.favorite = 0;
        }
        try {
            int index = c.getColumnIndex("deleted");
            if (index != -1 && !c.isNull(index)) {
                this.deleted = c.getInt(index);
            }
        } catch (Exception e) {
            this.deleted = 0;
        }
        // The string columns have no isNull check, so whatever getString yields for a NULL value
        // is stored as is.
        try {
            int index = c.getColumnIndex("title");
            if (index != -1) {
                this.title = c.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int index = c.getColumnIndex("detail");
            if (index != -1) {
                this.detail = c.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!TextUtils.isEmpty(this.detail)) {
                this.detail += "\n\n\n";
            }
        }
        try {
            int index = c.getColumnIndex("thumb_pic");
            if (index != -1) {
                this.thumbPic = c.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int index = c.getColumnIndex("template");
            if (index != -1) {
                this.template = c.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int index = c.getColumnIndex("preset_tip");
            if (index != -1 && !c.isNull(index)) {
                this.presetTip = c.getInt(index);
            }
        } catch (Exception e) {
            this.presetTip = 0;
        }
        try {
            int index = c.getColumnIndex("stashed");
            if (index != -1 && !c.isNull(index)) {
                this.stashed = c.getInt(index);
            }
        } catch (Exception e) {
            this.stashed = 0;
        }
        try {
            int index = c.getColumnIndex("notes_folder_id");
            if (index != -1 && !c.isNull(index)) {
                this.notesFolderId = c.getInt(index);
            }
        } catch (Exception e) {
            // The all-notes folder is used only when reading the column throws. A missing or NULL
            // column leaves notesFolderId at 0.
            this.notesFolderId = FolderBean.FOLDER_PRESET_ID_ALL_NOTES;
        }
    }

    /**
     * Never sets create_time, preset_tip or title. modify_time is stamped only when
     * autoSetModifyTime is true and the caller did not supply one.
     */
    public static void prepareForUpdate(boolean autoSetModifyTime, final ContentProvider provider, ContentValues... modifications) {
        prepareValues(false, autoSetModifyTime, provider, modifications);
    }

    /**
     * The order matters: detail is trimmed before fillThumbPic reads it, and the times are stamped
     * last. A null entry is replaced by a local ContentValues that the caller never sees, so it
     * has no effect.
     */
    private static void prepareValues(boolean isCreate, boolean stampModifyTime, final ContentProvider provider, ContentValues... sources) {
        for (ContentValues contentValues : sources) {
            if (contentValues == null) {
                contentValues = new ContentValues();
            }

            trimDetail(contentValues);

            clearAlarmIfDeleted(contentValues);

            fillThumbPic(contentValues);

            // A single timestamp serves both create_time and modify_time, so an inserted row gets
            // equal values unless the caller supplied either one.
            final long now = System.currentTimeMillis();

            if (isCreate) {
                if (!contentValues.containsKey("create_time")) {
                    contentValues.put("create_time", now);
                }
                // Overrides any preset_tip the caller passed.
                contentValues.put("preset_tip", 0);
                fillTitle(contentValues);
            }

            if (stampModifyTime && !contentValues.containsKey("modify_time")) {
                contentValues.put("modify_time", now);
            }
        }
    }

    /**
     * Same as prepareForUpdate with autoSetModifyTime set to true.
     */
    public static void prepareForModify(final ContentProvider provider, ContentValues... modifications) {
        prepareValues(false, true, provider, modifications);
    }

    /**
     * Acts only when the detail key is present and non-empty, and it passes newline and space as
     * the set of characters to trim from the end.
     */
    private static void trimDetail(ContentValues values) {
        if (values.containsKey("detail")) {
            String detail = values.getAsString("detail");
            if (!TextUtils.isEmpty(detail)) {
                detail = TextUtil.trimTrailingCharSet(detail, 0, new char[]{'\n', ' '}).toString();
                values.put("detail", detail);
            }
        }
    }

    /**
     * Without a detail key, thumb_pic is left untouched, so an update that does not change detail
     * keeps the existing thumbnail. An empty detail, or a detail with no image source, stores ""
     * rather than null.
     */
    private static void fillThumbPic(ContentValues values) {
        if (values.containsKey("detail")) {
            String detail = values.getAsString("detail");
            if (TextUtils.isEmpty(detail)) {
                values.put("thumb_pic", "");
            } else {
                String firstImageSource = NoteUtil.getFirstImageSource(detail);
                if (TextUtils.isEmpty(firstImageSource)) {
                    values.put("thumb_pic", "");
                } else {
                    values.put("thumb_pic", firstImageSource);
                }
            }
        }
    }

    /**
     * The flag must equal exactly 1 in deleted or stashed; any other value leaves the alarm alone.
     * Only alarm_time is cleared, and calendar_event_id is kept.
     */
    private static void clearAlarmIfDeleted(ContentValues values) {
        boolean deleted = values.containsKey("deleted")
                && values.getAsInteger("deleted") == 1;
        boolean stashed = values.containsKey("stashed")
                && values.getAsInteger("stashed") == 1;
        if (deleted || stashed) {
            values.put("alarm_time", 0);
        }
    }

    public long getId() {
        return id;
    }

    /**
     * Returns a new object and leaves this one untouched. The title is rebuilt from the new
     * detail, with image tags replaced by newlines, and the copy is always marked not deleted.
     * The modify time is set to now only when updateAlarmAndModifyTime is true.
     */
    public NotesData copyWithDetail(String detail, int favorite, boolean updateAlarmAndModifyTime) {
        NotesData copy = new NotesData(this);
        copy.detail = detail;
        copy.title = NoteUtil.getTitleFromContent(detail);
        copy.favorite = favorite;
        if (updateAlarmAndModifyTime) {
            copy.modifyTime = System.currentTimeMillis();
        }
        copy.deleted = 0;
        return copy;
    }

    public void setStashed(int stashed) {
        this.stashed = stashed;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Both values are compared and applied independently, and the result is true if either one
     * changed. Example: with the same event id and a new alarm time, only the alarm is set and the
     * method returns true.
     */
    public boolean setCalendarAndAlarm(long calendarEventId, long alarmTime) {
        boolean modified = false;
        if (getCalendarEventId() != calendarEventId) {
            setCalendarEventId(calendarEventId);
            modified = true;
        }
        if (getAlarmTime() != alarmTime) {
            setAlarmTime(alarmTime);
            modified = true;
        }
        return modified;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setCalendarEventId(long calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setNotesFolderId(long notesFolderId) {
        this.notesFolderId = notesFolderId;
    }

    public long getCalendarEventId() {
        return calendarEventId;
    }

    public int getFavorite() {
        return favorite;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getThumbPic() {
        return thumbPic;
    }

    public String getTemplate() {
        return template;
    }

    public int getPresetTip() {
        return presetTip;
    }

    public int getStashed() {
        return stashed;
    }

    public long getNotesFolderId() {
        return notesFolderId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * detail goes out as held, including any three newlines that loadFromCursor appended; they are
     * removed only if these values pass through a prepare method.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("create_time", createTime);
        contentValues.put("modify_time", modifyTime);
        contentValues.put("alarm_time", alarmTime);
        contentValues.put("calendar_event_id", calendarEventId);
        contentValues.put("favorite", favorite);
        contentValues.put("deleted", deleted);
        contentValues.put("title", title);
        contentValues.put("detail", detail);
        contentValues.put("template", template);
        contentValues.put("stashed", stashed);
        contentValues.put("notes_folder_id", notesFolderId);
        DebugLog.debug("buildContentsValuesByNotesData : " + notesFolderId);
        return contentValues;
    }

    /**
     * The factory Android uses to rebuild instances from a Parcel, by delegating to the protected
     * Parcel constructor.
     */
    public static final Creator<NotesData> CREATOR = new Creator<NotesData>() {
        @Override
        public NotesData createFromParcel(Parcel in) {
            return new NotesData(in);
        }

        @Override
        public NotesData[] newArray(int size) {
            return new NotesData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor. Unlike toContentValues, this keeps id,
        // thumbPic, presetTip and sortOrder.
        dest.writeLong(this.id);
        dest.writeLong(this.createTime);
        dest.writeLong(this.modifyTime);
        dest.writeLong(this.alarmTime);
        dest.writeLong(this.calendarEventId);
        dest.writeInt(this.favorite);
        dest.writeInt(this.deleted);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.thumbPic);
        dest.writeString(this.template);
        dest.writeInt(this.presetTip);
        dest.writeInt(this.stashed);
        dest.writeLong(this.notesFolderId);
        dest.writeInt(this.sortOrder);
    }
}
