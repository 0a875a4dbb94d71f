package com.fendavel.irisco.fragments;

class CameraNvrPlaybackClearRecordingsRunnable implements Runnable {
    final CameraNvrPlaybackDatePickerCallback this$1;

    CameraNvrPlaybackClearRecordingsRunnable(CameraNvrPlaybackDatePickerCallback outer) {
        this.this$1 = outer;
    }

    /**
     * Clears the slider's recordings when the chosen day has none.
     */
    public void run() {
        this.this$1.this$0.mTimerSlider.setRecordings(null);
    }
}
