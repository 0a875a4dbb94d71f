/*
 * Turns a manually typed start and end time into a download window on the playback timer slider.
 * The times become minutes of the day, the slider switches to the seconds scale and the download
 * overlay is shown. The rest is posted to the slider: it centres the slider in the range, fills
 * the window's dates, span and pixel scale, refreshes the slider's hour and minute fields, and
 * updates the download buttons.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.dialogs.OnManualTimeDownloadListener;
import com.fendavel.irisco.views.RiscoPlaybackTimerSlider;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class CameraNvrPlaybackManualDownloadListener implements OnManualTimeDownloadListener {
    final CameraNvrPlaybackFragment fragment;

    CameraNvrPlaybackManualDownloadListener(CameraNvrPlaybackFragment cameraNvrPlaybackFragment) {
        this.fragment = cameraNvrPlaybackFragment;
    }

    public void onTimeEnteredDownload(String startHours, String startMinutes, String startSeconds,
                                      String endHours, String endMinutes, String endSeconds) {
        fragment.mTimerSlider.invalidate();
        // Seconds are optional: null or non-numeric text leaves 0, while bad hour or minute text
        // throws NumberFormatException out of this method.
        float parsedStartSeconds = 0.0f;
        try {
            parsedStartSeconds = Float.parseFloat(startSeconds);
        } catch (Exception unused) {
            // Ignore error
        }
        final float secondsStart = parsedStartSeconds;
        // 30 seconds becomes 0.5 minutes here.
        float secondsStartInMinutes = secondsStart > 0.0f ? secondsStart / 60.0f : secondsStart;
        float parsedEndSeconds = 0.0f;
        try {
            parsedEndSeconds = Float.parseFloat(endSeconds);
        } catch (Exception unused2) {
            // Ignore error
        }
        final float secondsEnd = parsedEndSeconds;
        float secondsEndInMinutes = secondsEnd > 0.0f ? secondsEnd / 60.0f : secondsEnd;
        // Minute of the day, e.g. 01:30 gives 90.
        final float startPosition = (float) (Integer.parseInt(startHours) * 60 + Integer.parseInt(startMinutes));
        final int minuteStart = Integer.parseInt(startHours) * 60 + Integer.parseInt(startMinutes);
        final int minuteEnd = Integer.parseInt(endHours) * 60 + Integer.parseInt(endMinutes);
        // Half the range in minutes: 01:30:30 to 01:40:00 gives (100 - 90.5) / 2 = 4.75, so the
        // slider later moves to 90 + 4.75 = 94.75.
        final float halfSpan = (minuteEnd + secondsEndInMinutes - (minuteStart + secondsStartInMinutes)) / 2.0f;
        fragment.mTimerSlider.setScale(RiscoPlaybackTimerSlider.kScaleSec);
        fragment.mTimerSlider.setIsDownloadVisible(true);
        // The posted task runs later from the slider's queue, and the scale is set again there
        // before moveTo.
        fragment.mTimerSlider.post(new Runnable() {
            public void run() {
                fragment.mTimerSlider.invalidate();
                fragment.mTimerSlider.setScale(RiscoPlaybackTimerSlider.kScaleSec);
                fragment.mTimerSlider.moveTo(startPosition + halfSpan);
                // Read after the scale and position change, so the window uses the seconds-scale
                // density.
                float pixelsPerMinute = fragment.mTimerSlider.getPixelsPerMinute();
                Date fromMinute = fragment.getDateFrommin(minuteStart);
                // Seconds are cut to whole seconds for the dates, e.g. 30.9 becomes 30000 ms added
                // to the start minute's Date.
                long millis = TimeUnit.MILLISECONDS.convert((long) ((int) secondsStart), TimeUnit.SECONDS);
                fragment.mDownloadWindow.setFromDate(new Date(fromMinute.getTime() + millis));
                Date toMinute = fragment.getDateFrommin(minuteEnd);
                long millis2 = TimeUnit.MILLISECONDS.convert((long) ((int) secondsEnd), TimeUnit.SECONDS);
                fragment.mDownloadWindow.setToDate(new Date(toMinute.getTime() + millis2));
                // In the example the span is 100 - 90.5 = 9.5 minutes.
                fragment.mDownloadWindow.setSpanMinutes(minuteEnd + secondsEnd / 60.0f - (minuteStart + secondsStart / 60.0f));
                fragment.mDownloadWindow.setPixelsPerMinute(pixelsPerMinute);
                fragment.mTimerSlider.mTimerSliderHours = fragment.mTimerSlider.getTimerSliderHours();
                fragment.mTimerSlider.mTimerSliderMinutes = fragment.mTimerSlider.getTimerSliderMinutes();
                fragment.mTimerSlider.postInvalidateOnAnimation();
                fragment.updateDownloadButtons();
            }
        });
    }

    public void onTimeCancel() {
    }
}
