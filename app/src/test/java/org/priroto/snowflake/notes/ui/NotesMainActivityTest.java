/*
 * Drives the main list screen through Robolectric, reusing the editor tests' provider helpers.
 * Notes are inserted as column/value pairs, the activity is started, and settle lets the
 * provider's query threads answer while the main looper applies what they post. The helpers read
 * the screen as a user sees it, as the shown and laid-out TextViews in tree order. They act
 * through clicks, item clicks on the ListView, or touch events dispatched to the drawer's
 * RecyclerView. Drawer rows are read only after openDrawer or tapFolder has drawn the slide
 * animation frame by frame.
 */
package org.priroto.snowflake.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.query;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.resolver;
import static org.priroto.snowflake.notes.ui.NotesEditActivityTest.values;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.memo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.priroto.snowflake.notes.data.NotesProvider;
import org.priroto.snowflake.notes.util.NoteUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The main screen as a user meets it: the list, search, batch delete, the
 * drawer with its folders, and the folder management result.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesMainActivityTest {

    /**
     * The pairs go through values(), so each value is stored as a string. For example,
     * "modify_time", 3000 becomes "3000".
     */
    public static long insertNote(String detail, Object... columnsAndValues) {
        return NotesEditActivityTest.insertNote(detail, values(columnsAndValues));
    }

    /**
     * Lets the query threads answer and the main looper run what they post (and at least 1 s of
     * delays), until the other loopers have had nothing to do for a while.
     */
    static void settle() throws InterruptedException {
        // Always runs at least 8 rounds. After that it stops once four rounds in a row found every
        // looper idle, or after 100 rounds. Each round sleeps 60 ms of wall time for background
        // threads and advances the main looper's clock by 150 ms, so the minimum covers 8 × 150 =
        // 1200 ms of posted delays. Any busy looper resets the quiet count to zero.
        for (int i = 0, quiet = 0; i < 8 || (quiet < 4 && i < 100); i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(looper).isIdle();
            }
            quiet = idle ? quiet + 1 : 0;
        }
    }

    /** Draws frames for a second: the drawer slides as the window is drawn. */
    static void animate(Activity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // Draws into an offscreen bitmap the size of the decor view. A window with zero width or
        // height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Fifty steps of 20 ms advance the clock by one second, with a draw after each step so the
        // drawer's slide moves on frame by frame.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        settle();
    }

    static NotesMainActivity start() throws InterruptedException {
        // setup() followed by settle, so the first query result is already in the list when the
        // test reads it.
        NotesMainActivity activity = Robolectric.buildActivity(NotesMainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The texts a user sees in the view, in order. */
    static List<String> texts(View view) {
        return texts(view, new ArrayList<String>());
    }

    private static List<String> texts(View view, List<String> out) {
        // Hidden subtrees are skipped entirely. A TextView counts only with text and a non-zero
        // width, which leaves out views never laid out, and its text is trimmed.
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getWidth() > 0) {
                out.add(((TextView) view).getText().toString().trim());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listview_notes);
    }

    static List<String> rowTitles(Activity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached rows are read, so titles beyond the rows the ListView has laid out are
            // not returned.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textview_summary)).getText().toString());
        }
        return titles;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textview_list_title)).getText().toString();
    }

    static void tapRow(Activity activity, int position) {
        ListView list = list(activity);
        // Goes through the ListView's item-click path with the row view and its adapter id, as a
        // tap would, but without touch events.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    static void longPressRow(Activity activity, int position) {
        ListView list = list(activity);
        // Calls the long-click listener directly; a list with no listener set throws
        // NullPointerException here.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    /** A finger tap on target, delivered to its ancestor inside. */
    public static void tap(View target, View inside) {
        int[] a = new int[2];
        int[] b = new int[2];
        target.getLocationInWindow(a);
        inside.getLocationInWindow(b);
        // Finds the target's centre in inside's coordinates. For example, a target at window x 40
        // and 100 wide, inside at x 0, gives x = 90.
        float x = a[0] - b[0] + target.getWidth() / 2f;
        float y = a[1] - b[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN then UP 50 ms later at the same point, both sent through inside's own dispatch so
        // it picks the child under the point, as for a real finger.
        inside.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        inside.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void openDrawer(Activity activity) throws InterruptedException {
        // The arrow button opens the drawer; animate then lets it slide fully into place.
        activity.findViewById(R.id.btn_drawer_arrow).performClick();
        animate(activity);
    }

    /** The drawer rows: their texts, with " *" on the current folder. */
    static List<String> drawerRows(Activity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.nav_recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            View focus = row.findViewById(R.id.current_folder_focus);
            // Joins a row's shown texts with single spaces, such as "Travel 1", and appends " *"
            // when the current-folder marker is visible.
            rows.add(String.join(" ", texts(row))
                    + (focus != null && focus.getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    static void tapFolder(Activity activity, String name) throws InterruptedException {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.nav_recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Taps every row whose texts include name, not only the first.
            if (texts(rv.getChildAt(i)).contains(name)) {
                tap(rv.getChildAt(i), rv);
            }
        }
        // Animates afterwards so the drawer can close and the chosen folder's query can settle.
        animate(activity);
    }

    @Test
    public void startsOnItsListWithANoteInsertedThroughTheProvider() throws Exception {
        insertNote("Buy milk\nand bread");

        NotesMainActivity activity = start();

        assertEquals("Notes", title(activity));
        // Only the first line of the detail is shown as the row title.
        assertEquals(Collections.singletonList("Buy milk"), rowTitles(activity));
        assertTrue(activity.findViewById(R.id.fab_inflated).isShown());
        assertTrue(activity.findViewById(R.id.btn_search).isShown());
        assertFalse(screen(activity).contains("No notes"));
    }

    @Test
    public void rowsShowTitleTimeThumbnailAlarmGroupedByMonthAndYearNewestFirst() throws Exception {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.add(Calendar.YEAR, -1);
        long lastYear = calendar.getTimeInMillis();
        // Values are epoch milliseconds stored as strings. The last insert has the newest
        // modify_time and a reminder one hour ahead.
        insertNote("Old one", "modify_time", lastYear);
        insertNote("Pic <img w=10 h=10 alt=x src=Notes_IMG_a.jpg>", "modify_time", now - 2000);
        insertNote("Also this month", "modify_time", now - 4000);
        // The leading blank line and spaces are skipped, so this note's title is "Remind me".
        insertNote("\n  Remind me\nat noon", "modify_time", now - 1000, "alarm_time", now + 3600000);

        NotesMainActivity activity = start();

        // Newest modify_time first: now - 1000, now - 2000, now - 4000, then one year back.
        assertEquals(Arrays.asList("Remind me", "Pic", "Also this month", "Old one"), rowTitles(activity));
        String month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        ListView list = list(activity);
        // one header for the month, none for the rows that follow it in the month, the year for last year
        assertEquals(Arrays.asList(month, "Remind me", "Today", NoteUtil.formatDisplayTime(now - 1000)),
                texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Pic", "Today", NoteUtil.formatDisplayTime(now - 2000)),
                texts(list.getChildAt(1)));
        // calendar was moved back a year, so the first text of row 3, last year's note, is that
        // year's header.
        assertEquals(String.valueOf(calendar.get(Calendar.YEAR)),
                texts(list.getChildAt(3)).get(0));
        // the alarm icon only on the note with a reminder, the thumbnail only on the one with a picture
        for (int i = 0; i < 4; i++) {
            // An alarm or a thumbnail inflates its ViewStub, after which the stub's id no longer
            // resolves. Here row 0 has the reminder and row 1 the picture.
            assertEquals(i == 0, list.getChildAt(i).findViewById(R.id.viewstub_alarm_list_item) == null);
            assertEquals(i == 1, list.getChildAt(i).findViewById(R.id.viewstub_thumb_list_item) == null);
        }
    }

    @Test
    public void searchFiltersHighlightsClearsAndCancels() throws Exception {
        insertNote("Buy milk");
        // In this note, milk appears only in the img alt attribute.
        insertNote("Call mom <img w=10 h=10 alt=milk src=Notes_IMG_b.jpg>");
        insertNote("Read a book about MILK");
        NotesMainActivity activity = start();

        activity.findViewById(R.id.btn_search).performClick();
        TextView search = (TextView) activity.findViewById(R.id.edittext_search);
        assertTrue(search.isShown());
        assertFalse(activity.findViewById(R.id.title_bar_common_layout).isShown());
        // setText starts the search; settle lets the filtered query return.
        search.setText("milk");
        settle();
        // the picture's text does not count; the title and the text match whatever the case
        List<String> found = rowTitles(activity);
        Collections.sort(found);
        assertEquals(Arrays.asList("Buy milk", "Read a book about MILK"), found);
        for (int i = 0; i < 2; i++) {
            TextView summary = (TextView) list(activity).getChildAt(i).findViewById(R.id.textview_summary);
            Spanned text = (Spanned) summary.getText();
            ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
            // Exactly one highlight per row, even for the upper-case MILK, so the span text is
            // compared in lower case.
            assertEquals(1, spans.length);
            assertEquals("milk", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0]))
                    .toString().toLowerCase(Locale.ROOT));
            assertEquals(activity.getResources().getColor(R.color.search_highlight_color), spans[0].getForegroundColor());
        }

        // the clear button empties the field and shows the folder again
        activity.findViewById(R.id.search_clear).performClick();
        settle();
        assertEquals("", search.getText().toString());
        assertEquals(3, rowTitles(activity).size());
        assertFalse(activity.findViewById(R.id.search_clear).isShown());

        // only spaces: the text is searched as typed, and matches no note
        search.setText("   ");
        settle();
        assertEquals(Collections.emptyList(), rowTitles(activity));
        // The empty-list label is shown once no row matches.
        assertTrue(screen(activity).contains("No notes"));

        // Cancel ends the search: the title bar returns, the field hides, and all three rows are
        // back.
        activity.findViewById(R.id.text_search_cancel).performClick();
        settle();
        assertTrue(activity.findViewById(R.id.title_bar_common_layout).isShown());
        assertFalse(search.isShown());
        assertEquals(3, rowTitles(activity).size());
    }

    @Test
    public void batchDeleteMovesTheSelectedNotesToTheRecycleBin() throws Exception {
        // modify_time values 3000, 2000 and 1000 fix the order First, Second, Third; the first and
        // third are favourites.
        long first = insertNote("First", "favorite", 1, "modify_time", 3000);
        long second = insertNote("Second", "modify_time", 2000);
        long third = insertNote("Third", "favorite", 1, "modify_time", 1000);
        NotesMainActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        // A long press enters batch mode with that row selected. The toolbar shows Cancel, a count
        // of 1 and Select all, the drawer is locked shut, the add button hides and the delete bar
        // appears.
        longPressRow(activity, 0);
        settle();
        assertEquals(Arrays.asList("Cancel", "1", "Select all"),
                texts(activity.findViewById(R.id.toolbar_main)));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertFalse(activity.findViewById(R.id.fab_inflated).isShown());
        assertTrue(activity.findViewById(R.id.bottom_bar_linearlayout).isShown());

        // In batch mode a row tap toggles its selection instead of opening the note, so the count
        // becomes 2.
        tapRow(activity, 2);
        settle();
        assertEquals("2", ((TextView) activity.findViewById(R.id.content_batch)).getText().toString());
        activity.findViewById(R.id.bottom_bar_linearlayout).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Move the selected notes to the recycle bin?", "Cancel", "Delete"),
                texts(dialog.getWindow().getDecorView()));
        // button1 is the dialog's positive button, labelled Delete.
        dialog.findViewById(android.R.id.button1).performClick();
        settle();
        // A second settle gives the stash update and the list reload that follows it more time to
        // finish.
        settle();

        assertEquals("1", query(first, "stashed"));
        // Moving a note to the bin also clears its favorite flag.
        assertEquals("0", query(first, "favorite"));
        assertEquals("0", query(second, "stashed"));
        assertEquals("1", query(third, "stashed"));
        assertEquals("0", query(third, "favorite"));
        assertEquals(Collections.singletonList("Second"), rowTitles(activity));
        // back in the list: title bar, drawer and add button again
        assertTrue(activity.findViewById(R.id.title_bar_common_layout).isShown());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(activity.findViewById(R.id.fab_inflated).isShown());
    }

    @Test
    public void selectAllToggleNothingSelectedAndBackLeavesBatchModeThenSearch() throws Exception {
        insertNote("One");
        insertNote("Two");
        insertNote("Three");
        NotesMainActivity activity = start();
        activity.findViewById(R.id.btn_search).performClick();
        TextView search = (TextView) activity.findViewById(R.id.edittext_search);
        // "o" matches One and Two but not Three, since matching ignores case.
        search.setText("o");
        settle();
        // A long press while searching enters batch mode and hides the search field.
        longPressRow(activity, 0);
        settle();
        assertFalse(search.isShown());

        TextView selectAll = (TextView) activity.findViewById(R.id.select_batch);
        // Select all picks only the two filtered rows. The button then reads Select none, and a
        // second tap empties the selection.
        selectAll.performClick();
        assertEquals("2", ((TextView) activity.findViewById(R.id.content_batch)).getText().toString());
        assertEquals("Select none", selectAll.getText().toString());
        selectAll.performClick();
        assertEquals("0", ((TextView) activity.findViewById(R.id.content_batch)).getText().toString());
        // nothing selected: no delete bar, and still in batch mode
        assertFalse(activity.findViewById(R.id.bottom_bar_linearlayout).isShown());
        assertTrue(activity.findViewById(R.id.cancle_batch).isShown());

        // back leaves batch mode for the search, then the search, then the app
        activity.onBackPressed();
        settle();
        assertTrue(search.isShown());
        assertEquals(2, rowTitles(activity).size());
        // a tap now opens the note in the editor, with the search words
        tapRow(activity, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the current search text as search_words.
        assertEquals("o", editor.getStringExtra("search_words"));
        activity.onBackPressed();
        settle();
        assertTrue(activity.findViewById(R.id.title_bar_common_layout).isShown());
        assertEquals(3, rowTitles(activity).size());
        assertFalse(activity.isFinishing());
        // With no mode left to leave, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addButtonOpensANewNoteUnlessStorageIsLow() throws Exception {
        NotesMainActivity activity = start();
        activity.findViewById(R.id.fab_inflated).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(-1L, editor.getLongExtra("notes_id", 0));
        activity.finish();

        // A sticky broadcast stays registered, so the activity started next receives the
        // low-storage state even though it was sent before. Its add button then shows a toast
        // instead of opening the editor.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        activity = start();
        activity.findViewById(R.id.fab_inflated).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Storage is low: free some space first", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clockChangeRefreshesTimesAndAnEmptySpecialFolderFallsBackToAllNotes() throws Exception {
        long news = insertNote("Today's news");
        long binned = insertNote("In the bin", "stashed", 1);
        NotesMainActivity activity = start();
        long modified = Long.parseLong(query(news, "modify_time"));
        // In each row the texts are month header, title, Today, then the time, so index 3 is the
        // time, here in 12-hour form.
        assertEquals(DateFormat.format("h:mm a", modified).toString(),
                texts(list(activity).getChildAt(0)).get(3));

        // the clock turns to 24 hours (the system sends ACTION_TIME_CHANGED): the times follow
        Settings.System.putString(resolver(), Settings.System.TIME_12_24, "24");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        settle();
        assertEquals(DateFormat.format("HH:mm", modified).toString(),
                texts(list(activity).getChildAt(0)).get(3));

        openDrawer(activity);
        // Opening the recycle bin retitles the list and shows only the stashed note.
        tapFolder(activity, "Recycle bin");
        assertEquals("Recycle bin", title(activity));
        assertEquals(Collections.singletonList("In the bin"), rowTitles(activity));
        // the last note leaves the bin: the empty bin gives way to all notes
        ContentValues restore = new ContentValues();
        restore.put("stashed", 0);
        // Restores the note through the provider, not the UI. When the bin is left empty, the list
        // switches to all notes, whose folder id reads 1, and shows both notes.
        resolver().update(NotesProvider.notesUri, restore, "_id = ?", new String[]{String.valueOf(binned)});
        settle();
        assertEquals("Notes", title(activity));
        assertEquals(1L, NoteUtil.getCurrentFolderId());
        assertEquals(2, rowTitles(activity).size());
    }

    @Test
    public void drawerListsFoldersWithCountsOpensOneAndFollowsTheNotes() throws Exception {
        // One note in folder 102, which the drawer lists as Travel, one in the default folder, and
        // one stashed.
        insertNote("Plan the trip", "notes_folder_id", 102);
        insertNote("Groceries");
        insertNote("Old draft", "stashed", 1);
        NotesMainActivity activity = start();

        openDrawer(activity);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // starred is never shown; reminders hide while empty; the recycle bin stays reachable
        assertEquals(Arrays.asList("All notes 2 *", "Recycle bin 1", "Manage folders", "Unclassified 1",
                "Work 0", "Life 0", "Travel 1"), drawerRows(activity));

        // Tapping a folder row closes the drawer and shows only that folder's notes under its
        // name.
        tapFolder(activity, "Travel");
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Travel", title(activity));
        assertEquals(Collections.singletonList("Plan the trip"), rowTitles(activity));

        // counts follow the notes (recount, broadcast, reload)
        insertNote("Packing list", "notes_folder_id", 102);
        insertNote("Call the plumber", "alarm_time", System.currentTimeMillis() + 3600000);
        settle();
        openDrawer(activity);
        assertEquals(Arrays.asList("All notes 4", "Recycle bin 1", "Reminders 1", "Manage folders",
                "Unclassified 2", "Work 0", "Life 0", "Travel 2 *"), drawerRows(activity));

        // The all-notes folder shows the list title Notes.
        tapFolder(activity, "All notes");
        assertEquals("Notes", title(activity));
        assertEquals(4, rowTitles(activity).size());
    }

    @Test
    public void manageRowOpensFolderManagementWhoseResultRetitlesOrFallsBack() throws Exception {
        // Folder 100 is the one the drawer lists as Work.
        insertNote("Spreadsheet", "notes_folder_id", 100);
        insertNote("Shopping");
        NotesMainActivity activity = start();
        openDrawer(activity);
        tapFolder(activity, "Work");
        assertEquals("Work", title(activity));

        openDrawer(activity);
        activity.findViewById(R.id.nav_folder_manage).performClick();
        // The manage row starts FolderManageActivity for a result; the test then feeds results
        // back itself.
        Intent manage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderManageActivity.class.getName(), manage.getComponent().getClassName());

        // A FolderRename extra retitles the current folder directly, without waiting for a reload.
        shadowOf(activity).receiveResult(manage, Activity.RESULT_OK, new Intent().putExtra("FolderRename", "Office"));
        assertEquals("Office", title(activity));

        // A FolderDelete extra carrying the current folder's id, 100, sends the list back to all
        // notes, which still shows both notes.
        shadowOf(activity).receiveResult(manage, Activity.RESULT_OK, new Intent().putExtra("FolderDelete", 100L));
        settle();
        assertEquals("Notes", title(activity));
        assertEquals(2, rowTitles(activity).size());
    }

    @Test
    public void presetFoldersTakeTheNewLanguageUnlessTheUserRenamedThem() throws Exception {
        // The saved locale differs from the test's default, so the start below treats the preset
        // folder names as due for the current language.
        NoteUtil.saveLocale(Locale.SIMPLIFIED_CHINESE);
        // Folders 100 and 102 get the names shown for them under zh-rCN, and folder 101 gets a
        // name that matches no preset.
        String[][] names = {{"100", "工作"}, {"101", "My life"}, {"102", "旅行"}};
        for (String[] folder : names) {
            ContentValues values = new ContentValues();
            values.put("name", folder[1]);
            resolver().update(NotesProvider.folderUri, values, "_id = ?", new String[]{folder[0]});
        }

        NotesMainActivity activity = start();
        openDrawer(activity);

        // Under the default locale, folders 100 and 102 show their preset names while the renamed
        // folder keeps "My life". Afterwards the saved locale matches the current one.
        assertEquals(Arrays.asList("All notes 0 *", "Manage folders", "Work 0", "My life 0", "Travel 0"),
                drawerRows(activity));
        assertFalse(NoteUtil.isLocaleChanged(Locale.getDefault()));

        // the language changes twice while the list keeps running
        for (String[] change : new String[][]{{"zh-rCN", "工作 0", "旅行 0"}, {"en-rUS", "Work 0", "Travel 0"}}) {
            // Each change swaps the resource qualifiers and broadcasts ACTION_LOCALE_CHANGED to
            // the running list. Drawer rows 2 to 4 follow the language, except the renamed folder.
            RuntimeEnvironment.setQualifiers(change[0]);
            activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            settle();
            assertEquals(Arrays.asList(change[1], "My life 0", change[2]), drawerRows(activity).subList(2, 5));
        }
    }

    @Test
    public void cloudHeaderAndDocketEntryStartTheOtherApps() throws Exception {
        // no sync app: the header opens the cloud host page; no docket app: no docket entry
        NotesMainActivity activity = start();
        openDrawer(activity);
        assertEquals(Collections.singletonList("Cloud sync"),
                texts(activity.findViewById(R.id.container_cloud)));
        assertFalse(activity.findViewById(R.id.nav_call_docket).isShown());
        // With no sync app installed, the header starts an ACTION_VIEW for a web page.
        activity.findViewById(R.id.container_cloud).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://cloud.notes-sync.example", page.getDataString());
        activity.finish();

        // the sync app (2.x) and a docket app are there
        android.content.pm.PackageInfo sync = new android.content.pm.PackageInfo();
        sync.packageName = "com.dalrira.android.cloudsync";
        sync.versionName = "2.1";
        // Installs a 2.x sync package in the shadow package manager, then resolves both actions to
        // a default activity in another package.
        shadowOf(activity.getPackageManager()).installPackage(sync);
        for (String action : new String[]{"android.qiku.view.action.syncnotescreen", "android.qiku.view.action.calldocket"}) {
            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "com.example.other";
            info.activityInfo.name = "Screen";
            info.isDefault = true;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        // A fresh activity is started once the packages are in place, the earlier one having been
        // finished. Its header and docket entry start those two actions.
        activity = start();
        openDrawer(activity);
        activity.findViewById(R.id.container_cloud).performClick();
        assertEquals("android.qiku.view.action.syncnotescreen", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.findViewById(R.id.nav_call_docket).isShown());
        activity.findViewById(R.id.nav_call_docket).performClick();
        assertEquals("android.qiku.view.action.calldocket", shadowOf(activity).getNextStartedActivity().getAction());
        activity.finish();

        // a product without cloud sync: a plain label
        org.robolectric.shadows.ShadowSystemProperties.override("ro.qiku.product.type", "LE");
        // The product-type override is read by the next activity. Its header becomes a plain Notes
        // label that is not clickable, with the cloud icon hidden.
        activity = start();
        openDrawer(activity);
        View header = activity.findViewById(R.id.container_cloud);
        assertEquals(Collections.singletonList("Notes"), texts(header));
        assertFalse(header.isClickable());
        assertFalse(activity.findViewById(R.id.image_cloud).isShown());
    }
}
