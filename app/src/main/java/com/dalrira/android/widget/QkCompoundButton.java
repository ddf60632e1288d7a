/*
 * Records the button drawable in a field before handing it to CompoundButton, so subclasses such
 * as QkCheckBox can read it back.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A CompoundButton that keeps its button drawable in mButtonDrawable for subclasses.
 */
public class QkCompoundButton extends CompoundButton {

    /**
     * The drawable last given to setButtonDrawable.
     */
    protected Drawable mButtonDrawable;

    public QkCompoundButton(Context context) {
        super(context);
    }

    public QkCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QkCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        // This override is the only place the field is written; a null drawable is recorded too.
        mButtonDrawable = drawable;
        super.setButtonDrawable(drawable);
    }
}
