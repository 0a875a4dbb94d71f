package com.fendavel.irisco.fragments;

class CameraNvrPlaybackFragment$12 implements Runnable {
    final CameraNvrPlaybackFragment this$0;

    CameraNvrPlaybackFragment$12(CameraNvrPlaybackFragment cameraNvrPlaybackFragment) {
        this.this$0 = cameraNvrPlaybackFragment;
    }

    public void run() {
        // Wraps playbackStop so it can be passed wherever a Runnable is taken.
        this.this$0.playbackStop();
    }
}
