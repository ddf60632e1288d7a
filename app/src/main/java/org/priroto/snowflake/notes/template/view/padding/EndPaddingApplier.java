/*
 * Sets a view's end padding to the resolved dimension and keeps its start, top and bottom padding
 * as they are.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class EndPaddingApplier extends PaddingBase {

    public EndPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    /**
     * Replaces end padding. In right-to-left layouts that is the left edge.
     */
    @Override
    protected void applyPadding(View view) {

        int start = view.getPaddingStart();
        int end = (int) resolveDimension();


        // Start is read with getPaddingStart and not getPaddingLeft, so it matches the relative
        // slot it is written back to.
        view.setPaddingRelative(start , view.getPaddingTop(), end, view.getPaddingBottom() );

    }
}
