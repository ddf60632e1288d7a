/*
 * Holds the checked flag read from the drawable state and the time it last changed;
 * checkedProgress turns that time into a 0 to 1 fade, which subclasses read in draw and pass to
 * scheduleNextFrame to keep redrawing until the fade ends. Sizes follow density: a 24 dp intrinsic
 * box and a 2 dp stroke.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;

/**
 * What CheckBoxDrawable and RadioButtonDrawable share: the checked state, its colours and the
 * fade between the two states.
 */
public abstract class CompoundDrawableBase extends Drawable {

    /**
     * Fade length in milliseconds.
     */
    static final long ANIM_DURATION = 200L;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float strokeWidth;
    private final int size;
    protected int checkColor;
    protected int uncheckColor = 0xFF9E9E9E;
    private boolean checked;
    private boolean animEnable = true;
    private boolean inEditMode;
    /**
     * Uptime of the last state change, or 0 to show the new state with no fade.
     */
    private long changeTime;

    CompoundDrawableBase(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 2 * density;
        size = Math.round(24 * density);
        checkColor = accentColor(context);
    }

    /**
     * The theme's colorAccent, or 0xFFFFA000 when the theme gives no colour for it.
     */
    public static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        // Only a colour value counts; a missing attribute or one resolving to something else falls
        // back to the default.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFFFFA000;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    /**
     * Whether later changes of state fade (off: they show at once).
     */
    public void setAnimEnable(boolean animEnable) {
        this.animEnable = animEnable;
    }

    public void setUnCheckColor(int color) {
        uncheckColor = color;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean newChecked = false;
        // The drawable counts as checked when state_checked appears anywhere in the state set.
        for (int s : state) {
            if (s == android.R.attr.state_checked) {
                newChecked = true;
            }
        }
        if (newChecked == checked) {
            // False when checked did not change, so other state changes such as pressed neither
            // redraw nor restart the fade.
            return false;
        }
        checked = newChecked;
        // Fading off or edit mode stores 0, which checkedProgress treats as finished.
        changeTime = animEnable && !inEditMode ? SystemClock.uptimeMillis() : 0L;
        invalidateSelf();
        return true;
    }

    /**
     * 0 unchecked, 1 checked, in between while fading.
     */
    protected float checkedProgress() {
        // 100 ms into a fade to checked gives t 0.5 and progress 0.5; after 200 ms t caps at 1,
        // and unchecking runs the same curve backwards.
        float t = changeTime == 0L ? 1f
                : Math.min(1f, (SystemClock.uptimeMillis() - changeTime) / (float) ANIM_DURATION);
        return checked ? t : 1f - t;
    }

    protected void scheduleNextFrame(float progress) {
        // Frames are asked for about every 16 ms only while progress is strictly between 0 and 1,
        // so a settled drawable stops redrawing.
        if (progress > 0f && progress < 1f) {
            scheduleSelf(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, SystemClock.uptimeMillis() + 16);
        }
    }

    protected static int blend(int from, int to, float t) {
        // Each channel is mixed linearly and truncated: alpha 0xFF to 0x00 at t 0.5 gives 127.
        int a = (int) (((from >>> 24) & 0xFF) * (1 - t) + ((to >>> 24) & 0xFF) * t);
        int r = (int) (((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
