package com.fendavel.irisco.fragments;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.OnManualTimeListener;

import java.lang.ref.WeakReference;
import java.util.Locale;

class CameraNvrPlaybackManualPlayListener implements OnManualTimeListener {
    final CameraNvrPlaybackFragment this$0;
    final WeakReference val$weakActivity;
    final WeakReference val$weakFragment;

    CameraNvrPlaybackManualPlayListener(CameraNvrPlaybackFragment cameraNvrPlaybackFragment, WeakReference weakReference,
                                WeakReference weakReference2) {
        this.this$0 = cameraNvrPlaybackFragment;
        this.val$weakActivity = weakReference;
        this.val$weakFragment = weakReference2;
    }

    public void onTimeEntered(String hours, String minutes, String seconds) {
        FragmentActivity fragmentActivity = (FragmentActivity) this.val$weakActivity.get();
        if (fragmentActivity != null) {
            // An active stream is paused, shown with the play icon and stopped before the new
            // start time is applied.
            if (this.this$0.mIsPlaying.get()) {
                this.this$0.playbackPause(true);
                this.this$0.setButtonPlayDrawable(fragmentActivity, R.drawable.nvr_play_icon);
                this.this$0.videoStopped();
                this.this$0.playbackStop();
            }
            CameraNvrPlaybackFragment cameraNvrPlaybackFragment = (CameraNvrPlaybackFragment) this.val$weakFragment.get();
            // Example: 01:30:15 gives 3600 + 1800 + 15 = 5415 seconds, which is 90.25 minutes on
            // the slider.
            long totalSeconds = (long) (((Integer.parseInt(hours) * 60) * 60) + (Integer.parseInt(minutes) * 60) + Integer.parseInt(seconds));
            cameraNvrPlaybackFragment.mProgressMinutes = ((float) totalSeconds) / 60.0f;
            cameraNvrPlaybackFragment.mTimerSlider.moveTo(cameraNvrPlaybackFragment.mProgressMinutes);
            cameraNvrPlaybackFragment.updateControlsOnPlay(totalSeconds);
            this.this$0.setManualTimeStart(Integer.parseInt(hours), Integer.parseInt(minutes), Integer.parseInt(seconds));
            this.this$0.mTextViewTime.setText(String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Integer.valueOf(Integer.parseInt(hours)), Integer.valueOf(Integer.parseInt(minutes))}));
            // The text is set but hidden; View.INVISIBLE still keeps its layout space.
            this.this$0.mTextViewTime.setVisibility(4);
        }
    }

    public void onTimeCancel() {
    }
}
