package org.priroto.snowflake.notes.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * @param startColor The start color
     * @param endColor The end color
     * @param fraction How far from the start color to the end color, 0 to 1
     */
    public static int blendColors(int startColor, int endColor, float fraction) {
        // Fraction 0 gives startColor and 1 gives endColor; equal colors return endColor unchanged.
        int result = endColor;
        if (startColor != endColor) {
            if (fraction == 0f) {
                result = startColor;
            } else if (fraction != 1f) {
                result = Color.argb(
                        interpolateChannel(Color.alpha(startColor), Color.alpha(endColor), fraction),
                        interpolateChannel(Color.red(startColor), Color.red(endColor), fraction),
                        interpolateChannel(Color.green(startColor), Color.green(endColor), fraction),
                        interpolateChannel(Color.blue(startColor), Color.blue(endColor), fraction));
            }
        }
        return result;
    }

    /**
     * Find the in-between value of two colors, based on the fraction
     * @param from the starting value
     * @param to the ending value
     * @param fraction how far from the starting to the ending value, 0 to 1
     */
    private static int interpolateChannel(int from, int to, float fraction) {
        // Each channel is rounded. For example, 0 to 255 at 0.5 gives round(127.5) = 128. Fraction
        // is not clamped, so values outside 0..1 can push a channel outside 0..255.
        return Math.round(from + (to - from) * fraction);
    }
}
