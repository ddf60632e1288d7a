/*
 * Base chain step that turns a template string of '|'-separated flag names into one int by OR-ing
 * the values a subclass maps them to. The string comes from TemplateManager.getString, using the
 * id given to setStringResId. apply only forwards to the delegate, so using resolveFlags is left
 * to subclasses.
 */
package org.priroto.snowflake.notes.template.view.chain;

import android.text.TextUtils;
import android.view.View;

import java.util.Map;

import org.priroto.snowflake.notes.template.skin.MapUtils;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.template.manager.TemplateManager;

public abstract class FlagHandler implements ViewHandler {

    private final ViewHandler delegate;
    private int stringResId;

    public FlagHandler(ViewHandler delegate)
    {
        this.delegate = delegate;
    }

    protected abstract Map<String, Integer> getFlagMap();

    public void setStringResId(int stringResId){
        this.stringResId = stringResId;
    }

    @Override
    public void apply(View view) {
        if(delegate != null){
            delegate.apply(view);
        }
    }

    public int getStringResId() {
        return stringResId;
    }

    protected int resolveFlags() {
        Map<String, Integer> flagMap = getFlagMap();


        String phantomString = getPhantomString();

        // An empty map or a null or empty string throws, so setStringResId must be called first
        // with an id that yields text.
        if(MapUtils.isEmpty(flagMap) || TextUtils.isEmpty(phantomString)){
            throw new IllegalArgumentException("Phantom args EMPTY");
        }

        SkinLog.logDebug("PhantomString -> " + phantomString);

        // Names are separated by '|' and OR-ed together
        String[] names = phantomString.split("\\|");

        int flags = 0;

        // Example: with map {bold=1, italic=2}, the string "bold|italic" gives 1 | 2 = 3. Any name
        // the map lacks throws, for instance "bold|under" when under is not a key.
        for (String name : names) {
            Integer flag = flagMap.get(name);
            if (flag == null) {
                throw new IllegalArgumentException("Unexpected flag value: NULL" + this);
            }
            flags |= flag;
        }

        return flags;
    }

    /**
     * The value given to setStringResId is used as the lookup key for TemplateManager.getString.
     */
    protected String getPhantomString() {
        return TemplateManager.getInstance().getString(getStringResId());
    }

}
