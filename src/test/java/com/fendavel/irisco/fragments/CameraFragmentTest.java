package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.company.NetSDK.CFG_VIDEO_IN_OPTIONS;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.StandInDevice;
import com.fendavel.irisco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera jobs from the Cameras item: live view (direct, P2P, RTSP; an NVR channel's in CameraMediaTest), PTZ
 * and its first-time help.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest extends CameraJobs {

    /** Live view has started when the live button offers to record. */
    private void waitForLive() {
        // The record text is read once, outside the polled lambda; the wait ends when the live
        // button shows it, or fails after 30 s.
        String record = host.top().getString(R.string.record);
        waitFor("live video", 30, () -> record.equals(text("liveViewButton")));
    }

    @Test
    public void directCameraStreamsLive() {
        openCamera("Porch camera");
        waitForLive();
        assertTrue(shown("RiscoCamView"));
    }

    @Test
    public void p2pCameraStreamsLiveAndShowsThePtzHelpOnce() {
        openCamera("Garage camera");
        waitForLive();
        waitFor("PTZ help", 10, () -> shown("viewPagerWalkthroughFragment"));
        // The help is expected to open on its first page.
        assertEquals(host.top().getString(R.string.preset_walkthrough_screen_1), text("textViewLabelWalkthroughCameraFragment"));
    }

    @Test
    public void onvifCameraStreamsRtsp() {
        openCamera("Garden camera");
        waitForLive();
        assertTrue(shown("player_root_view"));
    }

    @Test
    public void ptzPresetRotateAndMirrorReachTheCamera() {
        openCamera("Garage camera");
        waitForLive();
        // The help has to be closed with its X before the PTZ info image can be tapped to bring up
        // the controls.
        waitFor("PTZ help", 10, () -> shown("buttonXWalkthroughFragment"));
        host.tap("buttonXWalkthroughFragment");
        host.tap("imageViewPtzInfoAnimCameraFragment");
        // The options are read before any change, so rotate and mirror are judged by byRotate90
        // and bMirror differing from this copy, not by fixed values.
        CFG_VIDEO_IN_OPTIONS before = options("DH0000001004");
        waitFor("PTZ controls", 10, () -> shown("buttonPreset1CameraFragment"));

        host.tap("buttonPreset1CameraFragment");
        host.tap("buttonPresetSetCameraFragment");
        // Storing a preset is confirmed by the success image, not by a value read from the camera.
        waitFor("preset stored", 10, () -> shown("custom_action_success_image"));
        host.tap("buttonPtzCompassCameraFragment");
        host.tap("buttonPtzRotateCameraCameraFragment");
        waitFor("rotated", 10, () -> options("DH0000001004").byRotate90 != before.byRotate90);
        host.tap("buttonFlipCameraCameraFragment");
        waitFor("mirrored", 10, () -> options("DH0000001004").bMirror != before.bMirror);
    }

    /** The picture options the P2P camera of this serial holds now, read through a login of its own. */
    private static CFG_VIDEO_IN_OPTIONS options(String serial) {
        long login = INetSDK.LoginEx("127.0.0.1", StandInDevice.mapPort(serial), "", "", 19, "test", null, null);
        char[] text = new char[5000];
        INetSDK.GetNewDevConfig(login, "VideoInOptions", 0, text, text.length, null, 2000);
        CFG_VIDEO_IN_OPTIONS options = new CFG_VIDEO_IN_OPTIONS();
        INetSDK.ParseData("VideoInOptions", text, options, null);
        // Logs out after parsing, so no call leaves its session open, and each call returns a new
        // options object that the comparisons above check against the earlier copy.
        INetSDK.Logout(login);
        return options;
    }
}
