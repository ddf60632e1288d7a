/*
 * Drives the real NotesEditActivity under Robolectric with native graphics on a 360x640 dp screen.
 * It inserts pictures through the picture button and the results of its pick and camera intents,
 * saves a note and runs FilePersistIntentService by hand, and selects, deletes, drags, and
 * auto-scrolls picture rows. It also checks undecodable files and EXIF orientation. Touches are
 * built at the on-screen centre of views and sent through the decor view, and the paused main
 * looper is advanced by fixed amounts between steps. Shared helpers from NotesEditActivityTest
 * insert notes, open editors, query columns, and poll with waitFor. The second half tests
 * NoteContentLayoutHelper's parsing, line splitting, and merging, and DetailMixedDSLV's source
 * rewriting and picture removal, directly.
 */
package org.priroto.snowflake.notes.widget.mixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.editors;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.list;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.openEditor;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.picture;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.state;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.FilePersistIntentService;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.priroto.snowflake.notes.widget.dragsortlistview.DragSortController;
import org.priroto.snowflake.notes.widget.dragsortlistview.DragSortListView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pictures in a note, run through the real editor: insert at the caret, save, select and
 * delete, drag; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PicturesInNoteTest {

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward by the given time and runs
        // everything that falls due, so delayed posts and animations in that window fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the note and lets the editor settle (keyboard posts, picture loads). */
    private static NotesEditActivity open(long id) throws Exception {
        // The ids passed come from insertNote, or -1 where no note was inserted first.
        NotesEditActivity activity = openEditor(id, null).get();
        // Real sleeps give background threads such as the image loader time to finish, and each
        // looper idle runs what they posted back; five rounds make about 300 ms of real time and 1
        // s of looper time.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(60);
            idle(200);
        }
        return activity;
    }

    private static void touch(Activity activity, int action, long down, float x, float y) {
        // All events of one gesture share the same downTime, while the event time is the current
        // uptime; the last argument is metaState 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching from the decor view runs the window's own hit-testing and touch
        // interception, as a real finger would, instead of calling a target view directly.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates are used because the events enter at the decor view, at the top of
        // the window.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void tap(Activity activity, View view) {
        float[] c = centre(view);
        long down = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point with no MOVE between them form a tap, so neither the
        // drag nor the swipe detection starts.
        touch(activity, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        touch(activity, MotionEvent.ACTION_UP, down, c[0], c[1]);
        // The click is delivered through a post, which the short idle lets run.
        idle(50);
    }

    /** The attached image row showing the picture with the given src, or null. */
    private static MixedNoteImageContainer imageRow(DetailMixedDSLV list, String src) {
        // Only attached rows are children of the list, so a picture scrolled out of view gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.detail_note_image_layout);
            // Sources may be a full uri or a bare file name, so only the end of the source is
            // compared.
            if (row != null && ((NoteLineItem) row.getTag()).getSource().endsWith(src)) {
                return (MixedNoteImageContainer) row;
            }
        }
        return null;
    }

    /** The picture button, then item `which` of its list (0 pick a picture, 1 take a photo). */
    private static void choosePictureSource(NotesEditActivity activity, int which) {
        // The picture button opens an AlertDialog whose list holds the picture sources.
        activity.findViewById(R.id.delete_insert_button).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick takes the row view, its position, and its id; the dialog's item
        // listener receives the chosen index.
        items.performItemClick(items.getChildAt(which), which, which);
        idle(50);
    }

    private static void pickPicture(NotesEditActivity activity, File file) {
        choosePictureSource(activity, 0);
        // getNextStartedActivityForResult takes the recorded intent out of the queue;
        // receiveResult then hands the result back with that same intent, so the request code
        // matches.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The picked picture comes back as a file uri of the given file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(300);
    }

    @Test
    public void pictureLandsAtTheCaret() throws Exception {
        // Storage permissions are granted before picking; the camera test grants only CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The external cache dir lies outside the app's picture folder, so the inserted tag keeps
        // the full file uri as its source.
        File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // The picture helper writes a bitmap of the given size and colour; those sizes reappear as
        // w and h in the tag.
        File red = picture(dir, "red.png", 200, 100, Color.RED);
        File blue = picture(dir, "blue.png", 100, 50, Color.BLUE);
        NotesEditActivity activity = open(-1);
        MixedNoteLineEditView editor = editors(activity)[0];
        // The caret is placed after "abc" of "abcdef", so the first picture splits the text there.
        editor.getText().insert(0, "abcdef");
        editor.setSelection(3);
        pickPicture(activity, red);
        // the text is split at the caret and the second half goes below the picture
        MixedNoteLineEditView after = editors(activity)[1];
        assertEquals("abc\n", editors(activity)[0].getText().toString());
        after.requestFocus();
        // The caret is placed after "de" of the lower half "def", so the second picture splits
        // that half into "de" and "f".
        after.setSelection(2);
        pickPicture(activity, blue);
        DetailMixedDSLV list = list(activity);
        // Traced: "abc" gains a newline before the red picture, and "de" gains one before the blue
        // picture; the tail "f" keeps none.
        assertEquals("abc\n<img w=200 h=100 alt= src=" + Uri.fromFile(red) + ">de\n<img w=100 h=50 alt= src="
                + Uri.fromFile(blue) + ">f", list.getContentWithEscapedImages());
        // shown through the image loader: the drag handle appears once a picture is loaded
        waitFor(() -> imageRow(list, "red.png") != null
                && imageRow(list, "red.png").findViewById(R.id.detail_note_image_drag).getVisibility() == View.VISIBLE);
        // The image view holds a drawable once loading is done, not just a reserved space.
        assertNotNull(((ImageView) imageRow(list, "red.png").findViewById(R.id.detail_note_image)).getDrawable());
    }

    @Test
    public void photoIsTakenIntoTheCacheAndInserted() throws Exception {
        // Only the camera permission is granted; the camera path is tested without storage
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NotesEditActivity activity = open(-1);
        choosePictureSource(activity, 1);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // EXTRA_OUTPUT is where the capture is asked to write; the picture is written to that path
        // here before RESULT_OK is returned with null data, so the editor must take the picture
        // from its own output uri.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(output.getPath());
        picture(photo.getParentFile(), photo.getName(), 120, 80, Color.GREEN);
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle(300);
        // The inserted tag names the output uri itself, not a copy.
        assertTrue(list(activity).getContentWithEscapedImages().contains("src=" + output + ">"));
    }

    @Test
    public void savedPicturesAreCopiedAndRenamed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = picture(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.png", 40, 30, Color.GREEN);
        long id = insertNote("Trip", null);
        NotesEditActivity activity = open(id);
        MixedNoteLineEditView editor = editors(activity)[0];
        // Clicking the text moves the editor from preview into CreateOrEditState before the caret
        // is set.
        editor.performClick();
        waitFor(() -> state(activity) == NotesStateMachine.STATES.CreateOrEditState);
        // With the caret at the end, the picture goes after "Trip".
        editor.setSelection(editor.getText().length());
        pickPicture(activity, photo);
        // The finish button saves; at first the stored detail still names the file uri of the
        // cache picture.
        activity.findViewById(R.id.send_finish_button).performClick();
        String picked = "<img w=40 h=30 alt= src=" + Uri.fromFile(photo) + ">";
        waitFor(() -> String.valueOf(query(id, "detail")).contains(picked));
        // the service is started once the saving query has answered
        Intent[] persist = new Intent[1];
        // Every started service is drained and the last FilePersistIntentService intent kept,
        // since other services can be started in the same window.
        waitFor(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (FilePersistIntentService.class.getName().equals(next.getComponent().getClassName())) {
                    persist[0] = next;
                }
            }
            return persist[0] != null;
        });
        // Robolectric builds the intent service with that intent and runs handleIntent
        // synchronously on the test thread.
        Robolectric.buildIntentService(FilePersistIntentService.class, persist[0]).create().handleIntent();
        // What the service posts back to the main thread, such as the editor's source update, runs
        // during this idle.
        idle(100);
        // the note now names a Notes_IMG_ file of the app's picture folder, and so does the editor
        Matcher saved = Pattern.compile("src=(Notes_IMG_[^>]+)>").matcher(query(id, "detail"));
        assertTrue(query(id, "detail"), saved.find());
        assertTrue(new File(StorageUtils.getImagesDir(), saved.group(1)).isFile());
        // The open editor's content equals the stored detail, so the rename reached the editor
        // too, not only the database.
        assertEquals(query(id, "detail"), list(activity).getContentWithEscapedImages());
        // thumb_pic holds the same renamed file name as the tag.
        assertEquals(saved.group(1), query(id, "thumb_pic"));
    }

    @Test
    public void tappedPictureIsSelectedAndDeleted() throws Exception {
        // Pictures are placed in the picture folder under bare names, which is how saved notes
        // refer to them.
        File dir = StorageUtils.getImagesDir();
        File a = picture(dir, "Notes_IMG_sel_a.png", 200, 100, Color.RED);
        picture(dir, "Notes_IMG_sel_b.png", 200, 100, Color.BLUE);
        long id = insertNote("one\n<img w=200 h=100 alt= src=Notes_IMG_sel_a.png>two\n"
                + "<img w=200 h=100 alt= src=Notes_IMG_sel_b.png>three", null);
        NotesEditActivity activity = open(id);
        DetailMixedDSLV list = list(activity);
        MixedNoteImageContainer row = imageRow(list, "sel_a.png");
        // Tapping the image selects it; the next line checks that selection also switches the
        // editor out of preview.
        tap(activity, row.findViewById(R.id.detail_note_image));
        // selected: the editor leaves preview, a blurred copy covers the picture, delete shows
        assertEquals(NotesStateMachine.STATES.CreateOrEditState, state(activity));
        ImageView blur = (ImageView) row.findViewById(R.id.detail_note_image_blur);
        // The blurred copy is made asynchronously, so the test polls until it is both visible and
        // holds a bitmap.
        waitFor(() -> blur.getVisibility() == View.VISIBLE && blur.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_note_image_delete).getVisibility());

        tap(activity, row.findViewById(R.id.detail_note_image_delete));
        // Traced: "one" keeps a single newline before "two"; the deleted picture adds none.
        assertEquals("one\ntwo\n<img w=200 h=100 alt= src=Notes_IMG_sel_b.png>three", list.getContentWithEscapedImages());
        // The deleted picture's file is removed from disk as well, asynchronously.
        waitFor(() -> !a.exists());

        // backspace at the start of the text after a picture selects that picture
        MixedNoteLineEditView three = editors(activity)[1];
        assertEquals("three", three.getText().toString().trim());
        three.requestFocus();
        three.setSelection(0);
        // onKeyDown is called directly with DEL while the caret sits at position 0.
        three.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        idle(900);
        // The text is unchanged: backspace selected the picture above instead of deleting
        // anything.
        assertEquals("three", three.getText().toString().trim());
        assertEquals(View.VISIBLE, imageRow(list, "sel_b.png").findViewById(R.id.detail_note_image_delete).getVisibility());
    }

    @Test
    public void draggedPictureMovesDown() throws Exception {
        File dir = StorageUtils.getImagesDir();
        picture(dir, "Notes_IMG_drag_a.png", 200, 100, Color.RED);
        picture(dir, "Notes_IMG_drag_b.png", 200, 100, Color.BLUE);
        long id = insertNote("one\n<img w=200 h=100 alt= src=Notes_IMG_drag_a.png>two\nthree\nfour\n"
                + "<img w=200 h=100 alt= src=Notes_IMG_drag_b.png>five", null);
        NotesEditActivity activity = open(id);
        DetailMixedDSLV list = list(activity);
        View handle = imageRow(list, "drag_a.png").findViewById(R.id.detail_note_image_drag);
        assertEquals(View.VISIBLE, handle.getVisibility());
        float[] c = centre(handle);
        long down = SystemClock.uptimeMillis();
        // The handle is pressed and held without moving for 400 ms of looper time, long enough for
        // the drag to start.
        touch(activity, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        idle(400);
        // dragging: the text is split into lines over the ruled background, the picture floats
        assertEquals(DragSortListView.DRAGGING, list.getDragState());
        assertEquals(View.VISIBLE, list.getRelateListView().getVisibility());
        // While dragging, rows hold single lines, so this row shows "one" without the rest of its
        // block.
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.detail_note_text_line)).getText().toString().startsWith("one"));
        for (int i = 1; i <= 8; i++) {
            // Eight moves of 12 px each take the floating picture 96 px down, past "two" and
            // "three".
            touch(activity, MotionEvent.ACTION_MOVE, down, c[0], c[1] + i * 12);
            idle(20);
        }
        touch(activity, MotionEvent.ACTION_UP, down, c[0], c[1] + 96);
        idle(600);
        // dropped below "three": the lines are merged back into text blocks around it, the empty
        // line that stood under "one" stays there
        assertEquals(DragSortListView.IDLE, list.getDragState());
        assertEquals(View.GONE, list.getRelateListView().getVisibility());
        // Traced: moving the picture out from under "one\n" leaves that paragraph-end line as an
        // empty line, giving "one\n\ntwo"; "three" is now the line before the picture, so it loses
        // its newline.
        assertEquals("one\n\ntwo\nthree<img w=200 h=100 alt= src=Notes_IMG_drag_a.png>four\n"
                + "<img w=200 h=100 alt= src=Notes_IMG_drag_b.png>five", list.getContentWithEscapedImages());
        // The row that was hidden while its copy floated is shown again after the drop.
        assertEquals(View.VISIBLE, ((View) imageRow(list, "drag_a.png").getParent()).getVisibility());
    }

    @Test
    public void pictureHeldAtTheBottomScrollsTheNoteAndTheRuledLines() throws Exception {
        picture(StorageUtils.getImagesDir(), "Notes_IMG_scroll.png", 200, 100, Color.RED);
        // Forty lines below the picture make the note much taller than the 640 dp screen, so the
        // list can scroll.
        StringBuilder lines = new StringBuilder("top\n<img w=200 h=100 alt= src=Notes_IMG_scroll.png>");
        for (int i = 0; i < 40; i++) {
            lines.append("line ").append(i).append('\n');
        }
        NotesEditActivity activity = open(insertNote(lines.toString(), null));
        DetailMixedDSLV list = list(activity);
        float[] c = centre(imageRow(list, "scroll.png").findViewById(R.id.detail_note_image_drag));
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        idle(400);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // 10 px above the list's bottom edge puts the held picture in the area where the list
        // scrolls by itself.
        float bottom = at[1] + list.getHeight() - 10;
        touch(activity, MotionEvent.ACTION_MOVE, down, c[0], bottom);
        // The finger is held still for 500 ms so the scrolling continues without further moves.
        idle(500);
        int first = list.getFirstVisiblePosition();
        // A first visible position above 2 shows the list has actually scrolled.
        assertTrue(first > 2);
        // the ruled background follows the scroll
        assertEquals(first, list.getRelateListView().getFirstVisiblePosition());
        touch(activity, MotionEvent.ACTION_UP, down, c[0], bottom);
        idle(600);
        assertEquals(DragSortListView.IDLE, list.getDragState());
        // The picture now lies after at least the length of "top\nline 5", that is, below where it
        // started right after "top\n".
        assertTrue(list.getContentWithEscapedImages().indexOf("<img") > "top\nline 5".length());
    }

    @Test
    public void pictureThatCannotBeDecodedIsDropped() throws Exception {
        // The file has a picture name and extension but holds text bytes, so decoding it fails.
        File broken = new File(StorageUtils.getImagesDir(), "Notes_IMG_broken.png");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        long id = insertNote("before\n<img w=20 h=20 alt= src=Notes_IMG_broken.png>after", null);
        NotesEditActivity activity = open(id);
        // Traced: the failed picture is removed and the text around it joins as "before\nafter",
        // with one newline.
        waitFor(() -> list(activity).getContentWithEscapedImages().equals("before\nafter"));
        assertEquals(0, list(activity).getImgCountNum());
    }

    @Test
    public void photoIsShownTheWayItsExifTurnsIt() throws Exception {
        // a camera photo (Notes_IMG_*.jpg) whose EXIF says it is mirrored: red left, blue right
        File photo = new File(StorageUtils.getImagesDir(), "Notes_IMG_mirrored.jpg");
        photo.getParentFile().mkdirs();
        // A 40x20 bitmap, red everywhere, then blue painted into the right half through the clip.
        Bitmap halves = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        Canvas canvas = new Canvas(halves);
        canvas.clipRect(20, 0, 40, 20);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // JPEG at quality 100 is still lossy, so colours come back close, not exact; this is
            // why the check below uses thresholds.
            halves.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The EXIF tag marks the photo as horizontally mirrored; the saved pixels themselves stay
        // red left, blue right.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        NotesEditActivity activity = open(insertNote("<img w=40 h=20 alt= src=Notes_IMG_mirrored.jpg>", null));
        ImageView image = (ImageView) imageRow(list(activity), "mirrored.jpg").findViewById(R.id.detail_note_image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // shown flipped back: blue on the left
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The pixel is read at x=1 in the middle row, well inside the left half.
        int left = shown.getPixel(1, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(left), Color.blue(left) > 200 && Color.red(left) < 50);
    }

    @Test
    public void pictureTappedThriceQuicklyIsSelectedAndBlurred() throws Exception {
        picture(StorageUtils.getImagesDir(), "Notes_IMG_quick.png", 200, 100, Color.RED);
        NotesEditActivity activity = open(insertNote("one\n<img w=200 h=100 alt= src=Notes_IMG_quick.png>two", null));
        MixedNoteImageContainer row = imageRow(list(activity), "quick.png");
        View image = row.findViewById(R.id.detail_note_image);
        // select, deselect, select again before the first blur is ready
        image.performClick();
        image.performClick();
        image.performClick();
        ImageView blur = (ImageView) row.findViewById(R.id.detail_note_image_blur);
        waitFor(() -> blur.getVisibility() == View.VISIBLE && blur.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_note_image_delete).getVisibility());
    }

    @Test
    public void sidewaysSwipeOnARowDragsThatRow() throws Exception {
        picture(StorageUtils.getImagesDir(), "Notes_IMG_swipe.png", 200, 100, Color.RED);
        NotesEditActivity activity = open(insertNote("one\n<img w=200 h=100 alt= src=Notes_IMG_swipe.png>two", null));
        DetailMixedDSLV list = list(activity);
        // a controller that starts a drag on a sideways swipe (dragStartMode 1) anywhere on a row
        DragSortController controller = new DragSortController(list, 0, 1, 0);
        // The controller replaces the list's own float view callback and touch listener, so this
        // gesture goes through it.
        controller.setRemoveEnabled(true);
        list.setFloatViewCallback(controller);
        list.setOnTouchListener(controller);
        // on the handle, which the row leaves to the list
        float[] c = centre(imageRow(list, "swipe.png").findViewById(R.id.detail_note_image_drag));
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        for (int i = 1; i <= 4; i++) {
            // Four moves of 20 px to the left, 80 px in all, with no vertical movement and no
            // idling between them.
            touch(activity, MotionEvent.ACTION_MOVE, down, c[0] - i * 20, c[1]);
        }
        // Sideways motion alone started the drag, even though it began on the handle.
        assertEquals(DragSortListView.DRAGGING, list.getDragState());
        // The UP ends the gesture so the list is not left in a drag.
        touch(activity, MotionEvent.ACTION_UP, down, c[0] - 80, c[1]);
    }

    // ---- the rules ----

    private static NoteContentLayoutHelper helper() {
        // The row layouts are inflated to obtain real, unattached TextView and ImageView instances
        // for the helper.
        View text = View.inflate(RuntimeEnvironment.getApplication(), R.layout.detail_note_item_edittext, null);
        View image = View.inflate(RuntimeEnvironment.getApplication(), R.layout.detail_note_item_image, null);
        return new NoteContentLayoutHelper(RuntimeEnvironment.getApplication(),
                (TextView) text.findViewById(R.id.detail_note_editor), (ImageView) image.findViewById(R.id.detail_note_image));
    }

    @Test
    public void imageTagsAreParsedAndWritten() {
        NoteContentLayoutHelper helper = helper();
        String a = "<img w=10 h=20 alt=x&amp;y src=Notes_IMG_a.png>";
        String b = "<img w=3 h=4 alt= src=content://media/external/images/5>";
        // Two copies of b in a row test the rule that an empty text block is put between pictures.
        List<NoteLineItem> blocks = helper.parseContent(a + "text\n" + b + b);
        // every picture follows a text block: empty ones are put before a leading or second picture
        String[] expected = {"TEXT:", "IMAGE:Notes_IMG_a.png", "TEXT:text\n", "IMAGE:content://media/external/images/5",
                "TEXT:", "IMAGE:content://media/external/images/5"};
        assertEquals(expected.length, blocks.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], blocks.get(i).getType() + ":" + blocks.get(i).getSource());
        }
        NoteLineItem first = blocks.get(1);
        // The w and h attributes are parsed into the item's width and height.
        assertEquals(10, first.getWidth());
        assertEquals(20, first.getHeight());
        // the alt text is kept unescaped and escaped again when written
        assertEquals("<img w=10 h=20 alt=x&y src=Notes_IMG_a.png>", first.toHtml());
        assertEquals(a, first.toEscapedHtml());
        assertEquals(b, blocks.get(3).toEscapedHtml());
        // written with Latin digits whatever the device's language
        Locale locale = Locale.getDefault();
        // The Persian locale formats numbers with non-Latin digits by default, so this shows the
        // tag numbers are written independently of the default locale.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals(a, first.toEscapedHtml());
            assertEquals("<img w=10 h=20 alt=x&y src=Notes_IMG_a.png>", first.toHtml());
        } finally {
            Locale.setDefault(locale);
        }

        // Empty content still yields one block, an empty text block.
        assertEquals(1, helper.parseContent("").size());
        // A tag without alt and src is not recognised and stays part of the text.
        assertEquals("no tags<img w=1 h=1>", helper.parseContent("no tags<img w=1 h=1>").get(0).getSource());
        try {
            // A non-numeric width throws IllegalArgumentException, and the message names the bad
            // value.
            helper.parseContent("<img w=wide h=1 alt= src=x.png>");
            throw new AssertionError("a width that is no number rejects the content");
        } catch (IllegalArgumentException expectedError) {
            assertTrue(expectedError.getMessage().contains("wide"));
        }
    }

    @Test
    public void blocksSplitIntoLinesAndMergeBack() {
        NoteContentLayoutHelper helper = helper();
        String img = "<img w=10 h=20 alt= src=Notes_IMG_a.png>";
        List<NoteLineItem> blocks = helper.parseContent("one\ntwo\n" + img + "three");
        // Traced: "one\ntwo\n" becomes the lines "one", "two", and an empty line, which is the
        // paragraph's trailing newline held as its own line before the picture.
        List<NoteLineItem> lines = helper.splitIntoLines(blocks);
        StringBuilder shown = new StringBuilder();
        for (NoteLineItem line : lines) {
            shown.append(line.getType() == NoteContentLayoutHelper.BlockType.IMAGE ? "[img]" : line.getSource()).append('|');
        }
        // paragraph ends lose their newline as lines and get it back when merged
        assertEquals("one|two||[img]|three|", shown.toString());
        List<NoteLineItem> merged = helper.mergeTextLines(lines);
        assertEquals(3, merged.size());
        assertEquals("one\ntwo\n", merged.get(0).getSource());
        assertEquals(NoteContentLayoutHelper.BlockType.IMAGE, merged.get(1).getType());
        assertEquals("three", merged.get(2).getSource());

        // a picture moved between the lines of a paragraph splits it there
        lines = helper.splitIntoLines(helper.parseContent("one\ntwo\n" + img + "three"));
        // Moves the picture from index 3 to index 1, giving the lines one, [img], two, empty,
        // three.
        lines.add(1, lines.remove(3));
        merged = helper.mergeTextLines(lines);
        assertEquals("one", merged.get(0).getSource());
        assertEquals(NoteContentLayoutHelper.BlockType.IMAGE, merged.get(1).getType());
        // Traced: "one" is cut off before the picture with no newline; the rest merges into "two",
        // the empty line, and "three", joined by newlines.
        assertEquals("two\n\nthree", merged.get(2).getSource());
    }

    @Test
    public void imageSourcesAreRewrittenAndDeletedPicturesJoinTheText() throws Exception {
        NotesEditActivity activity = open(insertNote("", null));
        DetailMixedDSLV list = list(activity);
        String old = "content://media/external/images/7";
        list.setContent("a\n<img w=1 h=1 alt= src=" + old + ">b\n<img w=1 h=1 alt= src=Notes_IMG_keep.png>c", true);
        Bundle renamed = new Bundle();
        renamed.putString(old, "Notes_IMG_new.png");
        // No current tag has this source, so the entry changes nothing.
        renamed.putString("Notes_IMG_other.png", "Notes_IMG_wrong.png");
        // A non-string value is ignored, so Notes_IMG_keep.png keeps its name.
        renamed.putInt("Notes_IMG_keep.png", 3);
        list.updateImageSources(renamed);
        assertEquals("a\n<img w=1 h=1 alt= src=Notes_IMG_new.png>b\n<img w=1 h=1 alt= src=Notes_IMG_keep.png>c",
                list.getContentWithEscapedImages());
        // bare names are files of the picture folder, anything else stays a uri
        assertEquals(Uri.fromFile(new File(StorageUtils.getImagesDir(), "Notes_IMG_new.png")), list.getImageUris().get(0));

        // removing a picture joins the text around it with one newline
        String[][] cases = {
                {"a\n<img w=1 h=1 alt= src=x.png>b", "a\nb"},
                {"a<img w=1 h=1 alt= src=x.png>b", "a\nb"},
                {"<img w=1 h=1 alt= src=x.png>b", "b"},
        };
        for (String[] c : cases) {
            list.setContent(c[0], true);
            NoteLineItem picture = null;
            // Scans the adapter for the image item; each case holds exactly one picture.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof NoteLineItem && ((NoteLineItem) item).isImage()) {
                    picture = (NoteLineItem) item;
                }
            }
            // The first removal succeeds; the second returns false because the item is no longer
            // in the list.
            assertTrue(list.removeItem(picture, true));
            assertFalse(list.removeItem(picture, true));
            // The traces match the cases: a picture between "a\n" and "b" leaves one newline, not
            // two; one with no newline before it gains one; a leading picture leaves only the text
            // after it.
            assertEquals(c[1], list.getContentWithEscapedImages());
        }
    }
}
