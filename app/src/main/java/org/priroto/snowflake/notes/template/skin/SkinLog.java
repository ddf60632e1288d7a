/*
 * Forwards the skin code's debug, verbose and error messages unchanged to DebugLog at the matching
 * level.
 */
package org.priroto.snowflake.notes.template.skin;

import org.priroto.snowflake.notes.util.DebugLog;

/**
 * The skin code's names for the app logger DebugLog (debug output only when debuggable).
 */
public final class SkinLog {

    private SkinLog() {
    }

    public static void logDebug(String msg) {
        DebugLog.debug(msg);
    }

    public static void logVerbose(String msg) {
        DebugLog.verbose(msg);
    }

    public static void logError(String msg) {
        DebugLog.error(msg);
    }
}
