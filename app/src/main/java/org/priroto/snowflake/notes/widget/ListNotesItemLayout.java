/*
 * Shows one note in a list row: a title summary with optional search highlighting, the modify
 * time, a relative-day label, and optional thumbnail, alarm and checkbox views. onFinishInflate
 * looks up the child views and sets listeners that configure each stub's view when it is first
 * inflated. bindCursor reads a NotesData from the cursor and stores it with the keyword.
 * bindNotesData then fills the views, shows stubs as needed, and shifts the summary padding for
 * the thumbnail and the batch checkbox. getNotesData returns the note last bound.
 */
package org.priroto.snowflake.notes.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.memo.R;
import com.dalrira.android.widget.QkCheckBox;
import com.dalrira.android.widget.drawble.CheckBoxDrawable;

import java.util.HashSet;

import org.priroto.snowflake.notes.util.HighlightText;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.data.NotesData;

public class ListNotesItemLayout extends RelativeLayout {
    private Context context;

    private TextView timeSummaryView;
    private TextView timeView;
    private TextView agoView;
    private TextView summaryView;
    private ViewStub thumbStub;
    private ViewStub alarmStub;
    private ViewStub checkboxStub;
    /**
     * Set only by the checkbox stub's inflate listener, so it stays null until the row first
     * enters batch mode.
     */
    private QkCheckBox checkBox;
    /**
     * Empty or null means plain text; otherwise matches are highlighted.
     */
    private String searchKeyword;
    private NotesData notesData;

    public ListNotesItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void bindNotesData(NotesData note, boolean batchMode, boolean checked) {
        String title = note.getTitle();
        String summary;

        // A null title shows as an empty summary.
        if (title == null) {
            summary = "";
        } else {
            summary = NoteUtil.trimWhitespace(title);
        }

        if (TextUtils.isEmpty(searchKeyword)) {
            summaryView.setText(summary);
        } else {
            HighlightText highlightText = new HighlightText(summary);
            highlightText.setHighlight(searchKeyword,
                    getResources().getColor(R.color.search_highlight_color));
            summaryView.setText(highlightText.build());
        }

        timeView.setText(NoteUtil.formatDisplayTime(note.getModifyTime()));
        agoView.setText(NoteUtil.getRelativeDay(context, note.getModifyTime()));
        if (!TextUtils.isEmpty(agoView.getText())) {
            // Adds a two-space gap after a non-empty relative-day label; an empty label stays
            // empty.
            agoView.append("  ");
        }

        // Making a ViewStub visible inflates it the first time, which runs its inflate listener;
        // GONE on a stub that was never inflated inflates nothing.
        alarmStub.setVisibility(note.getAlarmTime() > 0 ? View.VISIBLE : View.GONE);

        int paddingStart, paddingEnd;
        Resources resources = getResources();
        // The summary's end padding depends only on whether the note has a thumbnail path.
        paddingEnd = TextUtils.isEmpty(note.getThumbPic()) ? resources
                .getDimensionPixelSize(R.dimen.list_item_title_padding_right_without_pic)
                : resources.getDimensionPixelSize(R.dimen.list_item_title_padding_right_pic);
        thumbStub.setVisibility(TextUtils.isEmpty(note.getThumbPic()) ? View.GONE : View.VISIBLE);

        if (batchMode) {
            // The first-time inflation assigns checkBox through the listener, so setChecked on the
            // next line has a view to act on.
            checkboxStub.setVisibility(View.VISIBLE);
            checkBox.setChecked(checked);

            paddingStart = resources.getDimensionPixelOffset(R.dimen.list_item_title_padding_start_batch);
        } else {
            checkboxStub.setVisibility(View.GONE);

            paddingStart = resources.getDimensionPixelOffset(R.dimen.list_item_title_padding_start_normal);
        }
        // Both values are in pixels; top and bottom padding are reset to 0 on every bind.
        summaryView.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        // The relative-day label gets the same start padding but no end padding.
        agoView.setPaddingRelative(paddingStart, 0, 0, 0);
    }

    /**
     * selectedNoteIds holds the ids checked in batch mode, and null means none are checked. The
     * keyword is stored first because bindNotesData reads it.
     */
    public void bindCursor(Cursor cursor, String searchKeyword, boolean batchMode, HashSet<Long> selectedNoteIds) {
        this.searchKeyword = searchKeyword;
        // A new NotesData is built on each bind and replaces the one getNotesData returns.
        notesData = new NotesData(cursor);
        bindNotesData(notesData, batchMode, selectedNoteIds == null ? false : selectedNoteIds.contains(notesData.getId()));
    }

    public NotesData getNotesData() {
        return notesData;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeSummaryView = (TextView) findViewById(R.id.textview_time_summary);
        timeView = (TextView)findViewById(R.id.textview_time);
        summaryView = (TextView)findViewById(R.id.textview_summary);
        agoView = (TextView)findViewById(R.id.textview_ago);
        thumbStub = (ViewStub)findViewById(R.id.viewstub_thumb_list_item);
        alarmStub = (ViewStub)findViewById(R.id.viewstub_alarm_list_item);
        checkboxStub = (ViewStub)findViewById(R.id.viewstub_checkbox_list_item);

        thumbStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View v) {
                ((ImageView)v).setImageResource(R.drawable.ic_thumb);
            }
        });
        alarmStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View v) {
                ((ImageView)v).setImageResource(R.drawable.ic_alarm_clock);
            }
        });
        checkboxStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View v) {
                checkBox = (QkCheckBox) v;
                // Not clickable or focusable, so it does not handle taps or take focus itself; its
                // checked state is set through bindNotesData.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                checkBox.setUnCheckColor(getResources().getColor(R.color.list_item_checkbox_uncheck_color));
                checkBox.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // On Android M and later, the checkbox drawable's animation is turned off when the
                // drawable exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CheckBoxDrawable drawable = checkBox.getButtonDrawable();
                    if (drawable != null) {
                        drawable.setAnimEnable(false);
                    }
                }
            }
        });
    }

    public void setTimeSummary(String timeSummaryText) {
        if (timeSummaryView == null) {
            // Thrown when the layout lacks the time-summary view or onFinishInflate has not run
            // yet.
            throw new IllegalArgumentException("mTimeSummary is null, check layout");
        }
        timeSummaryView.setText(timeSummaryText);
    }
}
