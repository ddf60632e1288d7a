/*
 * Shows one image row of a mixed note: the image, a delete button, a drag handle and a blur
 * overlay. bindViews finds these by id and must run before bindItem, which sizes the row through
 * the adapter's layout helper, loads the image with Universal Image Loader and applies the
 * selection state. A tap on the image toggles selection, which shows the delete button and fades
 * in a blurred snapshot of the image. Blurs are made on a background task and cached in the
 * loader's memory cache. A touch on the visible drag handle is taken by the container and clears
 * the selection.
 */
package org.priroto.snowflake.notes.widget.mixed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dalrira.android.memo.R;

import net.qiujuer.genius.graphics.BitmapGaussianBlur;

import org.priroto.snowflake.notes.ui.NotesEditActivity;
import org.priroto.snowflake.notes.ui.state.NotesStateMachine;
import org.priroto.snowflake.notes.util.NoteUtil;

public class MixedNoteImageContainer extends RelativeLayout {
    /**
     * noteItem is the item bound last and imagePath is its source, so imageUri is rebuilt only
     * when the source changes.
     */
    private NoteLineItem noteItem; private String imagePath; private Uri imageUri;
    private ImageView deleteButton;private ImageView dragHandle;private ImageView image;private ImageView blurView;
    /**
     * selected controls the delete button and the blur. previewMode makes an image tap or a handle
     * touch switch the activity to the edit state. imageClickListener runs after the tap has been
     * handled here.
     */
    private boolean selected;private boolean previewMode; private OnClickListener imageClickListener;
    /**
     * position is compared with the adapter's dragged position to pick the dragged layout and
     * blur.
     */
    private MixedNoteAdapter adapter;private int position;

    public MixedNoteImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The row being dragged (drag mode and the dragged position) gets the alternate layout.
     */
    private void updateImageSize() {
        // Reads adapter and noteItem, so it needs bindViews and a bound item first.
        if (adapter.isDragMode() && position == adapter.getDraggedPosition()) { adapter.getLayoutHelper().layoutDraggedImageBlock(this, noteItem, true);
        } else { adapter.getLayoutHelper().layoutImageBlock(this, noteItem); }

        // Both image views take the line offset as their target height. The blur view is also
        // stretched over its frame.
        if (image instanceof MixedNoteImageView) { ((MixedNoteImageView) image).setTargetHeight(noteItem.getLineOffset());  }
        if (blurView instanceof MixedNoteImageView) {
            ((MixedNoteImageView) blurView).setTargetHeight(noteItem.getLineOffset());
            ((MixedNoteImageView) blurView).setBlur(true);
        }
    }

    /**
     * Sets the state at once. When selected, the delete button shows and takes taps, and an
     * unanimated blur covers the image. Otherwise the button is hidden, keeps its space and
     * ignores taps.
     */
    private void applySelectionState() {
        if (selected) {
            // Drops any animation still attached to the button before its visibility is set.
            deleteButton.clearAnimation();
            deleteButton.setVisibility(VISIBLE);
            setBlurState(true, false, false);
            deleteButton.setOnClickListener(clickListener);
        } else {
            deleteButton.clearAnimation();
            deleteButton.setVisibility(INVISIBLE);

			// While this row is the one being dragged, the resized blur stays on even though the
			// row is unselected.
			if (adapter.isDragMode() && position == adapter.getDraggedPosition()) {
                setBlurState(true, false, true);
            } else {
                setBlurState(false, false, false);
            }
            deleteButton.setOnClickListener(null);
        }
    }
	
    /**
     * Same rules as applySelectionState, but the blur fades in or out.
     */
    private void animateSelectionState() {
        if (selected) {
            setBlurState(true, true, false);
            deleteButton.setVisibility(VISIBLE);
            deleteButton.setOnClickListener(clickListener);
        } else {
			if (adapter.isDragMode() && position == adapter.getDraggedPosition()) {
                setBlurState(true, false, true);
            } else {
                setBlurState(false, true, false);
            }
            // The button is hidden and loses its listener, so the delete path cannot run while the
            // row is unselected.
            deleteButton.setVisibility(INVISIBLE);
            deleteButton.setOnClickListener(null);
        }
    }

    /**
     * Displays imageUri in the image view on every call, so bindItem must have set imageUri first.
     */
    private void loadImage() {

        // a height of 0 keeps the loader from scaling to the view's height
        ImageViewAware imageAware = new ImageViewAware(image, false) {
            @Override public int getHeight() { return 0; }
        };

        // The item is kept in the view's tag. onLoadingFailed reads it back from the view to know
        // which item to delete.
        image.setTag(noteItem);
        ImageLoader.getInstance().displayImage(imageUri.toString(), imageAware, new ImageLoadingListener() {
			
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Kept hidden until the bitmap arrives, and so is the drag handle.
                image.setVisibility(INVISIBLE);
                dragHandle.setVisibility(INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // view is the image wrapped by imageAware. The handle appears together with it, so
                // it cannot be grabbed before there is an image.
                view.setVisibility(VISIBLE);
                dragHandle.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Only unreadable or undecodable files remove the item. Network, memory and
                // unknown failures leave it in place.
                if (failReason.getType() == FailReason.FailType.IO_ERROR ||failReason.getType() == FailReason.FailType.DECODING_ERROR) {
                    adapter.deleteImageItem(((NoteLineItem) view.getTag()), false);
                }
            }


        });

    }

