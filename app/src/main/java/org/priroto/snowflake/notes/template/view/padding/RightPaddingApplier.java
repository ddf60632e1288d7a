/*
 * Sets a view's right padding to the resolved template dimension, truncated to int, and leaves the
 * left, top and bottom padding as they are.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class RightPaddingApplier extends PaddingBase {

    public RightPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected void applyPadding(View view) {


        int right = (int) resolveDimension();

        view.setPadding(view.getPaddingLeft() , view.getPaddingTop(), right, view.getPaddingBottom());
    }
}
