/*
 * Sets a view's bottom padding to the resolved template dimension, truncated to int, while keeping
 * its start, top and end padding.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class BottomPaddingApplier extends PaddingBase {

    public BottomPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected void applyPadding(View view) {


        view.setPaddingRelative(  view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), (int) resolveDimension() );
    }
}
