package org.priroto.snowflake.notes.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * @param a The start color
     * @param b The end color
     * @param percent The percent that b is of a
     */
    public static int blendColors(int a, int b, float percent) {
        // Percent 0 gives a and 1 gives b; equal colors return b unchanged.
        int result = b;
        if (a != b) {
            if (percent == 0f) {
                result = a;
            } else if (percent != 1f) {
                result = Color.argb(
                        interpolateChannel(Color.alpha(a), Color.alpha(b), percent),
                        interpolateChannel(Color.red(a), Color.red(b), percent),
                        interpolateChannel(Color.green(a), Color.green(b), percent),
                        interpolateChannel(Color.blue(a), Color.blue(b), percent));
            }
        }
        return result;
    }

    /**
     * Find the in-between value of two colors, based on the percent
     * @param a the starting value
     * @param b the ending value
     * @param percent the percent b is of a
     */
    private static int interpolateChannel(int a, int b, float percent) {
        // Each channel is rounded. For example, 0 to 255 at 0.5 gives round(127.5) = 128. Percent
        // is not clamped, so values outside 0..1 can push a channel outside 0..255.
        return Math.round(a + (b - a) * percent);
    }
}
