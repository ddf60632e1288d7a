/*
 * Emptiness test for lists that counts null as empty.
 */
package org.priroto.snowflake.notes.template.skin;

import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
