/*
 * Sets a TextView's text color from a template color resource looked up by the stored id; other
 * views are left unchanged.
 */
package org.priroto.snowflake.notes.template.attr;

import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.TextView;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class TextColorAttr extends ViewAttributes {

    public TextColorAttr(ViewHandler next) {
        super(next);
    }

    private void applyTextColor(View view) {
        if (view instanceof TextView) {
            // TemplateManager turns the stored id into a color int; AttrFactory's type check for
            // textColor lists only color.
            @ColorInt
            int textColor = TemplateManager.getInstance().getColor(getResId());
            ((TextView) view).setTextColor(textColor);
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyTextColor(view);
    }

}
