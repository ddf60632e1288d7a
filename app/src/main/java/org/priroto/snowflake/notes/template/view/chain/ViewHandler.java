/*
 * One step in a chain that acts on a view.
 */
package org.priroto.snowflake.notes.template.view.chain;

import android.view.View;

public interface ViewHandler {

    void apply(View view);
}
