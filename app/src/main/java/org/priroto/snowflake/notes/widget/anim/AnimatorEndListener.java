/*
 * Adapter over Animator.AnimatorListener with empty start, cancel and repeat callbacks, leaving
 * onAnimationEnd abstract; a cancelled animator still reaches onAnimationEnd.
 */
package org.priroto.snowflake.notes.widget.anim;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener for those who only need the end.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
