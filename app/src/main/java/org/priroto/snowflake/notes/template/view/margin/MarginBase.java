/*
 * Margin step of the chain: apply first lets the delegate act on the view, then calls the
 * subclass's applyMargin with the same view.
 */
package org.priroto.snowflake.notes.template.view.margin;

import android.view.View;

import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public abstract class MarginBase extends ViewAttributes {


    public MarginBase(ViewHandler delegate) {
        super(delegate);
    }


    @Override
    public void apply(View view) {

        super.apply(view);

        applyMargin(view);
    }

    protected abstract void applyMargin(View view);
}
