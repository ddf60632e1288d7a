/*
 * Sizes an image view once to fit its drawable. setImageDrawable records the drawable's intrinsic
 * size, and the first measure pass with a drawable writes a scaled height into the layout params.
 * A flag then stops later passes from resizing.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.dalrira.android.memo.R;

public class AutoScaleImageView extends AppCompatImageView {
    private boolean sized = false;
    private int viewWidth;
    private int imageWidth;
    private int imageHeight;
    private int targetHeight;

    public AutoScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        targetHeight = getResources().getDimensionPixelSize(R.dimen.preview_pic_target_height);
    }

    /**
     * Example: view width 1080, image 540x400 and target 300 give min(2.0, 0.75) = 0.75, so height
     * 300. Unknown sizes, or an image already matching the view width or target height, keep the
     * image height.
     */
    private int computeScaledHeight(int imgWidth, int imgHeight) {
        if (imgWidth <= 0 || imgHeight <= 0 || imgWidth == viewWidth || imgHeight == targetHeight) {
            return imgHeight;
        }
        float scale = Math.min(viewWidth / (float) imgWidth, targetHeight / (float) imgHeight);
        return (int) (imgHeight * scale);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!sized && getDrawable() != null) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            getLayoutParams().height = computeScaledHeight(imageWidth, imageHeight);
            // A height of 0 or less leaves sized false, so the next measure pass tries again.
            if(getLayoutParams().height>0){
                sized = true;
            }
        }
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
    }
}
