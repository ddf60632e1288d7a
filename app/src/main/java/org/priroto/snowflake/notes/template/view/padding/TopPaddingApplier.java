/*
 * Sets a view's top padding to the resolved template dimension, truncated to int, using relative
 * padding so the start, end and bottom padding stay unchanged.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class TopPaddingApplier extends PaddingBase {

    public TopPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected void applyPadding(View view) {


        int top = (int) resolveDimension();


        view.setPaddingRelative(  view.getPaddingStart() , top, view.getPaddingEnd(), view.getPaddingBottom() );

    }
}
