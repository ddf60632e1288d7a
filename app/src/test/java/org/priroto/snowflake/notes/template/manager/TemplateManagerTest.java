/*
 * Checks the TemplateManager singleton: start-up initialises it and Calligraphy, and lookups take
 * a value from a loaded template package when it holds one and from the app otherwise. Because the
 * instance is shared, loading null after each test restores the app-only state.
 */
package org.priroto.snowflake.notes.template.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.choosetemplate.TemplateLoaderTest.templatePath;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.dalrira.android.memo.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.choosetemplate.TemplateFileManager;
import org.robolectric.RobolectricTestRunner;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@RunWith(RobolectricTestRunner.class)
public class TemplateManagerTest {

    private final TemplateManager manager = TemplateManager.getInstance();

    @After
    public void backToDefault() {
        manager.loadTemplate(null);
    }

    /**
     * Job: start-up initialises TemplateManager and Calligraphy off the main thread.
     */
    @Test
    public void startUpInitialisesTemplatesAndFonts() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, for both kinds of initialisation to
        // finish.
        for (int i = 0; i < 100 && !(manager.isInitialized() && CalligraphyConfig.isDefaultInited()); i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.isInitialized());
        assertTrue(CalligraphyConfig.isDefaultInited());
        // No template is showing after start-up.
        assertFalse(manager.isTemplateShowing());
    }

    /**
     * Rules: a name the template holds comes from it, any other from the app; a file that is not a
     * package, like no template, gives the app's values.
     */
    @Test
    public void looksNamesUpInTemplateAndFallsBackToApp() throws Exception {
        Resources app = RuntimeEnvironment.getApplication().getResources();
        int textColor = R.color.detail_note_item_text__text_color;

        assertTrue(manager.loadTemplate(templatePath("zygote2watercolor.template")));
        assertTrue(manager.isTemplateShowing());
        assertEquals(0xFF0D47A1, manager.getColor(textColor));
        assertEquals("Watercolor", manager.getString(R.string.template_description));
        assertEquals(app.getColor(R.color.colorAccent), manager.getColor(R.color.colorAccent));
        assertEquals(app.getString(R.string.font_path_calligraphy), manager.getFontPath(R.string.font_path_calligraphy));
        // The template has its own template_preview drawable, so a different id comes back;
        // ic_share is not in it and keeps the app's id.
        assertNotEquals(R.drawable.template_preview, manager.getResourceId(R.drawable.template_preview, "drawable"));
        assertEquals(R.drawable.ic_share, manager.getResourceId(R.drawable.ic_share, "drawable"));

        // A three-byte file in the template directory is not a valid package.
        File junk = new File(TemplateFileManager.getInstance().getTemplateDir(), "junk.template");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[]{1, 2, 3});
        }
        // This failed load follows a successful one, so the checks below also show that it drops
        // the watercolor template instead of keeping it.
        assertFalse(manager.loadTemplate(junk.getPath()));
        assertFalse(manager.isTemplateShowing());
        assertEquals("", manager.getTemplatePath());
        assertEquals(app.getColor(textColor), manager.getColor(textColor));
        assertEquals((int) app.getDimension(R.dimen.detail_notes_line_height), manager.getDimension(R.dimen.detail_notes_line_height));
        assertEquals(app.getString(R.string.template_description), manager.getString(R.string.template_description));
    }
}
