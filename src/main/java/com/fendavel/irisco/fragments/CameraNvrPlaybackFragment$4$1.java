package com.fendavel.irisco.fragments;

class CameraNvrPlaybackFragment$4$1 implements Runnable {
    final CameraNvrPlaybackFragment$4 this$1;

    CameraNvrPlaybackFragment$4$1(CameraNvrPlaybackFragment$4 outer) {
        this.this$1 = outer;
    }

    /**
     * Clears the slider's recordings when the chosen day has none.
     */
    public void run() {
        this.this$1.this$0.mTimerSlider.setRecordings(null);
    }
}
