package org.priroto.snowflake.notes.template.skin;

import org.priroto.snowflake.notes.util.DebugLog2;

/**
 * The skin code's names for the app logger DebugLog2 (debug output only when debuggable).
 */
public final class SkinLog {

    private SkinLog() {
    }

    public static void logDebug(String msg) {
        DebugLog2.debug(msg);
    }

    public static void logWarn(String msg) {
        DebugLog2.verbose(msg);
    }

    public static void logError(String msg) {
        DebugLog2.error(msg);
    }
}
