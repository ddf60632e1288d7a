/*
 * Container that holds exactly one list row, at index 0, and sizes itself from the drag layout
 * DragSortListView gives it through setDragLayout. onMeasure measures the row at the container's
 * width and then takes either the fixed layout height or the row height plus the gap. onLayout
 * pins the row to the top or bottom of that height, which decides on which side the empty gap
 * shows.
 */
package org.priroto.snowflake.notes.widget.dragsortlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Wraps one row of a DragSortListView; getChildAt(0) is the row. While a drag runs, the list
 * gives the wrapper a fixed height: 0 for the dragged row, or the row height plus the gap that
 * shows where the float view would drop. The gravity says whether the row sits at the top of the
 * wrapper (gap below) or at its bottom (gap above).
 */
public class DragSortItemView extends ViewGroup {

	private int gravity = Gravity.TOP;
	// space added to the row height while a drag shows the drop gap here
	private int gap;

	public DragSortItemView(Context context) {
		super(context);
		// The row keeps its own layout params; the wrapper starts as wrap_content.
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Sets the drag layout: height is a fixed wrapper height (WRAP_CONTENT for the row height),
	 * gap the space added to the row, gravity TOP (gap below the row) or BOTTOM (gap above it).
	 * Returns whether anything changed; the caller then requests a layout.
	 */
	boolean setDragLayout(int height, int gap, int gravity) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Comparing first lets the list call this for every visible row on each pass and request
		// layouts only for rows whose values really changed.
		if (lp.height == height && this.gap == gap && this.gravity == gravity) {
			return false;
		}
		lp.height = height;
		this.gap = gap;
		this.gravity = gravity;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		View child = getChildAt(0);
		int childHeight = 0;
		if (child != null && child.getVisibility() != GONE) {
			// A fixed row height (set by the owner of the row) is kept; anything else wraps.
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Only a positive row height is taken as fixed; WRAP_CONTENT, MATCH_PARENT and 0 all
			// measure unbounded, so the row reports its natural height.
			int childHeightSpec = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
			childHeight = child.getMeasuredHeight();
		}
		ViewGroup.LayoutParams own = getLayoutParams();
		// A non-negative own height wins, including 0 for the hidden dragged row; WRAP_CONTENT
		// (-2) falls back to row plus gap, e.g. a 120 px row with gap 120 gives 240.
		int height = own != null && own.height >= 0 ? own.height : childHeight + gap;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		int width = getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();
		// With BOTTOM and a height of 240, a 120 px row is laid out from 120 to 240, so the gap
		// shows above it.
		if (gravity == Gravity.TOP) {
			child.layout(0, 0, width, childHeight);
		} else {
			int height = getMeasuredHeight();
			child.layout(0, height - childHeight, width, height);
		}
	}
}
