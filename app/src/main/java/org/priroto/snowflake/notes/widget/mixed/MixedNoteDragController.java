/*
 * Drives image dragging in a note list that mixes text and image items. getTouchPosition records
 * the touched image item and where the finger went down. startDrag uses that to switch the adapter
 * into drag mode, split the content into single lines and show an aligned background list; after
 * the next layout it shrinks the image and only then calls the base drag. onCreateFloatView
 * snapshots the row for the floating copy, and onDestroyFloatView calls finishDrop, which merges
 * the lines back, restores the scroll and grows the image to full height before leaving drag mode.
 * Lifting or cancelling the touch during the shrink cancels it and ends drag mode without a drag.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dalrira.android.memo.R;

import java.util.List;

import org.priroto.snowflake.notes.util.NoteUtil;
import org.priroto.snowflake.notes.widget.dragsortlistview.DragSortController;

public class MixedNoteDragController extends DragSortController {

    /**
     * List being dragged in; its child views are read for positions, row views and scroll offsets.
     */
    private DetailMixedDSLV mixedList;
    /**
     * Companion list shown behind the main list only while drag mode lasts, scrolled to the same
     * place.
     */
    private DetailDragBkgListView bkgListView;
    private MixedNoteAdapter adapter;

    private NoteContentLayoutHelper layoutHelper;
    /**
     * Toggled through setDragEnabled; when false, getTouchPosition reports no draggable item.
     */
    private boolean dragEnabled = true;

    /**
     * Item under the finger at touch-down, or null; startDrag looks it up by identity among the
     * split lines.
     */
    private NoteLineItem touchedItem;
    /**
     * Raw screen coordinates of the touch-down, later turned into the grab point inside the
     * dragged row.
     */
    private float touchDownX;
    private float touchDownY;

    /**
     * Grow-back animation after a drop; while it runs, isAnimating is true and startDrag refuses a
     * new drag.
     */
    private ValueAnimator restoreAnimator;
    /**
     * Shrink animation before a drag; kept and reused across drags.
     */
    private ValueAnimator collapseAnimator;
    /**
     * Set by a cancelled shrink so the shrink's end handler does not start the base drag.
     */
    private boolean cancelled;
    /**
     * Single ImageView reused as the floating copy for every drag.
     */
    private ImageView floatingView;
    /**
     * Bitmap copy of the dragged row; created in onCreateFloatView and recycled in
     * onDestroyFloatView, so the two must run in that order.
     */
    private Bitmap snapshot;


    /**
     * Binds the drag handle view id, turns off drag-to-remove and takes the background list from
     * the main list.
     */
    public MixedNoteDragController(DetailMixedDSLV mixedList, MixedNoteAdapter adapter, NoteContentLayoutHelper layoutHelper) {
        super(mixedList, R.id.detail_note_image_drag, 0, 0);
        setRemoveEnabled(false);
        this.mixedList = mixedList;
        this.bkgListView = (DetailDragBkgListView) mixedList.getRelateListView();
        this.adapter = adapter;
        this.layoutHelper = layoutHelper;
    }


    @Override
    public int getTouchPosition(MotionEvent ev) {
        // Base result is a list position that includes headers; subtracting the header count gives
        // the adapter index.
        int hitPos = super.getDragHandlePosition(ev);
        int pos = hitPos - mixedList.getHeaderViewsCount();
        
        // Only image items may be dragged
        if(pos >= 0 && pos < adapter.getCount() && adapter.getItemAt(pos).isImage() && dragEnabled) {
            touchedItem = adapter.getItemAt(pos);
            touchDownX = ev.getRawX();
            touchDownY = ev.getRawY();
        } else {
            // Returning -1 reports that no drag may start from this touch.
            hitPos = -1;
            touchedItem = null;
            touchDownX = 0;
            touchDownY = 0;
        }
        return hitPos;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        finishDrop(floatView);
        ((ImageView) floatView).setImageDrawable(null);
        // Relies on snapshot being set by onCreateFloatView for this same drag.
        snapshot.recycle();
        snapshot = null;
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        super.onDragFloatView(floatView, floatPoint, touchPoint);
    }

    /**
     * Ends drag mode, with or without a float view; a null view skips the return animation.
     */
    private void finishDrop(View floatView) {
        if(adapter != null && adapter.isDragMode()) {
            // Joins the single lines made by startDrag back into multi-line items.
            adapter.setItems(layoutHelper.mergeTextLines(adapter.getItems()));
            mixedList.updateTextCount();
            
            // pos is the first visible line index without headers and top is that row's pixel
            // offset.
            int pos = mixedList.getFirstVisiblePosition() - mixedList.getHeaderViewsCount();
            int top = mixedList.getChildAt(0).getTop();
            // This compares against the dragged position before setDraggedPosition(-1) below
            // clears it.
            if(pos > adapter.getDraggedPosition()) 
                pos--;
            // Map the first visible line back to the merged item and keep the scroll offset
            if(pos > 0) {
                int targetPos = 0;
                int offset = 0;
                for(int i = 0; i < adapter.getCount(); i++) {
                    NoteLineItem item = adapter.getItemAt(i);
                    if(item.isInRange(pos)) {
                        targetPos = i + mixedList.getHeaderViewsCount();
                        // Converts a line position into the merged item plus a pixel offset, e.g.
                        // top -10, pos 5, range start 3 and line height 40 give -10 - 2*40 = -90.
                        offset = top - (pos - item.getRangeStart()) * layoutHelper.getLineHeight();
                        // Only a matching item with offset 0 stops the search and gains the
                        // content offset; otherwise a later item whose range also holds pos
                        // overwrites targetPos and offset.
                        if(item.getOffset() == 0) {
                            offset += layoutHelper.getContentOffset();
                            break;
                        }
                    }
                }
                Log.d("sb2q7", "-> " + System.currentTimeMillis());
                mixedList.setSelectionFromTop(targetPos, offset);
            } else {
                // With pos at 0 or below, the list keeps its current first row and top.
                mixedList.setSelectionFromTop(mixedList.getFirstVisiblePosition(), top);
            }
            adapter.setDraggedPosition(-1);
            
            // The pre-draw step waits until the merged items are laid out so the dropped item's
            // row view can be found; it removes itself so it fires once.
            mixedList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){

                @Override
                public boolean onPreDraw() {
                    mixedList.getViewTreeObserver().removeOnPreDrawListener(this);
                    if(floatView != null) {
                        animateReturn(floatView);
                    } else {
                        adapter.setDragMode(false);
                        adapter.notifyDataSetChanged();
                        resetDrag();
                    }
                    // Returning false skips drawing this frame.
                    return false;
                }
                
            });
        }
    }

    /**
     * Undoes the footer and background changes made by startDrag.
     */
    private void resetDrag() {
        mixedList.showFooter();
        setBackgroundVisibility(View.GONE);
    }

    /**
     * Reads the dropped item from the float view's tag; if its row is not on screen, drag mode
     * ends with no animation.
     */
    private void animateReturn(View floatView) {
        NoteLineItem droppedItem = (NoteLineItem) floatView.getTag();
        View view = mixedList.getViewForItem(droppedItem);
        if(view == null) {
            adapter.setDragMode(false);
            adapter.notifyDataSetChanged();
            resetDrag();
        } else {
            final MixedNoteImageContainer container = (MixedNoteImageContainer) view.findViewById(R.id.detail_note_image_layout);
            final ImageView image = (ImageView) view.findViewById(R.id.detail_note_image);
            final ImageView blurView = (ImageView) view.findViewById(R.id.detail_note_image_blur);

            // Block layout gives the full image height (end), and the dragged-block layout gives
            // the shrunken drag height (start) that the image grows from.
            final int end = layoutHelper.layoutImageBlock(container, droppedItem);
            final int start = layoutHelper.layoutDraggedImageBlock(container, droppedItem, false);
            container.updateBlurLayer(true, false, true, start);
            restoreAnimator = ValueAnimator.ofInt(start, end);
            restoreAnimator.setDuration(200);
            restoreAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
            restoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(image != null) {
                        int h = (int) animation.getAnimatedValue();
                        image.getLayoutParams().height = h;
                        image.setLayoutParams(image.getLayoutParams());

                        blurView.getLayoutParams().height = h;
                        blurView.setLayoutParams(image.getLayoutParams());
                        // Fraction of the growth done, e.g. start 100, end 300 and h 200 give 0.5
                        // and blur alpha 0.5, so the blur fades out as the image grows.
                        float factor = 1.0f * (h - start) / (end - start);
                        blurView.setAlpha(1.0f - factor);
                        container.requestLayout();
                    }
                }

            });

            restoreAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // Only here, after the image is back to full size, does the adapter leave drag
                // mode.
                @Override
                public void onAnimationEnd(Animator animation) {
                    blurView.setVisibility(View.GONE);
                    blurView.setAlpha(1.0f);
                    restoreAnimator = null;

                    adapter.setDragMode(false);
                    adapter.notifyDataSetChanged();
                    resetDrag();
                }

                // Snaps both views to the full height, then runs the normal end steps so drag mode
                // still ends.
                @Override
                public void onAnimationCancel(Animator animation) {
                    image.getLayoutParams().height = end;
                    image.setLayoutParams(image.getLayoutParams());
                    blurView.getLayoutParams().height = end;
                    blurView.setLayoutParams(image.getLayoutParams());
                    onAnimationEnd(animation);
                }

            });
            restoreAnimator.start();
        }
    }

    /**
     * On show, sizes the background list to the line count and copies the main list's first
     * position and top before making it visible.
     */
    private void setBackgroundVisibility(int visibility) {
        if(visibility == View.VISIBLE) {
            bkgListView.setItemCount(mixedList.getLineCount());
            int pos = mixedList.getFirstVisiblePosition();
            int top = 0;
            View v = mixedList.getChildAt(0);
            if(v != null) {
                top = v.getTop();
            }
            bkgListView.setSelectionFromTop(pos, top);
            bkgListView.setVisibility(visibility);
        } else {
            bkgListView.setVisibility(visibility);
        }
    }

    /**
     * Only the grow-back animation counts; a running shrink does not.
     */
    public boolean isAnimating() {
        return (restoreAnimator != null && restoreAnimator.isRunning());
    }

    /**
     * Refused while already in drag mode or while the grow-back runs.
     */
    @Override
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if(adapter != null && !adapter.isDragMode() && !isAnimating()) {
            // Focus is cleared and the keyboard hidden before the list's content is replaced.
            View currentView = ((Activity) mixedList.getContext()).getCurrentFocus();
            if(currentView != null)
                currentView.clearFocus();
            adapter.setDragMode(true);
            NoteUtil.hideKeyboard(currentView);

            int[] loc = new int[2];

            int firstPos = mixedList.getFirstVisiblePosition();

            View targetView = mixedList.getChildAt(position - firstPos);
            final MixedNoteImageContainer targetContainer = (MixedNoteImageContainer) targetView.findViewById(R.id.detail_note_image_layout);
            NoteLineItem targetLine = (NoteLineItem) targetContainer.getTag();

            final int dragX;
            final int dragY;
            targetView.getLocationOnScreen(loc);
            // Grab point inside the row, from touch-down coordinates minus the row's screen
            // position.
            dragX = (int)touchDownX - loc[0];
            int localY = (int)touchDownY - loc[1];
            // For rows past the first content row whose line offset is zero or below, the content
            // offset is added to the grab point's y; other rows use the plain local y.
            if(position - mixedList.getHeaderViewsCount() > 0 && targetLine.getOffset() <= 0) {
                dragY = localY + layoutHelper.getContentOffset();
            } else {
                dragY = localY;
            }

            // top is the first visible row's offset, less the content offset when that row is an
            // image line with offset 0; both lists are scrolled by it after the split.
            View topView = mixedList.getChildAt(0);
            View topImageView = topView.findViewById(R.id.detail_note_image_layout);
            int top = topView.getTop();
            NoteLineItem topLine = null;
            if(topImageView != null) {
                topLine = (NoteLineItem) topImageView.getTag();
            }
            if(topLine != null && topLine.getOffset() == 0) {
                top -= layoutHelper.getContentOffset();
            }

            // Drop an empty trailing item before splitting the content into lines
            int count = adapter.getCount();
            NoteLineItem item = adapter.getItemAt(count - 1);
            final List<NoteLineItem> items = adapter.getItems();
            if(TextUtils.isEmpty(item.getSource())) {
                items.remove(count - 1);
            }
            // Breaks the items into one entry per line for the duration of the drag.
            final List<NoteLineItem> lines = layoutHelper.splitIntoLines(items);
            int touchedIndex = 0;
            for(int i = 0; i < lines.size(); i++) {
                if(touchedItem == lines.get(i)) {
                    touchedIndex = i;
                    break;
                }
            }

            // lineStartPos is the first split line whose range holds the first visible content
            // position, plus the header count; it stays 0 when none matches.
            int lineStartPos = 0;
            for(int i = 0; i < lines.size(); i++) {
                NoteLineItem line = lines.get(i);
                if(line != null && line.isInRange(firstPos - mixedList.getHeaderViewsCount())) {
                    lineStartPos = mixedList.getHeaderViewsCount() + i;
                    break;
                }
            }
            // touchedIndex stays 0 when touchedItem is not among the split lines, since the search
            // compares by identity.
            final int collapseIndex = touchedIndex;

            // Runs after the list lays out the split lines set below, so animateItemCollapse finds
            // the new row views.
            mixedList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    mixedList.getViewTreeObserver().removeOnPreDrawListener(this);
                    animateItemCollapse(collapseIndex, dragX, dragY);
                    return false;
                }

            });

            setBackgroundVisibility(View.VISIBLE);
            adapter.setItems(lines);
            mixedList.setSelectionFromTop(lineStartPos, top);
            bkgListView.setSelectionFromTop(lineStartPos, top);
            mixedList.hideFooter();
            // Returns true before the base drag begins; the base startDrag is called only when the
            // shrink ends.
            return true;
        }
        return false;
    }

    // Shrinks the touched image to its drag height, then starts the actual drag
    private void animateItemCollapse(final int position, final int dx, final int dy) {
        // Child index is the line index minus the first visible position plus the header count.
        int firstPos = mixedList.getFirstVisiblePosition();
        int relativePos = position - firstPos;
        View anchor = mixedList.getChildAt(relativePos + mixedList.getHeaderViewsCount());

        final MixedNoteImageContainer container = (MixedNoteImageContainer) anchor.findViewById(R.id.detail_note_image_layout);
        final ImageView image = (ImageView) anchor.findViewById(R.id.detail_note_image);
        final ImageView blurView = (ImageView) anchor.findViewById(R.id.detail_note_image_blur);
        blurView.setVisibility(View.VISIBLE);

        // Shrinks from the image's current height to the height laid out for dragging.
        final int start = image.getHeight();
        NoteLineItem item = (NoteLineItem) container.getTag();
        final int end = layoutHelper.layoutDraggedImageBlock(container, item, false);
        
        // Bottom padding is saved because the start handler zeroes it and the cancel handler
        // restores it.
        final int paddingBottom = container.getPaddingBottom();

        // Listeners are cleared and added again each call so the handlers capture this call's
        // views, sizes and position.
        if(collapseAnimator == null) {
            collapseAnimator = ValueAnimator.ofInt(start, end);
            collapseAnimator.setDuration(200);
            collapseAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        } else {
            collapseAnimator.setIntValues(start, end);
        }
        collapseAnimator.removeAllUpdateListeners();
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(image != null) {
                    int h = (int) animation.getAnimatedValue();
                    image.getLayoutParams().height = h;
                    image.setLayoutParams(image.getLayoutParams());

                    blurView.getLayoutParams().height = h;
                    blurView.setLayoutParams(image.getLayoutParams());
                    // Shrink progress, e.g. start 300, end 100 and h 200 give 0.5; the blur is
                    // fully opaque at drag height.
                    float factor = 1.0f * (start - h) / (start - end);
                    blurView.setAlpha(factor);
                }
            }

        });

        collapseAnimator.removeAllListeners();
        collapseAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
                container.setPaddingRelative(container.getPaddingStart(), container.getPaddingTop(), container.getPaddingEnd(), 0);
                container.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set before super.startDrag so the dragged position is already in place when the
                // drag begins.
                adapter.setDraggedPosition(position);
                collapseAnimator.removeAllUpdateListeners();
                collapseAnimator.removeAllListeners();
                // A failing base startDrag leaves drag mode through finishDrop(null) without a
                // return animation.
                if(!cancelled) {
                    if(MixedNoteDragController.super.startDrag(position + mixedList.getHeaderViewsCount(), dx, dy)) {
                        adapter.setDraggedPosition(position);
                    } else {
                        finishDrop(null);
                    }
                }
            }

            // Puts the row back to its pre-shrink height, blur, state and padding, then leaves
            // drag mode.
            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                image.getLayoutParams().height = start;
                image.setLayoutParams(image.getLayoutParams());
                blurView.getLayoutParams().height = start;
                blurView.setLayoutParams(image.getLayoutParams());
                blurView.setAlpha(1.0f);
                container.setBlurState(false, false, true);
                container.setPaddingRelative(container.getPaddingStart(), container.getPaddingTop(), container.getPaddingEnd(), paddingBottom);
                container.requestLayout();

                collapseAnimator.removeAllUpdateListeners();
                collapseAnimator.removeAllListeners();
                // Set so finishDrop compares the first visible line against this line before
                // clearing it.
                adapter.setDraggedPosition(position);
                finishDrop(null);
            }

        });
        collapseAnimator.start();
        // Lays out the blur layer for the target drag height after the shrink starts.
        container.updateBlurLayer(true, false, true, end);
    }

    /**
     * end() jumps the grow-back to its final value and runs its end handler, so drag mode ends at
     * once.
     */
    public void cancelAnimation() {
        if(restoreAnimator!=null && restoreAnimator.isRunning())
            restoreAnimator.end();
    }

    /**
     * Builds the floating copy from the row at the same child index that animateItemCollapse uses.
     */
    @Override
    public View onCreateFloatView(int position) {
        int firstPos = mixedList.getFirstVisiblePosition();
        int relativePos = position - firstPos;
        ViewGroup root = (ViewGroup) mixedList.getChildAt(relativePos + mixedList.getHeaderViewsCount());
        View target = root.getChildAt(0);
        // The row's background is removed before the snapshot, so it is left out of the bitmap.
        root.setBackground(null);
        root.setDrawingCacheEnabled(true);
        // Copies the drawing cache because the cache is released on the next line.
        snapshot = Bitmap.createBitmap(root.getDrawingCache());
        root.setDrawingCacheEnabled(false);

        if(floatingView == null) {
            floatingView = new ImageView(mixedList.getContext());
        }
        floatingView.setPaddingRelative(0, 0, 0, 0);
        floatingView.setImageBitmap(snapshot);
        floatingView.setLayoutParams(new ViewGroup.LayoutParams(root.getWidth(), root.getHeight()));
        // The tag carries the row's line item, which animateReturn reads back from the float view.
        floatingView.setTag(target.getTag());

        // Hides the original row while its floating copy moves.
        root.setVisibility(View.INVISIBLE);
        return floatingView;

    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * Moves during the shrink still reach the base controller but are reported as consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_MOVE:
            // Consume moves while the image is still shrinking
            if(collapseAnimator != null && collapseAnimator.isRunning()) {
                super.onTouch(v, event);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP :
        case MotionEvent.ACTION_CANCEL :
            // Cancelling the shrink runs its cancel handler, which restores the row and calls
            // finishDrop(null).
            if(collapseAnimator != null)
                collapseAnimator.cancel();
            break;
        }
        return super.onTouch(v, event);
    }

}
