/*
 * Base chain step holding the resource id and names for one view attribute. apply runs the
 * delegate first, if there is one, and subclasses add their own work after it.
 */
package org.priroto.snowflake.notes.template.view.chain;

import android.support.annotation.AnyRes;
import android.view.View;

import org.priroto.snowflake.notes.template.manager.TemplateManager;

public class ViewAttributes implements ViewHandler {


    /**
     * Stays 0 until setResId is called.
     */
    @AnyRes
    private int resId;

    private final ViewHandler delegate;
    private String attrName;
    private String entryName;
    private String typeName;


    public ViewAttributes(ViewHandler delegate)
    {
        this.delegate = delegate;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(@AnyRes int resId) {
        this.resId = resId;
    }

    @Override
    public void apply(View view) {
        if(delegate != null){
            delegate.apply(view);
        }
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getTypeName() {

        return this.typeName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Looks the stored id up through TemplateManager, so setResId must come first; callers
     * truncate the float when casting it to int.
     */
    protected float resolveDimension() {
        return TemplateManager.getInstance().getDimension(getResId());
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
