/*
 * Draws an endless animation with no progress value: each onDraw works out a phase from the uptime
 * clock and, while the view is shown, asks for the next frame, so it moves without an animator.
 * Colour is the theme accent; the stroke is 3 dp with round caps.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalrira.android.widget.drawble.CompoundDrawableBase;

/**
 * An endless progress indicator: type 0 a bar that runs along a line, type 1 an arc that turns
 * around a circle.
 */
public class QkProgressView extends View {

    public static final int TYPE_LINE = 0;
    public static final int TYPE_CIRCLE = 1;

    /**
     * One full cycle of either shape, in milliseconds.
     */
    private static final long CYCLE = 1200L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int type = TYPE_LINE;

    public QkProgressView(Context context) {
        this(context, null);
    }

    public QkProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QkProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(CompoundDrawableBase.accentColor(context));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public int getType() {
        return type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp is the wished size; a line asks for a height of twice the stroke, truncated first:
        // a 4.5 px stroke gives 8 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec),
                resolveSize(type == TYPE_CIRCLE ? size : (int) paint.getStrokeWidth() * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Phase runs 0 to 1 over each cycle: 600 ms into a 1200 ms cycle gives 0.5.
        float phase = (SystemClock.uptimeMillis() % CYCLE) / (float) CYCLE;
        float stroke = paint.getStrokeWidth();
        if (type == TYPE_CIRCLE) {
            // The square is shrunk by one stroke so the arc's half-stroke on each side stays
            // inside the view.
            float side = Math.min(getWidth(), getHeight()) - stroke;
            bounds.set((getWidth() - side) / 2, (getHeight() - side) / 2,
                    (getWidth() + side) / 2, (getHeight() + side) / 2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(bounds, phase * 360f, 270f, false, paint);
        } else {
            float y = getHeight() / 2f;
            float length = getWidth() / 3f;
            // A bar a third of the width long travels from wholly before the start to wholly past
            // the end: width 300 at phase 0.5 gives start 100 and a bar from 100 to 200; at phase
            // 0 it is clamped to zero length.
            float start = phase * (getWidth() + length) - length;
            canvas.drawLine(Math.max(0, start), y, Math.min(getWidth(), start + length), y, paint);
        }
        if (isShown()) {
            // Redraws only while shown, so a hidden view stops its own loop until something
            // redraws it again.
            postInvalidateOnAnimation();
        }
    }
}
