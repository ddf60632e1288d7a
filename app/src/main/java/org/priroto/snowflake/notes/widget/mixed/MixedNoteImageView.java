package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

/**
 * ImageView that places its drawable with a matrix built on every frame change, from the view size
 * and the target height.
 */
public class MixedNoteImageView extends AppCompatImageView {
    private int targetHeight;
    private boolean blur;

    public MixedNoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Log.d("t234", "++++ setFrame  " + targetHeight);

        boolean result = super.setFrame(l, t, r, b);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            int vw = getWidth() - getPaddingStart() - getPaddingEnd();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            // Needs nonzero intrinsic sizes and a target height larger than the vertical padding.
            int targetContentHeight = targetHeight - getPaddingTop() - getPaddingBottom();
            float scale;
            Matrix matrix = new Matrix();
            if (blur) {
                // the blur layer is stretched over the whole view
                matrix.setScale((float) vw / dw, (float) vh / dh);
            } else {
                // fit to the width, or to the target height if that is smaller, and center
                scale = ((float) vw / dw);
                // Example: vw 1000, dw 500, dh 800, targetContentHeight 600. Width fit gives scale
                // 2, and 1600 > 600, so scale becomes 0.75.
                if (dh * scale > targetContentHeight) {
                    scale = (float) targetContentHeight / dh;
                }
                // The vertical scale adds vh / targetContentHeight, so the fitted image fills the
                // real height when it differs from the target one.
                matrix.setScale(scale, ((float) vh / targetContentHeight) * scale);
                // Adding 0.5 before the int cast rounds to nearest for non-negative values, e.g.
                // (1000 - 375) * 0.5 + 0.5 gives 313.
                float dx = (int) (((vw - dw * scale) * 0.5f + 0.5f));
                float dy =  (int) (((targetContentHeight - dh * scale) * 0.5f * vh / targetContentHeight + 0.5f));
                matrix.postTranslate(dx, dy);
            }
            setImageMatrix(matrix);
        }
        return result;
    }

    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

}
