/*
 * Contract for screens that can be re-skinned and identified by a key.
 */
package org.priroto.snowflake.notes.template.listener;

import android.support.annotation.NonNull;

public interface Skinnable {

    boolean isSkinEnabled();

    void applySkin();

    @NonNull
    String getSkinKey();
}
