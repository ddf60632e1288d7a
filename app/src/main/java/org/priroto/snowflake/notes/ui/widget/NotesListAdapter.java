/*
 * Feeds note rows from a cursor into the list and gives each row one of four places in a date
 * group by comparing its modify_time with the rows just before and after it. newView picks a
 * layout and background from that place. bindView fills the row and, for rows that open a group,
 * adds a month or year label. The adapter also keeps a set of selected row ids and a batch-mode
 * flag; toggling, select all and clear each reach the DataChangeListener through
 * notifyDataSetChanged. One Calendar is shared by every date calculation, so its value is only
 * meaningful right after it is set.
 */
package org.priroto.snowflake.notes.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dalrira.android.memo.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.priroto.snowflake.notes.util.DebugLog;
import org.priroto.snowflake.notes.widget.ListNotesItemLayout;

// Item view types: 0 = solo, 1 = header, 2 = middle, 3 = footer
public class NotesListAdapter extends CursorAdapter {
	
	private final Context context;
	private final HashSet<Long> selectedIds;
	private final LayoutInflater inflater;
	private int cursorCount;
	private AdapterCallback callback;
	private boolean batchMode;
	private DataChangeListener changeListener;
	private int currentYear;
	private final Calendar calendar;
	private Locale locale;
	private String keyword;

	public NotesListAdapter(Context context, Cursor c) {
		super(context, c);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.selectedIds = new HashSet<Long>();
		this.calendar = Calendar.getInstance();
		refreshCurrentYear();
		initLocale();
	}
	
	/**
	 * Classifies a value by its neighbours: equal to both gives 2, to the previous only gives 3,
	 * to the next only gives 1, to neither gives 0. For months 4, 5, 5 the middle row returns 1,
	 * since it opens a run.
	 */
	private int resolveItemType(int previous, int current, int next) {
		if (current == previous) {
			if (current == next) {
				return 2;
			} else {
				return 3;
			}
		} else if (current == next) {
			return 1;
		}
		return 0;
	}
	
    /**
     * Moves the cursor to the neighbouring rows to read their modify_time, and the finally block
     * moves it back, because bindView, newView and getItemViewType read the current row after this
     * call.
     */
    private int computeItemType(Cursor c) {
    	int result = 0;
		int currentPos = c.getPosition();
		// -1 marks a missing neighbour; a real year or month is never negative, so the first and
		// last rows never match one.
		int preMonth = -1;
		int afterMonth = -1;
		int preYear = -1;
		int afterYear = -1;
		try {
			int columnIndex = c.getColumnIndex("modify_time");
			calendar.setTimeInMillis(c.getLong(columnIndex));
			int currentYear = calendar.get(Calendar.YEAR);
			int currentMonth = calendar.get(Calendar.MONTH);
			if (c.moveToPosition(currentPos - 1)) {
				calendar.setTimeInMillis(c.getLong(columnIndex));
				preYear = calendar.get(Calendar.YEAR);
				preMonth = calendar.get(Calendar.MONTH);
			}
			if (c.moveToPosition(currentPos + 1)) {
				calendar.setTimeInMillis(c.getLong(columnIndex));
				afterYear = calendar.get(Calendar.YEAR);
				afterMonth = calendar.get(Calendar.MONTH);
			}
			
			int yearType = resolveItemType(preYear, currentYear, afterYear);
			// Rows from earlier years are grouped by year only; rows from this year are split
			// further by month, so the year result is refined below.
			if (currentYear == this.currentYear) {
				// Within the current year the items are grouped by month
				switch (yearType) {
				case 0:
					result = 0;
					break;
				case 1:
					if (currentMonth == afterMonth) {
						result = 1;
					}
					break;
				case 2:
					// Inside a year run the month decides, e.g. months 3, 3, 2 make this row a
					// footer (3).
					result = resolveItemType(preMonth, currentMonth, afterMonth);
					break;
				case 3:
					// A year footer whose month differs from the previous row's stays solo;
					// otherwise it closes the month group.
					if (currentMonth == preMonth) {
						result = 3;
					}
					break;
				default:
					throw new IllegalArgumentException("Unexpected ItemViewType -> " + yearType);
				}
			} else {
				result = yearType;
			}
		} finally {
			if (!c.moveToPosition(currentPos)) {
				DebugLog.error("Reset cursor position failed after compare sibling data");
			}
		}
		
		return result;
	}
	
