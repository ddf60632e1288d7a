/*
 * Hooks for the start, release and change of a skin.
 */
package org.priroto.snowflake.notes.template.listener;

public interface SkinCallbacks {

    void onSkinInit();

    void onSkinRelease();

    void onSkinChange();
}
