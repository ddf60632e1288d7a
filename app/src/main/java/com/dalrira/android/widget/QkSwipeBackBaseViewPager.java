/*
 * ViewPager for use inside a swipe-back container. For each gesture it decides whether the parent
 * may intercept touches. Away from the edge page the parent is blocked from the first touch. A
 * horizontal drag beyond an enlarged touch slop past either end page hands the gesture back to the
 * parent. With no pages, the parent may always intercept. canSlide switches off the pager's own
 * paging only, while the release logic in dispatchTouchEvent keeps running. RTL mirroring is used
 * only when setSwipeDirection(true) was called and the layout is right-to-left.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class QkSwipeBackBaseViewPager extends ViewPager {

    private static final boolean DBG = false;

    private static final String TAG = "QkSwipeBackBaseViewPager";

    /**
     * Set on each ACTION_DOWN and cleared once the parent has been released for that gesture.
     */
    private boolean releasePending = false;

    private boolean canSlide;

    /**
     * Opt-in flag: mLayoutRtl can be true only when this is set.
     */
    private boolean isRtlEnable;

    private boolean mLayoutRtl;

    /**
     * System touch slop times the sensitivity ratio. For example, a scaled slop of 8 px times 3.6
     * gives 28 px after truncation.
     */
    private int mTouchSlop;

    /**
     * X of the last ACTION_DOWN. Each drag distance is measured from here.
     */
    private float downX;

    public QkSwipeBackBaseViewPager(Context context) {
        this(context, null);
    }

    public QkSwipeBackBaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setSensitivity(3.6f);
        canSlide = true;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no parent there is nobody to block, so the event is dispatched unchanged.
        if (getParent() == null) {
            return super.dispatchTouchEvent(ev);
        }
        int itemCount = 0;
        if (getAdapter() != null) {
            itemCount = getAdapter().getCount();
        }
        if (itemCount > 0) {
            float deltaX;
            int edgePosition;
            float x = ev.getX();
            switch (ev.getAction()) {
                // Away from the edge page, the parent is blocked from intercepting. On the edge page,
                // it may intercept. The edge page is the first page, or the last page in RTL.
                case MotionEvent.ACTION_DOWN:
                    this.releasePending = true;
                    this.downX = x;
                    // LTR example with 5 pages: on page 2 the parent is blocked, and on page 0 it
                    // is allowed from the start.
                    if ((!this.mLayoutRtl ? getCurrentItem() != 0 : getCurrentItem() != itemCount - 1)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        return super.dispatchTouchEvent(ev);
                    }
                // releasePending ensures the parent is released at most once per gesture.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    if (this.releasePending) {
                        if (!this.mLayoutRtl) {
                            // LTR, first page: with downX 100, x 140 and slop 28, deltaX 40 > 28
                            // releases the parent for a rightward drag.
                            deltaX = x - this.downX;
                            if (deltaX > ((float) this.mTouchSlop)) {
                                edgePosition = 0;
                                if (getCurrentItem() == edgePosition) {
                                    this.releasePending = false;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            // LTR, last page: a leftward drag beyond the slop also releases the
                            // parent. With one page, both checks test page 0.
                            deltaX = x - this.downX;
                            if (deltaX < ((float) (0 - this.mTouchSlop))) {
                                edgePosition = itemCount - 1;
                                if (getCurrentItem() == edgePosition) {
                                    this.releasePending = false;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                                }
                            }
                        } else {
                            // RTL mirrors the LTR checks in reverse order. The leftward drag on
                            // the last page is tested first, then the rightward drag on page 0.
                            deltaX = x - this.downX;
                            if (deltaX < ((float) (0 - this.mTouchSlop))) {
                                edgePosition = itemCount - 1;
                                if (getCurrentItem() == edgePosition) {
                                    this.releasePending = false;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            deltaX = x - this.downX;
                            if (deltaX > ((float) this.mTouchSlop)) {
                                edgePosition = 0;
                                if (getCurrentItem() == edgePosition) {
                                    this.releasePending = false;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.dispatchTouchEvent(ev);
            }
            return super.dispatchTouchEvent(ev);
        }
        // No adapter or an empty adapter: the parent may intercept the whole gesture.
        getParent().requestDisallowInterceptTouchEvent(false);
        return super.dispatchTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When canSlide is false the pager never intercepts, so touches pass to its children.
        if (this.canSlide) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Recomputed at every layout, so a change made by setSwipeDirection takes effect only
        // after the next layout pass.
        this.mLayoutRtl = QkSwipeBackUtils.isLayoutRtl() && this.isRtlEnable;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // When canSlide is false the pager consumes no touches, so its pages cannot be dragged.
        if (this.canSlide) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    /**
     * Called from init with 3.6. A larger ratio needs a longer drag before the parent is released.
     */
    public void setSensitivity(float ratio) {
        this.mTouchSlop = (int) (((float) ViewConfiguration.get(getContext()).getScaledTouchSlop()) * ratio);
    }

    public void setSwipeDirection(boolean rtl) {
        this.isRtlEnable = rtl;
    }
}
