/*
 * Clears the fragment's timer slider recordings by passing null; the date-picker callback posts it
 * to the slider when the chosen day has no records.
 */
package com.fendavel.irisco.fragments;

class CameraNvrPlaybackClearRecordingsRunnable implements Runnable {
    final CameraNvrPlaybackDatePickerCallback datePickerCallback;

    CameraNvrPlaybackClearRecordingsRunnable(CameraNvrPlaybackDatePickerCallback outer) {
        this.datePickerCallback = outer;
    }

    public void run() {
        datePickerCallback.fragment.mTimerSlider.setRecordings(null);
    }
}
