/*
 * Hosts the notes list and drives a NotesListAdapter, passing cursor swaps and selection calls on
 * to it, so setAdapter must be given that adapter before any of them is used. It adds two
 * animations that start on the next pre-draw. swapCursorAnimated fades and lifts the visible rows
 * in one after another and blocks touch input until the last one ends. animateRemoval slides the
 * remaining rows into place after a row is collapsed. Scroll state changes are passed on to an
 * optional ScrollStateListener.
 */
package org.priroto.snowflake.notes.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;

import org.priroto.snowflake.notes.widget.anim.AnimatorEndListener;

public class NotesListView extends ListView {
	
	private NotesListAdapter adapter;
	/**
	 * While false, dispatchTouchEvent swallows every touch; swapCursorAnimated clears it, and the
	 * entry animation or an empty cursor sets it again.
	 */
	private boolean touchEnabled = true;
	private ScrollStateListener scrollListener;
	private ScrollIdleListener scrollIdleListener;
	
	public NotesListView(Context context) {
		this(context, null);
	}
	
	public NotesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(scrollState);
				}
				
				if (null != scrollIdleListener && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !touchEnabled) {
					scrollIdleListener.onScrollIdle();
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	public void setScrollStateListener(ScrollStateListener listener) {
		this.scrollListener = listener;
	}
	
	/**
	 * Does nothing without a listener; otherwise it reports the end with a null Animation, then
	 * restores the collapsed row's original layout params and visibility.
	 */
	private void finishAnimation(Animation.AnimationListener callback, View view, LayoutParams originalLayoutParams) {
		if (callback != null) {
			callback.onAnimationEnd(null);
			view.setLayoutParams(originalLayoutParams);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	private void animateItemsIn(Cursor newCursor) {
		// The new cursor is bound first so the pre-draw listener below sees the new rows laid out.
		adapter.updateCursor(newCursor);
		// With no rows nothing will animate, so touch is re-enabled here instead of by an
		// animation end.
		if (null == newCursor || newCursor.getCount() <= 0) {
			touchEnabled = true;
			return;
		}
		
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself makes this run once, on the first frame after the swap;
                // returning true lets that frame draw with the rows already transparent.
                getViewTreeObserver().removeOnPreDrawListener(this);
                final int childCount = getChildCount();
                // The number of visible rows, e.g. first 2 and last 9 give 8.
                final int visibleRowCount = getLastVisiblePosition() - getFirstVisiblePosition() + 1;
                final int firstRowIndex = getHeaderViewsCount();
                final int rowDelta = 50;
                final int animDelay = 200;
                final int animDuration = 150;
                // Only rows that are both attached and visible animate, e.g. 12 children with 8
                // visible rows gives rowEnd 8.
                final int rowEnd = (childCount > visibleRowCount) ? visibleRowCount : childCount;
                for (int i = firstRowIndex; i < rowEnd; i++) {
                	final View item = getChildAt(i);
                	// The hardware layer lasts for the animation only; the end listener drops it
                	// and turns the drawing cache back on.
                	item.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                	item.setDrawingCacheEnabled(false);
                	// Each row starts transparent and 30 px lower. The slide waits (i - 1) * 50 +
                	// 200 ms and the fade waits (i - 1) * 30 + 200 ms, so for i = 3 they start at
                	// 300 and 260 ms, each lasting 150 ms.
                	item.setAlpha(0);
                	item.setTranslationY(30);
                	item.animate().translationYBy(-30).setDuration(animDuration).setInterpolator(new DecelerateInterpolator()).setStartDelay((i - 1) * rowDelta + animDelay);
                    ViewPropertyAnimator animator = item.animate().alpha(1).setDuration(animDuration).setInterpolator(new DecelerateInterpolator());
                    final int rowIndex = i;
                    final int lastRowEnd = rowEnd;
                    animator.setListener(new AnimatorEndListener() {
                    	
                    	@Override
						public void onAnimationEnd(Animator animation) {
                    		item.setLayerType(View.LAYER_TYPE_NONE, null);
                        	item.setDrawingCacheEnabled(true);
                    		// Only the last row's fade re-enables touch, because its delay is the
                    		// longest of all the fades.
                    		if (rowIndex == lastRowEnd - 1) {
                    			touchEnabled = true;
                    		}
						}
					});
                    animator.setStartDelay((i - 1) * 30L + animDelay);
                }
                return true;
            }

        });
	}
	
	public void toggleSelection(long id) {
		adapter.toggleSelection(id);
	}
	
	public void swapCursor(Cursor newCursor) {
		adapter.changeCursor(newCursor);
	}
	
	public void swapCursorWithKeyword(Cursor newCursor, String keyword) {
		adapter.swapCursorWithKeyword(newCursor, keyword);
	}
	
	public void animateRemoval(final Animation.AnimationListener listener, final View viewToRemove, final int removedChildIndex) {
        final int firstVisiblePosition = this.getFirstVisiblePosition();
        final ListAdapter listAdapter = this.getAdapter();
        final LongSparseArray<Integer> itemIdTopMap = new LongSparseArray<Integer>();
        
        // Records the top of every other visible child by item id before the layout changes. The
        // child at the adapter's last position is left out, so it is animated like a newly shown
        // row.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child != viewToRemove) {
                if ((firstVisiblePosition + i) != getCount() - 1) {
                	itemIdTopMap.put(listAdapter.getItemId(firstVisiblePosition + i), child.getTop());
                }
            }
        }
        
        final LayoutParams originalLayoutParams = (LayoutParams) viewToRemove.getLayoutParams();
        // Collapsing the removed row to 1 px makes the list close the gap on the next layout while
        // the view stays attached; its params are kept for finishAnimation.
        viewToRemove.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        final ViewTreeObserver observer = this.getViewTreeObserver();

        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);

                ViewPropertyAnimator animatorWithGreatestDelay = null;
                // Read again because the layout after the collapse may have changed which row is
                // first.
                int firstVisiblePosition = NotesListView.this.getFirstVisiblePosition();
                for (int i = 0; i < NotesListView.this.getChildCount(); ++i) {
                    final View child = NotesListView.this.getChildAt(i);
                    Integer startTop = itemIdTopMap.get(listAdapter.getItemId(firstVisiblePosition + i));
                    int top = child.getTop();
                    // Delays ripple out from the removed row at 30 ms per row of distance, e.g.
                    // child 5 with removedChildIndex 2 waits 90 ms.
                    final long startDelay = Math.abs(i - removedChildIndex) * 30L;
                    int deltaY = 0;

                    // Animate new views along with the others. The catch is that they did not
                    // exist in the start state, so we must calculate their starting position
                    // based on neighboring views.
                    if (null == startTop) {
                        int childHeight = child.getHeight() + NotesListView.this.getDividerHeight();
                        // A row with no recorded top starts one row height plus divider away:
                        // below it for i > 0, above it for the first child. With height 100 and
                        // divider 2, deltaY is 102 or -102.
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        deltaY = startTop - top;
                    } else if (startTop != top) {
                        deltaY = startTop - top;
                    }

                    if (deltaY != 0) {
                        // The child is put back at its old spot and slides to 0 over 200 ms;
                        // setting a null listener drops any listener left on this view's animator.
                        child.setTranslationY(deltaY);
                        ViewPropertyAnimator animator = child.animate().setDuration(200).translationY(0).setStartDelay(startDelay);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setListener(null);

                        // Only the animator that starts last gets the finish listener, and all
                        // share one duration, so cleanup runs when the final shift ends or is
                        // cancelled.
                        if (animatorWithGreatestDelay == null || animatorWithGreatestDelay.getStartDelay() < startDelay) {
                            animatorWithGreatestDelay = animator;
                        }
                    }
                }
                
                itemIdTopMap.clear();

                if (animatorWithGreatestDelay != null) {
                    animatorWithGreatestDelay.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {}

                        @Override
                        public void onAnimationRepeat(Animator animator) {}

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            finishAnimation(listener, viewToRemove, originalLayoutParams);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            finishAnimation(listener, viewToRemove, originalLayoutParams);
                        }
                    });
                } else {
                    // Nothing to animate; clean up immediately.
                    finishAnimation(listener, viewToRemove, originalLayoutParams);
                }
                return true;
            }
        });
    }
	
	public boolean isInBatchMode() {
		return adapter.isInBatchMode();
	}
	
	public void selectAllItems() {
		adapter.selectAllItems();
	}
	
	public void swapCursorAnimated(Cursor newCursor) {
		// Touch is blocked before the swap so no row can be tapped while rows are hidden or
		// moving.
		touchEnabled = false;
		animateItemsIn(newCursor);
	}
	
	public void clearSelection() {
		adapter.clearSelection();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true without calling super consumes the event, so neither children nor
		// scrolling see it.
		return touchEnabled ? super.dispatchTouchEvent(ev) : true;
	}
	
	public HashSet<Long> getSelectedIds() {
		return adapter.getSelectedIds();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// The adapter must be a NotesListAdapter, since it is cast and kept for the forwarding
		// methods.
		this.adapter = (NotesListAdapter) adapter;
	}
	
	
	public interface ScrollStateListener {
		public void onScrollStateChanged(int scrollState);
	}
	private interface ScrollIdleListener {
		public void onScrollIdle();
	}

	
}
