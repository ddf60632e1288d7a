/*
 * Robolectric tests of the picture preview: each opens the activity with a note's text in the
 * "content" extra, waits until background image loading and rendering have posted back, then
 * checks the body's children, the share and save buttons, the shared and saved PNGs, link taps and
 * the template's colours. openNote builds a note whose first line is LINK, followed by text and
 * two generated pictures. await pumps the main looper until a condition holds, so results from
 * other threads get applied. The tests share state on disk, in the images and app storage
 * directories, and in the TemplateManager singleton, which the template test puts back to null
 * when it ends.
 */
package org.priroto.snowflake.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.choosetemplate.TemplateLoaderTest.templatePath;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.ShareableNotesFragmentTest;
import org.priroto.snowflake.notes.data.CacheManager;
import org.priroto.snowflake.notes.template.manager.TemplateManager;
import org.priroto.snowflake.notes.util.StorageUtils;
import org.priroto.snowflake.notes.widget.preview.AutoScaleImageView;
import org.priroto.snowflake.notes.widget.preview.BorderAlignTextView;
import org.priroto.snowflake.notes.widget.preview.PreviewAction;
import org.priroto.snowflake.notes.widget.preview.PreviewActionRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The picture preview of a note with text, two pictures and a link: layout, share, save, link tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePreviewActivityTest {

    /**
     * The first line of openNote's content, so tapFirstLine lands on it; the tap test compares the
     * started intent's data with Uri.parse(LINK).
     */
    private static final String LINK = "http://example.com/list";

    /**
     * Writes a 60x40 image of one colour into the images directory, then returns a tag with the
     * same size and with the name as both alt and src, so the preview finds that file;
     * picture("Notes_IMG_a.png", Color.RED) returns "<img w=60 h=40 alt=Notes_IMG_a.png
     * src=Notes_IMG_a.png>".
     */
    public static String picture(String name, int color) throws Exception {
        NotesEditActivityTest.picture(StorageUtils.getImagesDir(), name, 60, 40, color);
        return "<img w=60 h=40 alt=" + name + " src=" + name + ">";
    }

    /**
     * setup() runs the lifecycle through resume but does not wait for background work, so callers
     * must idle the looper or await; "editor_key" comes back from getSkinKey in the layout test.
     */
    private static PicturePreviewActivity open(String content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturePreviewActivity.class)
                .putExtra("content", content).putExtra("template_foreground_token", "editor_key");
        return Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
    }

    /** Background work (image loading, PNG rendering) posts back to the main looper. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper
        // each time so posted results run; the final assertTrue fails the test if the condition
        // never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static PicturePreviewActivity openNote() throws Exception {
        String content = LINK + "\nMilk, eggs and bread\n" + picture("Notes_IMG_a.png", Color.RED)
                + "\nSecond paragraph\n" + picture("Notes_IMG_b.png", Color.BLUE);
        final PicturePreviewActivity activity = open(content);
        // The share button being enabled is the sign that loading has finished.
        await(() -> activity.findViewById(R.id.preview_share_button).isEnabled());
        return activity;
    }

    @Test
    public void previewLaysOutTextAndPicturesAndEnablesActionsOnceLoaded() throws Exception {
        PicturePreviewActivity activity = openNote();
        ViewGroup body = (ViewGroup) activity.findViewById(R.id.preview_body_layout);
        // Five children: one text for the link and "Milk" lines, the red picture, the "Second
        // paragraph" text, the blue picture, and the logo view last.
        assertEquals(5, body.getChildCount());
        assertTrue(body.getChildAt(0) instanceof BorderAlignTextView);
        assertTrue(body.getChildAt(1) instanceof AutoScaleImageView);
        assertTrue(body.getChildAt(2) instanceof BorderAlignTextView);
        assertTrue(body.getChildAt(3) instanceof AutoScaleImageView);
        assertEquals(R.id.share_logo360_textview, body.getChildAt(4).getId());
        assertNotNull(((AutoScaleImageView) body.getChildAt(1)).getDrawable());
        assertNotNull(((AutoScaleImageView) body.getChildAt(3)).getDrawable());
        // A nonzero height shows the text was laid out and not only added.
        assertTrue(body.getChildAt(0).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.preview_save_button).isEnabled());
        assertEquals("editor_key", activity.getSkinKey());
    }

    @Test
    public void emptyNoteKeepsActionsOffAndAMissingPictureStillEnablesThem() throws Exception {
        // With nothing to render, a single idle leaves only one child in the body, and both
        // buttons stay disabled.
        PicturePreviewActivity activity = open("");
        ShadowLooper.idleMainLooper();
        ViewGroup body = (ViewGroup) activity.findViewById(R.id.preview_body_layout);
        assertEquals(1, body.getChildCount());
        assertFalse(activity.findViewById(R.id.preview_share_button).isEnabled());
        assertFalse(activity.findViewById(R.id.preview_save_button).isEnabled());

        // The picture file was never written, yet the save button still turns on, so a failed load
        // does not block the actions.
        final PicturePreviewActivity missing = open("Text\n<img w=60 h=40 alt=x src=Notes_IMG_missing.png>");
        await(() -> missing.findViewById(R.id.preview_save_button).isEnabled());
    }

    @Test
    public void shareSendsThePngOfTheBody() throws Exception {
        final PicturePreviewActivity activity = openNote();
        // the device's share target
        ShareableNotesFragmentTest.addShareTarget("image/*");

        activity.findViewById(R.id.preview_share_button).performClick();
        // peek leaves the intent queued; the next line takes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels; the file
        // is found from the content URI's last path segment.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(CacheManager.getShareCacheFile(uri.getLastPathSegment()))) {
            BitmapFactory.decodeStream(in, null, options);
        }
        View body = activity.findViewById(R.id.preview_body_layout);
        // The PNG matches the body's size in pixels, so the whole body is rendered at 1:1.
        assertEquals(body.getWidth(), options.outWidth);
        assertEquals(body.getHeight(), options.outHeight);

        // a context that is not an activity starts the chooser too
        File png = CacheManager.getShareCacheFile(uri.getLastPathSegment());
        // run is called on the test thread, so the chooser is recorded on the application's shadow
        // rather than the activity's.
        new PreviewActionRunner(RuntimeEnvironment.getApplication(), PreviewAction.SHARE, png, png).run();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void saveWritesTheDatedPngAndToastsItsPath() throws Exception {
        final PicturePreviewActivity activity = openNote();
        File dir = StorageUtils.getAppStorageDir();
        // every preview writes its dated file here, so an earlier test may have left one of this
        // second's name
        for (File old : dir.listFiles(File::isFile)) {
            // Leaves exactly one file after the save for the length check below.
            old.delete();
        }
        activity.findViewById(R.id.preview_save_button).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        File[] saved = dir.listFiles(File::isFile);
        assertEquals(1, saved.length);
        // A four-digit group and five two-digit groups, so names differ only from one second to
        // the next.
        assertTrue(saved[0].getName().matches("Notes_\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.png"));
        assertTrue(saved[0].length() > 0);
        // The toast is save_to_path formatted with the saved file's absolute path.
        assertEquals(activity.getString(R.string.save_to_path, saved[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the start of the first line of the first text; returns what was started. */
    private static Intent tapFirstLine(PicturePreviewActivity activity) {
        // Child 0 is the text whose first line is the link.
        BorderAlignTextView text = (BorderAlignTextView) ((ViewGroup) activity.findViewById(R.id.preview_body_layout)).getChildAt(0);
        // drawing lays the link boxes out, as the screen does
        text.draw(new Canvas(Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888)));
        // 5 px inside the start padding, and the two_side_align_view_start_y dimension below the
        // top padding, as the first line's position.
        float x = text.getPaddingStart() + 5;
        float y = text.getPaddingTop() + activity.getResources().getDimension(R.dimen.two_side_align_view_start_y);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the started activity is read without idling the looper, so
        // the link opens on the down event itself.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapOnALinkOpensIt() throws Exception {
        Intent view = tapFirstLine(openNote());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LINK), view.getData());

        // a mail address that starts a wrapped paragraph
        PicturePreviewActivity wrapped = open("ann@example.com wrote a long line of words that runs on past the width of the picture");
        ShadowLooper.idleMainLooper();
        // The tap on the address gives a mailto: URI, even though the paragraph wraps past the
        // preview's width.
        assertEquals(Uri.parse("mailto:ann@example.com"), tapFirstLine(wrapped).getData());
    }

    @Test
    public void textLaysOutAtAnExactWidthAndAgainForEachNewText() throws Exception {
        PicturePreviewActivity activity = open("");
        // The text comes from the attribute set, not setText, to check that measure uses the
        // view's initial text.
        BorderAlignTextView text = new BorderAlignTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "One").build());
        // Exact 300 px width with unspecified height, so the height comes only from the content.
        int width = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // the layout's own text takes a line
        text.measure(width, height);
        assertEquals(300, text.getMeasuredWidth());
        int oneLine = text.getMeasuredHeight();
        // Taller than the bottom offset, so the measured height includes a line of text and not
        // just the offset.
        assertTrue(oneLine > activity.getResources().getDimension(R.dimen.two_side_align_view_bottom_offset));

        text.setText("One\nTwo\nThree");
        text.measure(width, height);
        // Measuring again after setText gives more height for three lines, so the layout is
        // rebuilt for the new text.
        assertTrue(text.getMeasuredHeight() > oneLine);
    }

    @Test
    public void previewWearsTheTemplateOfTheEditor() throws Exception {
        // Loads into the singleton, so the finally block must reset it to keep later tests on the
        // default look.
        TemplateManager.getInstance().loadTemplate(templatePath("zygote2watercolor.template"));
        try {
            PicturePreviewActivity activity = open("Hello world");
            ShadowLooper.idleMainLooper();
            int skinColor = 0xFF0D47A1;
            // Both the logo text colour and at least one drawn pixel of the body text must equal
            // this exact value.
            assertEquals(skinColor, ((TextView) activity.findViewById(R.id.share_logo360_textview)).getCurrentTextColor());
            View text = ((ViewGroup) activity.findViewById(R.id.preview_body_layout)).getChildAt(0);
            Bitmap bitmap = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
            text.draw(new Canvas(bitmap));
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            // Fills the array row by row with a stride of the bitmap's width, so it covers every
            // pixel once.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            assertTrue(Arrays.stream(pixels).anyMatch(p -> p == skinColor));
        } finally {
            TemplateManager.getInstance().loadTemplate(null);
        }
    }
}
