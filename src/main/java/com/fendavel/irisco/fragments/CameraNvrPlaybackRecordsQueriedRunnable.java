/*
 * Applies the result of a day's record query to the playback screen. When records are found, it
 * enables the playback controls and slider scrolling, sets up the slider and passes the records to
 * the fragment. When none are found, it shows the error text, disables the same controls and
 * scrolling, and posts a runnable that clears the queried recordings. Either way it closes the
 * dialog, hides the loading display and re-enables the calendar. It reaches the fragment only
 * through the date picker callback.
 */
package com.fendavel.irisco.fragments;

import android.graphics.Color;
import android.view.View;

import com.fendavel.irisco.dialogs.DialogManager;

/**
 * Runs on the UI thread after the background record query and applies its result to the controls.
 */
class CameraNvrPlaybackRecordsQueriedRunnable implements Runnable {
    /**
     * Its fragment field gives access to the records and controls; this runnable is also handed to
     * the clearing runnable in the empty case.
     */
    final CameraNvrPlaybackDatePickerCallback datePickerCallback;

    CameraNvrPlaybackRecordsQueriedRunnable(CameraNvrPlaybackDatePickerCallback outer) {
        this.datePickerCallback = outer;
    }

    public void run() {
        // Resets the scroll flag and progress, so the new day starts at minute zero.
        datePickerCallback.fragment.isScrolledByUser = false;
        datePickerCallback.fragment.mProgressMinutes = 0.0f;
        // Dismissed before the branch, so the query's dialog closes whether or not records were
        // found.
        DialogManager.getInstance().dismissDialog();
        if (datePickerCallback.fragment.mRecords.size() > 0) {
            datePickerCallback.fragment.toggleLoadingError(View.GONE);
            // The slider is set up before scrolling is enabled and before setRecords hands the
            // list back to the fragment.
            datePickerCallback.fragment.setupTimerSlider();
            datePickerCallback.fragment.setDownloadButton(true);
            datePickerCallback.fragment.setManualButton(true);
            datePickerCallback.fragment.setFastForwardButton(true);
            datePickerCallback.fragment.setPreviousButton(true);
            datePickerCallback.fragment.setNextButton(true);
            datePickerCallback.fragment.setPlayButton(true);
            datePickerCallback.fragment.mTimerSlider.setEnableScrolling(true);
            datePickerCallback.fragment.setRecords(datePickerCallback.fragment.mRecords);
        } else {
            datePickerCallback.fragment.toggleLoadingError(View.VISIBLE);
            // A radius of 10 with no x or y offset draws an even black glow around the error text.
            datePickerCallback.fragment.errorTextview.setShadowLayer(10.0f, 0.0f, 0.0f, Color.BLACK);
            datePickerCallback.fragment.setDownloadButton(false);
            datePickerCallback.fragment.setManualButton(false);
            datePickerCallback.fragment.setFastForwardButton(false);
            datePickerCallback.fragment.setPreviousButton(false);
            datePickerCallback.fragment.setNextButton(false);
            datePickerCallback.fragment.setPlayButton(false);
            datePickerCallback.fragment.mTimerSlider.setEnableScrolling(false);
            // Posted to the slider's queue, so the clearing runs only after this method has
            // finished, including hiding the loading display and enabling the calendar.
            datePickerCallback.fragment.mTimerSlider.post(new CameraNvrPlaybackClearQueriedRecordingsRunnable(this));
        }
        datePickerCallback.fragment.getDisplayLoading(View.GONE);
        // Enabled in both outcomes, so another day can be picked after an empty result.
        datePickerCallback.fragment.mButtonCalendar.setEnabled(true);
        // The day-change buttons follow whether any records were found.
        datePickerCallback.fragment.updateButtonsOnChangeDay(datePickerCallback.fragment.mRecords.size() > 0);
    }
}
