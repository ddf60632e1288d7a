/*
 * A check box whose button is a CheckBoxDrawable created in every constructor; the drawable then
 * follows the view's checked state and fades between states, while setUnCheckColor reaches it
 * through getButtonDrawable.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalrira.android.widget.drawble.CheckBoxDrawable;

/**
 * A check box drawn by a CheckBoxDrawable.
 */
public class QkCheckBox extends QkCompoundButton {

    public QkCheckBox(Context context) {
        super(context);
        init(context);
    }

    public QkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QkCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        CheckBoxDrawable drawable = new CheckBoxDrawable(context);
        // In the layout editor the drawable never fades.
        drawable.setInEditMode(isInEditMode());
        // The first state is drawn at once, later changes animate.
        drawable.setAnimEnable(false);
        // setButtonDrawable hands the view's current state to the drawable while fading is still
        // off.
        setButtonDrawable(drawable);
        drawable.setAnimEnable(true);
    }

    @Override
    public CheckBoxDrawable getButtonDrawable() {
        // Null when some other drawable was set in its place, so callers must check, as
        // setUnCheckColor does.
        return mButtonDrawable instanceof CheckBoxDrawable ? (CheckBoxDrawable) mButtonDrawable : null;
    }

    /**
     * The colour of the box while unchecked.
     */
    public void setUnCheckColor(int color) {
        CheckBoxDrawable drawable = getButtonDrawable();
        if (drawable != null) {
            drawable.setUnCheckColor(color);
        }
    }
}
