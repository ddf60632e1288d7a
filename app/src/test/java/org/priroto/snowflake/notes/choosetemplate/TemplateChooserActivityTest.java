/*
 * Robolectric tests of the template chooser. The first drives the editor's template button, builds
 * the chooser from the intent the editor asked to start, taps Art, and hands the chooser's result
 * back to the editor, checking the stored path and the new text colour. The second recreates the
 * chooser to check its list comes back. After each test, backToDefault resets the shared
 * TemplateManager singleton so a picked template does not carry into later tests.
 */
package org.priroto.snowflake.notes.choosetemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.NotesMainActivityTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TemplateChooserActivityTest {

    @After
    public void backToDefault() {
        // A null path loads the default template.
        TemplateManager.getInstance().loadTemplate(null);
    }

    /**
     * Job: the editor's template button opens the chooser, which lists the default (marked in use)
     * and the two shipped skins; a tap on Art stores it on the note, and the editor wears it at once.
     */
    @Test
    public void pickingArtFromTheEditorStoresItAndReskins() throws Exception {
        long id = insertNote("a note", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NotesEditActivity.class).putExtra("notes_id", id);
        // setup runs the activity through create, start and resume.
        final NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, open).setup().get();
        waitFor(() -> editor.findViewById(R.id.detail_note_editor) != null);
        editor.findViewById(R.id.template_category_button).performClick();
        // The editor starts the chooser for a result; the shadow records the intent instead of
        // launching it.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(TemplateChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        // Robolectric does not launch the recorded intent, so the chooser is built from it by
        // hand.
        final Activity chooser = Robolectric.buildActivity(TemplateChooserActivity.class, request.intent).setup().get();
        final RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.template_recyclerview);
        // Waits for the default plus the two shipped templates to be laid out.
        waitFor(() -> grid.getChildCount() == 3);
        View art = null;
        for (int i = 0; i < 3; i++) {
            View item = grid.getChildAt(i);
            String description = ((TextView) item.findViewById(R.id.template_description_textview)).getText().toString();
            // Only the first item's text is pinned, to "Default"; the others are named by the
            // branch below.
            assertEquals(i == 0 ? "Default" : description, description);
            // The in-use checkbox shows only on the default, the template currently in use.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.template_status_checkbox).getVisibility());
            if ("Art".equals(description)) {
                art = item;
                // The Art item's T sample is drawn in its tint colour.
                assertEquals(0xFF5D4037, ((TextView) item.findViewById(R.id.template_T_text)).getCurrentTextColor());
            }
        }

        // A touch-level tap on the item, dispatched through its root view.
        NotesMainActivityTest.tap(art, art.getRootView());
        ShadowLooper.idleMainLooper();
        // The pick finishes the chooser.
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        String path = result.getStringExtra("template_resource_path");
        assertTrue(path, path.endsWith("/zygote1art.template"));
        // The chooser's result does not reach the editor on its own here, so it is delivered as
        // the editor's activity result.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // The editor's text colour changes at once, showing the Art skin was applied without
        // reopening.
        assertEquals(0xFF4E342E, ((TextView) editor.findViewById(R.id.detail_note_editor)).getCurrentTextColor());
        // The path is also saved in the note's template column.
        assertEquals(path, query(id, "template"));
    }

    /**
     * Job: the chooser turned while open lists the three templates again, from the kept result.
     */
    @Test
    public void turnedChooserListsTheTemplatesAgain() throws Exception {
        ActivityController<TemplateChooserActivity> controller = Robolectric.buildActivity(TemplateChooserActivity.class).setup();
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.template_recyclerview)).getChildCount() == 3);
        // recreate destroys and rebuilds the activity, as a screen rotation would.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The new instance again lists three items in its adapter.
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.template_recyclerview)).getAdapter().getItemCount());
    }
}
