/*
 * Moves an activity's content sideways under the finger to close it. onPostCreate reparents the
 * window content into a SwipeLayout, whose touch handling turns a horizontal drag from the start
 * edge into an offset and, on release, animates back to 0 or out to the full width, which finishes
 * the activity. Offset and animator live in the SwipeLayout; the flags, fraction, react views and
 * listener live on the page and can change at any time through the chained setters.
 */
package com.dalrira.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The swipe-back state of one activity. Its layout wraps the window content: a horizontal drag
 * away from the start edge moves the content with the finger; released past the swipe fraction of
 * the width the activity finishes, short of it the content springs back. Drags that start in a
 * react view are left to that view.
 */
public class QkSwipeBackPage {

    /** Share of the width the previous page lags behind while it moves along. */
    private static final float RELATE_FACTOR = 0.3f;

    /**
     * Length in milliseconds of every spring-back, swipe-in and swipe-out animation.
     */
    private static final long ANIM_DURATION = 250;

    private final Activity activity;
    /**
     * Runnables from postDelayed run on the main thread and are all dropped in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Views whose own drags take priority; a touch that begins inside one is never tracked.
     */
    private final ArrayList<View> reactViews = new ArrayList<>();
    private SwipeLayout swipeLayout;
    private QkSwipeOutListener swipeOutListener;

    private boolean swipeBackEnable = true;
    private boolean swipeRelateEnable = false;
    private float swipeFraction = 0.3f;

