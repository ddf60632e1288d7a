/*
 * Frame layout that lets one listener observe touch events on their way to its children without
 * changing how they are dispatched.
 */
package org.priroto.snowflake.notes.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptorFrameLayout extends FrameLayout {

    /**
     * Only one listener is held; setting another replaces it, and null stops the calls.
     */
    private OnViewTouchedListener touchListener;

    public InterceptorFrameLayout(Context context) {
        super(context);
    }

    public InterceptorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener sees each event that reaches the intercept step, and the parent's result is
        // returned unchanged, so children still get it.
        if (touchListener != null) {
            touchListener.onViewTouched(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnViewTouchedListener(OnViewTouchedListener listener) {
        this.touchListener = listener;
    }

    public interface OnViewTouchedListener {
        void onViewTouched(MotionEvent ev);
    }
}
