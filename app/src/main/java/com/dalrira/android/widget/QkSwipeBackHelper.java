/*
 * A static list of pages, one per live activity, in creation order; lookups compare activities by
 * identity. onCreate adds a page, onPostCreate installs its layout, onSaveInstanceState cancels
 * any drag, and onDestroy releases and removes it, so onCreate must come before the other calls
 * for an activity. The list order is what lets a page find the activity below it for the
 * follow-along effect.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps one QkSwipeBackPage per activity, in the order the activities were created. The base
 * activities forward their lifecycle calls here.
 */
public class QkSwipeBackHelper {

    private static final ArrayList<QkSwipeBackPage> pages = new ArrayList<>();

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        QkSwipeBackPage page = findPage(activity);
        // A second onCreate for the same activity reuses its page instead of adding a duplicate.
        if (page == null) {
            page = new QkSwipeBackPage(activity);
            pages.add(page);
        }
    }

    /**
     * The content view exists by now, so the page can wrap it in its swipe layout.
     */
    public static void onPostCreate(Activity activity) {
        getCurrentPage(activity).onPostCreate();
    }

    /**
     * A drag in progress is dropped, so the state saved and later restored is never mid-swipe.
     */
    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        QkSwipeBackPage page = findPage(activity);
        if (page != null) {
            page.cancelSwipe();
        }
    }

    public static void onDestroy(Activity activity) {
        QkSwipeBackPage page = findPage(activity);
        if (page != null) {
            // The page's pending runnables are dropped before it leaves the list.
            page.onDestroy();
            pages.remove(page);
        }
    }

    /**
     * Throws when onCreate was not called for this activity.
     */
    public static QkSwipeBackPage getCurrentPage(Activity activity) {
        QkSwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new IllegalStateException("QkSwipeBackHelper.onCreate was not called for " + activity);
        }
        return page;
    }

    /**
     * Runs the runnable on the main thread after the delay, unless the activity is destroyed first.
     */
    public static void postRunnable(Activity activity, Runnable runnable, long delayMillis) {
        getCurrentPage(activity).postDelayed(runnable, delayMillis);
    }

    /**
     * The page created just before this activity's one, or null for the first.
     */
    static QkSwipeBackPage getPreviousPage(QkSwipeBackPage page) {
        int index = pages.indexOf(page);
        // With pages A, B, C: C gives B, A gives null, and a page not in the list (index -1) also
        // gives null.
        return index > 0 ? pages.get(index - 1) : null;
    }

    private static QkSwipeBackPage findPage(Activity activity) {
        for (QkSwipeBackPage page : pages) {
            // Compared with ==, so only the same activity instance matches.
            if (page.getActivity() == activity) {
                return page;
            }
        }
        return null;
    }
}
