/*
 * Builds the list of templates to choose from: the built-in default first, then one model for each
 * .template package in the private template directory. loadTemplates first asks
 * TemplateFileManager to refresh that directory from the assets when needed. It then parses each
 * file as a package and reads its preview, description and tint through a Resources object built
 * over that file. Each accepted model goes to the callback as soon as it is built, and into the
 * returned list. loadInBackground simply returns that list.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.priroto.snowflake.notes.template.skin.SkinLog;

public class TemplateLoader extends TemplateAsyncLoader {

    /**
     * Held weakly so a pending load does not keep the context alive; once the context is cleared,
     * the remaining files yield no model.
     */
    private final WeakReference<Context> contextRef;
    private final LoadCallback callback;

    public TemplateLoader(Context context, LoadCallback callback) {
        super(context);
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }


    private TemplateModel loadTemplate(Context context, File template) {
        PackageManager pm = context.getPackageManager();


        String path = template.getAbsolutePath();
        // Parses the file as an application package archive. The package name it yields scopes the
        // resource lookups below.
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        // A .template file that is not a package is left out of the list.
        if (info == null) {
            SkinLog.logError("Not a template package -> " + path);
            return null;
        }

        //将文件放在这个文件路径下
        AssetManager assetManager = null;
        try {
            // Creates a fresh AssetManager and, through the reflected addAssetPath method, points
            // it at the template file so the resources packaged in it can be read.
            assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            addAssetPath.invoke(assetManager, path);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        //先获取Resources实例
        Resources appResources = context.getResources();
        // Reusing the app's display metrics and configuration makes the lookups pick the
        // template's resource variants for the current screen and locale.
        Resources templateResources = new Resources(assetManager, appResources.getDisplayMetrics(), appResources.getConfiguration());
        final String packageName = info.packageName;

        int resourceId = 0;
        Bitmap previewBitmap = null;
        String categoryDescription = "";
        @ColorInt int tintColor = Color.TRANSPARENT;
        // Lookups run in the order preview, description, tint. A missing resource ends the block
        // and leaves the later values at their defaults. The model setters reject a null preview
        // and the empty description, so such a template is left out of the list below.
        try {
            // getIdentifier returns 0 for a name that is absent; looking up id 0 with getString or
            // getColor throws NotFoundException.
            resourceId = templateResources.getIdentifier("template_preview", "drawable", packageName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes to ARGB_8888 so the preview keeps full color and alpha.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            previewBitmap = BitmapFactory.decodeResource(templateResources, resourceId, options);

            resourceId = templateResources.getIdentifier("template_description", "string", packageName);
            categoryDescription = templateResources.getString(resourceId);

            resourceId = templateResources.getIdentifier("template_tint", "color", packageName);
            tintColor = templateResources.getColor(resourceId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            SkinLog.logError(e.getMessage());
        }
        if (previewBitmap == null || TextUtils.isEmpty(categoryDescription)) {
            SkinLog.logError("Template lacks its preview or description -> " + path);
            return null;
        }

        TemplateModel model = new TemplateModel();
        model.setResFilePath(path);
        model.setPackageInfo(info);
        model.setPreviewBitmap(previewBitmap);
        model.setCategoryDescription(categoryDescription);
        model.setTintColor(tintColor);
        model.setBeingUsed(false);
        return model;
    }


    /**
     * The callback receives each model before it is added to the list, on the same thread as
     * loadTemplates. A null list still notifies the callback.
     */
    private void addResult(Collection<TemplateModel> results, TemplateModel model) {

        if(callback != null){
            callback.onLoaded(model);
        }
        if(results != null) {
            results.add(model);
        }
    }

    public List<TemplateModel> loadTemplates(){
        ArrayList<TemplateModel> result = new ArrayList<>();

        // The default model is added first and without condition, so a returned list is never
        // empty.
        addResult(result,TemplateModel.createDefault());

        TemplateFileManager fileManager = TemplateFileManager.getInstance();
        // Copies the assets only when the directory disagrees with them or no copy has succeeded
        // in this process. A failed copy still lets the loop below read whatever files exist.
        if(!fileManager.isUpToDate()){
            fileManager.copyAssetTemplates();
        }

        //获取模板目录
        File dir = new File(fileManager.getTemplateDir());
        File[] templates = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return dir != null && !TextUtils.isEmpty(filename) && filename.endsWith(".template");
            }
        });

        if(templates != null){
            for(File template : templates){
                Context context =contextRef.get();
                // The context is fetched for each file, so one released in the middle of the load
                // stops further models. A null model from an invalid package is skipped.
                TemplateModel model = context != null ? loadTemplate(context,template) : null;
                if(model != null){
                    addResult(result,model);
                }

            }

        }

        return result;
    }

    public interface LoadCallback{
        void onLoaded(TemplateModel model);

    }


    @Override
    public Object loadInBackground() {
        return loadTemplates();
    }
}
