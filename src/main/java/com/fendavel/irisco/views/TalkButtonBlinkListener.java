/*
 * Animation listener that flips the camera view's talk alarm indicator between visible and
 * invisible each time an animation ends, which gives a blink. Start and repeat events are ignored.
 */
package com.fendavel.irisco.views;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

class TalkButtonBlinkListener implements Animation.AnimationListener {
    final RiscoCamView riscoCamView;
    final WeakReference weakThis;

    TalkButtonBlinkListener(RiscoCamView riscoCamView, WeakReference weakThis) {
        this.riscoCamView = riscoCamView;
        this.weakThis = weakThis;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        RiscoCamView riscoCamView = (RiscoCamView) weakThis.get();
        if (riscoCamView == null) {
            return;
        }
        // Any state other than VISIBLE, including GONE, becomes VISIBLE. The view is read from the
        // weak reference, and nothing happens once it has been collected.
        if (riscoCamView.mTalkButtonAlarm.getVisibility() == View.VISIBLE) {
            riscoCamView.mTalkButtonAlarm.setVisibility(View.INVISIBLE);
        } else {
            riscoCamView.mTalkButtonAlarm.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
