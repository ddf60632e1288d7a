/*
 * Gathers the app's logging behind one tag. The debug, verbose and error helpers print only when
 * the debuggable flag is true; that flag is fixed at class load from a system property.
 * errorAlways and logConfiguration print either way. logConfiguration builds a one-line summary of
 * a Configuration and the app's display metrics, turning the screen size and orientation codes
 * into short labels.
 */
package org.priroto.snowflake.notes.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import org.priroto.snowflake.notes.NotesApplication;

public class DebugLog {

    /**
     * Read once when the class loads. Only the exact value "1" turns debug output on, and an unset
     * property counts as "0".
     */
    public static final boolean debuggable = "1".equals(SystemProps.getStringProperty("ro.debuggable", "0")); 

    /**
     * The tag used by every helper except logConfiguration, which logs under its own.
     */
    private static final String TAG = "scala";

    /**
     * Has no effect: the value is neither stored nor logged.
     */
    public static void ignore(Object object) {
        // Do nothing
    }

    /**
     * Logs on every call, under its own tag, even when debuggable is false. The display metrics
     * come from the application resources, not from the configuration passed in.
     */
    public static void logConfiguration(Configuration configuration) {
        // The application context is read on every call, so NotesApplication must already be set
        // up before this runs.
        Resources resources = NotesApplication.getAppContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Get text with information about screen size
        StringBuilder sizeBuilder = new StringBuilder();
        // Masking keeps only the size bits of screenLayout and drops the other layout flags.
        // Values with no case of their own are printed as a raw number.
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeBuilder.append(" smll");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeBuilder.append(" nrml");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeBuilder.append(" lrg");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeBuilder.append(" xlrg");
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                sizeBuilder.append(" ?lsize");
                break;
            default:
                sizeBuilder.append(" layoutSize=").append(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                break;
        }

        // Get text with information about screen orientation
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                sizeBuilder.append(" land");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                sizeBuilder.append(" port");
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                sizeBuilder.append(" ?orien");
                break;
            default:
                sizeBuilder.append(" orien=").append(configuration.orientation);
                break;
        }

        // Log all info at once
        Log.d("t1219", configuration + "  DisplayMetrics -> (w:" + displayMetrics.widthPixels + ", h:" + displayMetrics.heightPixels + ", d:" + displayMetrics.density + ") | " + sizeBuilder);
    }

    /**
     * debug, verbose and error print only when debuggable is set. errorAlways is the exception to
     * that gate.
     */
    public static void debug(String msg) {
        // The flag is final and read once, so changing the property after start does not change
        // these checks.
        if (debuggable)
            Log.d(TAG, msg);
    }

    /**
     * The throwable's stack trace is written into the same log entry as the message.
     */
    public static void debugWithThrowable(String msg, Throwable tr) {
        if (debuggable)
            Log.d(TAG, msg, tr);
    }

    public static void verbose(String msg) {
        if (debuggable)
            Log.v(TAG, msg);
    }

    public static void verboseWithException(String msg, Exception tr) {
        if (debuggable)
            Log.v(TAG, msg, tr);
    }

    public static void error(String msg) {
        if (debuggable)
            Log.e(TAG, msg);
    }

    /**
     * Not gated by debuggable, so this line reaches the log on release builds too.
     */
    public static void errorAlways(String msg) {
        Log.e(TAG, msg);
    }

}
