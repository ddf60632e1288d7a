/*
 * Pairs one view with the ordered list of handlers that re-skin it. applyAll runs every handler on
 * that view in list order and does nothing when ListUtils reports the list empty; equals and
 * hashCode both depend on the view and the list.
 */
package org.priroto.snowflake.notes.template.attr;

import android.view.View;

import java.util.List;

import org.priroto.snowflake.notes.template.skin.ListUtils;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

public class SkinItem {
    private View view;
    private List<ViewHandler> handlers;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller show up in applyAll.
     */
    public void setAttrList(List<ViewHandler> handlers) {
        this.handlers = handlers;
    }

    public void applyAll() {
        if (ListUtils.isEmpty(handlers)) {
            return;
        }
        for (ViewHandler attr : handlers) {
            attr.apply(view);
        }
    }

    public void traverseAttrs() {
        if (ListUtils.isEmpty(handlers)) {
            return;
        }
        for (ViewHandler attr : handlers) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof SkinItem) {
            SkinItem skinItem = (SkinItem) o;
            // Items are equal only when both the view and the handler list are equal.
            return view.equals(skinItem.view) ? handlers.equals(skinItem.handlers) : false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * view.hashCode() + handlers.hashCode();
    }

    @Override
    public String toString() {
        return "SkinItem [mView=" + view.getClass().getSimpleName() + ", mAttrList=" + handlers + "]";
    }

}
