/*
 * Stand-in for TypefaceUtils of the modified Calligraphy library (uk.co.chrisjenx.calligraphy),
 * which can't be had. Only the members the app calls: a cache of typefaces loaded from assets.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class TypefaceUtils {

    private static final Map<String, Typeface> sCachedFonts = new HashMap<>();

    private TypefaceUtils() {
    }

    /**
     * The cached typeface of filePath, loaded from assets on the first call; null when it can't be
     * loaded.
     */
    public static Typeface load(AssetManager assetManager, String filePath) {
        synchronized (sCachedFonts) {
            try {
                if (!sCachedFonts.containsKey(filePath)) {
                    sCachedFonts.put(filePath, Typeface.createFromAsset(assetManager, filePath));
                }
                return sCachedFonts.get(filePath);
            } catch (Exception e) {
                Log.w("Calligraphy", "Can't create asset from " + filePath, e);
                sCachedFonts.put(filePath, null);
                return null;
            }
        }
    }

    public static boolean isLoaded(Typeface typeface) {
        synchronized (sCachedFonts) {
            return typeface != null && sCachedFonts.containsValue(typeface);
        }
    }
}
