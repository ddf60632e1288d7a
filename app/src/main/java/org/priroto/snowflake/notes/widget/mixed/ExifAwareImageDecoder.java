/*
 * Decodes an image for Universal Image Loader while correcting its orientation. decode first reads
 * only the image bounds, then works out a rotation and a horizontal flip from the image's file
 * path. It rewinds the stream with resetStream and decodes a subsampled bitmap.
 * considerExactScaleAndOrientatiton then applies the exact scale, the flip and the rotation in one
 * matrix. calculateScaleFactor supplies the shrink-only scale for that last step. The stream is
 * closed in the finally block whether decoding succeeds or throws.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.util.NoteUtil;

public class ExifAwareImageDecoder extends BaseImageDecoder {

    public ExifAwareImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }
    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        // Stays null when the stream cannot be opened or the second decode fails, so callers get
        // null rather than an exception in those cases.
        Bitmap decodedBitmap = null;
        int rotation = 0;
        boolean flipHorizontal = false;
        InputStream imageStream = getImageStream(imageDecodingInfo);
        if (imageStream == null) {
            L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
            return decodedBitmap;
        }
        try {
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why resetStream is needed before the real decode.
            decodingOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, decodingOptions);
            String imageUri = imageDecodingInfo.getImageUri();
            if (imageDecodingInfo.shouldConsiderExifParams()) {
                // The image URI is resolved to a path through NoteUtil and then URI-decoded, so
                // the extension check and the file access below see plain characters.
                String encodedPath = NoteUtil.getEncodedPath(Uri.parse(imageUri), NotesApplication.getAppContext());
                DebugLog.debug("getExifInfo: "+encodedPath);
                String decodedPath = Uri.decode(encodedPath);
                DebugLog.debug("getExifInfo: "+decodedPath);
                if(!TextUtils.isEmpty(decodedPath)){
                    // 按 . 分割取文件扩展名
                    String[] splitPath = decodedPath.split("\\.");
                    if (splitPath != null && splitPath.length > 0) {
                        String extension = splitPath[splitPath.length - 1];
                        // Only the extensions "jpeg" and "jpg", in any case, read EXIF, which is
                        // the only branch that can set flipHorizontal. Every other extension gets
                        // rotation alone.
                        if (extension != null && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("jpg")) {
                            rotation = NoteUtil.getImageRotation(decodedPath);
                        }else {
                            // jpeg 文件通过 EXIF 信息读取旋转角度和翻转
                            ExifInfo exifInfo = defineExifOrientation(Uri.decode(Uri.fromFile(new File(decodedPath)).toString()));
                            rotation = exifInfo.rotation;
                            flipHorizontal = exifInfo.flipHorizontal;
                        }
                    }
                }
            }
            // The rotation is carried into ImageSize so that the sample size is chosen against the
            // dimensions as they will look after rotating. Universal Image Loader's ImageSize
            // swaps width and height for 90 and 270 degrees.
            ImageSize srcSize = new ImageSize(decodingOptions.outWidth, decodingOptions.outHeight, rotation);

            // resetStream may hand back a different stream, so the variable is reassigned. The
            // finally block then closes whichever stream is current.
            imageStream = resetStream(imageStream, imageDecodingInfo);
            Bitmap subsampledBitmap = BitmapFactory.decodeStream(imageStream, null,
                    prepareDecodingOptions(srcSize, imageDecodingInfo));
            if (subsampledBitmap == null) {
                L.e("Image can't be decoded [%s]", imageDecodingInfo.getImageKey());
            } else {
                decodedBitmap = considerExactScaleAndOrientatiton(subsampledBitmap,
                        imageDecodingInfo, rotation, flipHorizontal);
            }
        } finally {
            IoUtils.closeSilently(imageStream);
        }
        return decodedBitmap;
    }

    /*
     * 只缩小不放大，取宽高缩放比例中较小的一个
     */
    public static float calculateScaleFactor(ImageSize srcSize, ImageSize targetSize) {
        int srcWidth = srcSize.getWidth();
        int srcHeight = srcSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();
        float widthScale = 1f;
        float heightScale = 1f;
        float scale = 1f;
        if (targetWidth < srcWidth || targetHeight < srcHeight) {
            widthScale = targetWidth / (float) srcWidth;
            heightScale = targetHeight / (float) srcHeight;
            if (widthScale > heightScale) {
                scale = heightScale;
            } else {
                scale = widthScale;
            }
        }
        return scale;
    }

    @Override
    protected Bitmap considerExactScaleAndOrientatiton(Bitmap subsampledBitmap, ImageDecodingInfo imageDecodingInfo,
                                                       int rotation, boolean flipHorizontal) {
        Matrix matrix = new Matrix();
        // Scale to exact size if need
        ImageScaleType scaleType = imageDecodingInfo.getImageScaleType();
        if (scaleType == ImageScaleType.EXACTLY || scaleType == ImageScaleType.EXACTLY_STRETCHED) {
            // The size is built from the subsampled bitmap with the rotation, so it is compared
            // with the target in its post-rotation orientation.
            ImageSize srcSize = new ImageSize(subsampledBitmap.getWidth(), subsampledBitmap.getHeight(), rotation);
            float scale = calculateScaleFactor(srcSize, imageDecodingInfo.getTargetSize());
            // A scale of exactly 1 leaves the matrix untouched, so without a flip or rotation the
            // matrix stays identity.
            if (Float.compare(scale, 1.0f) != 0) {
                matrix.setScale(scale, scale);
                if (loggingEnabled) {
                    L.d("Scale subsampled image (%1$s) to %2$s (scale = %3$.5f) [%4$s]", srcSize,
                            srcSize.scale(scale), scale, imageDecodingInfo.getImageKey());
                }
            }
        }
        // Flip bitmap if need
        if (flipHorizontal) {
            // postScale runs after setScale, so the order is exact scale, then mirror, then
            // rotate. The mirror is applied in the unrotated orientation.
            matrix.postScale(-1, 1);
            if (loggingEnabled) L.d("Flip image horizontally [%s]", imageDecodingInfo.getImageKey());
        }
        // Rotate bitmap if need
        if (rotation != 0) {
            matrix.postRotate(rotation);
            if (loggingEnabled) L.d("Rotate image on %1$d\u00b0 [%2$s]", rotation, imageDecodingInfo.getImageKey());
        }

        // Bitmap.createBitmap can return the source object itself. The identity check below
        // prevents recycling the bitmap that is about to be returned.
        Bitmap finalBitmap = Bitmap.createBitmap(subsampledBitmap, 0, 0, subsampledBitmap.getWidth(),
                subsampledBitmap.getHeight(), matrix, true);
        if (finalBitmap != subsampledBitmap) {
            subsampledBitmap.recycle();
        }
        return finalBitmap;
    }
}
