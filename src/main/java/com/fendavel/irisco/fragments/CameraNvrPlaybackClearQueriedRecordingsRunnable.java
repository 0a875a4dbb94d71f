/*
 * Run as a Runnable, it clears the timer slider's recordings by passing null, reaching the
 * fragment through the records-queried runnable and its date-picker callback.
 */
package com.fendavel.irisco.fragments;

class CameraNvrPlaybackClearQueriedRecordingsRunnable implements Runnable {
    final CameraNvrPlaybackRecordsQueriedRunnable recordsQueriedRunnable;

    CameraNvrPlaybackClearQueriedRecordingsRunnable(CameraNvrPlaybackRecordsQueriedRunnable outer) {
        this.recordsQueriedRunnable = outer;
    }

    public void run() {
        recordsQueriedRunnable.datePickerCallback.fragment.mTimerSlider.setRecordings(null);
    }
}
