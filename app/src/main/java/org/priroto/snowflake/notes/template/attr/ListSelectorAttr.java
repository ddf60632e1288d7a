/*
 * Handler for listSelector in the view-attribute chain: after the superclass apply, it sets the
 * drawable TemplateManager returns for getResId() as the selector.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;
import android.widget.AbsListView;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

/**
 * Re-applies a list's selector from a themed color or drawable.
 */
public class ListSelectorAttr extends ViewAttributes {

    public ListSelectorAttr(ViewHandler next) {
        super(next);
    }

    private void applySelector(View view) {
        // AbsListView takes in GridView as well as ListView, unlike the divider handlers, which
        // touch only ListView.
        if (view instanceof AbsListView) {
            ((AbsListView) view).setSelector(TemplateManager.getInstance().getDrawable(getResId()));
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applySelector(view);
    }

}
