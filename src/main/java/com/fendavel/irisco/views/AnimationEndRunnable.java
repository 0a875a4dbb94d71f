/*
 * Runnable that calls the stored animation listener's end callback directly, passing null as the
 * animation, so that listener must not read its argument.
 */
package com.fendavel.irisco.views;

import android.view.animation.Animation;

/**
 * Helper runnable class to generate onAnimationEnd
 */
class AnimationEndRunnable implements Runnable {
    final RiscoCamView riscoCamView;
    final Animation.AnimationListener animationListener;

    AnimationEndRunnable(RiscoCamView riscoCamView, Animation.AnimationListener listener) {
        this.riscoCamView = riscoCamView;
        this.animationListener = listener;
    }

    @Override
    public void run() {
        animationListener.onAnimationEnd(null);
    }
}
