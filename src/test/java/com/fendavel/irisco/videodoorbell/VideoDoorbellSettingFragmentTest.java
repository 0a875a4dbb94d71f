/*
 * Opens the doorbell's settings from its row, waits until values read from the doorbell are on
 * screen, then drags the microphone slider and waits for the new value in the doorbell's own
 * settings map.
 */
package com.fendavel.irisco.videodoorbell;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.host.AppHost;

/** The doorbell's settings: read from the doorbell and changed on it. */
@RunWith(RobolectricTestRunner.class)
public class VideoDoorbellSettingFragmentTest {

    @Test
    public void settingsAreReadAndChangedOnTheDoorbell() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            DoorbellJobs.tapDoorbell(host, "buttonSettings");
            // The 10 fps text is the sign that the doorbell's settings have been read and shown.
            DoorbellJobs.waitFor(host, "settings of the doorbell", () -> host.find("10 fps") != null);

            ExpandableListView groups = (ExpandableListView) host.find("expandableListViewDeviceGroupElements");
            // The slider is a child of group 4, and an ExpandableListView builds child views only
            // for expanded groups, hence the expand and settle before the find.
            groups.expandGroup(4);
            host.settle();
            SeekBar microphone = (SeekBar) host.find("seek_bar_smoothness");
            SeekBar.OnSeekBarChangeListener listener = shadowOf(microphone).getOnSeekBarChangeListener();
            // Calling the listener's start and stop around setProgress plays a whole finger drag;
            // setProgress on its own reports no tracking touch.
            listener.onStartTrackingTouch(microphone);
            microphone.setProgress(8);
            listener.onStopTrackingTouch(microphone);
            // Slider position 8 reaches the doorbell as TX_gain 9, one more than the progress
            // value.
            DoorbellJobs.waitFor(host, "microphone gain on the doorbell", () -> "9".equals(doorbell.settings.get("TX_gain")));
        } finally {
            host.stop();
        }
    }
}
