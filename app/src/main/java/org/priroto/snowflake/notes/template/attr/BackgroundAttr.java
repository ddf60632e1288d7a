/*
 * Sets a view's background from the template resources, as a plain color or as a drawable
 * depending on the stored resource type.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Re-applies a themed background. It reads the resource type name from getTypeName() and the
 * resource id from getResId().
 */
public class BackgroundAttr extends ViewAttributes {

    public BackgroundAttr(ViewHandler next) {
        super(next);
    }

    private void applyBackground(View view) {
        String typeName = getTypeName();
        int resId = getResId();

        // Any type other than color or drawable leaves the background unchanged; AttrFactory's
        // type check lists only these two.
        if ("color".equals(typeName)) {
            // 如果是color类型，直接把color作用到View上
            view.setBackgroundColor(TemplateManager.getInstance().getColor(resId));

        } else if ("drawable".equals(typeName)) {
            // setBackground replaces the whole drawable, so any earlier background, including a
            // color set here before, is dropped.
            view.setBackground(TemplateManager.getInstance().getDrawable(resId));

        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyBackground(view);
    }

}
