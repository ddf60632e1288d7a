/*
 * Keeps one process-wide template state: the loaded package, the app's fallback resources, the
 * registered screens and the template each skin key wears. Each lookup reads the volatile template
 * field once into a local, so one call always resolves against a single Template even if
 * loadTemplate swaps it meanwhile. loadTemplate opens a package through openTemplate, records the
 * result against the foreground key and re-skins the registered Skinnables on the main thread.
 * register and unregister keep keyPaths matched to the live screens, so a screen returning with a
 * key that wore another template reloads that template first.
 */
package org.priroto.snowflake.notes.template.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.priroto.snowflake.notes.NotesApplication;
import org.priroto.snowflake.notes.template.listener.Skinnable;
import org.priroto.snowflake.notes.template.skin.SkinLog;

/**
 * Serves the app's resources through the active template. Callers pass the app's resource id; the
 * entry name of that id is looked up in the template package (a *.template APK opened with
 * AssetManager.addAssetPath), and the app's own value is used when the template lacks the name or
 * no template is active. Until init has run, every lookup answers from the app's resources.
 */
public final class TemplateManager {

    /**
     * One loaded template package. Swapped as a whole, so a lookup never mixes two templates.
     */
    private static final class Template {
        /**
         * Compared by loadTemplate to tell whether a request changes anything, and stored per key
         * in keyPaths.
         */
        final String path;
        /**
         * Taken from the archive's manifest; getIdentifier needs it because entry names are
         * resolved in the template's own package, not the app's.
         */
        final String packageName;
        /**
         * Built over a fresh AssetManager given the template APK, with the app's display metrics
         * and configuration, so qualifiers such as density pick variants the same way the app's
         * resources do.
         */
        final Resources resources;

        Template(String path, String packageName, Resources resources) {
            this.path = path;
            this.packageName = packageName;
            this.resources = resources;
        }
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization makes that happen once across threads.
     */
    private static class SingletonHolder {
        private static final TemplateManager instance = new TemplateManager();
    }

    /**
     * Volatile so the value init writes on the background thread is seen by UI-thread lookups;
     * while it is null, getAppResources falls back to the application context.
     */
    private volatile Resources appResources;
    /**
     * Null while the default template (the app's own values) is active.
     */
    private volatile Template template;

    /**
     * Copy-on-write, so notifySkinChanged iterates a snapshot while register or unregister change
     * the list.
     */
    private final List<Skinnable> skinnables = new CopyOnWriteArrayList<>();
    /**
     * The template path ("" for the default) each skin key wears, and the key that came to the
     * foreground last. A screen that shares a key (the preview of an editor) wears its template.
     */
    private final Map<String, String> keyPaths = new ConcurrentHashMap<>();
    /**
     * loadTemplate records the new active path under this key; unregister clears it when that
     * key's screen leaves.
     */
    private volatile String foregroundKey;

    private TemplateManager() {
    }

    public static TemplateManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Runs on a background thread at start-up (NotesApplication).
     */
    public void init(Context context) {
        appResources = context.getApplicationContext().getResources();
    }

    public boolean isInitialized() {
        return appResources != null;
    }

    /**
     * Makes the template at path the active one and re-skins every registered screen; the active
     * one again changes nothing. A null or empty path, or a file that is not a template package,
     * puts the default template back; the latter returns false.
     */
    public boolean loadTemplate(String path) {
        // A null path counts as the default's "", so asking again for the active template, or for
        // null while the default is active, returns at once without re-skinning.
        if (getTemplatePath().equals(path == null ? "" : path)) {
            return true;
        }
        // Example: path "" skips openTemplate and leaves loaded null, making the default active; a
        // file that fails to open also gives null, so the default becomes active then too.
        Template loaded = TextUtils.isEmpty(path) ? null : openTemplate(path);
        template = loaded;
        String key = foregroundKey;
        if (key != null) {
            // Stores the path now really active, not the one asked for: after a failed load the
            // key records "", so its screen does not try the broken file again on its next
            // register.
            keyPaths.put(key, getTemplatePath());
        }
        notifySkinChanged();
        // False only when a non-empty path failed to open; a deliberate switch to the default
        // counts as success.
        return loaded != null || TextUtils.isEmpty(path);
    }

    /**
     * The path of the active template, "" for the default one (the value TemplateModel gives the
     * built-in template).
     */
    public String getTemplatePath() {
        Template t = template;
        return t != null ? t.path : "";
    }

    public boolean isTemplateShowing() {
        return template != null;
    }

