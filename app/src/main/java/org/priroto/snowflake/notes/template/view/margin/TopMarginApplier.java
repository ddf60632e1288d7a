package org.priroto.snowflake.notes.template.view.margin;

import android.view.ViewGroup;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Takes the top margin from the resolved dimension and keeps the bottom one of the current params.
 */
public class TopMarginApplier extends MarginApplier {
    public TopMarginApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected int computeTop(ViewGroup.MarginLayoutParams params) {
        // Called later, inside the posted runnable, not during apply().
        return (int)resolveDimension();
    }

    @Override
    protected int computeBottom(ViewGroup.MarginLayoutParams params) {
        return params.bottomMargin;
    }
}
