/*
 * Stand-in for CalligraphyConfig of the modified Calligraphy library (uk.co.chrisjenx.calligraphy,
 * a changed copy of 2.3.0 with isDefaultInited() and a custom font path router), which can't be had.
 * Only the members the app calls.
 */
package uk.co.chrisjenx.calligraphy;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.strings.StringProvider;

public class CalligraphyConfig {

    private static volatile CalligraphyConfig sInstance;

    private final String fontPath;
    private final int attrId;
    private final List<Class<?>> customViewTypefaceSupport;
    private final Map<Class<? extends TextView>, Integer> customStyles;
    private final StringProvider fontPathRouter;

    private CalligraphyConfig(Builder builder) {
        fontPath = builder.fontPath;
        attrId = builder.attrId;
        customViewTypefaceSupport = builder.customViewTypefaceSupport;
        customStyles = builder.customStyles;
        fontPathRouter = builder.fontPathRouter;
    }

    public static void initDefault(CalligraphyConfig config) {
        sInstance = config;
    }

    public static boolean isDefaultInited() {
        return sInstance != null;
    }

    public static class Builder {
        private String fontPath;
        /**
         * attrId starts at 0 in this stub, while Calligraphy's Builder starts from the library's
         * own fontPath attribute.
         */
        private int attrId;
        private final List<Class<?>> customViewTypefaceSupport = new ArrayList<>();
        private final Map<Class<? extends TextView>, Integer> customStyles = new HashMap<>();
        private StringProvider fontPathRouter;

        public Builder setDefaultFontPath(String defaultFontAssetPath) {
            fontPath = defaultFontAssetPath;
            return this;
        }

        public Builder setFontAttrId(int fontAssetAttrId) {
            attrId = fontAssetAttrId;
            return this;
        }

        public Builder addCustomViewWithSetTypeface(Class<?> clazz) {
            customViewTypefaceSupport.add(clazz);
            return this;
        }

        public Builder addCustomStyle(Class<? extends TextView> styleClass, int styleResourceAttribute) {
            customStyles.put(styleClass, styleResourceAttribute);
            return this;
        }

        public Builder setCustomFontPathRouter(StringProvider router) {
            fontPathRouter = router;
            return this;
        }

        public CalligraphyConfig build() {
            return new CalligraphyConfig(this);
        }
    }
}
