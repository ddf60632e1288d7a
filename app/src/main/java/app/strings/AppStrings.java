/*
 * Single shared StringProvider backed by an Android Resources object. setResources must run before
 * any getString call, or the lookup throws IllegalArgumentException.
 */
package app.strings;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public class AppStrings implements StringProvider {
    private Resources resources;

    private AppStrings() {
    }

    public static AppStrings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily,
     * exactly once, without explicit locking.
     */
    private static class SingletonHolder {
        private static final AppStrings INSTANCE = new AppStrings();
    }

    public void setResources(@NonNull Resources resources) {
        this.resources = resources;
    }

    @Override
    public String getString (@StringRes int resId) {
        if (resources == null) {
            throw new IllegalArgumentException("Resources is NULL, setResources() must be invoked");
        } else {
            return resources.getString(resId);
        }
    }
}
