/*
 * Sets a view's start padding to the resolved dimension and keeps its end, top and bottom padding
 * as they are.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class StartPaddingApplier extends PaddingBase {

    public StartPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    /**
     * Replaces start padding. In right-to-left layouts that is the right edge.
     */
    @Override
    protected void applyPadding(View view) {


        int start = (int) resolveDimension();
        // End is read relatively, matching setPaddingRelative, so the opposite edge stays put in
        // either layout direction.
        int end = view.getPaddingEnd();


        view.setPaddingRelative(start , view.getPaddingTop(), end, view.getPaddingBottom() );


    }
}
