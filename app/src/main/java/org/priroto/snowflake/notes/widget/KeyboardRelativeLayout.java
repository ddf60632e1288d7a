/*
 * Detects the soft keyboard from layout changes and manages the layout's bottom margin and
 * padding. onLayout remembers the largest bottom edge seen and treats a drop of more than a third
 * of the display height as the keyboard opening. It calls every registered listener once per
 * change and records the state in mKeyboardState. Bottom spacing comes from dimensions looked up
 * through TemplateManager, with separate values for multi-window mode. The navigation bar height
 * is subtracted unless multi-window mode is set or a template is showing. The padding overrides
 * replace any requested bottom value with that computed one, so animated padding goes through the
 * parent's method directly.
 */
package org.priroto.snowflake.notes.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalrira.android.memo.R;

import java.util.ArrayList;
import java.util.List;

import org.priroto.snowflake.notes.util.ViewUtils;
import org.priroto.snowflake.notes.template.manager.TemplateManager;

public class KeyboardRelativeLayout extends RelativeLayout {

    // 1 = initial, 2 = keyboard hidden, 4 = keyboard shown
    private int mKeyboardState = 1;
    /**
     * Listeners are called in the order added; adding the same listener twice makes it get each
     * call twice.
     */
    private List<OnKeyboardStateListener> mKeyboardListeners = new ArrayList<OnKeyboardStateListener>();
    /**
     * False until the first onLayout, which uses that pass to take the starting bottom edge.
     */
    private boolean mLaidOut;
    /**
     * Largest bottom edge seen so far; the keyboard height is this minus the current bottom.
     */
    private int mMaxBottom;
    private boolean mKeyboardOpened;
    /**
     * Display size read once at construction; its height sets the one-third threshold.
     */
    private Point mScreenSize = new Point();
    private boolean mMultiWindowMode;
    private int mNavigationBarHeight;

