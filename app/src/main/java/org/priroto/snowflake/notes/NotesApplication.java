/*
 * Keeps the application context in a static field and starts three jobs on a shared cached thread
 * pool: the image loader, the Calligraphy font setup and the template manager. Each job first
 * checks whether its library is already initialised. During onCreate it also clears the temp cache
 * and migrates the old cache directory on the main thread. It then registers itself for activity
 * lifecycle callbacks, all of whose handlers are empty.
 */
package org.priroto.snowflake.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalrira.android.memo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.strings.StringProvider;
import org.priroto.snowflake.notes.data.CacheManager;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.calligraphyconfig.CustomViewWithTypefaceSupport;
import org.priroto.snowflake.notes.template.calligraphyconfig.TextField;
import org.priroto.snowflake.notes.widget.mixed.ExifAwareImageDecoder;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NotesApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Created lazily by getExecutor and replaced whenever it has been shut down or terminated.
     */
    private ExecutorService executor;

    /**
     * Always set from getApplicationContext, so it holds the process-wide context rather than the
     * object passed in.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that getAppContext returns a value for anything run later in onCreate and
        // for the background jobs.
        setAppContext(this);

        // The three jobs are submitted in this order but run in parallel on a cached pool, so none
        // of them may rely on another having finished.
        initImageLoaderAsync();
        CacheManager.clearTempCache(this);
        CacheManager.migrateOldDirectory();
        registerActivityLifecycleCallbacks(this);

        System.currentTimeMillis();
        initCalligraphyAsync();
        initTemplatesAsync();
    }

    private void initImageLoaderAsync() {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Skips setup when the singleton is already initialised, for example by an earlier
                // direct call to the public initImageLoader.
                if (!ImageLoader.getInstance().isInited()) {
                    initImageLoader();
                }
            }
        });
    }

    private void initCalligraphyAsync() {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (!CalligraphyConfig.isDefaultInited()) {
                    initCalligraphy();
                }
            }
        });
    }

    private void initCalligraphy() {
        // The default font comes from resources, each view picks its font through the fontPath
        // attribute, and TextField gets its style from textFieldStyle.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getString(R.string.font_path_calligraphy))
                .setFontAttrId(R.attr.fontPath)
                .addCustomViewWithSetTypeface(CustomViewWithTypefaceSupport.class)
                .addCustomStyle(TextField.class, R.attr.textFieldStyle)
                .setCustomFontPathRouter(new StringProvider() {
                    @Override
                    public String getString(@StringRes int id) {
                        Log.d("tsd2", "parseFontPath%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                        // Font paths requested by resource id are resolved by TemplateManager,
                        // whose init runs in a separate pool job that may not have finished.
                        return TemplateManager.getInstance().getFontPath(id);
                    }
                })
                .build());
    }

    private void initTemplatesAsync() {
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                if (!TemplateManager.getInstance().isInitialized()) {
                    initTemplates();
                }
            }
        });
    }

    private void initTemplates() {
        TemplateManager.getInstance().init(this);
    }

    public ExecutorService getExecutor() {
        // A new pool is made on first use and again after the old one is shut down or terminated.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newCachedThreadPool();
        }

        return executor;
    }

    public void initImageLoader() {
        // Null placeholders are set for loading, empty URI and failure. Images are cached in
        // memory only, with EXIF orientation applied, and scaled to exactly the target size.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // Integer resources give the largest width and height at which an image is kept in the
        // memory cache.
        int maxMemoryCacheWidth = getResources().getInteger(R.integer.max_image_width_for_memory_cache);
        int maxMemoryCacheHeight = getResources().getInteger(R.integer.max_image_height_for_memory_cache);
        // Keeps one cached size per image and serves the newest requests first. The memory cache
        // may use at most 6 percent of the memory available to the app.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCacheSizePercentage(6)
                .memoryCacheExtraOptions(maxMemoryCacheWidth, maxMemoryCacheHeight)
                .imageDecoder(new ExifAwareImageDecoder(false))
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
