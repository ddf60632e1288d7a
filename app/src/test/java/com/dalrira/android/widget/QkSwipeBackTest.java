/*
 * Drives swipe-back activities with synthetic touch events and Robolectric's paused main looper.
 * PlainScreen and PagerScreen are minimal activities on the two base classes. drag replays a
 * ten-step horizontal gesture, idle advances looper time so animations run, and moving finds the
 * view whose translationX shows the swipe. The tests cover several cases: swiping is off during
 * the enter transition, content follows the finger, and the screen below trails it. Release either
 * springs back or finishes. A pager keeps drags until its first page.
 */
package com.dalrira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Swipe-back screens, with the activities a caller would write on the bases.
 */
@RunWith(RobolectricTestRunner.class)
public class QkSwipeBackTest {

    public static class PlainScreen extends QkSwipeBackBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // An empty FrameLayout; the base puts the content inside its swipe layout, which
            // moving relies on.
            setContentView(new FrameLayout(this));
        }
    }

    public static class PagerScreen extends QkSwipeBackBaseFragmentActivity {
        /**
         * Package-private so the tests can set and read the current page directly.
         */
        QkSwipeBackBaseViewPager pager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pager = new QkSwipeBackBaseViewPager(this);
            // Two pages: page 1 has a page before it to go back to, and page 0 has none.
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View page = new View(container.getContext());
                    container.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            setContentView(pager);
        }
    }

    /** A horizontal drag from x0 to x1 across the screen, then a release. */
    private static void drag(Activity activity, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        // A fixed height clear of the edges; only x changes.
        float y = 200;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i is at x0 + (x1 - x0) * i / 10, so a drag from 10 to 250 moves 24 pixels every
            // 10 ms; the up comes 110 ms after the down.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What moves: the window content inside the swipe layout. */
    private static View moving(Activity activity) {
        // The decor's first child is taken as the swipe layout, and its first child as the content
        // it translates.
        return ((ViewGroup) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void dragPastTheThresholdClosesAndAShortOneSpringsBack() {
        // Built first, so it is the screen below the one that gets swiped.
        PlainScreen below = Robolectric.buildActivity(PlainScreen.class).setup().get();
        PlainScreen activity = Robolectric.buildActivity(PlainScreen.class).setup().get();
        // The decor has been laid out by setup, so this is the screen width in pixels.
        int width = activity.getWindow().getDecorView().getWidth();
        assertTrue(width > 0);

        // off while the screen is being created
        drag(activity, 10, width * 0.8f);
        // Looper time here stays short of the enter transition, so the drag is refused.
        idle(100);
        assertEquals(0f, moving(activity).getTranslationX(), 0f);
        assertFalse(activity.isFinishing());

        // on once the enter transition is over; the content follows the finger
        idle(600);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 110, 200, 0));
        float followed = moving(activity).getTranslationX();
        // The finger moved 100 pixels, from 10 to 110; the content may trail it but never leads
        // it.
        assertTrue(followed > 50 && followed <= 100);
        // the screen below moves along, lagging behind
        assertTrue(moving(below).getTranslationX() < 0);
        // released short of the threshold: springs back
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, 200, 0));
        // Released after only 50 pixels; half a second lets both screens animate back to 0.
        idle(500);
        assertEquals(0f, moving(activity).getTranslationX(), 0f);
        assertEquals(0f, moving(below).getTranslationX(), 0f);
        assertFalse(activity.isFinishing());

        // past the threshold: closes, the screen below back in place
        drag(activity, 10, width * 0.6f);
        // A 0.6-width drag passes the threshold that the 50-pixel one did not.
        idle(500);
        assertTrue(activity.isFinishing());
        assertEquals(0f, moving(below).getTranslationX(), 0f);
        assertFalse(below.isFinishing());
    }

    private static PagerScreen pagerScreen(int page) {
        PagerScreen activity = Robolectric.buildActivity(PagerScreen.class).setup().get();
        // Waits out the enter transition first, as the plain test does, so drags are not refused.
        idle(700);
        // No smooth scroll, so the page is current before the drag starts.
        activity.pager.setCurrentItem(page, false);
        return activity;
    }

    @Test
    public void pagerHandsADragBeforeItsFirstPageToTheSwipe() {
        // on the second page a drag to the right pages back
        PagerScreen activity = pagerScreen(1);
        int width = activity.getWindow().getDecorView().getWidth();
        // From page 1 the pager itself takes the drag and pages back, so the screen stays open.
        drag(activity, 10, width * 0.6f);
        idle(500);
        assertEquals(0, activity.pager.getCurrentItem());
        assertFalse(activity.isFinishing());

        // on the first page it closes the screen
        activity = pagerScreen(0);
        // Same screen size, so the earlier width still applies; with no page before, the swipe
        // closes the activity.
        drag(activity, 10, width * 0.6f);
        idle(500);
        assertTrue(activity.isFinishing());
    }
}
