/*
 * Builds a NotesListAdapter over a MatrixCursor of seven notes and checks two things: the view
 * type each row gets, and the batch-selection state. Modify times are relative to the current year
 * and listed newest first, as a list sorted by modify time would be. The grouping test shows that
 * rows of this year are grouped by month and older rows by year. The selection test walks through
 * toggle, select-all, and clear, and checks how batch mode follows them.
 */
package org.priroto.snowflake.notes.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The rules of the notes list: rows grouped by month in the current year and by year
 * before it, and the batch selection.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListAdapterTest {

    /**
     * Returns noon of the given day, yearsAgo years before the current year; month takes a
     * zero-based Calendar constant, and the milliseconds keep the current clock's value because
     * set does not clear them.
     */
    private static long time(int yearsAgo, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR) - yearsAgo, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    private static NotesListAdapter adapter() {
        // The rows carry only _id and modify_time, the two columns these tests fill in.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "modify_time"});
        long[] times = {
                time(0, Calendar.FEBRUARY, 1),
                time(0, Calendar.JANUARY, 10), time(0, Calendar.JANUARY, 5),
                time(1, Calendar.JUNE, 1), time(1, Calendar.MARCH, 1), time(1, Calendar.MARCH, 1),
                time(2, Calendar.MAY, 1)};
        for (int i = 0; i < times.length; i++) {
            // Ids run from 1 to 7 in the same order as times, so the newest note has id 1 and the
            // oldest id 7.
            cursor.addRow(new Object[]{i + 1, times[i]});
        }
        return new NotesListAdapter(RuntimeEnvironment.getApplication(), cursor);
    }

    @Test
    public void rowsGroupByMonthThisYearAndByYearBefore() {
        NotesListAdapter adapter = adapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        // 0 solo, 1 header, 2 middle, 3 footer: February alone; January; last year's three rows
        // in one group whatever their months; the year before alone
        assertEquals(Arrays.asList(0, 1, 3, 1, 2, 3, 0), types);
    }

    @Test
    public void selectionTogglesSelectsAllOrNoneAndClears() {
        NotesListAdapter adapter = adapter();
        assertFalse(adapter.isInBatchMode());

        // Toggling 3 twice adds it and then removes it; the first toggle is also what turns batch
        // mode on.
        adapter.toggleSelection(3);
        assertEquals(Collections.singleton(3L), adapter.getSelectedIds());
        adapter.toggleSelection(3);
        assertTrue(adapter.getSelectedIds().isEmpty());
        // nothing selected, yet still in batch mode
        assertTrue(adapter.isInBatchMode());

        adapter.toggleSelection(2);
        // With one id already selected, selectAllItems selects all seven; the second call, made
        // while all are selected, empties the set instead.
        adapter.selectAllItems();
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L)), adapter.getSelectedIds());
        adapter.selectAllItems();
        assertTrue(adapter.getSelectedIds().isEmpty());

        adapter.toggleSelection(1);
        // clearSelection both empties the set and leaves batch mode, unlike toggling the last id
        // off, which kept batch mode on.
        adapter.clearSelection();
        assertTrue(adapter.getSelectedIds().isEmpty());
        assertFalse(adapter.isInBatchMode());
    }
}