	private void initLocale() {
		Locale locale = Locale.getDefault();
		// Any Chinese default locale is replaced by Traditional Chinese for the month names in
		// group labels.
		if ("zh".equals(locale.getLanguage())) {
			locale = Locale.TRADITIONAL_CHINESE;
		}
		this.locale = locale;
	}
	/**
	 * The stored year decides which rows are grouped by month, and the constructor reads it only
	 * once, so call this when the year may have changed.
	 */
	public void refreshCurrentYear() {
		this.calendar.setTimeInMillis(System.currentTimeMillis());
		this.currentYear = this.calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Any toggle turns batch mode on, even one that empties the set.
	 */
	public void toggleSelection(long id) {
		if (selectedIds.contains(id)) {
			selectedIds.remove(id);
		} else {
			selectedIds.add(id);
		}
		batchMode = true;
		notifyDataSetChanged();
	}
	
	public void updateCursor(Cursor newCursor) {
		changeCursor(newCursor);
	}
	
	public void swapCursorWithKeyword(Cursor newCursor, String keyword) {
		this.keyword = keyword;
		changeCursor(newCursor);
	}
	
	public void setAdapterCallback(AdapterCallback callback) {
		this.callback = callback;
	}
	
	public void setChangeListener(DataChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	/**
	 * Returns true once any toggle or select all has happened since the last clearSelection, even
	 * if the set is empty again.
	 */
	public boolean isInBatchMode() {
		return batchMode;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int type = computeItemType(cursor);
        ListNotesItemLayout itemLayout = (ListNotesItemLayout) view;
		itemLayout.bindCursor(cursor, keyword, batchMode, selectedIds);
		if (type == 0 || type == 1) {
			// The date is read back from the bound note because computeItemType last set the
			// shared calendar to a neighbour's time.
			calendar.setTimeInMillis(itemLayout.getNotesData().getModifyTime());
			int year = calendar.get(Calendar.YEAR);
			if (currentYear == year) {
				itemLayout.setTimeSummary(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale));
			} else {
				itemLayout.setTimeSummary(this.context.getString(R.string.year_format, year));
			}
		}
	}

	public void selectAllItems() {
		Cursor cursor = getCursor();
		Objects.requireNonNull(cursor, "ListNotesAdapter.getCursor() return NULL!");
		// With fewer ids than rows, every _id is added; otherwise the call deselects everything,
		// e.g. 5 of 5 selected clears the set.
		if (selectedIds.size() < cursor.getCount()) {
			cursor.moveToFirst();
			do {
				selectedIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
			} while (cursor.moveToNext());
		} else {
			selectedIds.clear();
		}
		batchMode = true;
		notifyDataSetChanged();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		if (cursor != null) {
			cursorCount = cursor.getCount();
		} else {
			cursorCount = 0;
		}
	}
	public void clearSelection() {
		selectedIds.clear();
		batchMode = false;
		notifyDataSetChanged();
	}
	public HashSet<Long> getSelectedIds() {
		return selectedIds;
	}
	@Override
	public int getItemViewType(int position) {
		// getItem moves the cursor to position and returns it, so the type is computed for that
		// row.
		Object obj = getItem(position);
		if (obj instanceof Cursor) {
			return computeItemType((Cursor) obj);
		}
		throw new AndroidRuntimeException("getItemViewType(int position) return type -> " + obj.getClass().getName());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	@Override
	public int getViewTypeCount() {
		// Four types match the values 0 to 3, so a recycled view only goes to a row of the same
		// type and keeps the right layout and background.
		return 4;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int resId = R.layout.list_notes_item_summary;
		int bg = R.drawable.bkg_ripple_list_item_solo;
		int type = computeItemType(cursor);
        switch (type) {
        case 0:
        	bg = R.drawable.bkg_ripple_list_item_solo;
        	break;
        case 1:
        	bg = R.drawable.bkg_ripple_list_item_header;
        	break;
        case 2:
        	resId = R.layout.list_notes_item;
        	bg = R.drawable.bkg_ripple_list_item_middle;
        	break;
        case 3:
        	resId = R.layout.list_notes_item;
        	bg = R.drawable.bkg_ripple_list_item_footer;
        	break;
        default:
        	throw new IllegalArgumentException("Unexpected getItemViewType(Cursor) -> " + type);
        }
        View view =  inflater.inflate(resId, parent, false);
        view.setBackgroundResource(bg);
        return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (changeListener != null) {
			// After every change, including selection changes, the listener gets the current
			// cursor and the live selection set.
			changeListener.onDataChanged(getCursor(), selectedIds);
		}
	}
	
	@Override
	protected void onContentChanged() {
		// With a callback set, only the callback handles cursor content changes; the default
		// handling runs only without one.
		if (callback != null) {
			callback.onAdapterContentChanged(this);
		} else {
			super.onContentChanged();
		}
	}
	
	public interface AdapterCallback {
		public void onAdapterContentChanged(NotesListAdapter adapter);
	}
	
	public interface DataChangeListener {
		public void onDataChanged(Cursor cursor, HashSet<Long> selectedIds);
	}
}
