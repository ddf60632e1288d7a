package org.priroto.snowflake.notes.widget.dragsortlistview;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns gestures on a DragSortListView into drag starts, fling or release removals and tap
 * removals. It inherits the float view snapshots from FloatViewManager.
 */
public class DragSortController extends FloatViewManager implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	private DragSortListView dragSortListView;
	private int dragHandleId;
	private int removeId;
	private int flingHandleId;

	private boolean sortEnabled;
	private boolean removeEnabled;
	private int dragStartMode;
	private int removeMode;
	private GestureDetector detector;
	private GestureDetector flingDetector;
	private boolean removing;
	private int touchSlop;
	private boolean canStartDrag;

	// down position
	private int downX;
	private int downY;
	// left/top of the last hit item within the list
	private int itemLeft;
	private int itemTop;
	// horizontal position of the float view while removing
	private int slideX;

	private int downPosition;
	private int dragStartPosition;
	private int removePosition;
	private int[] location;

	public DragSortController(DragSortListView view, int dragHandleId, int dragStartMode, int removeMode) {
        this(view, dragHandleId, dragStartMode, removeMode, 0);
    }

    public DragSortController(DragSortListView view, int dragHandleId, int dragStartMode, int removeMode, int removeId) {
        this(view, dragHandleId, dragStartMode, removeMode, removeId, 0);
    }

    public DragSortController(DragSortListView view, int dragHandleId, int dragStartMode, int removeMode, int removeId, int flingHandleId) {
        super(view);
        this.dragStartMode = 0;
        sortEnabled = true;
        removeEnabled = false;
        removing = false;
        downPosition = -1;
        dragStartPosition = -1;
        removePosition = -1;
        location = new int[2];
        dragStarted = false;
        flingThreshold = 500.0F;
        // This listener is fed only while a drag is handled in removeMode 1. A sideways fling
        // faster than flingThreshold ends the drag as a removal, unless slideX already lies a
        // fifth of the width or more on the opposite side.
        flingListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onFling(MotionEvent e1,
                                         MotionEvent e2, float velocityX, float velocityY) {
                if (removeEnabled && removing) {
                    // Example: width 1000 gives a limit of 200, so a rightward fling removes
                    // unless slideX is -200 or less.
                    int limit = dragSortListView.getWidth() / 5;
                    if (velocityX > flingThreshold) {
                        if (slideX > -limit)
                            dragSortListView.stopDragWithVelocity(true, velocityX);
                    } else if (velocityX < -flingThreshold
                            && slideX < limit)
                        dragSortListView.stopDragWithVelocity(true, velocityX);
                    removing = false;
                }
                return false;
            }
        };
        dragSortListView = view;
        detector = new GestureDetector(view.getContext(), this);
        flingDetector = new GestureDetector(view.getContext(), flingListener);
        // With long press off, holding still before a fling does not swallow the fling callbacks.
        flingDetector.setIsLongpressEnabled(false);
        touchSlop = ViewConfiguration.get(view.getContext())
                .getScaledTouchSlop();
        this.dragHandleId = dragHandleId;
        this.removeId = removeId;
        this.flingHandleId = flingHandleId;
        setRemoveMode(removeMode);
        setDragStartMode(dragStartMode);
    }

    private float flingThreshold;
    private GestureDetector.OnGestureListener flingListener;
    private boolean dragStarted;
	
	public int getTouchPosition(MotionEvent event) {
		return getDragHandlePosition(event);
	}

	// returns the list position whose view (or child with viewId) contains the touch, else -1
	public int hitTest(MotionEvent event, int viewId) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int position = dragSortListView.pointToPosition(x, y);
		int headerCount = dragSortListView.getHeaderViewsCount();
		int footerCount = dragSortListView.getFooterViewsCount();
		int count = dragSortListView.getCount();
		// A miss (-1), a header or a footer never counts as a hit.
		if (position != -1 && position >= headerCount && position < count - footerCount) {
			View item = dragSortListView
					.getChildAt(position - dragSortListView.getFirstVisiblePosition());
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();
			View target;
			if (viewId == 0) {
				target = item;
			} else {
				// If the row has no child with viewId, target is null and the result is -1.
				target = item.findViewById(viewId);
			}
			if (target != null) {
				target.getLocationOnScreen(location);
				// Strict comparisons, so a touch exactly on an edge misses.
				if (rawX > location[0] && rawY > location[1]
						&& rawX < location[0] + target.getWidth()
						&& rawY < location[1] + target.getHeight()) {
					// Side effect: callers subtract these to get the touch offset inside the row.
					itemLeft = item.getLeft();
					itemTop = item.getTop();
					return position;
				}
			}
		}
		return -1;
	}

	public void setDragStartMode(int mode) {
		dragStartMode = mode;
	}

	@Override
	public void onDragFloatView(View floatView, Point position, Point touch) {
		if (removeEnabled && removing)
			slideX = position.x;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	/**
	 * Sort flags are used only when not removing, and remove flags only when removing. The list
	 * position becomes a data position by subtracting the headers. The result is kept in dragStarted,
	 * which blocks further drag starts until up or cancel.
	 */
	public boolean startDrag(int position, int deltaX, int deltaY) {
		int flags = 0;
		if (sortEnabled && !removing)
			flags = DragSortListView.DRAG_POS_Y | DragSortListView.DRAG_NEG_Y;
		if (removeEnabled && removing)
			flags |= DragSortListView.DRAG_POS_X | DragSortListView.DRAG_NEG_X;
		dragStarted = dragSortListView.startDrag(position - dragSortListView.getHeaderViewsCount(),
						flags, deltaX, deltaY);
		return dragStarted;
	}

	/**
	 * Only in removeMode 1 does a fling handle hit give a start position.
	 */
	public int getDragStartPosition(MotionEvent event) {
		if (removeMode == 1)
			return getFlingHandlePosition(event);
		else
			return -1;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}
	
	public void setRemoveMode(int removeMode) {
		this.removeMode = removeMode;
	}

	public int getDragHandlePosition(MotionEvent event) {
		return hitTest(event, dragHandleId);
	}

	public int getFlingHandlePosition(MotionEvent event) {
		return hitTest(event, flingHandleId);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// This hit test runs before the drag handle hit test, so itemLeft and itemTop end up coming
		// from the drag handle hit used below.
		if (removeEnabled && removeMode == 0)
			removePosition = hitTest(event,
											removeId);
		downPosition = getTouchPosition(event);
		// In dragStartMode 0 the drag starts at once on touch down.
		if (downPosition != -1 && dragStartMode == 0)
			startDrag(downPosition, (int) event.getX()
					- itemLeft, (int) event.getY() - itemTop);
		removing = false;
		canStartDrag = true;
		slideX = 0;
		dragStartPosition = getDragStartPosition(event);
		return true;
	}

	/**
	 * Flings are handled by flingListener, not here.
	 */
	@Override
	public final boolean onFling(MotionEvent e1,
			MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// In dragStartMode 2 a long press starts the drag, using the down point recorded in
		// onTouch.
		if (downPosition != -1) {
			if (dragStartMode == 2) {
				dragSortListView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				startDrag(downPosition, downX - itemLeft, downY
						- itemTop);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent start, MotionEvent current,
			float distanceX, float distanceY) {
		if (start != null) {
			int startX = (int) start.getX();
			int startY = (int) start.getY();
			int currentX = (int) current.getX();
			int currentY = (int) current.getY();
			int deltaX = currentX - itemLeft;
			int deltaY = currentY - itemTop;
			// A drag may start only once per gesture, only while scrolling has not been claimed,
			// and only if the touch hit a drag or a fling handle.
			if (canStartDrag && !dragStarted
							&& (downPosition != -1 || dragStartPosition != -1)) {
				// On a drag handle hit, vertical movement beyond touch slop starts a sort in mode 1.
				// Horizontal movement beyond touch slop in any mode but 0 starts a remove drag. On
				// a fling handle hit alone, vertical movement first hands the gesture to list
				// scrolling.
				if (downPosition != -1) {
					if (dragStartMode == 1
							&& Math.abs(currentY - startY) > touchSlop
							&& sortEnabled)
						startDrag(downPosition, deltaX, deltaY);
					else if (dragStartMode != 0
							&& Math.abs(currentX - startX) > touchSlop
							&& removeEnabled) {
						removing = true;
						startDrag(downPosition, deltaX, deltaY);
					}
				} else if (dragStartPosition != -1)
					if (Math.abs(currentX - startX) > touchSlop
							&& removeEnabled) {
						removing = true;
						startDrag(dragStartPosition, deltaX, deltaY);
					} else if (Math.abs(currentY - startY) > touchSlop)
						canStartDrag = false;
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (removeEnabled && removeMode == 0
				&& removePosition != -1)
			dragSortListView.removeItem(removePosition
							- dragSortListView.getHeaderViewsCount());
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Always returns false so the list still gets every event. Nothing happens while the list
		// has intercepted the gesture.
		if (dragSortListView.isDragEnabled() && !dragSortListView.listViewIntercepted()) {
			detector.onTouchEvent(event);
			if (removeEnabled && dragStarted && removeMode == 1)
				flingDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			default:
				break;

			case MotionEvent.ACTION_DOWN:
				// Stored for a drag started by long press.
				downX = (int) event.getX();
				downY = (int) event.getY();
				break;

			case MotionEvent.ACTION_UP:
				if (removeEnabled && removing) {
					int distance = slideX;
					if (distance < 0)
						distance = -distance;
					int width = dragSortListView.getWidth();
					// A release past half the width removes the item, e.g. width 1000 with slideX
					// -600.
					if (distance > width / 2)
						dragSortListView.stopDragWithVelocity(true, 0.0F);
				}
			// Up falls through to here, so up and cancel both reset the gesture state.
			case MotionEvent.ACTION_CANCEL:
                removing = false;
                dragStarted = false;
			}
		}
		return false;
	}
}
