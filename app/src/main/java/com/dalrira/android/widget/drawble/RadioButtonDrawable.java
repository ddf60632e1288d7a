/*
 * Draws a round check mark whose look follows an inherited checked progress: the ring is always
 * drawn, its colour blended from uncheckColor toward checkColor, and once progress is above zero
 * the bitmap, or a filled dot, is laid over the ring with its alpha scaled by progress. Each draw
 * then asks for a next frame with that progress.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The mark of a radio button: a ring in the unchecked colour, or, checked, the given bitmap (a dot
 * in the accent colour without one). With animation on, a change of state fades.
 */
public class RadioButtonDrawable extends CompoundDrawableBase {

    private final Context context;
    private final RectF dst = new RectF();
    private Bitmap bitmap;

    public RadioButtonDrawable(Context context) {
        super(context);
        this.context = context;
    }

    public void setDrawableBitmap(int resId) {
        setDrawableBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public void setDrawableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The circle fits the smaller side less one stroke width on each side; e.g. bounds of 48
        // by 40 with strokeWidth 2 give (40 - 4) / 2 = 18.
        float radius = (Math.min(b.width(), b.height()) - strokeWidth * 2) / 2f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float progress = checkedProgress();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(blend(uncheckColor, checkColor, progress));
        canvas.drawCircle(cx, cy, radius, paint);
        if (progress > 0f) {
            // This comes after setColor, which sets alpha as well, so it overrides that alpha;
            // progress 0.5 gives 127.
            paint.setAlpha((int) (255 * progress));
            if (bitmap != null) {
                dst.set(cx - radius, cy - radius, cx + radius, cy + radius);
                canvas.drawBitmap(bitmap, null, dst, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, radius / 2f, paint);
            }
        }
        scheduleNextFrame(progress);
    }
}
