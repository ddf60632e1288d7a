/*
 * Stateless static helpers for views and activities. They toggle visibility, widen a view's tap
 * target through its parent's TouchDelegate, and walk context wrappers to the hosting Activity.
 * They read screen, multi-window and navigation-bar facts from resources and the default Display.
 * Focus, keyboard and click re-enabling are deferred by posting runnables on the view's own queue.
 * The getActivity overloads feed isInMultiWindowMode, and getScreenSize is reused by
 * isNavigationBarHidden.
 */
package org.priroto.snowflake.notes.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers for views: visibility, touch area, the activity behind a view, the screen and the
 * navigation bar.
 */
public final class ViewUtils {

    /**
     * Private so the class is never instantiated; it only holds static methods.
     */
    private ViewUtils() {
    }

    /**
     * VISIBLE or GONE; a null view (a stub not yet inflated) is left alone.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lets the parent pass touches up to extra pixels around the view on to it.
     */
    public static void enlargeTouchArea(final View view, final int extra) {
        // The cast assumes the parent is a View; a view without a parent is left as it is.
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        // Posting defers the hit-rect read to a later turn of the parent's queue. Each call
        // replaces the parent's single touch delegate, so only one child per parent can be
        // enlarged at a time. E.g. a hit rect of (10,10,50,50) with extra 8 becomes (2,2,58,58).
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.left -= extra;
                rect.top -= extra;
                rect.right += extra;
                rect.bottom += extra;
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * The activity the view lives in, or null.
     */
    public static Activity getActivity(View view) {
        return view == null ? null : getActivity(view.getContext());
    }

    /**
     * The activity behind the context (through its wrappers), or null.
     */
    public static Activity getActivity(Context context) {
        // Activity is itself a ContextWrapper, so it is tested inside the loop before unwrapping;
        // a base context that is not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isSmallScreen(Context context) {
        // screenLayout packs several fields; the mask keeps only the size bits, so only the SMALL
        // size class answers true, not NORMAL or larger.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static void showKeyboardDelayed(final View view) {
        if (view == null) {
            return;
        }
        // The request runs 200 ms later on the view's queue, and focus is taken first because
        // showSoftInput acts on the focused view; SHOW_IMPLICIT marks it as not coming directly
        // from the user.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200L);
    }

    public static boolean isInMultiWindowMode(View view) {
        return isInMultiWindowMode(view.getContext());
    }

    public static boolean isInMultiWindowMode(Context context) {
        Activity activity = getActivity(context);
        // Activity.isInMultiWindowMode exists only from API 24 (N); the version test comes first,
        // so older releases and contexts without an activity answer false without calling it.
        return activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity.isInMultiWindowMode();
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The full size of the screen, system bars included.
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        // getRealSize reports the whole display, whereas getSize leaves out areas such as the
        // navigation bar.
        getDisplay(context).getRealSize(point);
        return point;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // Looks up the framework's internal boolean by name; an absent resource gives id 0 and the
        // answer false. It reflects the device configuration, not whether the bar is shown right
        // now.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * True when the navigation bar takes no room from the app's display area.
     */
    public static boolean isNavigationBarHidden(Context context) {
        Point real = getScreenSize(context);
        Point usable = new Point();
        getDisplay(context).getSize(usable);
        // E.g. 1080x2340 real against 1080x2214 usable means the bar takes 126 px, so false; equal
        // sizes mean true. A bar along a side changes the width instead, with the same outcome.
        return real.equals(usable);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // A missing framework dimen gives 0; otherwise the configured height is returned even
        // while the bar is hidden.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Makes the view unclickable, for the given milliseconds, or for good when it is negative.
     */
    public static void disableClickTemporarily(final View view, int millis) {
        view.setClickable(false);
        // A delay of 0 re-enables clicks on the next turn of the view's queue; a negative value
        // leaves the view unclickable until setClickable(true) is called elsewhere.
        if (millis >= 0) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            }, millis);
        }
    }
}
