/*
 * Activity base that runs its lifecycle through QkSwipeBackHelper and passes swipe-back settings
 * on to the current QkSwipeBackPage. onCreate turns swipe-back off for the enter transition. It
 * turns it back on to the stored preference after a delay scaled by the system transition
 * animation scale, or sooner if onEnterAnimationComplete runs first. mActivity serves as a
 * liveness flag: it is set in onCreate and cleared in onDestroy. Most forwarders skip the call
 * while it is null or while the activity is finishing or destroyed. Exceptions from the page are
 * swallowed in the try-guarded forwarders.
 */
package com.dalrira.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

public class QkSwipeBackBaseActivity extends Activity {

    /**
     * Holds this activity only between onCreate and onDestroy. The forwarders and the delayed
     * runnable check it to know the activity is still alive.
     */
    private  Activity mActivity;

    /**
     * Wanted swipe-back state, true by default. It is applied to the page only after the enter
     * transition, and by setSwipeBackEnable.
     */
    private boolean isSwipeBackEnable = true;

    public void addReactView(View view) {
        // Adds the view only while the activity is alive and not finishing. Any exception from the
        // page is dropped.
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
        // Checks only mActivity, not finishing or destroyed, so it still runs when called from
        // onDestroy.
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
        // Swipe-back stays off while the enter transition plays, so the gesture cannot start
        // mid-animation.
        QkSwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(false)
                .setSwipeRelateEnable(true);
        // Delay example: a scale of 1.0 gives 600 ms, 0.5 gives 300 ms, and 0 (animations off)
        // gives 0 ms.
        float transitionAnimationScale = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE, 1.0f);
        QkSwipeBackHelper.postRunnable(this, new Runnable() {
            public void run() {
                try {
                    // The runnable can fire after the activity is finishing or destroyed, so
                    // liveness is checked again before the page is touched.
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
        // clearReactView needs mActivity to be non-null, so it must run before the field is
        // cleared.
        clearReactView();
        mActivity = null;
        QkSwipeBackHelper.onDestroy(this);
        super.onDestroy();
    }

    public void onEnterAnimationComplete() {
        // Applies the stored preference as soon as the enter animation ends, which may be before
        // the delayed runnable.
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
        // The value is always stored. It reaches the page now only if the activity is alive, and
        // otherwise is read later by the delayed runnable or onEnterAnimationComplete.
        this.isSwipeBackEnable = isSwipeBackEnable;
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            QkSwipeBackHelper.getCurrentPage(this).setSwipeBackEnable(this.isSwipeBackEnable);
        }
    }

    public void setSwipeBackEnableOnCreate(boolean isSwipeBackEnable) {
        // Only stores the preference, so nothing is applied before the enter transition ends. It
        // must be called before those later readers run to take effect.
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
        if (null != mActivity && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
            QkSwipeBackHelper.getCurrentPage(this).setSwipeRelateEnable(isSwipeRelateEnable);
        }
    }
}
