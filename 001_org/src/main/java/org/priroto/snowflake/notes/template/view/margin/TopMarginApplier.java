package org.priroto.snowflake.notes.template.view.margin;

import android.util.Log;
import android.view.ViewGroup;

import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Takes one vertical margin from the current params and the other from the resolved dimension.
 */
public class TopMarginApplier extends MarginApplier {
    public TopMarginApplier(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    protected int computeTop(ViewGroup.MarginLayoutParams params) {
        return params.topMargin;
    }

    @Override
    protected int computeBottom(ViewGroup.MarginLayoutParams params) {
        // Called later, inside the posted runnable, not during apply().
        Log.d("t13","$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
        return (int)resolveDimension();
    }
}
