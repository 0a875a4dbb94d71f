/*
 * Runnable that applies a stored drawable as the info view background of a camera view, which it
 * looks up through a weak reference when it runs.
 */
package com.fendavel.irisco.views;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * Helper class to set the info view background.
 */
class InfoBackgroundRunnable implements Runnable {
    final RiscoCamView riscoCamView;
    final WeakReference weakContext;
    final Drawable backgroundImage;

    InfoBackgroundRunnable(RiscoCamView riscoCamView, WeakReference weakContext, Drawable backgroundImage) {
        this.riscoCamView = riscoCamView;
        this.weakContext = weakContext;
        this.backgroundImage = backgroundImage;
    }

    @Override
    public void run() {
        // The view comes from the weak reference, not from the strong field; if it has already
        // been collected the run does nothing.
        RiscoCamView riscoCamView = (RiscoCamView) weakContext.get();
        if (riscoCamView == null) {
            return;
        }
        riscoCamView.setInfoViewBg(backgroundImage);
    }
}
