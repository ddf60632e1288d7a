/*
 * Image button that loads its images through TemplateManager and remembers which resource was set.
 * setImageResource records the id, the entry name and a tag, which the getters return later.
 */
package org.priroto.snowflake.notes.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import org.priroto.snowflake.notes.template.manager.TemplateManager;

public class NotesImageButton extends AppCompatImageButton {

    /**
     * -1 until setImageResource runs.
     */
    private int imageResource = -1;
    private String imageResourceEntryName;

    public NotesImageButton(Context context) {
        super(context);
    }

    public NotesImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotesImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getImageResourceEntryName() {
        return imageResourceEntryName;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageDrawable(TemplateManager.getInstance().getDrawable(resId));
        // getResourceEntryName throws Resources.NotFoundException for an unknown id, after the
        // drawable is already set.
        imageResourceEntryName = getResources().getResourceEntryName(resId);
        imageResource = resId;
        // The tag is the class's full name, a '|' and the decimal resource id.
        setTag(getClass().getName() + '|' + resId);
    }
}
