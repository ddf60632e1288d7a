/*
 * Works as a plain RelativeLayout, but writes a debug log line naming itself, the new background
 * and its parent each time a background is set.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class MixedNoteImageBorder extends RelativeLayout {

    public MixedNoteImageBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        Log.d("t21", this + " ->" + " %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%" + background + " -> " + getParent());
    }

}
