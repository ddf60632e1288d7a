/*
 * Adapter over Animation.AnimationListener: start and repeat are empty, so a subclass implements
 * only onAnimationEnd.
 */
package org.priroto.snowflake.notes.widget.anim;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener for those who only need the end.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
