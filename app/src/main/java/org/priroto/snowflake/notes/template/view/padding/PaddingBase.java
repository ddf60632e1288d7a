/*
 * Padding step of the chain: apply lets the delegate act first, then calls the subclass's
 * applyPadding on the same view.
 */
package org.priroto.snowflake.notes.template.view.padding;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public abstract   class PaddingBase extends ViewAttributes {

    public PaddingBase(ViewHandler delegate) {
        super(delegate);
    }

    @Override
    public void apply(View view) {

        super.apply(view);

        applyPadding(view);
    }

    protected abstract void applyPadding(View view);
}
