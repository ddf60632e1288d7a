/*
 * Draws a text cursor as a solid shape in the cursor color. Its width is fixed, and its height is
 * a dimension scaled by the system font scale. setBounds replaces the requested bottom with top
 * plus that height, so the cursor ignores the line height the TextView asks for.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.widget.TextView;

import com.dalrira.android.memo.R;

/**
 * Cursor drawable of {@link android.widget.TextView}
 */
public class TextCursorDrawable extends ShapeDrawable {

    private int cursorHeight;

    public TextCursorDrawable(TextView textView) {
        setDither(false);

        Resources res = textView.getResources();

        int color = res.getColor(R.color.detail_note_text_cursor_color);
        int width = res.getDimensionPixelSize(R.dimen.detail_notes_text_cursor_width);
        getPaint().setColor(color);
        setIntrinsicWidth(width);
        float fontScale = res.getConfiguration().fontScale;
        // Example: a 40-pixel dimension with fontScale 1.15 gives 46.
        cursorHeight = (int) (res.getDimensionPixelSize(R.dimen.detail_notes_text_cursor_height) * fontScale);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, top + cursorHeight);
    }
}