    public void bindItem(NoteLineItem item, int position) {
        // A new item drops the old selection, without animation, before it replaces noteItem.
        if (item != noteItem) {  clearSelection(false);  noteItem = item; }

        this.position = position;

        // A null item skips the path update. Otherwise imagePath and imageUri change only when the
        // source does.
        if (item != null && !item.getSource().equals(imagePath)) {      imagePath = item.getSource();
            imageUri = NoteUtil.toImageUri(imagePath);
        }

        // Layout comes before loading. The selection state, which may request a blur of the new
        // imageUri, comes last.
        updateImageSize();

        loadImage();

        applySelectionState();
    }

    public void bindViews(MixedNoteAdapter adapter) {
        this.adapter = adapter;
        // Children are found by id, so the inflated layout must hold all four. Only the image gets
        // the click listener here; the delete button gets it when the row is selected.
        deleteButton = (ImageView) findViewById(R.id.detail_note_image_delete);
        image = (ImageView) findViewById(R.id.detail_note_image);
        blurView = (ImageView) findViewById(R.id.detail_note_image_blur);
        dragHandle = (ImageView) findViewById(R.id.detail_note_image_drag);

        image.setOnClickListener(clickListener);
    }

    public void clearSelection(boolean animate) {
        // Calling this on an unselected row does nothing, so no state is reapplied or animated.
        if (!this.selected) { return; }
        this.selected = false;
        if (animate) { animateSelectionState();
        } else { applySelectionState();}
    }

    /**
     * Always passes radius 0, which is the radius a resized blur made through this path gets.
     */
    public void setBlurState(boolean blur, boolean animate, boolean resize) { updateBlurLayer(blur, animate, resize, 0); }

