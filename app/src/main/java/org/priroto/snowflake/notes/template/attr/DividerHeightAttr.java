/*
 * Handler for dividerHeight in the view-attribute chain: after the superclass apply it sets a
 * ListView's divider height from resolveDimension(), and other views are untouched.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;
import android.widget.ListView;

import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Re-applies a ListView's divider height from a themed dimension, in pixels.
 */
public class DividerHeightAttr extends ViewAttributes {

    public DividerHeightAttr(ViewHandler next) {
        super(next);
    }

    private void applyDividerHeight(View view) {
        // The cast truncates: 1.5 px becomes 1 px, and anything below 1 becomes 0.
        if (view instanceof ListView) {
            ((ListView) view).setDividerHeight((int) resolveDimension());
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyDividerHeight(view);
    }

}
