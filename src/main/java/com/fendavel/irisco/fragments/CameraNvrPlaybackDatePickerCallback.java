package com.fendavel.irisco.fragments;

import androidx.fragment.app.FragmentActivity;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.fendavel.irisco.dialogs.DialogDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Date picker callback. On OK it switches to the chosen day, using the supplied record list, or
 * querying the recorder when the list is null.
 */
class CameraNvrPlaybackDatePickerCallback implements DialogDatePicker.Callback {
    final CameraNvrPlaybackFragment this$0;
    final WeakReference val$weakActivity;

    CameraNvrPlaybackDatePickerCallback(CameraNvrPlaybackFragment cameraNvrPlaybackFragment, WeakReference weakReference) {
        this.this$0 = cameraNvrPlaybackFragment;
        this.val$weakActivity = weakReference;
    }

    public void onCancel() {
        // Re-enables the calendar button on cancel. onOk re-enables it once the records have been
        // applied.
        this.this$0.mButtonCalendar.setEnabled(true);
    }

    public void onDismiss() {
    }

    public void onOk(Date date, ArrayList<NET_RECORDFILE_INFO> arrayList) {
        // Does nothing once the weakly held activity is gone.
        if (((FragmentActivity) this.val$weakActivity.get()) != null) {
            boolean z;
            this.this$0.toggleLoadingError(8);
            this.this$0.getDisplayLoading(0);
            this.this$0.mDate = date;
            this.this$0.setTimes(this.this$0.mDate);
            this.this$0.setDateText(this.this$0.mDate);
            // A non-null list, even an empty one, is used as is and no query runs. Only null leads
            // to the query below.
            if (arrayList != null) {
                CameraNvrPlaybackFragment cameraNvrPlaybackFragment = this.this$0;
                cameraNvrPlaybackFragment.mRecords = arrayList;
                // An empty list shows the error, disables the playback controls and scrolling, and
                // clears the slider.
                if (cameraNvrPlaybackFragment.mRecords.size() > 0) {
                    this.this$0.toggleLoadingError(8);
                    this.this$0.setDownloadButton(true);
                    this.this$0.setManualButton(true);
                    this.this$0.setFastForwardButton(true);
                    this.this$0.setPreviousButton(true);
                    this.this$0.setNextButton(true);
                    this.this$0.setPlayButton(true);
                    this.this$0.mTimerSlider.setEnableScrolling(true);
                    this.this$0.setupTimerSlider();
                    CameraNvrPlaybackFragment cameraNvrPlaybackFragment2 = this.this$0;
                    cameraNvrPlaybackFragment2.setRecords(cameraNvrPlaybackFragment2.mRecords);
                } else {
                    this.this$0.toggleLoadingError(0);
                    this.this$0.errorTextview.setShadowLayer(10.0f, 0.0f, 0.0f, -16777216);
                    this.this$0.setDownloadButton(false);
                    this.this$0.setManualButton(false);
                    this.this$0.setFastForwardButton(false);
                    this.this$0.setPreviousButton(false);
                    this.this$0.setNextButton(false);
                    this.this$0.setPlayButton(false);
                    this.this$0.mTimerSlider.setEnableScrolling(false);
                    this.this$0.mTimerSlider.post(new CameraNvrPlaybackClearRecordingsRunnable(this));
                }
                CameraNvrPlaybackFragment cameraNvrPlaybackFragment3 = this.this$0;
                if (cameraNvrPlaybackFragment3.mRecords.size() > 0) {
                    z = true;
                } else {
                    z = false;
                }
                cameraNvrPlaybackFragment3.updateButtonsOnChangeDay(z);
                this.this$0.getDisplayLoading(8);
                this.this$0.mButtonCalendar.setEnabled(true);
                // Returns early so the recorder is not queried as well.
                return;
            }
            // The query runs on the executor, off the UI thread. mRecords is assigned there, and
            // the result is applied through runOnUiThread, which is skipped if the activity is
            // gone by then.
            this.this$0.mExecutorService.execute(new Runnable() {
                public void run() {
                    CameraNvrPlaybackFragment cameraNvrPlaybackFragment = CameraNvrPlaybackDatePickerCallback.this.this$0;
                    CameraNvrPlaybackFragment cameraNvrPlaybackFragment2 = CameraNvrPlaybackDatePickerCallback.this.this$0;
                    cameraNvrPlaybackFragment.mRecords = GalleryPlaybackFragment.queryRecordFiles(cameraNvrPlaybackFragment2.mRiscoDahuaP2PNvr.getLoginHandle(), CameraNvrPlaybackDatePickerCallback.this.this$0.mIpCamera, CameraNvrPlaybackDatePickerCallback.this.this$0.mTimeStart, CameraNvrPlaybackDatePickerCallback.this.this$0.mTimeEnd);
                    FragmentActivity fragmentActivity = (FragmentActivity) CameraNvrPlaybackDatePickerCallback.this.val$weakActivity.get();
                    if (fragmentActivity != null) {
                        fragmentActivity.runOnUiThread(new CameraNvrPlaybackRecordsQueriedRunnable(CameraNvrPlaybackDatePickerCallback.this));
                    }
                }
            });
        }
    }
}
