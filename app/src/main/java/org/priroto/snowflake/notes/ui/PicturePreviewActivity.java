/*
 * PreviewRenderer turns the intent's content into text and image items through onText and onImage,
 * and this activity inserts them into the body in arrival order. Share and Save stay disabled
 * until the renderer posts a finishing message to the handler. Each action then restarts a loader
 * whose id is the action's ordinal; PreviewImageLoader renders the body to files, and
 * onLoadFinished maps the id back to the action and hands the files to PreviewActionRunner.
 */
package org.priroto.snowflake.notes.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import java.io.File;

import org.priroto.snowflake.notes.template.base.SkinAppCompatActivity;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.widget.preview.AutoScaleImageView;
import org.priroto.snowflake.notes.widget.preview.PreviewAction;
import org.priroto.snowflake.notes.widget.preview.PreviewActionRunner;
import org.priroto.snowflake.notes.widget.preview.PreviewImageLoader;
import org.priroto.snowflake.notes.widget.preview.PreviewRenderer;

/**
 * Shows a note as one picture: text runs and images laid out in the note's template, with a footer.
 * Share and Save are enabled once the renderer reports the images loaded (message 7, or 10 when
 * one failed); each renders the body to PNG files and acts on its own one.
 */
public class PicturePreviewActivity extends SkinAppCompatActivity
        implements PreviewRenderer.PreviewListener, LoaderManager.LoaderCallbacks<File[]> {

    private ViewGroup bodyLayout;
    private View footerView;
    private View shareButton;
    private View saveButton;
    private PreviewRenderer renderer;

    /**
     * Bound to the main looper, so messages sent from any thread touch the buttons on the UI
     * thread; every other message code is ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 7 || msg.what == 10) {
                setActionsEnabled(true);
            }
        }
    };

    /**
     * The editor's key, so the preview shows the template the note is edited in.
     */
    @Override
    public String getSkinKey() {
        String token = getIntent().getStringExtra("template_foreground_token");
        // Without the token the activity's own key is used, as for any other screen.
        return TextUtils.isEmpty(token) ? super.getSkinKey() : token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_picture_preview_main);
        bodyLayout = (ViewGroup) findViewById(R.id.preview_body_layout);
        footerView = findViewById(R.id.share_logo360_textview);
        shareButton = findViewById(R.id.preview_share_button);
        saveButton = findViewById(R.id.preview_save_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAction(PreviewAction.SHARE);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runAction(PreviewAction.SAVE_LOCAL);
            }
        });
        // Disabled before rendering starts, so no action runs on a half-built body.
        setActionsEnabled(false);

        String content = getIntent().getStringExtra("content");
        // A missing content extra renders as an empty note.
        renderer = new PreviewRenderer(this, handler, content == null ? "" : content);
        renderer.setListener(this);
        renderer.render();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so none reaches the buttons after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setActionsEnabled(boolean enabled) {
        shareButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }

    /**
     * Items go in document order, above the footer.
     */
    private void addItem(View item) {
        // The footer is a child of bodyLayout and inserting at its index keeps it last: [text,
        // footer] plus an image gives [text, image, footer].
        bodyLayout.addView(item, bodyLayout.indexOfChild(footerView));
    }

    @Override
    public void onText(LayoutInflater inflater, String text) {
        View item = inflater.inflate(R.layout.picture_preview_text_item, bodyLayout, false);
        ((TextView) item).setText(text);
        addItem(item);
    }

    @Override
    public void onImage(LayoutInflater inflater, String src, int height) {
        AutoScaleImageView item = (AutoScaleImageView) inflater.inflate(R.layout.picture_preview_image_item, bodyLayout, false);
        // The item is placed first and its picture filled in later by loadImage.
        addItem(item);
        renderer.loadImage(item, NoteUtil.toImageUri(src));
    }

    private void runAction(PreviewAction action) {
        // Buttons stay disabled while the loader works, so a second tap cannot start another
        // render.
        setActionsEnabled(false);
        // restartLoader, not initLoader, so repeating an action renders afresh instead of
        // returning the earlier result.
        getSupportLoaderManager().restartLoader(action.ordinal(), null, this);
    }

    @Override
    public Loader<File[]> onCreateLoader(int id, Bundle args) {
        // One loader class serves both actions; the action is recovered from the loader id
        // afterwards.
        return new PreviewImageLoader(this, bodyLayout);
    }

    @Override
    public void onLoadFinished(Loader<File[]> loader, File[] files) {
        int id = loader.getId();
        // Destroying the finished loader keeps the loader manager from delivering the same files
        // again.
        getSupportLoaderManager().destroyLoader(id);
        setActionsEnabled(true);
        // Null files end the action quietly, with the buttons enabled for another try.
        if (files != null) {
            // values()[id] holds because runAction used the action's ordinal as the loader id.
            new PreviewActionRunner(this, PreviewAction.values()[id], files).run();
        }
    }

    @Override
    public void onLoaderReset(Loader<File[]> loader) {
    }
}
