package org.priroto.snowflake.notes.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Parcelable carrier for one note's calendar event. A start time of 0 asks for deletion, and an
 * event id of 0 means no event exists yet.
 */
public class CalendarTrackBean implements Parcelable{
    private long calendarId, notesId;
    private long eventId, startTime, endTime;
    private String title, description;

    public CalendarTrackBean() {
    }

    /**
     * The read order must match writeToParcel exactly: notesId, calendarId, eventId,
     * startTime, endTime, title, description. Swapping two longs would silently swap their values.
     */
    protected CalendarTrackBean(Parcel in) {
        notesId = in.readLong();
        calendarId = in.readLong();
        eventId = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        title = in.readString();
        description = in.readString();
    }

    private void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getNotesId() {
        return notesId;
    }

    public void setNotesId(long notesId) {
        this.notesId = notesId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * A non-zero start also sets the end one hour later, e.g. start 1000000 gives end 4600000.
     * Setting 0 leaves any earlier end time in place.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;

        if (startTime != 0) {
            setEndTime(startTime + DateUtils.HOUR_IN_MILLIS);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Check whether the event content is legal or not. It is considered legal if the title is not empty,
     * and the startTime is not zero OR the `eventId` field is not zero (deleting an event only needs the `eventId`).
     *
     * @return true if it is legal, false otherwise.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(title) && (startTime != 0 || eventId != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeLong(notesId);
        dest.writeLong(calendarId);
        dest.writeLong(eventId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(title);
        dest.writeString(description);
    }

    /**
     * Both methods only delegate to createBean and createBeanArray.
     */
    public static final Creator<CalendarTrackBean> CREATOR = new Creator() {
        @Override
        public CalendarTrackBean createFromParcel(Parcel in) {
            return createBean(in);
        }

        @Override
        public CalendarTrackBean[] newArray(int size) {
            return createBeanArray(size);
        }

        public CalendarTrackBean createBean(Parcel in) {
            return new CalendarTrackBean(in);
        }

        public CalendarTrackBean[] createBeanArray(int size) {
            return new CalendarTrackBean[size];
        }
    };

}
