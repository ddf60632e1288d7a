/*
 * Blurs a bitmap with a stack blur done as two separable passes. onStackBlur copies the pixels
 * into one array, runs blurLine over each row and then over each column through two shared
 * buffers, and writes the array back. blurLine keeps running weighted sums, so each output pixel
 * costs the same few steps whatever the radius.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

/**
 * 模糊
 */
public class Blur {

    /**
     * Stack blur: a horizontal then a vertical pass of a moving weighted sum, where a pixel at
     * distance d from the centre weighs radius + 1 - d. Edge pixels are repeated past the border.
     * A mutable bitmap is blurred in place; otherwise a mutable copy is. Alpha is kept.
     *
     * @param bitmap the picture
     * @param radius blur radius in pixels; below 1 the picture is returned as it is
     * @return the blurred picture
     */
    public static Bitmap onStackBlur(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return bitmap;
        }
        // Bitmap.setPixels needs a mutable bitmap, hence the copy; an immutable input stays
        // untouched and the copy is returned.
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        // These are sized to the longer side so that the row pass and the column pass can share
        // the two buffers.
        int[] line = new int[Math.max(w, h)];
        int[] out = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                line[x] = pixels[y * w + x];
            }
            blurLine(line, out, w, radius);
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = out[x];
            }
        }
        // The column pass reads what the row pass wrote back, which makes the blur
        // two-dimensional.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                line[y] = pixels[y * w + x];
            }
            blurLine(line, out, h, radius);
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = out[y];
            }
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * One pass over n pixels. The stack sums are kept as two halves: in (pixels right of the
     * centre, rising weights) and out (the centre and left of it, falling weights), so each step
     * costs the same whatever the radius.
     */
    private static void blurLine(int[] src, int[] dst, int n, int radius) {
        // This is the sum of all weights: radius 2 gives 1+2+3+2+1 = 9 = 3 × 3. The long sums hold
        // up to 255 × div, which would pass the int range once radius + 1 reaches about 2900.
        int div = (radius + 1) * (radius + 1);
        // sums per channel: total weighted sum, left half (out) and right half (in)
        long sumR = 0, sumG = 0, sumB = 0;
        long outR = 0, outG = 0, outB = 0;
        long inR = 0, inG = 0, inB = 0;
        // The first window is centred on pixel 0, and clamp repeats pixel 0 for negative indices,
        // so with radius 2 pixel 0 counts three times, with weights 1, 2 and 3.
        for (int i = -radius; i <= radius; i++) {
            int p = src[clamp(i, n)];
            int weight = radius + 1 - Math.abs(i);
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            sumR += r * weight;
            sumG += g * weight;
            sumB += b * weight;
            // The centre is counted in out, so out holds radius + 1 pixels and in holds radius.
            if (i <= 0) {
                outR += r;
                outG += g;
                outB += b;
            } else {
                inR += r;
                inG += g;
                inB += b;
            }
        }
        for (int x = 0; x < n; x++) {
            // Alpha is copied from the source. The division truncates, and since each channel is a
            // weighted average it stays within 0 to 255.
            dst[x] = (src[x] & 0xff000000)
                    | ((int) (sumR / div) << 16) | ((int) (sumG / div) << 8) | (int) (sumB / div);
            // Moving one step right: every pixel of the left half loses one weight, every pixel
            // of the right half and the one entering gain one.
            sumR -= outR;
            sumG -= outG;
            sumB -= outB;
            // The leftmost pixel, x - radius, had weight 1 and dropped to 0 in the step above, so
            // it leaves out.
            int leaving = src[clamp(x - radius, n)];
            outR -= (leaving >> 16) & 0xff;
            outG -= (leaving >> 8) & 0xff;
            outB -= leaving & 0xff;
            // Pixel x + radius + 1 joins in with weight 1; on the last steps clamp repeats pixel n
            // - 1.
            int entering = src[clamp(x + radius + 1, n)];
            inR += (entering >> 16) & 0xff;
            inG += (entering >> 8) & 0xff;
            inB += entering & 0xff;
            sumR += inR;
            sumG += inG;
            sumB += inB;
            // The pixel right of the centre becomes the new centre: it moves from in to out.
            int centre = src[clamp(x + 1, n)];
            int cr = (centre >> 16) & 0xff;
            int cg = (centre >> 8) & 0xff;
            int cb = centre & 0xff;
            outR += cr;
            outG += cg;
            outB += cb;
            inR -= cr;
            inG -= cg;
            inB -= cb;
        }
    }

    /**
     * Repeats the edge pixel for indices outside 0 to n - 1; n must be at least 1.
     */
    private static int clamp(int i, int n) {
        return i < 0 ? 0 : (i >= n ? n - 1 : i);
    }
}
