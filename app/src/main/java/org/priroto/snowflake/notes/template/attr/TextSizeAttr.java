/*
 * Sets a TextView's text size from a template dimension; other views are left unchanged.
 */
package org.priroto.snowflake.notes.template.attr;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class TextSizeAttr extends ViewAttributes {

    public TextSizeAttr(ViewHandler next) {
        super(next);
    }

    private void applyTextSize(View view) {
        // The unit is COMPLEX_UNIT_PX, so the value from resolveDimension is used as pixels rather
        // than scaled as sp, the default unit of setTextSize(float).
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, resolveDimension());
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyTextSize(view);
    }

}
