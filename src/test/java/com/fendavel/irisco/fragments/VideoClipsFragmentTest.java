/*
 * Records a short clip from the Porch camera's live view, then opens the video clips page from the
 * drawer and plays the first clip.
 */
package com.fendavel.irisco.fragments;

import com.fendavel.irisco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video clips from the drawer: a clip recorded from a camera is listed and plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoClipsFragmentTest extends CameraJobs {

    @Test
    public void aRecordedClipIsListedAndPlays() {
        openCamera("Porch camera");
        String record = host.top().getString(R.string.record);
        // Live video is ready when the button reads the record string. It reads that string again
        // once recording stops.
        waitFor("live video", 30, () -> record.equals(text("liveViewButton")));
        host.tap("liveViewButton");
        pass(1000);
        // The first tap starts recording and this second tap, after 1000 ms, stops it.
        host.tap("liveViewButton");
        waitFor("recording stopped", 10, () -> record.equals(text("liveViewButton")));

        host.menu(host.top().getString(R.string.video_clips));
        host.row(0, "recyclerViewFileItem");
        waitFor("player", 20, () -> shown("playIcon"));
        host.tap("playIcon");
        // Playing means pause is enabled and play is disabled.
        waitFor("clip playing", 20, () -> host.find("pauseIcon").isEnabled() && !host.find("playIcon").isEnabled());
    }
}
