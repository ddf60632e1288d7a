/*
 * Loads a typeface whose asset path comes from a template string resource and applies it to a
 * TextView through the Calligraphy library. The path is resolved via TemplateManager, the font is
 * loaded from the assets of TemplateManager's resources, and the final step is posted to the view
 * to run later.
 */
package org.priroto.snowflake.notes.template.attr;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.template.skin.SkinLog;
import org.priroto.snowflake.notes.template.view.chain.ViewAttributes;
import org.priroto.snowflake.notes.template.view.chain.ViewHandler;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class FontPathAttr extends ViewAttributes {

    public FontPathAttr(ViewHandler next) {
        super(next);
    }

    private void applyFont(View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            Resources resources = TemplateManager.getInstance().getResources();
            final String fontPath = TemplateManager.getInstance().getString(getResId());

            // Only a verbose log: a path outside fonts/ or not ending in .ttf is still passed to
            // TypefaceUtils.load.
            if (!fontPath.startsWith("fonts/") || !fontPath.endsWith(".ttf")) {
                SkinLog.logVerbose("Check .ttf font file in assets");
            }

            // The timing feeds the debug log below and nothing else.
            long loadStartMillis = System.currentTimeMillis();

            final Typeface typeface = TypefaceUtils.load(resources.getAssets(), fontPath);
            if (!TypefaceUtils.isLoaded(typeface)) {
                SkinLog.logError("Typeface is loaded already -> " + typeface);
            }

            SkinLog.logDebug("createFromAsset time ms = " + (System.currentTimeMillis() - loadStartMillis));

            // Posting defers the change until the view's message queue runs it, after the current
            // work on the UI thread; views that are not TextView are left untouched.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    SkinLog.logDebug("NewFontPath -> " + fontPath);
                    CalligraphyUtils.applyFontToTextView(textView, typeface);
                }
            });
        }
    }

    @Override
    public void apply(View view) {
        super.apply(view);

        applyFont(view);
    }

}
