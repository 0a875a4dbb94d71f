package com.fendavel.irisco.fragments;

import com.fendavel.irisco.dialogs.DialogManager;

/**
 * Runs on the UI thread after the background record query and applies its result to the controls.
 */
class CameraNvrPlaybackRecordsQueriedRunnable implements Runnable {
    final CameraNvrPlaybackDatePickerCallback this$1;

    CameraNvrPlaybackRecordsQueriedRunnable(CameraNvrPlaybackDatePickerCallback outer) {
        this.this$1 = outer;
    }

    public void run() {
        // Resets the scroll flag and progress, so the new day starts at minute zero.
        this.this$1.this$0.isScrolledByUser = false;
        this.this$1.this$0.mProgressMinutes = 0.0f;
        DialogManager.getInstance().dismissDialog();
        if (this.this$1.this$0.mRecords.size() > 0) {
            this.this$1.this$0.toggleLoadingError(8);
            this.this$1.this$0.setupTimerSlider();
            this.this$1.this$0.setDownloadButton(true);
            this.this$1.this$0.setManualButton(true);
            this.this$1.this$0.setFastForwardButton(true);
            this.this$1.this$0.setPreviousButton(true);
            this.this$1.this$0.setNextButton(true);
            this.this$1.this$0.setPlayButton(true);
            this.this$1.this$0.mTimerSlider.setEnableScrolling(true);
            this.this$1.this$0.setRecords(this.this$1.this$0.mRecords);
        } else {
            this.this$1.this$0.toggleLoadingError(0);
            this.this$1.this$0.errorTextview.setShadowLayer(10.0f, 0.0f, 0.0f, -16777216);
            this.this$1.this$0.setDownloadButton(false);
            this.this$1.this$0.setManualButton(false);
            this.this$1.this$0.setFastForwardButton(false);
            this.this$1.this$0.setPreviousButton(false);
            this.this$1.this$0.setNextButton(false);
            this.this$1.this$0.setPlayButton(false);
            this.this$1.this$0.mTimerSlider.setEnableScrolling(false);
            this.this$1.this$0.mTimerSlider.post(new CameraNvrPlaybackClearQueriedRecordingsRunnable(this));
        }
        this.this$1.this$0.getDisplayLoading(8);
        this.this$1.this$0.mButtonCalendar.setEnabled(true);
        // The day-change buttons follow whether any records were found.
        this.this$1.this$0.updateButtonsOnChangeDay(this.this$1.this$0.mRecords.size() > 0);
    }
}
