/*
 * A View that only keeps an anti-aliased Paint; setTypeface puts the typeface on that Paint and
 * invalidates, so the next draw uses it.
 */
package org.priroto.snowflake.notes.template.calligraphyconfig;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that is no TextView yet takes a typeface: registered with Calligraphy through
 * addCustomViewWithSetTypeface, which calls setTypeface(Typeface).
 */
public class CustomViewWithTypefaceSupport extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomViewWithTypefaceSupport(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one that inflation from XML calls.
     */
    public CustomViewWithTypefaceSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewWithTypefaceSupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calligraphy finds this method by its name and parameter, so renaming it or changing its
     * argument stops the typeface from arriving.
     */
    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }
}
