/*
 * Creates, draws, decodes and saves Android bitmaps. The createBitmap and createBitmapForView
 * methods go through createBitmapWithFallback, which retries after OutOfMemoryError with a cheaper
 * pixel format and then a smaller height. getNinePatchBitmap renders a drawable resource, resolved
 * through the TemplateManager singleton, at an exact size. drawViewToCanvas paints a view onto a
 * caller's bitmap, decodeUri reads an image through the content resolver, and saveBitmapToPath
 * compresses a bitmap to a file and can recycle it afterwards.
 */
package org.priroto.snowflake.notes.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.template.manager.TemplateManager;

public final class BitmapUtils {
    public static Bitmap createBitmap(int width, int height) {
        // Starting at ARGB_8888 lets the fallback walk all three formats before it starts
        // shrinking the height.
        return createBitmapWithFallback(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns null if width or height is not positive, the resource cannot be drawn, or any step
     * throws.
     */
    public static Bitmap getNinePatchBitmap(@DrawableRes int resId, int width, int height) {
        Bitmap bitmap = null;
        Drawable drawable;
        Bitmap decodedBitmap = null;
        Log.d("t1219", "getNinepatchBitmap: x = "+ width+", y = "+height);
        try {
            TemplateManager templateManager = TemplateManager.getInstance();
            Resources resources = templateManager.getResources();
            // The id is first translated by the template manager and decoded from its Resources,
            // so any nine-patch chunk in the image stays attached to the decoded bitmap.
            decodedBitmap = BitmapFactory.decodeResource(resources, templateManager.getResourceId(resId, "drawable"));
            if (decodedBitmap != null) {
                byte[] chunk = decodedBitmap.getNinePatchChunk();
                // A chunk is present only when the image carries nine-patch data; then its stretch
                // regions are honoured, otherwise the whole image is scaled.
                if (chunk != null) {
                    drawable = new NinePatchDrawable(resources, decodedBitmap, chunk, new Rect(), null);
                } else {
                    drawable = new BitmapDrawable(resources, decodedBitmap);
                }
            } else {
                // BitmapFactory returns null for resources it cannot decode as an image, so those
                // go through getDrawable with the untranslated id.
                drawable = templateManager.getDrawable(resId);
            }
            if (drawable != null) {
                // The drawable is stretched to fill the whole width by height target.
                drawable.setBounds(0, 0, width, height);
                // There is no fallback here, and OutOfMemoryError is an Error, not an Exception,
                // so it passes the catch below.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The decoded source is only read while drawing, and the result lives in its own
            // bitmap, so the source is recycled on every path.
            if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                decodedBitmap.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Each OutOfMemoryError moves ARGB_8888 to ARGB_4444, then RGB_565, then keeps halving the
     * height at RGB_565. For a 1000 by 800 request, the steps are 8888, 4444, 565 at 800, and 565
     * at 400. A format without a case is retried unchanged. The result can be shorter than
     * requested, so callers should read its real height.
     */
    public static Bitmap createBitmapWithFallback(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            switch (config) {
                case ARGB_8888:
                    config = Bitmap.Config.ARGB_4444;
                    break;
                case ARGB_4444:
                    config = Bitmap.Config.RGB_565;
                    break;
                case RGB_565:
                    height /= 2;
                    break;
            }
            bitmap = createBitmapWithFallback(width, height, config);
        }
        return bitmap;
    }

    public static Bitmap decodeUri(Uri uri) {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            try {
                inputStream = NotesApplication.getAppContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
            return bitmap;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
    }

    public static Bitmap createBitmapForView(View view) {
        // Before layout both sizes are 0, and Bitmap.createBitmap rejects non-positive sizes with
        // an exception that the fallback does not catch.
        return createBitmap(view.getWidth(), view.getHeight());
    }

    /**
     * The returned canvas draws into the given bitmap. A missing background is filled with opaque
     * white.
     */
    public static Canvas drawViewToCanvas(View view, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            // The white fill gives views without a background an opaque base in the bitmap.
            canvas.drawColor(Color.WHITE);
        }
        // The save and restore around the view's draw leave the canvas state as it was, so callers
        // can keep drawing on the returned canvas.
        canvas.save();
        view.draw(canvas);
        canvas.restore();
        return canvas;
    }

    public static void saveBitmapToFile(Bitmap bitmap, File target, boolean recycle) {
        // PNG is lossless, and Android ignores the quality value of 100 for that format.
        saveBitmapToPath(bitmap, target.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100, recycle);
    }

    public static void saveBitmapToPath(Bitmap bitmap, String path, Bitmap.CompressFormat compressFormat, int quality, boolean recycle) {
        // A null bitmap or an empty path returns without writing anything.
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            OutputStream os = null;
            try {
                try {
                    // The file is created or truncated. A missing parent directory raises
                    // FileNotFoundException, which is handled by the IOException branch below.
                    os = new FileOutputStream(path);
                    bitmap.compress(compressFormat, quality, os);
                    os.flush();
                    FileCopier.closeQuietly(os);
                    // Recycling happens on success, on IOException and on any other throwable, so
                    // a bitmap passed with recycle true must not be used afterwards.
                    if (recycle && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    System.gc();
                } catch (IOException e) {
                    e.printStackTrace();
                    FileCopier.closeQuietly(os);
                    if (recycle && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    System.gc();
                }
            } catch (Throwable th) {
                FileCopier.closeQuietly(os);
                if (recycle && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                System.gc();
                throw th;
            }
        }
    }
}
