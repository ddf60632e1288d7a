/*
 * Makes a cheap blur by drawing the source into a much smaller bitmap, one eighth of its width and
 * about one eighth of the target height, then running Blur.onStackBlur on that copy. enlargeBitmap
 * draws a bitmap back up to a requested size with bitmap filtering on.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

/**
 * 高斯模糊
 */
public class BitmapGaussianBlur {

    /**
     * Divisor for the downscale; a larger value gives a smaller bitmap to blur.
     */
    private final static int SCALE_VALUE = 8;

    /**
     * 缩小图片后进行模糊
     *
     * @param bitmap          原始图
     * @param targetHeight 目标的高度
     * @return 模糊图
     */
    @SuppressWarnings("ConstantConditions")
    public static Bitmap createGaussian(Bitmap bitmap, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Worked example: height 1600 and targetHeight 800 give scale 2, so dstHeight is 1600 /
        // 8 / 2 = 100. That equals targetHeight / 8.
        float scale = (float) height / (float) targetHeight;
        int dstWidth = width / SCALE_VALUE;
        int dstHeight = (int) (height / (float) SCALE_VALUE / scale);
        // Images narrower than 8 pixels give 0 here, and a bitmap with zero width cannot be
        // created, so the full width is kept.
        if (dstWidth == 0)
            dstWidth = width;

        // If targetHeight is 0, the scale is infinite and the quotient truncates to 0, so this
        // case also keeps the source height.
        if (dstHeight == 0)
            dstHeight = height;

        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, dstWidth, dstHeight), paint);

        // Only the small copy is blurred, with the argument 16, and whatever onStackBlur returns
        // goes to the caller.
        return Blur.onStackBlur(scaledBitmap, 16);
    }

    /**
     * 放大图片
     *
     * @param rawBitmap  原始图片
     * @param dstWidth   要放大到的宽度
     * @param dstHeight  要放大到的高度
     * @return 新的图片
     */
    @SuppressWarnings("ConstantConditions")
    public static Bitmap enlargeBitmap(Bitmap rawBitmap, int dstWidth, int dstHeight) {
        int width = rawBitmap.getWidth();
        int height = rawBitmap.getHeight();

        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, so stretching
        // a small image interpolates its pixels.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(rawBitmap, new Rect(0, 0, width, height), new Rect(0, 0, dstWidth, dstHeight), paint);
        return scaledBitmap;
    }
}
