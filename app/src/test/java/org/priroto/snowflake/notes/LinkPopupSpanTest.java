/*
 * Robolectric tests that open a note in the editor, wait for LinkPopupSpan marks on its text, then
 * tap inside web, mail and phone links and check which activity the editor starts or which list
 * dialog it shows. tap, at, shownDialog, pick and items drive the touches and list dialogs. answer
 * replays a permission result into the activity, so the contacts request (code 3) and the call
 * request (code 4) can be followed step by step. open stores activity and noteId in fields that
 * answer, lastCall and the assertions read, so it must run first. linkRules checks LinkExtractor
 * and LinkPopupSpan directly, without an activity.
 */
package org.priroto.snowflake.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.util.LinkExtractor;
import org.priroto.snowflake.notes.widget.mixed.MixedNoteLineEditView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.editors;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.insertNote;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.openEditor;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.waitFor;

/**
 * Links in a note: taps on web, mail and phone links in the editor's preview, with the
 * permissions they ask, and the link rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkPopupSpanTest {

    /**
     * Each line holds one kind of link for at() to find. "12345" is the number the tests expect to
     * stay unlinked, and the permission test compares the stored detail against this exact text.
     */
    private static final String NOTE = "Links\nweb http://example.com/a here\nmail bob@example.org now\n"
            + "call 13800138000 soon\nshort 12345 only";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; answer, lastCall and query(noteId, ...) depend on them, so each test calls open
     * before using them.
     */
    private NotesEditActivity activity;
    private long noteId;

    /** Taps the editor at the given text offset, as a finger would. */
    private static void tap(MixedNoteLineEditView editor, int offset) {
        // Layout coordinates are relative to the text area, so the padding is added below to get
        // view coordinates.
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(offset);
        // The extra 2 pixels move the touch just past the left edge of the character at offset, so
        // it lands inside that character rather than on the boundary with the one before it.
        float x = layout.getPrimaryHorizontal(offset) + editor.getTotalPaddingLeft() + 2;
        // Vertical middle of the line that holds offset, so the touch cannot fall onto a
        // neighbouring line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + editor.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP at the same point 50 ms later is read as a click.
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the click posted to the main looper, so started activities and dialogs are
        // visible once tap returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call inserts a fresh note, so tests do not share state.
     */
    private MixedNoteLineEditView open(String text) throws Exception {
        noteId = insertNote(text, null);
        activity = openEditor(noteId, null).get();
        MixedNoteLineEditView editor = editors(activity)[0];
        // The link spans are not necessarily there when the editor opens. Tapping before both the
        // layout and at least one LinkPopupSpan exist would hit plain text or crash on a null
        // layout.
        waitFor(() -> editor.getLayout() != null
                && editor.getText().getSpans(0, editor.length(), LinkPopupSpan.class).length > 0);
        return editor;
    }

    private static int at(MixedNoteLineEditView editor, String word) {
        // Two characters into the word, so the tap falls inside its link span. A missing word
        // gives indexOf -1 and offset 1, which is on the title line.
        return editor.getText().toString().indexOf(word) + 2;
    }

    /**
     * waitFor polls until the latest dialog is showing and has a list view, then this returns it.
     */
    private static AlertDialog shownDialog() throws Exception {
        // the list dialog, not the progress shown while the contacts are looked up
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // Goes through the list's own item-click path. getChildAt takes the index among laid-out
        // children, which matches the position while the short list is scrolled to its top.
        list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence[] items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        // Copies the adapter's items as strings so the whole list can be compared in one
        // Arrays.toString string, e.g. "[Call, Send SMS, Add to contacts]".
        CharSequence[] items = new CharSequence[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void webLinkOpensWithView() throws Exception {
        // The tap inside the web link must start ACTION_VIEW with the full URL, scheme included.
        MixedNoteLineEditView editor = open(NOTE);
        tap(editor, at(editor, "example.com/a"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/a", started.getDataString());
    }

    @Test
    public void mailLinkShowsTheMailList() throws Exception {
        MixedNoteLineEditView editor = open(NOTE);
        // The mail link opens a two-item list instead of starting an activity directly.
        tap(editor, at(editor, "bob@"));
        AlertDialog dialog = shownDialog();
        assertEquals("[Send email, Add to contacts]", java.util.Arrays.toString(items(dialog)));
        pick(dialog, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // no mail app answers mailto: here, so the mail is sent directly
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The address travels as the first element of the EXTRA_EMAIL array, not as the intent
        // data.
        assertEquals("bob@example.org", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void phoneLinkAsksContactsThenOffersCallSmsAndContact() throws Exception {
        // All three permissions are granted up front, so no permission request interrupts the flow
        // and the list appears right after the contacts lookup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE);
        MixedNoteLineEditView editor = open(NOTE);
        tap(editor, at(editor, "13800138000"));
        AlertDialog dialog = shownDialog();
        assertEquals("[Call, Send SMS, Add to contacts]", java.util.Arrays.toString(items(dialog)));
        pick(dialog, 0);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Item 0 (Call) starts ACTION_CALL with a tel: URI built from the tapped digits.
        assertEquals("tel:13800138000", call.getDataString());
    }

    /** The system's answer to the last permission request, delivered as the system does. */
    private void answer(int requestCode, int result, String... names) {
        // One result per permission name, all equal, as the framework reports them.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting also updates the shadow application, so later permission checks in the
            // activity see the permission as held.
            shadowOf(app).grantPermissions(names);
        }
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The framework delivers permission results through the activity-result path under this
        // who-string. Dispatching here makes the activity's permission callback run as if the
        // system had answered.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                android.app.Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    private Intent lastCall() {
        Intent call = null;
        // Drains every started activity and keeps the last ACTION_CALL one, or returns null if
        // none. Draining also empties the queue for later checks.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            call = Intent.ACTION_CALL.equals(started.getAction()) ? started : call;
        }
        return call;
    }

    @Test
    public void permissionsAreAskedAndADenialLeavesTheNote() throws Exception {
        MixedNoteLineEditView editor = open(NOTE);
        tap(editor, at(editor, "13800138000"));
        // contacts not held: the system is asked with code 3; denied, the list shows without lookup
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(3, PackageManager.PERMISSION_DENIED, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        pick(shownDialog(), 0);
        // call not held: asked with code 4, and a denial dials nothing
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(4, PackageManager.PERMISSION_DENIED, Manifest.permission.CALL_PHONE);
        // Once the call permission is denied, no ACTION_CALL was started.
        assertNull(lastCall());
        // The stored detail still equals NOTE, so the denied flow did not alter the note.
        assertEquals(NOTE, query(noteId, "detail"));

        // asked again and granted, the call dials
        ShadowAlertDialog.reset();
        // The dialog shadow was just reset, so shownDialog waits for the new list. Contacts are
        // still not held, so the second tap asks with code 3 again.
        tap(editor, at(editor, "13800138000"));
        answer(3, PackageManager.PERMISSION_DENIED, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        pick(shownDialog(), 0);
        answer(4, PackageManager.PERMISSION_GRANTED, Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted in the answer to code 4, the pending call goes through to the
        // tapped number.
        assertEquals("tel:13800138000", lastCall().getDataString());
    }

    @Test
    public void tooShortNumberStaysPlainText() throws Exception {
        MixedNoteLineEditView editor = open(NOTE);
        Spanned text = editor.getText();
        int start = text.toString().indexOf("12345");
        for (LinkPopupSpan span : text.getSpans(0, text.length(), LinkPopupSpan.class)) {
            // Fails if any span covers the first digit of "12345" (span start ≤ offset < span
            // end).
            assertFalse(text.getSpanStart(span) <= start && text.getSpanEnd(span) > start);
        }
        ShadowAlertDialog.reset();
        tap(editor, start + 2);
        // Tapping inside the short number shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tap also starts no permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void linkRules() {
        ArrayList<LinkExtractor.LinkInfo> links = LinkExtractor.extractLinks(
                "go www.example.com, write to a.b@mail.example.org or ring +1 650-555-1234.",
                Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // One link per kind, in the order they occur in the text.
        assertEquals(3, links.size());
        assertEquals("http://www.example.com", links.get(0).url);
        // start and end index into the original text. The web link lies inside its first 18
        // characters, so a substring of that prefix shows the matched range.
        assertEquals("www.example.com", "go www.example.com".substring(links.get(0).start, links.get(0).end));
        assertEquals("mailto:a.b@mail.example.org", links.get(1).url);
        // The phone URL keeps the plus sign and only digits; spaces and dashes are dropped.
        assertEquals("tel:+16505551234", links.get(2).url);
        // a mail address is not also a web link, and the mask picks the kinds
        assertEquals(1, LinkExtractor.extractLinks("bob@example.org",
                Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS).size());
        // Mask 2 is Linkify.EMAIL_ADDRESSES alone, so the web address is not matched.
        assertEquals(0, LinkExtractor.extractLinks("see www.example.com", 2).size());
        // Parentheses, spaces and dashes are removed; the leading plus stays.
        assertEquals("+16505551234", LinkExtractor.normalizePhoneNumber("+1 (650) 555-1234"));

        // a phone link of fewer than 7 or 20 and more characters is drawn as plain text
        for (String tel : new String[]{"tel:123456", "tel:1234567890123456"}) {
            TextPaint paint = new TextPaint();
            // Only the URL matters for drawing here, so the other arguments are null.
            new LinkPopupSpan(app, tel, null, null).updateDrawState(paint);
            assertFalse(tel, paint.isUnderlineText());
            // Such numbers are drawn in detail_color, the same colour as plain text.
            assertEquals(tel, app.getResources().getColor(R.color.detail_color), paint.getColor());
        }
        TextPaint paint = new TextPaint();
        new LinkPopupSpan(app, "tel:1234567", null, null).updateDrawState(paint);
        // "tel:1234567" is long enough to keep link styling.
        assertTrue(paint.isUnderlineText());
    }
}
