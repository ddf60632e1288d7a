/*
 * Handler for the divider attribute in the view-attribute chain. apply first calls the superclass
 * apply, then gives a ListView the drawable TemplateManager returns for this handler's resource
 * id, keeping the list's existing divider height.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;
import android.widget.ListView;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Re-applies a ListView's divider from a themed color or drawable. Other list views have none.
 */
public class DividerAttr extends ViewAttributes {

    public DividerAttr(ViewHandler next) {
        super(next);
    }

    private void applyDivider(View view) {
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            // setDivider resets the height to the drawable's own, so the list's height is put
            // back. A dividerHeight handler may change it after this one.
            int height = listView.getDividerHeight();
            // getResId() is the resource id this handler was made for; TemplateManager resolves it
            // to the Drawable that is set.
            listView.setDivider(TemplateManager.getInstance().getDrawable(getResId()));
            listView.setDividerHeight(height);
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyDivider(view);
    }

}
