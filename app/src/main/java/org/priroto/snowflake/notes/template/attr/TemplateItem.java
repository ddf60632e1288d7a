/*
 * Handed in lists to SkinFactory.dynamicAddView, which looks up the id's entry and type names. An
 * id the resources do not know, or a name AttrFactory makes no handler for, is dropped there.
 */
package org.priroto.snowflake.notes.template.attr;

/**
 * One skinnable attribute of a view made in code: the attribute name as AttrFactory knows it
 * ("background", "textColor", ...) and the app's resource id it takes its value from.
 */
public class TemplateItem {

    private final String attrName;
    private final int resId;

    public TemplateItem(String attrName, int resId) {
        this.attrName = attrName;
        this.resId = resId;
    }

    public String getAttrName() {
        return attrName;
    }

    public int getResId() {
        return resId;
    }
}