    /**
     * blurRadius is the blur radius for the resized blur only. Otherwise the radius is the
     * snapshot height.
     */
    public void updateBlurLayer(boolean blur, boolean animate, boolean resizeBlur, int blurRadius) {
        // Before any image is bound, the overlay is left as it is.
        if (imageUri == null) { return; }
        // Any new request makes a pending blur task stale.
        blurView.setTag(null);
        if (blur) {
            blurView.setVisibility(VISIBLE);
            // Clears the previous bitmap, so an older blur is not shown while this one is fetched
            // or made.
            blurView.setImageBitmap(null);
            // blurred bitmaps are cached per image and blur mode
            MemoryCache memoryCache = ImageLoader.getInstance().getMemoryCache();
            // The key is the URI string plus "_blur_true" or "_blur_false", so the resized blur
            // and the full blur of one image are cached apart.
            String key = imageUri.toString() + "_blur_" + resizeBlur;

            Bitmap cachedBlur = memoryCache.get(key);
            // A cache hit is shown at once. With animate it fades in, over 150 ms linearly after a
            // 20 ms delay for a resized blur, or over 250 ms with easing otherwise. Fill before
            // and after hold alpha 0 before the start and 1 after the end.
            if (cachedBlur != null) {
                blurView.setImageBitmap(cachedBlur);
                if (animate) {
                    AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                    if (resizeBlur) {
                        fadeIn.setInterpolator(new LinearInterpolator());
                        fadeIn.setDuration(150);
                        fadeIn.setStartOffset(20);
                    } else {
                        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
                        fadeIn.setDuration(250);
                    }
                    fadeIn.setFillBefore(true);
                    fadeIn.setFillAfter(true);
                    blurView.startAnimation(fadeIn);
                }
            } else {

                // A view not laid out yet falls back to the layout helper's image width and the line offset. If
                // either is still 0 or less, the overlay stays visible and empty.
                int w = image.getWidth();
                if (w <= 0) { w = adapter.getLayoutHelper().getImageWidth(); }
                int h = image.getHeight();
                if (h <= 0) { h = noteItem.getLineOffset(); }

                if (w > 0 && h > 0) {
                    // snapshot of the image view, blurred off the main thread
                    Bitmap snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    // The snapshot is RGB_565, two bytes a pixel and no alpha, so 1000 by 600
                    // takes 1,200,000 bytes. It holds whatever the image view draws at this
                    // moment.
                    Canvas canvas = new Canvas(snapshot);
                    canvas.save();
                    image.draw(canvas);
                    canvas.restore();

                    // Runs the blur off the main thread and hands the result back on it through
                    // onPostExecute.
                    AsyncTask<Bitmap, Void, Bitmap> blurAsyncTask = new AsyncTask<Bitmap, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Bitmap... params) {
                            Bitmap blur;
                            if (resizeBlur) {
                                blur =  BitmapGaussianBlur.createGaussian(params[0], blurRadius);
                            } else {
                                // A full blur uses the snapshot height as its radius, so a
                                // snapshot 600 pixels high is blurred with radius 600.
                                blur =  BitmapGaussianBlur.createGaussian(params[0], params[0].getHeight());
                            }
                            // The snapshot is only an input, so it is recycled once the blur
                            // exists.
                            params[0].recycle();
                            params[0] = null;
                            return blur;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            showBlur(result);
                        }

                        protected void showBlur(Bitmap blur) {

                            // only the latest task may show its result
                            if (blurView.getTag() == this && blurView.getVisibility() == VISIBLE) {
                                
                                blurView.setImageBitmap(blur);

                                if (animate) {
                                    AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                                    if (resizeBlur) {
                                        fadeIn.setInterpolator(new LinearInterpolator());
                                        fadeIn.setDuration(150);
                                        fadeIn.setStartOffset(20);
                                    } else {
                                        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
                                        fadeIn.setDuration(250);
                                    }
                                    fadeIn.setFillBefore(true);
                                    fadeIn.setFillAfter(true);
                                    blurView.startAnimation(fadeIn);
                                }
                            } else if (blurView.getTag() == this) {
                                // A hidden result hides the overlay; a stale one leaves it to the
                                // newer request. Both are still cached.
                                blurView.setVisibility(GONE);
                                blurView.clearAnimation();
                            }

                            // The result is cached in every case, so a later request for the same
                            // key is served from the cache. The tag is cleared only if no newer
                            // task has replaced it.
                            memoryCache.put(key, blur);
                            if (blurView.getTag() == this) { blurView.setTag(null); }
                        }
                    };

                    // Marks this task as the latest. A newer call clears or replaces the tag, so
                    // older results are not shown.
                    blurView.setTag(blurAsyncTask);
                    blurAsyncTask.execute(snapshot);

                }
            }
        } else {
            // The tag was already cleared above, so a pending task will not show its result. With
            // animate, the overlay fades out over 200 ms for a resized blur or 250 ms otherwise,
            // then becomes GONE.
            if (animate) {
                AlphaAnimation alpha = new AlphaAnimation(1, 0);
                alpha.setInterpolator(new DecelerateInterpolator());
                alpha.setDuration(resizeBlur ? 200 : 250);
                alpha.setFillBefore(true);
                alpha.setFillAfter(true);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // clearAnimation after GONE drops the alpha 0 held by fill after, so the
                        // next blur starts at full opacity.
                        blurView.setVisibility(GONE);
                        blurView.clearAnimation();
                    }

                    @Override public void onAnimationRepeat(Animation animation) { }
                });

                blurView.startAnimation(alpha);
            } else {
                blurView.setVisibility(GONE);
                blurView.clearAnimation();
            }
        }
    }
	
    /**
     * Mirrors clearSelection: a row that is already selected is left alone.
     */
    public void selectImage(boolean animate) {
        if (this.selected) { return; }
        this.selected = true;
        if (animate) {
            animateSelectionState();
			
        } else {
            applySelectionState();
        }
    }

    /**
     * Serves both the image and the delete button, which are told apart by view id.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.detail_note_image_delete:
                    if (selected) {
                        // A delete tap counts only while the row is selected.
                        adapter.deleteImageItem(noteItem, true);
                    }
                    break;
                case R.id.detail_note_image:
                    // In preview mode a tap also asks the activity to enter the edit state. The
                    // selection then toggles with animation in either case.
                    if (previewMode) {
                        ((NotesEditActivity) getContext()).changeState(NotesStateMachine.STATES.CreateOrEditState);
                    }
                    selected = !selected;
                    animateSelectionState();
                    // The outside listener runs after the toggle and its animation have started.
                    if (imageClickListener != null) {
                        imageClickListener.onClick(v);
                    }
                    break;
            }
        }
    };

	

    // a touch on the visible drag handle is taken by this container
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {


        // A missing or hidden handle, as while the image loads, lets touches pass to the children
        // as usual.
        if (dragHandle == null || dragHandle.getVisibility() != VISIBLE) {
            return super.onInterceptTouchEvent(ev);
        }

        // Raw screen coordinates are compared with the handle's screen location. The bounds are
        // strict, so touches on its edge pixels are not taken.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int[] location = new int[2];
        dragHandle.getLocationOnScreen(location);
        if (x > location[0]
                && y > location[1]
                && x < location[0] + dragHandle.getWidth()
                && y < location[1] + dragHandle.getHeight()) {

		
            // Touching the handle leaves preview mode for the edit state.
            if (previewMode) { ((NotesEditActivity) getContext()).changeState(NotesStateMachine.STATES.CreateOrEditState);
                previewMode = false;
            }

            clearSelection(false);
            // Returning true takes the gesture from the children, so the image click does not
            // fire. The selection is cleared without animation first.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // When the window goes away, the current state is applied without animation, so no fade is
        // left halfway.
        if (visibility == GONE) { applySelectionState(); }
    }

    public void setImageViewClickListener(OnClickListener clickListener) { this.imageClickListener = clickListener; }

    /**
     * Acts only on a change. Entering preview clears the selection with animation; leaving it
     * changes nothing else.
     */
    public void setIsPreviewMode(boolean previewMode) {
        if (previewMode != this.previewMode) {
            this.previewMode = previewMode;
            if (previewMode) {
                clearSelection(true);
            }
        }
    }

}
