package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class StartPaddingApplier extends PaddingBase {

    public StartPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    /**
     * Replaces start padding. In right-to-left layouts that is the right edge, despite the local
     * names.
     */
    @Override
    protected void applyPadding(View view) {


        int left = (int) resolveDimension();
        int right = view.getPaddingEnd();


        view.setPaddingRelative(left , view.getPaddingTop(), right, view.getPaddingBottom() );


    }
}
