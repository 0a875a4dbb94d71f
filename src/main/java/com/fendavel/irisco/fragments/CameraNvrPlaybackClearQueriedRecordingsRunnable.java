package com.fendavel.irisco.fragments;

class CameraNvrPlaybackClearQueriedRecordingsRunnable implements Runnable {
    final CameraNvrPlaybackRecordsQueriedRunnable this$2;

    CameraNvrPlaybackClearQueriedRecordingsRunnable(CameraNvrPlaybackRecordsQueriedRunnable outer) {
        this.this$2 = outer;
    }

    /**
     * Clears the recordings after a background query has found none.
     */
    public void run() {
        this.this$2.this$1.this$0.mTimerSlider.setRecordings(null);
    }
}
