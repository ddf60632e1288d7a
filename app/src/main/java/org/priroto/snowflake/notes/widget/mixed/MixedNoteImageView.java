package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * ImageView that places its drawable with a matrix built on every frame change, from the view size
 * and the hoped height.
 */
public class MixedNoteImageView extends AppCompatImageView {
    private int hopeHeight;
    private boolean blur;

    public MixedNoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Log.d("t234", "++++ setFrame  " + hopeHeight);

        boolean result = super.setFrame(l, t, r, b);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            int vw = getWidth() - getPaddingStart() - getPaddingEnd();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            // Needs nonzero intrinsic sizes and a hoped height larger than the vertical padding.
            int hh = hopeHeight - getPaddingTop() - getPaddingBottom();
            float s;
            Matrix matrix = new Matrix();
            if (blur) {
                // the blur layer is stretched over the whole view
                matrix.setScale((float) vw / dw, (float) vh / dh);
            } else {
                // fit to the width, or to the hoped height if that is smaller, and center
                s = ((float) vw / dw);
                // Example: vw 1000, dw 500, dh 800, hh 600. Width fit gives s 2, and 1600 > 600,
                // so s becomes 0.75.
                if (dh * s > hh) {
                    s = (float) hh / dh;
                }
                // The vertical scale adds vh / hh, so the fitted image fills the real height when
                // it differs from the hoped one.
                matrix.setScale(s, ((float) vh / hh) * s);
                // Adding 0.5 before the int cast rounds to nearest for non-negative values, e.g.
                // (1000 - 375) * 0.5 + 0.5 gives 313.
                float dx = (int) (((vw - dw * s) * 0.5f + 0.5f));
                float dy =  (int) (((hh - dh * s) * 0.5f * vh / hh + 0.5f));
                matrix.postTranslate(dx, dy);
            }
            setImageMatrix(matrix);
        }
        return result;
    }

    public void setImageHopeH(int hopeH) {
        this.hopeHeight = hopeH;
    }

    public void setIsBlur(boolean blur) {
        this.blur = blur;
    }

}
