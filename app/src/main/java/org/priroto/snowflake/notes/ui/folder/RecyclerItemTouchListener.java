/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. Each event offered
 * for interception is passed to a GestureDetector. On a single tap or a long press, the detector
 * finds the child view under the touch point and its adapter position, then calls the
 * ItemClickListener.
 */
package org.priroto.snowflake.notes.ui.folder;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener{
    private GestureDetector gestureDetector;
    private ItemClickListener listener;

    public RecyclerItemTouchListener(final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemTouchListener.this.listener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // A tap on a child with no adapter position, such as one being removed, is
                    // dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        RecyclerItemTouchListener.this.listener.onItemClick(child, position);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemTouchListener.this.listener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // Unlike a tap, the position is passed on without a check, so onItemLongClick
                    // can receive RecyclerView.NO_POSITION.
                    RecyclerItemTouchListener.this.listener.onItemLongClick(child, position);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never claims the gesture, so scrolling and the children's own touch
        // handling still work, and onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
