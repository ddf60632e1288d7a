/*
 * Shows a note's reminder: a prompt to add one, the formatted future time, or an expired label,
 * with a themed alarm icon at the start. setAlarmTime picks the text and then posts the color
 * change. The setTextColor override reapplies the icon from TemplateManager on every color change.
 */
package org.priroto.snowflake.notes.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dalrira.android.memo.R;

import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.template.manager.TemplateManager;

public class NoteAlarmTextView extends AppCompatTextView {

    public NoteAlarmTextView(Context context) {
        super(context);
    }

    public NoteAlarmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor applies the icon at creation; the one-argument one leaves it until
        // the first setTextColor.
        applyAlarmIcon(context);
    }

    private void applyAlarmIcon(Context context) {
        // Set drawable
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                TemplateManager.getInstance().getDrawable(R.drawable.ic_set_alarm),
                null, null, null);
        setCompoundDrawablePadding(
                context.getResources().getDimensionPixelSize(R.dimen.detail_note_header_text_reminder_drawable_padding));
    }

    private void updateTextColor(boolean isAlarmEffective) {
        final int textColor = isAlarmEffective ?
                TemplateManager.getInstance().getColor(R.color.detail_note_header_folder__textview_reminder__text_color):
                Color.GRAY;
        // The color is applied in a later UI-thread pass, not within setAlarmTime.
        post(new Runnable() {
            @Override
            public void run() {
                setTextColor(textColor);
            }
        });
    }

    public void setAlarmTime(long time) {
        // Time 0 counts as effective, so the add-alarm prompt gets the themed color.
        boolean effective = true;
        if (time != 0) {
            String formatted = NoteUtil.formatFutureTime(time);
            // An empty formatted result is shown as expired, in gray.
            if (TextUtils.isEmpty(formatted)) {
                setText(R.string.expired);
                effective = false;
            } else {
                setText(formatted);
            }
        } else {
            setText(R.string.menu_add_alarm);
        }
        updateTextColor(effective);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Reloads the icon on every color change, so it follows the current template.
        applyAlarmIcon(getContext());
    }

}
