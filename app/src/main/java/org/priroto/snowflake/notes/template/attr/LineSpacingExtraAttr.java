/*
 * Sets a TextView's extra line spacing from a template dimension while leaving its multiplier as
 * it is.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;
import android.widget.TextView;

import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class LineSpacingExtraAttr extends ViewAttributes {

    public LineSpacingExtraAttr(ViewHandler next) {
        super(next);
    }

    private void applyLineSpacing(View view) {
        // view 如果也是 TextView 的实例，则继续应用自定义属性
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Passing the current multiplier back keeps setLineSpacing from resetting it;
            // LineSpacingMultiplierAttr does the same for the extra.
            textView.setLineSpacing(resolveDimension(), textView.getLineSpacingMultiplier());
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyLineSpacing(view);
    }

}
