/*
 * Sets a view's left padding to the resolved template dimension, truncated to int (12.9 becomes
 * 12), and keeps the top, right and bottom padding.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class LeftPaddingApplier  extends PaddingBase{

    public LeftPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected void applyPadding(View view) {

        int left = (int) resolveDimension();
        int right = view.getPaddingRight();


        view.setPadding( left  , view.getPaddingTop(), right, view.getPaddingBottom());

    }
}