    public KeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize(context, mScreenSize);
    }

    public KeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readScreenSize(context, mScreenSize);
    }

    public KeyboardRelativeLayout(Context context) {
        super(context);
        readScreenSize(context, mScreenSize);
    }

    /**
     * Throws IllegalArgumentException in multi-window mode; updateNavigationBarHeight skips this
     * call when mMultiWindowMode is set. Returns 0 when the device has no navigation bar or it is
     * hidden.
     */
    private int getNavigationBarSize(Context context) {
        if (ViewUtils.isInMultiWindowMode(this)) {
            throw new IllegalArgumentException("ViewUtily.getNavigationBarSize() may NOT work properly in multiple window mode currently");
        }
        Point originPoint = ViewUtils.getScreenSize(context);

        Log.d("t0115", "checkDeviceHasNavigationBar = " + ViewUtils.hasNavigationBar(context));
        Log.d("t0115", "isQKNavigationBarHide = " + ViewUtils.isNavigationBarHidden(context));
        Log.d("t0115", "getQKNavigationBarHeight = " + ViewUtils.getNavigationBarHeight(context));

        int navigationBarHeight = 0;
        if (ViewUtils.hasNavigationBar(context) && !ViewUtils.isNavigationBarHidden(context)) {
            navigationBarHeight = ViewUtils.getNavigationBarHeight(context);
        }
        Log.d("getNavigationBar", " " + navigationBarHeight);
        Log.d("t0115", "original -> point.y ================ " + originPoint);
        return navigationBarHeight;
    }

    private Point readScreenSize(Context context, Point screenSize) {
        // Multi-window state is taken from the context here and can be changed later by
        // setMultiWindowMode.
        mMultiWindowMode = ViewUtils.isInMultiWindowMode(context);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    private void updateNavigationBarHeight() {
        // Zero while a template is showing or in multi-window mode; otherwise the current bar
        // height.
        mNavigationBarHeight = (mMultiWindowMode || TemplateManager.getInstance().isTemplateShowing()) ? 0 : getNavigationBarSize(getContext());
    }

    private void setBottomMargin(int pixels) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Skips setLayoutParams when the margin is unchanged or the view has no layout params yet,
        // avoiding a needless relayout.
        if (params != null && params.bottomMargin != pixels) {
            Log.d("t0105", params.toString() + " " + params.bottomMargin + " " + pixels);
            params.bottomMargin = pixels;
            setLayoutParams(params);
        }
    }

    private void animatePaddingBottom(final int pixels, long animationDuration) {
        int currentPadding = getPaddingBottom();
        Log.d("t1218", currentPadding + "" + "  --  " + pixels + "  ?? equal = " + (currentPadding == pixels));
        if (currentPadding != pixels) {
            // A duration of 0 or more animates from the current padding. A negative one, as
            // setMultiWindowMode passes, posts a single jump to the target on the UI thread.
            if (animationDuration >= 0) {
                ValueAnimator valueAnimator = ValueAnimator.ofInt(currentPadding, pixels);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Calls the parent's setPaddingRelative because this class's override
                        // would discard the animated bottom value.
                        KeyboardRelativeLayout.super.setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd(),
                                (Integer) animation.getAnimatedValue());
                    }
                });
                valueAnimator.setDuration(animationDuration);
                valueAnimator.start();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardRelativeLayout.super.setPaddingRelative(getPaddingStart(), getPaddingTop(), getPaddingEnd(), pixels);
                    }
                });
            }
        }
    }

    private int resolveBottomMargin(boolean multiWindowMode) {
        int id = multiWindowMode ? R.dimen.fragment_detail__keyboard_relative_layout__margin_bottom__multi_window_mode
                : R.dimen.fragment_detail__keyboard_relative_layout__margin_bottom;
        return TemplateManager.getInstance().getDimen(id);
    }

    private int resolveBottomPadding(boolean multiWindowMode) {
        int basePadding = resolveBasePadding(multiWindowMode);
        // Adds the bar height back only while a template is showing; getBottomPadding then
        // subtracts it again.
        return TemplateManager.getInstance().isTemplateShowing() ? basePadding + mNavigationBarHeight : basePadding;
    }

    private int resolveBasePadding(boolean multiWindowMode) {
        int id = multiWindowMode ? R.dimen.fragment_detail__keyboard_relative_layout__padding_bottom__multi_window_mode
                : R.dimen.fragment_detail__keyboard_relative_layout__padding_bottom;
        return TemplateManager.getInstance().getDimen(id);
    }

    public void setBottomSpacing(int bottomMarginPixels, int bottomPaddingPixels, long animationDuration) {
        setBottomMargin(bottomMarginPixels);
        animatePaddingBottom(bottomPaddingPixels, animationDuration);
    }

    public void addKeyboardListener(OnKeyboardStateListener listener) {
        mKeyboardListeners.add(listener);
    }

    public void setMultiWindowMode(boolean multiWindowMode) {
        this.mMultiWindowMode = multiWindowMode;
        updateNavigationBarHeight();
        // Applies the new spacing at once rather than animated, by passing -1.
        setBottomSpacing(getBottomMargin(), getBottomPadding(), -1);
    }

    public void removeKeyboardListener(OnKeyboardStateListener listener) {
        if (mKeyboardListeners != null)
            mKeyboardListeners.remove(listener);
    }

    public int getBottomMargin() {
        return resolveBottomMargin(mMultiWindowMode);
    }

    /**
     * With no template the result is the base minus the bar height, so a base of 40 px and a bar
     * of 120 px give -80. With a template, the addition in resolveBottomPadding cancels the
     * subtraction and the base is returned.
     */
    public int getBottomPadding() {
        return resolveBottomPadding(mMultiWindowMode) - mNavigationBarHeight;
    }

    public int getKeyBoardState() {
        return mKeyboardState;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r,
                            int b) {
        super.onLayout(changed, l, t, r, b);

        if (!mLaidOut){
            // The first pass's bottom becomes the baseline, so the layout is taken to start
            // without the keyboard.
            mMaxBottom = b;
            if (!mKeyboardListeners.isEmpty()) {
                // Registered listeners reset the state to initial, so the first detection always
                // notifies them.
                mKeyboardState = 1;
            }
            // With the state already at 4, the first pass marks itself laid out and skips
            // detection.
            if (!mLaidOut && getKeyBoardState() == 4) {
                mLaidOut = true;
                return;
            }
            mLaidOut = true;
        } else if (mMaxBottom < b) {
            // Later passes only raise the baseline, never lower it.
            mMaxBottom = b;
        }
        // For example, a display height of 1920 gives a threshold of 640. A baseline of 1800 and a
        // bottom of 1000 differ by 800, so the keyboard counts as open with height 800.
        if (mScreenSize.y > 0 && mLaidOut && mMaxBottom - b > mScreenSize.y / 3) {
            mKeyboardOpened = true;

            // onKeyboardShown fires only on the change into state 4, not on every layout while
            // open; the state moves to 4 only when at least one listener exists.
            if (!mKeyboardListeners.isEmpty() && getKeyBoardState() != 4) {
                for (OnKeyboardStateListener listener : mKeyboardListeners) {
                    listener.onKeyboardShown(mMaxBottom - b, mMaxBottom);
                }
                mKeyboardState = 4;
            }
        }

        // Hidden needs the opened flag plus a difference of at most the threshold. With the
        // numbers above, a bottom of 1160 or more reports hidden.
        if (mScreenSize.y > 0 && mLaidOut && mKeyboardOpened && (mMaxBottom - b) <= (mScreenSize.y / 3)) {
            mKeyboardOpened = false;

            if (!mKeyboardListeners.isEmpty() && getKeyBoardState() != 2) {
                for (OnKeyboardStateListener listener : mKeyboardListeners) {
                    listener.onKeyboardHidden();
                }
                mKeyboardState = 2;
            }
        }
    }

    /**
     * @see KeyboardRelativeLayout#resolveBasePadding(boolean)
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Refreshes the bar height first, since the template or window mode may have changed since
        // the last call.
        updateNavigationBarHeight();
        Log.d("t1218", "setPadding: " + mNavigationBarHeight);
        // The requested bottom is ignored and replaced by the base padding minus the bar height.
        super.setPadding(left, top, right, resolveBasePadding(mMultiWindowMode) - mNavigationBarHeight);
    }

    /**
     * @see KeyboardRelativeLayout#resolveBasePadding(boolean)
     */
    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        updateNavigationBarHeight();
        Log.d("t1218", "setPaddingRelative: " + mNavigationBarHeight + " want = " + bottom);
        // Same replacement as setPadding, so the bottom logged as wanted never reaches the view.
        super.setPaddingRelative(start, top, end, resolveBasePadding(mMultiWindowMode) - mNavigationBarHeight);
    }

    public interface OnKeyboardStateListener {
        void onKeyboardHidden();

        /**
         * keyboardHeight is the baseline minus the current bottom edge; maxBottom is the baseline
         * itself.
         */
        void onKeyboardShown(int keyboardHeight, int maxBottom);
    }
}