    private Template openTemplate(String path) {
        Context context = NotesApplication.getAppContext();
        // Reading the manifest first rejects files that are not APKs before any reflection runs,
        // and yields the package name the lookups need.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (info == null) {
            SkinLog.logError("Not a template package -> " + path);
            return null;
        }
        try {
            // AssetManager's constructor and addAssetPath are not public SDK API, so both are
            // reached by reflection; addAssetPath answers a cookie, 0 meaning the path was not
            // added.
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            if ((Integer) addAssetPath.invoke(assetManager, path) == 0) {
                SkinLog.logError("addAssetPath failed -> " + path);
                return null;
            }
            Resources app = getAppResources();
            // Metrics and configuration are those of the app at load time.
            Resources resources = new Resources(assetManager, app.getDisplayMetrics(), app.getConfiguration());
            return new Template(path, info.packageName, resources);
        } catch (Exception e) {
            // Any reflection or construction failure ends as null, which loadTemplate treats like
            // a file that is not a template.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Re-skins on the main thread, whatever thread changed the template.
     */
    private void notifySkinChanged() {
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                for (Skinnable skinnable : skinnables) {
                    // A screen whose skin is disabled stays registered but keeps its current look.
                    if (skinnable.isSkinEnabled()) {
                        skinnable.applySkin();
                    }
                }
            }
        };
        // On the main thread the re-skin finishes before loadTemplate returns; from another thread
        // it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(apply);
        }
    }

    /**
     * Called as a screen comes to the foreground: it wears the template of its key, or, for a new
     * key, the active one (also on views it made before the template was loaded).
     */
    public void register(Skinnable skinnable) {
        // Registering twice adds nothing, and only a first registration gets the direct applySkin
        // below.
        boolean added = !skinnables.contains(skinnable);
        if (added) {
            skinnables.add(skinnable);
        }
        String key = skinnable.getSkinKey();
        foregroundKey = key;
        String path = keyPaths.get(key);
        if (path == null) {
            // A new key adopts whatever template is active now.
            keyPaths.put(key, getTemplatePath());
        } else if (!path.equals(getTemplatePath())) {
            // Example: key A stored "/x.template" while "" is active; loadTemplate re-skins every
            // registered screen, this one included, and records the result under A, so the direct
            // applySkin below is skipped.
            loadTemplate(path);
            return;
        }
        // When the key already matches the active template, a screen registered before already
        // wears it, so only a newly added one is skinned here.
        if (added && skinnable.isSkinEnabled()) {
            skinnable.applySkin();
        }
    }

    public void unregister(Skinnable skinnable) {
        skinnables.remove(skinnable);
        String key = skinnable.getSkinKey();
        // Only the foreground key is cleared, so a template loaded after this screen leaves is not
        // recorded against its key.
        if (key.equals(foregroundKey)) {
            foregroundKey = null;
        }
        // Another live screen with the same key keeps the key's entry; only the last one out
        // removes it.
        for (Skinnable other : skinnables) {
            if (key.equals(other.getSkinKey())) {
                return;
            }
        }
        keyPaths.remove(key);
    }

    private Resources getAppResources() {
        Resources resources = appResources;
        return resources != null ? resources : NotesApplication.getAppContext().getResources();
    }

    /**
     * The id in the template of the entry that appId names in the app, 0 when there is none.
     */
    private static int findInTemplate(Template t, Resources app, int appId, String type) {
        // A null template means the default is active and appId 0 names no resource; both answer 0
        // so callers fall back to the app's id.
        if (t == null || appId == 0) {
            return 0;
        }
        try {
            // Example: an app id whose entry is color/primary gives the name "primary"; with type
            // null the app's type name "color" is used, and the template's id for color/primary in
            // its package comes back, or 0 if it has none.
            String name = app.getResourceEntryName(appId);
            return t.resources.getIdentifier(name, type != null ? type : app.getResourceTypeName(appId), t.packageName);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /**
     * The template's resources while one is active, else the app's.
     */
    public Resources getResources() {
        Template t = template;
        return t != null ? t.resources : getAppResources();
    }

    /**
     * The id to read from getResources(): the template's id for the entry, else the app's id.
     */
    public int getResourceId(int id, String type) {
        Template t = template;
        // A template id only resolves in the template's Resources, so the caller must read it from
        // getResources(), never from the app's Resources.
        int templateId = findInTemplate(t, getAppResources(), id, type);
        return templateId != 0 ? templateId : id;
    }

    public String getString(int id) {
        Template t = template;
        Resources app = getAppResources();
        int templateId = findInTemplate(t, app, id, null);
        // The value is read from the same local t the id came from, so an id is never paired with
        // another package's Resources.
        return templateId != 0 ? t.resources.getString(templateId) : app.getString(id);
    }

    /**
     * The font path a string resource names (Calligraphy's font path router).
     */
    public String getFontPath(int id) {
        return getString(id);
    }

    /**
     * The theme-less getColor is deprecated from API 23, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public int getColor(int id) {
        Template t = template;
        Resources app = getAppResources();
        int templateId = findInTemplate(t, app, id, null);
        return templateId != 0 ? t.resources.getColor(templateId) : app.getColor(id);
    }

    /**
     * In pixels, cut to an int.
     */
    public int getDimension(int id) {
        Template t = template;
        Resources app = getAppResources();
        int templateId = findInTemplate(t, app, id, null);
        // The float is truncated, not rounded: 10.7 pixels gives 10.
        return (int) (templateId != 0 ? t.resources.getDimension(templateId) : app.getDimension(id));
    }

    public int getDimen(int id) {
        // The same value under a second name.
        return getDimension(id);
    }

    public Drawable getDrawable(int id) {
        Template t = template;
        Resources app = getAppResources();
        int templateId = findInTemplate(t, app, id, null);
        // A null theme is passed, so theme attributes inside a drawable are not resolved against
        // any theme.
        return templateId != 0 ? t.resources.getDrawable(templateId, null) : app.getDrawable(id, null);
    }

    /**
     * By the drawable's entry name; the app's drawable of that name when the template lacks it.
     */
    public Drawable getDrawable(String entryName) {
        Template t = template;
        if (t != null) {
            // The name is used as it stands, since there is no app id to translate through
            // findInTemplate.
            int templateId = t.resources.getIdentifier(entryName, "drawable", t.packageName);
            if (templateId != 0) {
                return t.resources.getDrawable(templateId, null);
            }
        }
        Resources app = getAppResources();
        // When the app lacks the name too, getIdentifier gives 0 and getDrawable throws
        // Resources.NotFoundException.
        return app.getDrawable(app.getIdentifier(entryName, "drawable", NotesApplication.getAppContext().getPackageName()), null);
    }
}
