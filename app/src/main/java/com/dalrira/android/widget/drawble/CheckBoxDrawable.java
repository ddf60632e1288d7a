/*
 * Paints the box on every draw from the fade progress given by CompoundDrawableBase, and asks for
 * the next frame while a fade is under way, so a change of state animates without an animator.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The box of a check box: an outline in the unchecked colour, or filled with the accent colour and
 * a white tick when checked. With animation on, a change of state fades over ANIM_DURATION.
 */
public class CheckBoxDrawable extends CompoundDrawableBase {

    private final Path tick = new Path();
    private final RectF box = new RectF();

    public CheckBoxDrawable(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = strokeWidth;
        // The box is inset by one stroke on each side: 48 px bounds with a 4 px stroke give a 40
        // px box, centred.
        float side = Math.min(b.width(), b.height()) - stroke * 2;
        box.set(b.exactCenterX() - side / 2, b.exactCenterY() - side / 2,
                b.exactCenterX() + side / 2, b.exactCenterY() + side / 2);
        float progress = checkedProgress();
        float radius = stroke;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // The outline shifts colour with progress, so it is fully accent once checked.
        paint.setColor(blend(uncheckColor, checkColor, progress));
        canvas.drawRoundRect(box, radius, radius, paint);
        if (progress > 0f) {
            paint.setStyle(Paint.Style.FILL);
            // Fill and tick fade in by alpha, set after the colour because setColor also sets
            // alpha.
            paint.setAlpha((int) (255 * progress));
            canvas.drawRoundRect(box, radius, radius, paint);

            tick.reset();
            // Tick points are fractions of the box side, so the tick scales with the drawable.
            tick.moveTo(box.left + side * 0.22f, box.top + side * 0.52f);
            tick.lineTo(box.left + side * 0.42f, box.top + side * 0.72f);
            tick.lineTo(box.left + side * 0.78f, box.top + side * 0.32f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setAlpha((int) (255 * progress));
            canvas.drawPath(tick, paint);
        }
        scheduleNextFrame(progress);
    }
}
