package com.fendavel.irisco.fragments;

class CameraNvrPlaybackFragment$4$2$1 implements Runnable {
    final CameraNvrPlaybackFragment$4$2 this$2;

    CameraNvrPlaybackFragment$4$2$1(CameraNvrPlaybackFragment$4$2 outer) {
        this.this$2 = outer;
    }

    /**
     * Clears the recordings after a background query has found none.
     */
    public void run() {
        this.this$2.this$1.this$0.mTimerSlider.setRecordings(null);
    }
}
