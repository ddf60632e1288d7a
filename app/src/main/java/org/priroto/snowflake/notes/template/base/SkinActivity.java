/*
 * Base screen that routes its layout inflation through a new SkinFactory and keeps itself in
 * TemplateManager's registry while it is alive. It registers on every resume and unregisters on
 * destroy. Because it is abstract, subclasses must supply the Skinnable and DynamicViewAdder
 * methods.
 */
package org.priroto.snowflake.notes.template.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import org.priroto.snowflake.notes.template.core.SkinFactory;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.listener.DynamicViewAdder;
import org.priroto.snowflake.notes.template.listener.Skinnable;

public abstract class SkinActivity extends Activity implements DynamicViewAdder, Skinnable {


    private SkinFactory skinFactory;

    private boolean skinEnabled = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinFactory = new SkinFactory();

        // Installed in onCreate right after super, so only views inflated afterwards, such as by
        // setContentView, pass through the factory.
        getLayoutInflater().setFactory(skinFactory);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TemplateManager.getInstance().unregister(this);

        skinFactory.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TemplateManager.getInstance().register(this);
    }

}
