/*
 * Applies the date chosen in the date-picker dialog to the playback fragment. OK shows loading,
 * stores the date, and updates the times and the date text. A record list from the dialog is
 * applied at once. A null list starts a background query for that day's record files, and the
 * result goes back to the UI thread through CameraNvrPlaybackRecordsQueriedRunnable. Cancel only
 * re-enables the calendar button.
 */
package com.fendavel.irisco.fragments;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.fendavel.irisco.dialogs.DialogDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

class CameraNvrPlaybackDatePickerCallback implements DialogDatePicker.Callback {
    final CameraNvrPlaybackFragment fragment;
    /**
     * Does not keep the activity from being collected; it is checked before any UI work and
     * checked again after the background query.
     */
    final WeakReference weakActivity;

    CameraNvrPlaybackDatePickerCallback(CameraNvrPlaybackFragment cameraNvrPlaybackFragment, WeakReference weakReference) {
        this.fragment = cameraNvrPlaybackFragment;
        this.weakActivity = weakReference;
    }

    public void onCancel() {
        fragment.mButtonCalendar.setEnabled(true);
    }

    public void onDismiss() {
    }

    public void onOk(Date date, ArrayList<NET_RECORDFILE_INFO> arrayList) {
        // If the activity is gone, the whole result is dropped, and the calendar button is left as
        // it is.
        if (((FragmentActivity) weakActivity.get()) != null) {
            boolean hasRecords;
            fragment.toggleLoadingError(View.GONE);
            fragment.getDisplayLoading(View.VISIBLE);
            fragment.mDate = date;
            // setTimes runs before the background query below reads mTimeStart and mTimeEnd.
            fragment.setTimes(fragment.mDate);
            fragment.setDateText(fragment.mDate);
            // A non-null list is used without a query; an empty list takes the no-records branch
            // instead of starting one.
            if (arrayList != null) {
                fragment.mRecords = arrayList;
                if (fragment.mRecords.size() > 0) {
                    fragment.toggleLoadingError(View.GONE);
                    fragment.setDownloadButton(true);
                    fragment.setManualButton(true);
                    fragment.setFastForwardButton(true);
                    fragment.setPreviousButton(true);
                    fragment.setNextButton(true);
                    fragment.setPlayButton(true);
                    fragment.mTimerSlider.setEnableScrolling(true);
                    fragment.setupTimerSlider();
                    fragment.setRecords(fragment.mRecords);
                } else {
                    fragment.toggleLoadingError(View.VISIBLE);
                    fragment.errorTextview.setShadowLayer(10.0f, 0.0f, 0.0f, Color.BLACK);
                    fragment.setDownloadButton(false);
                    fragment.setManualButton(false);
                    fragment.setFastForwardButton(false);
                    fragment.setPreviousButton(false);
                    fragment.setNextButton(false);
                    fragment.setPlayButton(false);
                    fragment.mTimerSlider.setEnableScrolling(false);
                    fragment.mTimerSlider.post(new CameraNvrPlaybackClearRecordingsRunnable(this));
                }
                if (fragment.mRecords.size() > 0) {
                    hasRecords = true;
                } else {
                    hasRecords = false;
                }
                fragment.updateButtonsOnChangeDay(hasRecords);
                fragment.getDisplayLoading(View.GONE);
                fragment.mButtonCalendar.setEnabled(true);
                // The background query below therefore runs only when the dialog supplied a null
                // list.
                return;
            }
            fragment.mExecutorService.execute(new Runnable() {
                public void run() {
                    // This runs on the executor thread, so mRecords is written off the UI thread;
                    // the activity is looked up again because it may have been released during the
                    // query.
                    fragment.mRecords = GalleryPlaybackFragment.queryRecordFiles(fragment.mRiscoDahuaP2PNvr.getLoginHandle(), fragment.mIpCamera, fragment.mTimeStart, fragment.mTimeEnd);
                    FragmentActivity fragmentActivity = (FragmentActivity) weakActivity.get();
                    if (fragmentActivity != null) {
                        fragmentActivity.runOnUiThread(new CameraNvrPlaybackRecordsQueriedRunnable(CameraNvrPlaybackDatePickerCallback.this));
                    }
                }
            });
        }
    }
}
