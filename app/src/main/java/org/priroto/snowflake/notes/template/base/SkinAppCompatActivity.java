/*
 * Screen base built on NotesBaseActivity that inflates its views through a SkinFactory and
 * re-skins them through TemplateManager. onCreate forces the inflater to accept a new factory,
 * then installs one that forwards every view creation to skinFactory. Views added later by code
 * reach the same factory through dynamicAddView or addSkinnedView. The screen registers with
 * TemplateManager on each resume and unregisters when finishing or destroyed. applySkin only acts
 * while skinEnabled is true.
 */
package org.priroto.snowflake.notes.template.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v4.view.LayoutInflaterFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.priroto.snowflake.notes.template.attr.TemplateItem;
import org.priroto.snowflake.notes.template.core.SkinFactory;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.listener.DynamicViewAdder;
import org.priroto.snowflake.notes.template.listener.Skinnable;
import org.priroto.snowflake.notes.ui.NotesBaseActivity;

public class SkinAppCompatActivity extends NotesBaseActivity implements DynamicViewAdder, Skinnable {


    private SkinFactory skinFactory;
    private boolean skinEnabled = true;

    @NonNull
    @Override
    public String getSkinKey() {
        // Class name and intent hash code form the key
        return this.getClass().getName() + "_" + getIntent().hashCode();
    }


    /**
     * Has the same effect as dynamicAddView and is kept for subclasses; both need onCreate to have
     * created skinFactory first.
     */
    protected void addSkinnedView(View view, List<TemplateItem> templateItems)
    {
        skinFactory.dynamicAddView(this, view, templateItems);
    }


    @Override
    public boolean isSkinEnabled() {
        return skinEnabled;
    }


    @Override
    public void applySkin() {
        if(skinEnabled){
            skinFactory.applySkin();
        }
    }

    @Override
    public void dynamicAddView(View view, List<TemplateItem> templateItems) {

        skinFactory.dynamicAddView(this, view, templateItems);
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LayoutInflater inflater = LayoutInflater.from(this);

        // Clear the inflater's "factory already set" flag so a new factory can be installed
        try {

            // The platform LayoutInflater rejects a second setFactory once this flag is true. If
            // the reflection fails, the error is only printed and the installation below is still
            // tried.
            Field factorySetField = LayoutInflater.class.getDeclaredField("mFactorySet");
            factorySetField.setAccessible(true);
            factorySetField.setBoolean(inflater,false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch ( IllegalAccessException e) {
            e.printStackTrace();
        }finally {


            // Done in finally so skinFactory exists whatever the reflection outcome; the adapter
            // passes parent, name, context and attributes straight to it.
            skinFactory = new SkinFactory();
            LayoutInflaterCompat.setFactory(
                inflater,
                new LayoutInflaterFactory() {
                    @Override
                    public View onCreateView(View parent, String name, Context context, AttributeSet attributeSet) {
                        return skinFactory.onCreateView(parent, name, context, attributeSet);
                    }
                }
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when destroyed without finishing (a configuration change), so no dead screen is
        // re-skinned.
        TemplateManager.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters early when the screen is closing, so it is not re-skinned between pause and
        // destroy.
        if(isFinishing()){
            TemplateManager.getInstance().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including after coming back from another screen.
        TemplateManager.getInstance().register(this);
    }

}
