package com.fendavel.irisco.fragments;

class CameraNvrPlaybackPlayingStartedRunnable implements Runnable {
    final CameraNvrPlaybackFragment this$0;

    CameraNvrPlaybackPlayingStartedRunnable(CameraNvrPlaybackFragment cameraNvrPlaybackFragment) {
        this.this$0 = cameraNvrPlaybackFragment;
    }

    public void run() {
        // Sets the playing flag first, then updates the loading display.
        this.this$0.mIsPlaying.set(true);
        this.this$0.getDisplayLoading(8);
    }
}
