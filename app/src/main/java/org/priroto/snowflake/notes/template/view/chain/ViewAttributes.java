package org.priroto.snowflake.notes.template.view.chain;

import android.support.annotation.IdRes;
import android.view.View;

import org.priroto.snowflake.notes.template.manager.TemplateManager;

/**
 * Base of the view chain. It runs the delegate first, and subclasses then apply their own
 * attribute.
 */
public class ViewAttributes implements ViewHandler {


    /**
     * Lookup key passed to TemplateManager.getDimension by resolveDimension.
     */
    @IdRes
    private int attrId;

    private final ViewHandler delegate;
    private String prefix;
    private String suffix;
    private String value;


    public ViewAttributes(ViewHandler delegate)
    {
        this.delegate = delegate;
    }

    public int getAttrId() {
        return attrId;
    }

    public void setAttrId(@IdRes int attrId) {
        this.attrId = attrId;
    }

    @Override
    public void apply(View view) {
        if(delegate != null){
            delegate.apply(view);
        }
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getValue() {

        return this.value;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * The float is cast to int by callers, which truncates it: 12.7 becomes 12.
     */
    protected float resolveDimension() {
        return TemplateManager.getInstance().getDimension(getAttrId());
    }

    public void setValue(String value) {
        this.value = value;
    }
}
