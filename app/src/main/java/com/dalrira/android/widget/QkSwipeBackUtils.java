/*
 * Takes the swipe direction from the default locale, not from any view, so every page uses the
 * same direction.
 */
package com.dalrira.android.widget;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Helpers shared by the swipe-back classes.
 */
public class QkSwipeBackUtils {

    /**
     * True when the default locale lays text out right to left, where the swipe runs from the
     * right edge to the left.
     */
    public static boolean isLayoutRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
