/*
 * Shows the templates in a two-column grid and lets the user pick one. The adapter starts from the
 * note's current path. A TemplateLoader started through the LoaderManager feeds the adapter each
 * model as it is read, then the whole list when it is done. RecyclerItemTouchListener turns taps
 * into onItemClick. For a saved note, the activity finishes only after NoteTemplateUpdater has
 * stored the pick; an unsaved note finishes at once.
 */
package org.priroto.snowflake.notes.choosetemplate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalrira.android.memo.R;

import java.util.List;

import org.priroto.snowflake.notes.choosetemplate.adapter.GridSpacingItemDecoration;
import org.priroto.snowflake.notes.choosetemplate.adapter.TemplateAdapter;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.ui.folder.RecyclerItemTouchListener;

/**
 * The template chooser, opened by the editor's template button. Extras: "notes_id" (long, -1 for a
 * note not saved yet) and "template_resource_path" (the note's template, null or "" for the
 * default). A pick makes the template the active one (the editor re-skins at once), stores it on
 * the note and returns RESULT_OK with the picked path under "template_resource_path".
 */
public class TemplateChooserActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Object>, RecyclerItemTouchListener.ItemClickListener {

    public static final String EXTRA_NOTES_ID = "notes_id";
    public static final String EXTRA_TEMPLATE_PATH = "template_resource_path";

    /**
     * Used by both the GridLayoutManager and the spacing decoration, which lays out its gaps per
     * column, so one value keeps the two in step.
     */
    private static final int SPAN_COUNT = 2;

    private TemplateAdapter adapter;
    private NoteTemplateUpdater templateUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_chooser);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.template_recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        // The horizontal and vertical gaps both read template_grid_spacing.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(SPAN_COUNT,
                getResources().getDimensionPixelSize(R.dimen.template_grid_spacing),
                getResources().getDimensionPixelSize(R.dimen.template_grid_spacing), true));
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(recyclerView, this));

        // The current path is the adapter's first selection; onItemClick moves it with
        // setSelectedPath.
        adapter = new TemplateAdapter(getIntent().getStringExtra(EXTRA_TEMPLATE_PATH));
        recyclerView.setAdapter(adapter);

        templateUpdater = new NoteTemplateUpdater();
        // Loader id 0 is the only one. After a configuration change, initLoader reuses the running
        // loader instead of calling onCreateLoader again, and hands over a finished result through
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Each model shows as soon as it is read, on the main thread.
        return new TemplateLoader(this, new TemplateLoader.LoadCallback() {
            @Override
            public void onLoaded(final TemplateModel model) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addModel(model);
                    }
                });
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // TemplateLoader always delivers a list. A result kept over a configuration change may
        // reach a new, empty adapter.
        adapter.replaceModels((List<TemplateModel>) data);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes adapter.getModels(), so the rows must stay in the same order as
        // that list.
        final String path = adapter.getModels().get(position).getResFilePath();
        adapter.setSelectedPath(path);
        // The highlight and the active template change before anything is stored, so the grid and
        // the editor show the pick even while the database update is pending.
        TemplateManager.getInstance().loadTemplate(path);

        final Intent result = new Intent().putExtra(EXTRA_TEMPLATE_PATH, path);
        // A missing extra counts as -1, the same as an unsaved note.
        long noteId = getIntent().getLongExtra(EXTRA_NOTES_ID, -1);
        if (noteId == -1) {
            // Not saved yet: the editor keeps the template with the note it saves.
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        // updatedRows is not looked at: RESULT_OK with the path is returned whatever count the
        // update reports.
        templateUpdater.updateTemplate(noteId, path, new NoteTemplateUpdater.UpdateListener() {
            @Override
            public void onTemplateUpdated(int updatedRows) {
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Long presses do nothing here.
     */
    @Override
    public void onItemLongClick(View view, int position) {
    }
}
