package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class EndPaddingApplier extends PaddingBase {

    public EndPaddingApplier(ViewHandler delegate) {
        super(delegate);
    }

    /**
     * Replaces end padding. In right-to-left layouts that is the left edge, despite the local
     * names.
     */
    @Override
    protected void applyPadding(View view) {

        int left = view.getPaddingStart();
        int right = (int) resolveDimension();


        view.setPaddingRelative(left , view.getPaddingTop(), right, view.getPaddingBottom() );

    }
}
