/*
 * Emptiness test for maps that counts null as empty.
 */
package org.priroto.snowflake.notes.template.skin;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
