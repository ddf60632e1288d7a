/*
 * Opens the note editor and the picture preview under Robolectric with different templates loaded,
 * then reads views back to check the template's colours, type styles, paddings, margins and icons.
 * openNote stores the template path on a new note and in the intent, and the preview receives the
 * editor's skin key. TemplateManager is a shared singleton, so every test ends by loading no
 * template.
 */
package org.priroto.snowflake.notes.template.core;

import static org.junit.Assert.assertEquals;
import static org.priroto.snowflake.notes.choosetemplate.TemplateLoaderTest.templatePath;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.PicturePreviewActivity;
import org.priroto.snowflake.notes.widget.NotesImageButton;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SkinFactoryTest {

    @After
    public void backToDefault() {
        // Loading null drops whatever template a test left loaded, so later tests start from the
        // app's own resources.
        TemplateManager.getInstance().loadTemplate(null);
    }

    /**
     * Opens the editor as the list does for a note that carries the template (null: none).
     */
    private static ActivityController<NotesEditActivity> openNote(String templateFile) throws Exception {
        // Stays null when no template is wanted, and that null goes into both the note row and the
        // intent.
        String path = null;
        if (templateFile != null) {
            path = templatePath(templateFile);
        }
        ContentValues values = new ContentValues();
        values.put("template", path);
        long id = insertNote("Milk and eggs", values);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesEditActivity.class)
                .putExtra("notes_id", id).putExtra("template_resource_path", path);
        ActivityController<NotesEditActivity> controller = Robolectric.buildActivity(NotesEditActivity.class, intent).setup();
        // The editor view appears only after the note loads, so the test waits for it and then
        // idles the looper for pending UI work.
        waitFor(() -> controller.get().findViewById(R.id.detail_note_editor) != null);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void assertWears(NotesEditActivity editor, int color, int style, int paddingDp, int marginDp) {
        float density = editor.getResources().getDisplayMetrics().density;
        TextView text = (TextView) editor.findViewById(R.id.detail_note_editor);
        assertEquals("Milk and eggs", text.getText().toString().trim());
        // Colours are compared as hex strings, so a failure prints readable ARGB values.
        assertEquals(Integer.toHexString(color), Integer.toHexString(text.getCurrentTextColor()));
        assertEquals(style, text.getTypeface().getStyle());
        // Dp is converted with the screen density and truncated; at density 2, for example, 20 dp
        // gives 40 px.
        assertEquals((int) (paddingDp * density), text.getPaddingStart());
        TextView time = (TextView) editor.findViewById(R.id.textview_modify_time);
        assertEquals(style, time.getTypeface().getStyle());
        View list = editor.findViewById(R.id.listview_content);
        assertEquals((int) (marginDp * density), ((ViewGroup.MarginLayoutParams) list.getLayoutParams()).topMargin);
    }

    /**
     * Job: an editor opened for a note in art, one in watercolor and one without a template, and
     * the preview opened from it, show that template's colours, text styles, paddings and margins.
     */
    @Test
    public void editorWearsTheNotesTemplate() throws Exception {
        int appColor = RuntimeEnvironment.getApplication().getResources().getColor(R.color.detail_note_item_text__text_color);
        // The arrays are read in parallel by index. The last entry has no template and expects the
        // app's colours, normal style, 16 dp padding and no margin.
        String[] files = {"zygote1art.template", "zygote2watercolor.template", null};
        int[] colors = {0xFF4E342E, 0xFF0D47A1, appColor};
        int[] footerColors = {0xFF4E342E, 0xFF0D47A1, RuntimeEnvironment.getApplication().getResources()
                .getColor(R.color.content_picture_preview_main__share_logo360_textview__text_color)};
        int[] styles = {Typeface.ITALIC, Typeface.BOLD, Typeface.NORMAL};
        int[] paddings = {20, 20, 16};
        int[] margins = {6, 6, 0};
        for (int i = 0; i < files.length; i++) {
            ActivityController<NotesEditActivity> controller = openNote(files[i]);
            assertWears(controller.get(), colors[i], styles[i], paddings[i], margins[i]);
            // the preview, opened with the editor's key, wears the same template
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class)
                    .putExtra("content", "Milk and eggs").putExtra("template_foreground_token", controller.get().getSkinKey());
            ActivityController<PicturePreviewActivity> preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup();
            ShadowLooper.idleMainLooper();
            TextView footer = (TextView) preview.get().findViewById(R.id.share_logo360_textview);
            assertEquals(Integer.toHexString(footerColors[i]), Integer.toHexString(footer.getCurrentTextColor()));
            assertEquals(styles[i], footer.getTypeface().getStyle());
            // Both activities are finished and torn down each round, so the next note opens in a
            // fresh editor.
            preview.get().finish();
            preview.pause().stop().destroy();
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * Rule: re-skinning gives a NotesImageButton the icon it shows now, not its layout's src.
     */
    @Test
    public void reskinKeepsTheButtonsCurrentIcon() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesEditActivity.class).putExtra("notes_id", -1L);
        NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, intent).setup().get();
        NotesImageButton send = (NotesImageButton) editor.findViewById(R.id.send_finish_button);
        // The send button shows ic_confirm only once it is set up at runtime, so the test waits
        // for that before loading a template.
        waitFor(() -> "ic_confirm".equals(send.getImageResourceEntryName()));
        TemplateManager.getInstance().loadTemplate(templatePath("zygote1art.template"));
        ShadowLooper.idleMainLooper();
        // After re-skinning, the drawable must still come from ic_confirm, the icon shown before.
        assertEquals(R.drawable.ic_confirm, shadowOf(send.getDrawable()).getCreatedFromResId());
    }
}
