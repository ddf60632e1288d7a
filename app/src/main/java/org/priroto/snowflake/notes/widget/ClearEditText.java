/*
 * Extends the 80-character edit field with a clear icon at the right end that empties the text
 * when its area is tapped. Each constructor runs setupClearIcon after the parent setup. That
 * method picks the icon, hides it, applies a fixed background and padding, and registers this
 * object as its own focus and text listener. Focus and text changes then show the icon only while
 * the field is focused and non-empty. setClearDrawableVisible keeps mClearIconTouchable in step
 * with the icon, so onTouchEvent reacts only while the icon shows.
 */
package org.priroto.snowflake.notes.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalrira.android.memo.R;

public class ClearEditText extends LengthFilterEditText implements TextWatcher,
        View.OnFocusChangeListener {

    /**
     * Icon for the right slot; its bounds are set once in setupClearIcon because
     * setCompoundDrawables draws with the bounds the drawable already has.
     */
    private Drawable mClearDrawable;
    private boolean mHasFocus;
    private boolean mClearIconTouchable;

    public ClearEditText(Context context) {
        super(context);
        setupClearIcon();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupClearIcon();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupClearIcon();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 10 dp at density 1.75 gives
     * 17.5 + 0.5 = 18 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r
                .getDisplayMetrics()) + 0.5f);
    }

    @SuppressLint("NewApi")
    private void setupClearIcon() {
        // Index 2 is the right drawable, so an icon given in the layout wins over the default.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources()
                    .getDrawable(R.drawable.edittext_clear_drawable);
        }
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
                mClearDrawable.getIntrinsicHeight());
        setClearDrawableVisible(false);
        // The padding is set after the background because setBackground applies the drawable's own
        // padding, which would otherwise replace it.
        setBackground(getResources().getDrawable(R.drawable.edittext_background));
        setPaddingRelative(
                dpToPx(getResources().getInteger(R.integer.edittext_paddingLeftAndRight_integer)),
                dpToPx(getResources().getInteger(R.integer.edittext_paddingTopAndBottom_integer)),
                dpToPx(getResources().getInteger(R.integer.edittext_paddingLeftAndRight_integer)),
                dpToPx(getResources().getInteger(R.integer.edittext_paddingTopAndBottom_integer)));
        // Takes the view's single focus-listener slot, so a later setOnFocusChangeListener from
        // outside would stop the icon updates.
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        mHasFocus = hasFocus;
        if (hasFocus) {
            setClearDrawableVisible(getText().length() > 0);
        } else {
            setClearDrawableVisible(false);
        }
    }

    @SuppressLint("NewApi")
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mHasFocus) {
            setBackground(getResources().getDrawable(R.drawable.edittext_background));
            setPaddingRelative(dpToPx(getResources().getInteger(R.integer.edittext_paddingLeftAndRight_integer)),
                    dpToPx(getResources().getInteger(R.integer.edittext_paddingTopAndBottom_integer)),
                    dpToPx(getResources().getInteger(R.integer.edittext_paddingLeftAndRight_integer)),
                    dpToPx(getResources().getInteger(R.integer.edittext_paddingTopAndBottom_integer)));
            setTextColor(0xff1a1a1a);
            // Visibility follows the new text only while focused; unfocused changes leave the icon
            // hidden, as onFocusChange set it.
            setClearDrawableVisible(s.length() > 0);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (mClearIconTouchable) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getCompoundDrawables()[2] != null) {
                    // The hit area is the strip between the text's inner right edge and the right
                    // padding, where the right drawable sits. For example, width 500, total right
                    // padding 80 and right padding 20 accept x above 420 and below 480, at any
                    // height.
                    boolean onClearIcon =
                            event.getX() > (getWidth() - getTotalPaddingRight())
                                    && (event.getX() < ((getWidth() - getPaddingRight())));
                    if (onClearIcon) {
                        this.setText("");
                    }
                }
            }
        }
        // The event always goes on to the normal edit handling, even after a clear.
        return super.onTouchEvent(event);
    }

    /**
     * mClearIconTouchable follows visibility, so a value from setClearIconTouchable lasts only
     * until the next call here.
     */
    protected void setClearDrawableVisible(boolean visible) {
        mClearIconTouchable = visible;
        Drawable right = visible ? mClearDrawable : null;
        // Only the right slot changes; the left, top and bottom drawables are kept.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right,
                getCompoundDrawables()[3]);
    }

    public void setClearIconTouchable(boolean clearIconTouchable) {
        this.mClearIconTouchable = clearIconTouchable;
    }
    
}