    QkSwipeBackPage(Activity activity) {
        this.activity = activity;
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * Moves the window background onto the content and puts the content into the swipe layout,
     * so that what lies behind shows while the content is dragged.
     */
    void onPostCreate() {
        if (swipeLayout != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the whole window content; it is moved into the swipe
        // layout below.
        View content = decor.getChildAt(0);
        TypedArray attrs = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = attrs.getResourceId(0, 0);
        attrs.recycle();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The theme background goes onto the content only when the content has none, and the
        // window itself turns transparent, so the background moves with the drag instead of
        // staying behind.
        if (background != 0 && content.getBackground() == null) {
            content.setBackgroundResource(background);
        }
        decor.removeView(content);
        swipeLayout = new SwipeLayout(activity);
        swipeLayout.addView(content);
        decor.addView(swipeLayout);
    }

    void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        reactViews.clear();
        swipeOutListener = null;
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Drops a drag in progress and puts the content (and the previous page) back in place.
     */
    void cancelSwipe() {
        if (swipeLayout != null) {
            swipeLayout.reset();
        }
    }

    public QkSwipeBackPage setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        if (!enable) {
            cancelSwipe();
        }
        return this;
    }

    /**
     * When on, the page below moves along with the drag.
     */
    public QkSwipeBackPage setSwipeRelateEnable(boolean enable) {
        swipeRelateEnable = enable;
        return this;
    }

    /**
     * The share of the width a drag must pass for the page to close on release.
     */
    public QkSwipeBackPage setSwipeFraction(float fraction) {
        swipeFraction = fraction;
        return this;
    }

    public QkSwipeBackPage addReactView(View view) {
        if (view != null && !reactViews.contains(view)) {
            reactViews.add(view);
        }
        return this;
    }

    public QkSwipeBackPage removeReactView(View view) {
        reactViews.remove(view);
        return this;
    }

    public QkSwipeBackPage clearReactView() {
        reactViews.clear();
        return this;
    }

    public QkSwipeBackPage setSwipeOutListener(QkSwipeOutListener listener) {
        swipeOutListener = listener;
        return this;
    }

    /**
     * Slides the content in from the start edge.
     */
    public void doSwipeIn() {
        if (swipeLayout != null) {
            // Starts with the content pushed a full width towards the end edge and animates it
            // back to 0; finish is false, so landing only clears translucency.
            swipeLayout.setOffset(swipeLayout.getWidth());
            swipeLayout.animateTo(0, false);
        }
    }

    /**
     * Slides the content out to the end edge and finishes the activity, as a completed swipe does.
     */
    public void onSwipeOutExit() {
        if (swipeLayout != null) {
            swipeLayout.animateTo(swipeLayout.getWidth(), true);
        } else {
            finishActivity();
        }
    }

    private void finishActivity() {
        if (swipeOutListener != null) {
            // The listener runs before finish, and the exit transition is turned off because the
            // content has already slid out.
            swipeOutListener.onSwipeOut();
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    private void setTranslucent(boolean translucent) {
        // Translucency changes only from API level R; on older releases this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(translucent);
        }
    }

    private boolean isInReactView(float rawX, float rawY) {
        Rect rect = new Rect();
        for (View view : reactViews) {
            // Compares raw screen coordinates with each view's global visible rect; views not
            // shown are skipped.
            if (view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains((int) rawX, (int) rawY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the window content and moves it by translationX. Offsets count from the start edge
     * towards the end edge (to the right, or to the left in RTL).
     */
    private class SwipeLayout extends FrameLayout {

        private final int touchSlop;
        private float downX;
        private float downY;
        /**
         * tracking means the gesture may still become a swipe; dragging means it has, and moves
         * now drive the offset.
         */
        private boolean tracking;
        private boolean dragging;
        private float offset;
        private ValueAnimator animator;

        SwipeLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private int direction() {
            return QkSwipeBackUtils.isLayoutRtl() ? -1 : 1;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!swipeBackEnable) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Down is never intercepted, so children still get the gesture until it turns
                    // into a swipe.
                    startTracking(ev);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // A move is taken from the children once checkDragStart sees a horizontal drag
                    // past the slop; the rest of the gesture then goes to onTouchEvent.
                    return tracking && checkDragStart(ev);
                default:
                    tracking = false;
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!swipeBackEnable) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startTracking(ev);
                    // Reached when no child took the down; returning tracking keeps the gesture
                    // here only if it may become a swipe.
                    return tracking;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && !(tracking && checkDragStart(ev))) {
                        return tracking;
                    }
                    // Offset is clamped to 0..width: with width 1000, a finger 1200 px along gives
                    // 1000, one moved back past the start gives 0.
                    setOffset(Math.max(0, Math.min(getWidth(), (ev.getX() - downX) * direction())));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    if (dragging) {
                        dragging = false;
                        // Only an up past the fraction closes: width 1000 at fraction 0.3 needs
                        // more than 300, so 350 slides out and finishes while 250 springs back; a
                        // cancel always springs back.
                        boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                                && offset > getWidth() * swipeFraction;
                        animateTo(close ? getWidth() : 0, close);
                    }
                    return true;
                default:
                    return true;
            }
        }

        private void startTracking(MotionEvent ev) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            // No new swipe starts while an animation runs or when the touch begins in a react
            // view.
            tracking = animator == null && !isInReactView(ev.getRawX(), ev.getRawY());
        }

        private boolean checkDragStart(MotionEvent ev) {
            float dx = (ev.getX() - downX) * direction();
            float dy = Math.abs(ev.getY() - downY);
            // dx is positive only towards the end edge, so drags back towards the start never
            // start a swipe; it must also exceed the vertical distance.
            if (dx > touchSlop && dx > dy) {
                // With slop 16 and down at 100, a move to 130 sets downX to 114, so the first
                // offset is 16, not 30.
                dragging = true;
                // The drag counts from where it crossed the slop, so the content does not jump.
                downX = ev.getX() - touchSlop * direction();
                // Parents may no longer take the gesture, and the window turns translucent so the
                // activity below can show through.
                getParent().requestDisallowInterceptTouchEvent(true);
                setTranslucent(true);
                return true;
            }
            return false;
        }

        void setOffset(float value) {
            offset = value;
            translateContent(offset);
            // The previous page follows only when relate is on and it has its own swipe layout.
            QkSwipeBackPage previous = swipeRelateEnable ? QkSwipeBackHelper.getPreviousPage(QkSwipeBackPage.this) : null;
            if (previous != null && previous.swipeLayout != null) {
                // The previous content sits RELATE_FACTOR of a width back and returns as this one
                // leaves: width 1000, offset 1 gives about -300, 500 gives -150, 1000 gives 0; at
                // offset 0 it is put exactly back in place.
                previous.swipeLayout.translateContent(offset <= 0 ? 0 : (offset - getWidth()) * RELATE_FACTOR);
            }
        }

        private void translateContent(float value) {
            View content = getChildAt(0);
            if (content != null) {
                content.setTranslationX(value * direction());
            }
        }

        void animateTo(final float target, final boolean finish) {
            if (animator != null) {
                animator.cancel();
            }
            // Starts from the current offset, so a spring-back carries on from wherever the finger
            // let go.
            animator = ValueAnimator.ofFloat(offset, target);
            animator.setDuration(ANIM_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                // Set on cancel so an interrupted animation neither finishes the activity nor
                // clears translucency; its end callback still runs and clears the animator field.
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                    if (cancelled) {
                        return;
                    }
                    if (finish) {
                        finishActivity();
                    } else {
                        setTranslucent(false);
                    }
                }
            });
            animator.start();
        }

        void reset() {
            // Read before cancel, since cancelling ends the animator and its end callback nulls
            // the field.
            boolean moving = dragging || animator != null;
            if (animator != null) {
                animator.cancel();
            }
            tracking = false;
            dragging = false;
            setOffset(0);
            if (moving) {
                // Translucency is cleared only when a drag or animation was under way.
                setTranslucent(false);
            }
        }
    }
}
