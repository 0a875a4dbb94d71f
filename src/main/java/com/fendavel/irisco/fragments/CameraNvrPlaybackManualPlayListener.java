/*
 * Handles a time typed into the manual play dialog. If the activity is still alive, it stops any
 * running stream, then moves the progress and slider to the entered second and records it as the
 * manual start. The listener holds the fragment strongly and the activity and a second fragment
 * reference weakly. Progress, slider and control updates go through the weakly held fragment,
 * while stopping, the manual start and the time label go through the strong one.
 */
package com.fendavel.irisco.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.OnManualTimeListener;

import java.lang.ref.WeakReference;
import java.util.Locale;

class CameraNvrPlaybackManualPlayListener implements OnManualTimeListener {
    final CameraNvrPlaybackFragment fragment;
    /**
     * Read only in onTimeEntered; once the activity it points to is gone, the entered time is
     * ignored completely.
     */
    final WeakReference weakActivity;
    final WeakReference weakFragment;

    CameraNvrPlaybackManualPlayListener(CameraNvrPlaybackFragment cameraNvrPlaybackFragment, WeakReference weakReference,
                                WeakReference weakReference2) {
        this.fragment = cameraNvrPlaybackFragment;
        this.weakActivity = weakReference;
        this.weakFragment = weakReference2;
    }

    /**
     * Each string is parsed with Integer.parseInt, so it must be a decimal integer; text that is
     * not a number throws NumberFormatException.
     */
    public void onTimeEntered(String hours, String minutes, String seconds) {
        FragmentActivity fragmentActivity = (FragmentActivity) weakActivity.get();
        if (fragmentActivity != null) {
            // An active stream is paused, shown with the play icon and stopped before the new
            // start time is applied.
            if (fragment.mIsPlaying.get()) {
                fragment.playbackPause(true);
                fragment.setButtonPlayDrawable(fragmentActivity, R.drawable.nvr_play_icon);
                fragment.videoStopped();
                fragment.playbackStop();
            }
            CameraNvrPlaybackFragment cameraNvrPlaybackFragment = (CameraNvrPlaybackFragment) weakFragment.get();
            // Example: 01:30:15 gives 3600 + 1800 + 15 = 5415 seconds, which is 90.25 minutes on
            // the slider.
            long totalSeconds = (long) (((Integer.parseInt(hours) * 60) * 60) + (Integer.parseInt(minutes) * 60) + Integer.parseInt(seconds));
            // Progress is kept in minutes with seconds as a fraction, while updateControlsOnPlay
            // below gets the whole second count.
            cameraNvrPlaybackFragment.mProgressMinutes = ((float) totalSeconds) / 60.0f;
            cameraNvrPlaybackFragment.mTimerSlider.moveTo(cameraNvrPlaybackFragment.mProgressMinutes);
            cameraNvrPlaybackFragment.updateControlsOnPlay(totalSeconds);
            fragment.setManualTimeStart(Integer.parseInt(hours), Integer.parseInt(minutes), Integer.parseInt(seconds));
            // The label shows only hours and minutes, zero-padded to two digits, so 01:30:15 shows
            // as 01:30.
            fragment.mTextViewTime.setText(String.format(Locale.getDefault(), "%02d:%02d", new Object[]{Integer.valueOf(Integer.parseInt(hours)), Integer.valueOf(Integer.parseInt(minutes))}));
            // The text is set but hidden; View.INVISIBLE still keeps its layout space.
            fragment.mTextViewTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancelling leaves playback, progress and the slider as they were.
     */
    public void onTimeCancel() {
    }
}
