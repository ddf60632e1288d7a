/*
 * FragmentActivity base with the same swipe-back wiring as the plain Activity base. Lifecycle
 * callbacks go to QkSwipeBackHelper, and setters and view calls go to the current QkSwipeBackPage.
 * Swipe-back is off from onCreate until a delay tied to the system transition animation scale
 * ends, or until onEnterAnimationComplete. Then the stored isSwipeBackEnable value is applied.
 * mActivity is non-null only from onCreate to onDestroy and gates most forwarders. Errors thrown
 * by the page in the try-guarded calls are silently dropped.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class QkSwipeBackBaseFragmentActivity extends FragmentActivity {

    /**
     * Liveness marker: set in onCreate, nulled in onDestroy, and read by the forwarders and the
     * delayed runnable.
     */
    private  Activity mActivity;

    /**
     * Swipe-back state the caller wants, defaulting to true. It is held back from the page until
     * the enter transition has finished.
     */
    private boolean isSwipeBackEnable = true;

    public void addReactView(View view) {
        // Skipped once the activity is finishing or destroyed. Failures inside the page are
        // swallowed.
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            try {
                QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
                if (null != page) {
                    page.addReactView(view);
                }
            } catch (Exception e) {
            }
        }
    }

    public void clearReactView() {
        // Requires only a non-null mActivity, so onDestroy can still clear the views while
        // finishing.
        if (null != mActivity) {
            try {
                QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
                if (null != page) {
                    page.clearReactView();
                }
            } catch (Exception e) {
            }
        }
    }

    public void doSwipeIn() {
        try {
            QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
            if (null != page) {
                page.doSwipeIn();
            }
        } catch (Exception e) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QkSwipeBackHelper.onCreate(this, savedInstanceState);
        mActivity = this;
        // Swipe-back is disabled for the enter transition. Relate mode is enabled here at once.
        QkSwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false)
                .setSwipeRelateEnable(true);
        // The delay is scale × 600 ms: for example 1.5 gives 900 ms, and 0 gives no delay.
        float transitionAnimationScale = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE, 1.0f);
        QkSwipeBackHelper.postRunnable(this, new Runnable() {
            public void run() {
                try {
                    // Posted work may run after teardown, so the activity state is rechecked
                    // first.
                    if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                        QkSwipeBackHelper.getCurrentPage(mActivity)
                                .setSwipeBackEnable(isSwipeBackEnable);
                    }
                } catch (Exception e) {
                }
            }
        }, (long) (transitionAnimationScale * 600.0f));
    }

    protected void onDestroy() {
        // Order matters: clearReactView runs while mActivity is still set, then the helper is torn
        // down before super.onDestroy.
        clearReactView();
        mActivity = null;
        QkSwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    public void onEnterAnimationComplete() {
        // Can enable swipe-back before the delayed runnable does, as soon as the transition ends.
        QkSwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(isSwipeBackEnable);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        QkSwipeBackHelper.onPostCreate(this);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        QkSwipeBackHelper.onSaveInstanceState(this, outState);
    }

    public void onSwipeOutExit() {
        try {
            QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
            if (null != page) {
                page.onSwipeOutExit();
            }
        } catch (Exception e) {
        }
    }

    public void removeReactView(View view) {
        if (null != mActivity) {
            try {
                QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
                if (null != page) {
                    page.removeReactView(view);
                }
            } catch (Exception e) {
            }
        }
    }

    public void setSwipeBackEnable(boolean isSwipeBackEnable) {
        // Stored in every case. The page is updated right away only while the activity is alive
        // and not finishing.
        this.isSwipeBackEnable = isSwipeBackEnable;
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            QkSwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(this.isSwipeBackEnable);
        }
    }

    public void setSwipeBackEnableOnCreate(boolean isSwipeBackEnable) {
        // Stores the value without touching the page. The delayed runnable or
        // onEnterAnimationComplete applies it later, provided this call comes before they run.
        this.isSwipeBackEnable = isSwipeBackEnable;
    }

    public void setSwipeFraction(float fraction) {
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            QkSwipeBackHelper.getCurrentPage(this).setSwipeFraction(fraction);
        }
    }

    public void setSwipeOutListener(QkSwipeOutListener listener) {
        try {
            QkSwipeBackPage page = QkSwipeBackHelper.getCurrentPage(this);
            if (null != page) {
                page.setSwipeOutListener(listener);
            }
        } catch (Exception e) {
        }
    }

    public void setSwipeRelateEnable(boolean isSwipeRelateEnable) {
        // Ignored when the activity is not alive, and unlike the first set in onCreate, it is not
        // remembered for later.
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            QkSwipeBackHelper.getCurrentPage(this).setSwipeRelateEnable(isSwipeRelateEnable);
        }
    }
}
