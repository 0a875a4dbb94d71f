/*
 * Sets the fragment's mIsPlaying flag to true and hides the loading display once playback has
 * started.
 */
package com.fendavel.irisco.fragments;

import android.view.View;

class CameraNvrPlaybackPlayingStartedRunnable implements Runnable {
    final CameraNvrPlaybackFragment fragment;

    CameraNvrPlaybackPlayingStartedRunnable(CameraNvrPlaybackFragment cameraNvrPlaybackFragment) {
        this.fragment = cameraNvrPlaybackFragment;
    }

    public void run() {
        fragment.mIsPlaying.set(true);
        fragment.getDisplayLoading(View.GONE);
    }
}
