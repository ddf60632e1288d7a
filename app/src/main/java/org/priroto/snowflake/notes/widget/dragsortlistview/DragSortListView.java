/*
 * ListView that reorders rows by dragging. startDrag asks the FloatViewCallback for a float view,
 * and from then on the list takes every touch event. Each move clamps the float view, recomputes
 * floatPos with findFloatPosition and reshapes the visible wrappers through adjustAllItems, while
 * dragScroller scrolls near the edges. Release or cancel goes through dropFloatView to the
 * DropListener, then destroyFloatView resets the drag fields and rows. A non-null floatView is the
 * test for a running drag throughout, and dispatchDraw paints it above the rows.
 */
package org.priroto.snowflake.notes.widget.dragsortlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place. Every adapter row is wrapped in a
 * DragSortItemView. A drag shows a float view (made by the FloatViewCallback) under the finger,
 * hides the dragged row and opens a gap where it would drop; on release the DropListener gets the
 * old and new data positions. While dragging, the relate list (the ListView placed beside this one
 * in the same parent, e.g. a ruled background) follows the scroll of this list.
 */
public class DragSortListView extends ListView {

	// drag states
	public static final int IDLE = 0;
	public static final int DROPPING = 2;
	public static final int DRAGGING = 4;

	// drag flags: the directions the float view may move in
	public static final int DRAG_POS_X = 1;
	/**
	 * The bits are combined with |; a missing direction pins the float view to the row's starting
	 * coordinate on that side, e.g. DRAG_POS_Y | DRAG_NEG_Y (12) allows vertical movement only.
	 */
	public static final int DRAG_NEG_X = 2;
	public static final int DRAG_POS_Y = 4;
	public static final int DRAG_NEG_Y = 8;

	/**
	 * While true no drag can start.
	 */
	protected boolean dragLocked;

	private FloatViewCallback floatViewCallback;
	private DropListener dropListener;
	/**
	 * Cached once found; while the parent has no other ListView the lookup is repeated on each
	 * call.
	 */
	private ListView relateListView;

	private int dragState = IDLE;
	private View floatView;
	/**
	 * Measured height of the float view: it sizes the drop gap and the held-open source row, and
	 * its half sets the edge clamp and the drop test.
	 */
	private int floatHeight;
	// top left of the float view and last touch, in list coordinates
	private final Point floatLoc = new Point();
	private final Point touchLoc = new Point();
	// where the dragged row was when the drag started
	private int originX;
	private int originY;
	private int dragFlags;
	/**
	 * Offsets of the touch within the row, so the float view keeps the grip point under the
	 * finger.
	 */
	private int dragDeltaX;
	private int dragDeltaY;
	// data positions: the dragged row and the place it would drop at
	private int srcPos = -1;
	private int floatPos = -1;

	/**
	 * Last touch in list coordinates, recorded in dispatchTouchEvent before any handling;
	 * startDrag and the auto-scroller read it, as they have no event of their own.
	 */
	private int lastX;
	private int lastY;
	private boolean listViewIntercepted;
	// the scroll position last passed on to the relate list
	private int followedPosition = -1;
	private int followedTop;

