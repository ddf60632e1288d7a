package org.priroto.snowflake.notes.template.view.margin;

import android.view.ViewGroup;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Takes one vertical margin from the resolved dimension and the other from the current params.
 */
public class BottomMarginApplier extends MarginApplier {

    public BottomMarginApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected int computeTop(ViewGroup.MarginLayoutParams params) {
        return (int) resolveDimension();
    }

    @Override
    protected int computeBottom(ViewGroup.MarginLayoutParams params) {
        return params.bottomMargin;
    }
}
