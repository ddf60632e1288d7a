/*
 * Robolectric tests of the editor's share button. share opens a fresh note, clicks
 * send_finish_button, picks an item from the dialog that appears, and returns the next activity
 * the editor started: item 1 shares and item 0 opens PicturePreviewActivity. addShareTarget
 * registers an activity that accepts ACTION_SEND for a MIME type in the shadow package manager,
 * giving picture shares a receiver to resolve. The last test reaches the fragment through its
 * "detail" tag and checks its progress dialog.
 */
package org.priroto.snowflake.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.PicturePreviewActivityTest.picture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;

import com.dalrira.android.memo.R;
import com.dalrira.android.widget.QkProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.NotesEditActivityTest;
import org.priroto.snowflake.notes.ui.PicturePreviewActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The editor's share button: share a note as text or pictures, or open its picture preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShareableNotesFragmentTest {

    /** Opens the note, taps share and picks the item of menu_share; returns what was started. */
    private static Intent share(String detail, int item) throws Exception {
        // Every call inserts and opens a new note, so two shares in one test use separate editors.
        NotesEditActivity activity = NotesEditActivityTest.openEditor(NotesEditActivityTest.insertNote(detail, null), null).get();
        activity.findViewById(R.id.send_finish_button).performClick();
        ShadowLooper.idleMainLooper();
        // item is the position in the dialog's list; the idle after the click runs the start the
        // click posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Public and static so other test classes can register a receiver for their own MIME type.
     */
    public static void addShareTarget(String type) {
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Receive");
        // Adds the component only if it is absent, so repeated calls in one run do not duplicate
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents passed to startActivity resolve only against filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Rethrown unchecked, so callers need no checked-exception handling for a type the
            // test itself supplies.
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void shareSendsTheTextOrThePictures() throws Exception {
        // Registered before sharing, so an image receiver is available when the share intent is
        // resolved.
        addShareTarget("image/*");
        String text = "Shopping http://example.com/list\nMilk\n";
        Intent chooser = share(text + picture("Notes_IMG_s1.png", Color.GREEN) + "\n" + picture("Notes_IMG_s2.png", Color.GREEN), 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Each picture is passed as a content URI rather than a file path.
            assertEquals("content", uri.getScheme());
        }
        // The note's text, link included, rides along in EXTRA_TEXT.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://example.com/list"));
        // Without the read-grant flag the receiver could not open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a note without pictures goes as text
        send = share(text, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // With no pictures, a single text/plain ACTION_SEND is used instead.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Compared after trim, because the sent text may differ in surrounding whitespace.
        assertEquals("Shopping http://example.com/list\nMilk", send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    @Test
    public void previewOpensWithTheNoteAndItsTemplate() throws Exception {
        String detail = "Plan\n" + picture("Notes_IMG_p1.png", Color.GREEN);
        // Item 0 opens the preview activity instead of sharing.
        Intent preview = share(detail, 0);
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("content").startsWith(detail));
        // The token starts with the editor's class name, linking the preview to the editor's
        // template.
        assertTrue(preview.getStringExtra("template_foreground_token").startsWith(NotesEditActivity.class.getName()));
    }

    @Test
    public void progressDialogShowsACircleProgress() throws Exception {
        Activity activity = NotesEditActivityTest.openEditor(NotesEditActivityTest.insertNote("Note", null), null).get();
        // The fragment is found by its "detail" tag; the cast leaves its type parameter open.
        ShareableNotesFragment<?> fragment = (ShareableNotesFragment<?>) activity.getFragmentManager().findFragmentByTag("detail");
        fragment.getProgressDialog().show();
        ShadowLooper.idleMainLooper();
        QkProgressView progress = (QkProgressView) fragment.getProgressDialog().findViewById(R.id.circle_progress);
        // The dialog must use the circle style of QkProgressView and be on screen.
        assertEquals(QkProgressView.TYPE_CIRCLE, progress.getType());
        assertTrue(progress.isShown());
    }
}
