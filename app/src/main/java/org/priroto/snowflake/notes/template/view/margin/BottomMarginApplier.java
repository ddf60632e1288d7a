package org.priroto.snowflake.notes.template.view.margin;

import android.view.ViewGroup;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Takes the bottom margin from the resolved dimension and keeps the top one of the current params.
 */
public class BottomMarginApplier extends MarginApplier {

    public BottomMarginApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected int computeTop(ViewGroup.MarginLayoutParams params) {
        return params.topMargin;
    }

    @Override
    protected int computeBottom(ViewGroup.MarginLayoutParams params) {
        return (int) resolveDimension();
    }
}
