/*
 * Stand-in for CalligraphyUtils of the modified Calligraphy library (uk.co.chrisjenx.calligraphy),
 * which can't be had. Only the member the app calls.
 */
package uk.co.chrisjenx.calligraphy;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public final class CalligraphyUtils {

    private CalligraphyUtils() {
    }

    /**
     * False when there is no view or no typeface.
     */
    public static boolean applyFontToTextView(TextView textView, Typeface typeface) {
        if (textView == null || typeface == null) {
            return false;
        }
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setTypeface(typeface);
        return true;
    }
}
