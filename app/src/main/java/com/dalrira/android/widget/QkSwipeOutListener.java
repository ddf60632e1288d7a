/*
 * Single callback, run for both a completed drag and onSwipeOutExit.
 */
package com.dalrira.android.widget;

/**
 * Told when a swipe-back page has been dragged out past its threshold, just before its activity
 * finishes.
 */
public interface QkSwipeOutListener {

    void onSwipeOut();
}