	/**
	 * Runs once per animation frame while the touch stays in a scroll band; the chain stops when
	 * the touch leaves the band, the list can scroll no further that way, or the drag ends.
	 */
	private final Runnable dragScroller = new Runnable() {
		@Override
		public void run() {
			if (floatView == null) {
				return;
			}
			int step = dragScrollStep();
			if (step != 0 && canScrollList(step)) {
				scrollListBy(step);
				// moving the float view posts the next step while the touch stays in a band
				moveFloatView(lastX, lastY);
			}
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFloatViewCallback(FloatViewCallback callback) {
		floatViewCallback = callback;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// getAdapter then returns a wrapping adapter whose count includes header and footer views,
		// which is why the drag code subtracts them.
		super.setAdapter(adapter == null ? null : new ItemWrapperAdapter(adapter));
	}

	public int getDragState() {
		return dragState;
	}

	/**
	 * The first other ListView of the same parent.
	 */
	public ListView getRelateListView() {
		if (relateListView == null && getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			for (int i = 0; i < parent.getChildCount(); i++) {
				View sibling = parent.getChildAt(i);
				if (sibling != this && sibling instanceof ListView) {
					relateListView = (ListView) sibling;
					break;
				}
			}
		}
		return relateListView;
	}

	public boolean isDragEnabled() {
		return floatViewCallback != null && !dragLocked;
	}

	/**
	 * True once the list took the current gesture from its rows (to scroll it).
	 */
	public boolean listViewIntercepted() {
		return listViewIntercepted;
	}

	/**
	 * position is a data position, flags the DRAG_* directions allowed, deltaX/deltaY the touch
	 * point inside the row. Returns false when no float view could be made or a drag is running.
	 */
	public boolean startDrag(int position, int flags, int deltaX, int deltaY) {
		// Zero flags would pin the float view in place, so such a drag is refused, as is a second
		// drag while one runs.
		if (!isDragEnabled() || floatView != null || dragState != IDLE || flags == 0) {
			return false;
		}
		View view = floatViewCallback.onCreateFloatView(position);
		if (view == null) {
			return false;
		}
		// The list gives up what it was doing with the gesture (tap, long press, scroll).
		long now = SystemClock.uptimeMillis();
		// The cancel is built from the last recorded touch, since the caller passes no event.
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();

		// Data position to child index: e.g. position 5, one header and first visible position 3
		// give child 3. A row off screen gives null, and the origin is then taken from the touch
		// point less the grip offset.
		View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		originX = row != null ? row.getLeft() : getPaddingLeft();
		originY = row != null ? row.getTop() : lastY - deltaY;
		floatView = view;
		measureFloatView();
		floatHeight = floatView.getMeasuredHeight();
		dragFlags = flags;
		dragDeltaX = deltaX;
		dragDeltaY = deltaY;
		srcPos = position;
		floatPos = position;
		dragState = DRAGGING;
		// Reset so the first followScroll of this drag always lines the relate list up.
		followedPosition = -1;
		// The first move places the float view and computes the starting drop place, which stays
		// srcPos unless the touch already lies past another row's middle.
		moveFloatView(lastX, lastY);
		adjustAllItems();
		requestLayout();
		return true;
	}

	/**
	 * Ends the running drag: with remove, the dragged row is removed (removeItem), otherwise it
	 * drops at the place shown. Returns false when no drag runs.
	 */
	public boolean stopDragWithVelocity(boolean remove, float velocityX) {
		if (floatView == null) {
			return false;
		}
		if (remove) {
			removeItem(srcPos);
		} else {
			dropFloatView();
		}
		return true;
	}

	/**
	 * Removes the given data position from the drag: a drag of that row ends without a drop. The
	 * list has no remove listener, so the data itself stays with the adapter's owner.
	 */
	public void removeItem(int position) {
		// A position other than the dragged row leaves the drag running.
		if (floatView != null && position == srcPos) {
			destroyFloatView();
		}
	}

	/**
	 * Called when the list changed size: a running drag lines the relate list up again.
	 */
	protected void onListSizeChanged() {
		if (dragState == DRAGGING) {
			followScroll();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded for every event before interception, so startDrag called during a row's own
		// handling knows where the finger is.
		lastX = (int) ev.getX();
		lastY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Reset at each new gesture, so listViewIntercepted answers for the current gesture
			// only.
			listViewIntercepted = false;
		}
		// A running drag takes every event; the row that had the gesture gets a cancel.
		if (floatView != null) {
			return true;
		}
		boolean intercepted = super.onInterceptTouchEvent(ev);
		if (intercepted) {
			listViewIntercepted = true;
		}
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (floatView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveFloatView((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				// The last move is applied before dropping, so floatPos matches the release point.
				moveFloatView((int) ev.getX(), (int) ev.getY());
				dropFloatView();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture puts the row back where it was.
				floatPos = srcPos;
				dropFloatView();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void layoutChildren() {
		// Rows are reshaped before ListView positions them, so existing wrappers lay out with the
		// current gap; rows bound in this pass get theirs from getView.
		if (floatView != null) {
			adjustAllItems();
		}
		super.layoutChildren();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The float view is not a child; it is drawn last at floatLoc, above the rows, clipped to
		// its own size.
		super.dispatchDraw(canvas);
		if (floatView != null) {
			canvas.save();
			canvas.translate(floatLoc.x, floatLoc.y);
			canvas.clipRect(0, 0, floatView.getWidth(), floatView.getHeight());
			floatView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (dragState == DRAGGING) {
			followScroll();
		}
	}

	/**
	 * Lines the relate list up with this one. Only a real change is passed on: the relate list's
	 * layout lays this list out again, which reports its scroll again.
	 */
	private void followScroll() {
		ListView relate = getRelateListView();
		View first = getChildAt(0);
		if (relate != null && first != null
				&& (getFirstVisiblePosition() != followedPosition || first.getTop() != followedTop)) {
			followedPosition = getFirstVisiblePosition();
			followedTop = first.getTop();
			relate.setSelectionFromTop(followedPosition, followedTop);
		}
	}

	private void measureFloatView() {
		ViewGroup.LayoutParams lp = floatView.getLayoutParams();
		// Without a positive width in its layout params the float view spans the list's content
		// width. It is laid out at 0,0 because it is only ever drawn through a canvas translation.
		int width = lp != null && lp.width > 0 ? lp.width : getWidth() - getPaddingLeft() - getPaddingRight();
		int heightSpec = lp != null && lp.height > 0
				? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		floatView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
	}

	/**
	 * Puts the float view under the touch (x, y), within the allowed directions and the list, and
	 * moves the drop gap when the float view passed the middle of another row.
	 */
	private void moveFloatView(int x, int y) {
		touchLoc.set(x, y);
		int left = x - dragDeltaX;
		int top = y - dragDeltaY;
		// Each missing direction bit clamps that side to the origin: with DRAG_POS_Y | DRAG_NEG_Y,
		// left stays at originX whatever x is, while top follows y - dragDeltaY.
		if ((dragFlags & DRAG_POS_X) == 0 && left > originX) {
			left = originX;
		}
		if ((dragFlags & DRAG_NEG_X) == 0 && left < originX) {
			left = originX;
		}
		if ((dragFlags & DRAG_POS_Y) == 0 && top > originY) {
			top = originY;
		}
		if ((dragFlags & DRAG_NEG_Y) == 0 && top < originY) {
			top = originY;
		}
		// The float view may stick out by half its height at either edge, so its middle can reach
		// the padded top and bottom. E.g. list height 600, no padding and floatHeight 100 keep top
		// in -50..550.
		int minTop = getPaddingTop() - floatHeight / 2;
		int maxTop = getHeight() - getPaddingBottom() - floatHeight / 2;
		top = Math.max(minTop, Math.min(maxTop, top));
		floatLoc.set(left, top);
		if (floatViewCallback != null) {
			floatViewCallback.onDragFloatView(floatView, floatLoc, touchLoc);
		}
		// Only a change of drop place reshapes rows and requests layout; plain moves just redraw.
		int pos = findFloatPosition();
		if (pos != floatPos) {
			floatPos = pos;
			adjustAllItems();
			requestLayout();
		}
		invalidate();
		// Removed and reposted on each move, so at most one scroll step is pending, and none once
		// the touch leaves the bands.
		removeCallbacks(dragScroller);
		if (dragScrollStep() != 0) {
			postOnAnimation(dragScroller);
		}
	}

	/**
	 * The place the float view would drop at: before the first other row whose middle lies below
	 * the middle of the float view, else after the last visible one.
	 */
	private int findFloatPosition() {
		int center = floatLoc.y + floatHeight / 2;
		// Child i maps to data position first + i; header and footer views are skipped because
		// they are not wrappers.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		int last = -1;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof DragSortItemView)) {
				continue;
			}
			int position = first + i;
			if (position == srcPos) {
				continue;
			}
			// Places count rows as if the dragged row were taken out: with srcPos 2, position 1 is
			// place 1 and position 4 is place 3.
			int place = position < srcPos ? position : position - 1;
			View row = ((DragSortItemView) child).getChildAt(0);
			// Adding row.getTop() measures the row's middle where it is drawn inside its wrapper,
			// so a gap above it does not count as part of the row.
			if (row != null && center < child.getTop() + row.getTop() + row.getHeight() / 2) {
				return place;
			}
			last = place;
		}
		// With no other wrapper visible, the current drop place is kept.
		if (last < 0) {
			return floatPos;
		}
		int count = getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// Past every visible row the drop place is one after the last one seen, capped at count -
		// 1, the end of the list; e.g. with 10 rows the largest place is 9.
		return Math.min(last + 1, count - 1);
	}

	// pixels to scroll per frame while the touch is in a scroll band (negative: up)
	private int dragScrollStep() {
		// height of the bands at the top and bottom that scroll the list while dragging
		int scrollZone = getHeight() / 6;
		int topBand = getPaddingTop() + scrollZone;
		int bottomBand = getHeight() - getPaddingBottom() - scrollZone;
		// The step grows with depth into the band: height 1200 with no padding gives a 200 px band
		// and maxStep 50, so a touch at y 100 scrolls -25 px per frame, at y 0 -50, and any touch
		// inside a band moves at least 1 px.
		int maxStep = Math.max(1, scrollZone / 4);
		if (lastY < topBand) {
			return -Math.max(1, maxStep * (topBand - lastY) / scrollZone);
		} else if (lastY > bottomBand) {
			return Math.max(1, maxStep * (lastY - bottomBand) / scrollZone);
		}
		return 0;
	}

	private void dropFloatView() {
		// While onDrop runs, getDragState reports DROPPING, and the float view and positions still
		// hold the drag's values.
		dragState = DROPPING;
		if (dropListener != null) {
			dropListener.onDrop(srcPos, floatPos);
		}
		destroyFloatView();
	}

	private void destroyFloatView() {
		removeCallbacks(dragScroller);
		View view = floatView;
		// Cleared before adjustAllItems so every row returns to WRAP_CONTENT, no gap and VISIBLE;
		// the callback receives the old view only after the rows are restored.
		floatView = null;
		srcPos = -1;
		floatPos = -1;
		dragState = IDLE;
		adjustAllItems();
		if (view != null && floatViewCallback != null) {
			floatViewCallback.onDestroyFloatView(view);
		}
		requestLayout();
		invalidate();
	}

	private void adjustAllItems() {
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof DragSortItemView) {
				adjustItem(first + i, (DragSortItemView) child);
			}
		}
	}

	/**
	 * Gives the row at data position its drag layout: the dragged row is hidden (and holds the gap
	 * while the drop place is its own), the row at the drop place gets the gap above it, or the
	 * last row below it when the drop place is the end.
	 */
	private void adjustItem(int position, DragSortItemView item) {
		// These defaults describe a plain row and apply to every row when no drag runs.
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		int gap = 0;
		int gravity = Gravity.TOP;
		int visibility = VISIBLE;
		if (floatView != null) {
			int count = getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
			if (position == srcPos) {
				// floatHeight, not the row's own height, so the space held open matches the float
				// view even when the two differ in size.
				height = floatPos == srcPos ? floatHeight : 0;
				visibility = INVISIBLE;
			} else if (floatPos != srcPos) {
				int place = position < srcPos ? position : position - 1;
				// The row now at the drop place gets the gap above it: e.g. srcPos 2 and floatPos
				// 4 open the gap above the row at data position 5.
				if (place == floatPos) {
					gap = floatHeight;
					gravity = Gravity.BOTTOM;
				} else if (floatPos == count - 1 && place == count - 2) {
					gap = floatHeight;
				}
			}
		}
		if (item.getVisibility() != visibility) {
			item.setVisibility(visibility);
		}
		if (item.setDragLayout(height, gap, gravity)) {
			item.requestLayout();
		}
	}

	/**
	 * Wraps each row of the given adapter in a DragSortItemView.
	 */
	private class ItemWrapperAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		ItemWrapperAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// Changes of the given adapter are passed on so the ListView refreshes.
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DragSortItemView item;
			View row;
			// A recycled wrapper hands its current row to the given adapter as convertView,
			// keeping that adapter's own recycling; a different row returned replaces it at index
			// 0.
			if (convertView instanceof DragSortItemView) {
				item = (DragSortItemView) convertView;
				View oldRow = item.getChildAt(0);
				row = adapter.getView(position, oldRow, DragSortListView.this);
				if (row != oldRow) {
					if (oldRow != null) {
						item.removeViewAt(0);
					}
					item.addView(row);
				}
			} else {
				row = adapter.getView(position, null, DragSortListView.this);
				item = new DragSortItemView(getContext());
				item.addView(row);
			}
			// A row bound during a drag gets its drag layout at once; position here already
			// excludes header views.
			adjustItem(position, item);
			return item;
		}
	}

	/**
	 * Makes, moves and drops the view that follows the finger during a drag.
	 */
	public interface FloatViewCallback {
		/**
		 * Returns the float view for the row at data position, or null for no drag.
		 */
		View onCreateFloatView(int position);

		/**
		 * location is the top left of the float view, touch the finger, both in list coordinates.
		 */
		void onDragFloatView(View floatView, Point location, Point touch);

		void onDestroyFloatView(View floatView);
	}

	/**
	 * to equals from when the row was put back, as after a cancelled gesture or a drop in its own
	 * place.
	 */
	public interface DropListener {
		/**
		 * The row at data position from was dropped at data position to (to is counted with the
		 * row already taken out).
		 */
		void onDrop(int from, int to);
	}
}
