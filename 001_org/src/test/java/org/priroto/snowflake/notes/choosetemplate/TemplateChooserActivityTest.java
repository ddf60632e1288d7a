package org.priroto.snowflake.notes.choosetemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TemplateChooserActivityTest {

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void backToDefault() {
        TemplateManager.getInstance().loadTemplate(null);
    }

    /**
     * Job: the editor's template button opens the chooser, which lists the default (marked in use)
     * and the two shipped skins; a tap on Art stores it on the note, and the editor wears it at once.
     */
    @Test
    public void pickingArtFromTheEditorStoresItAndReskins() throws Exception {
        ContentValues values = new ContentValues();
        values.put("detail", "a note");
        long id = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(NotesProvider.notesUri, values));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NotesEditActivity.class).putExtra("notes_id", id);
        final NotesEditActivity editor = Robolectric.buildActivity(NotesEditActivity.class, open).setup().get();
        waitFor(() -> editor.findViewById(R.id.detail_note_editor) != null);
        editor.findViewById(R.id.template_category_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(TemplateChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        final Activity chooser = Robolectric.buildActivity(TemplateChooserActivity.class, request.intent).setup().get();
        final RecyclerView grid = (RecyclerView) chooser.findViewById(R.id.template_recyclerview);
        waitFor(() -> grid.getChildCount() == 3);
        View art = null;
        for (int i = 0; i < 3; i++) {
            View item = grid.getChildAt(i);
            String description = ((TextView) item.findViewById(R.id.template_description_textview)).getText().toString();
            assertEquals(i == 0 ? "Default" : description, description);
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.template_status_checkbox).getVisibility());
            if ("Art".equals(description)) {
                art = item;
                assertEquals(0xFF5D4037, ((TextView) item.findViewById(R.id.template_T_text)).getCurrentTextColor());
            }
        }

        tap(art);
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        String path = result.getStringExtra("template_resource_path");
        assertTrue(path, path.endsWith("/002_zygote1art.template"));
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF4E342E, ((TextView) editor.findViewById(R.id.detail_note_editor)).getCurrentTextColor());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NotesProvider.notesUri,
                new String[]{"template"}, "_id = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(path, c.getString(0));
        }
    }
}
