/*
 * Radio button whose check mark is drawn by a RadioButtonDrawable that each constructor installs.
 * Animation is turned off while the drawable is set, or while the state changes in
 * setCheckedImmediately, and then turned back on, so those changes are drawn at once rather than
 * animated. Calls that need the drawable go through getButtonDrawable, which puts a new one back
 * if the current drawable is of another type. Unlike toggle on a plain checkbox, tapping a checked
 * button leaves it checked.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.dalrira.android.widget.drawble.RadioButtonDrawable;

public class QkRadioButton extends QkCompoundButton {

    public QkRadioButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        applyStyle(context,attrs,defStyleAttr,defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Animation is off during setButtonDrawable so the first drawn state appears at once, then
        // on again so later check changes animate.
        RadioButtonDrawable drawable = new RadioButtonDrawable(context);
        drawable.setInEditMode(isInEditMode());
        drawable.setAnimEnable(false);
        setButtonDrawable(drawable);
        drawable.setAnimEnable(true);
    }

    @Override
    public RadioButtonDrawable getButtonDrawable(){
        RadioButtonDrawable buttonDrawable;
        // If another kind of drawable was set in the meantime, a new RadioButtonDrawable replaces
        // it and an error is logged, so the result is never of another type.
        if (mButtonDrawable instanceof RadioButtonDrawable) {
            buttonDrawable = (RadioButtonDrawable) mButtonDrawable;
        } else {
            Log.e("QkRadioButton","getButtonDrawable new one!");
            RadioButtonDrawable drawable = new RadioButtonDrawable(getContext());
            drawable.setInEditMode(isInEditMode());
            drawable.setAnimEnable(false);
            setButtonDrawable(drawable);
            drawable.setAnimEnable(true);
            // The cast relies on setButtonDrawable having stored the new drawable in
            // mButtonDrawable.
            buttonDrawable = (RadioButtonDrawable) mButtonDrawable;
        }
        return buttonDrawable;
    }

    /**
     * Changes the checked state with no animation. With a drawable of another type it simply calls
     * setChecked.
     */
    public void setCheckedImmediately(boolean checked) {
        if (mButtonDrawable instanceof RadioButtonDrawable) {
            RadioButtonDrawable drawable = (RadioButtonDrawable) mButtonDrawable;
            drawable.setAnimEnable(false);
            setChecked(checked);
            drawable.setAnimEnable(true);
        } else {
            setChecked(checked);
        }
    }

    public void setSelectedDrawable(int id) {
        getButtonDrawable().setDrawableBitmap(id);
    }

    public void setSelectedDrawable(Bitmap bitmap) {
        getButtonDrawable().setDrawableBitmap(bitmap);
    }

    /**
     * Toggles only from unchecked to checked. Unchecking must go through setChecked(false).
     */
    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }
}
