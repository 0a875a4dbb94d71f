package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.NvrCamera;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The NVR jobs from the drawer's video recorder item: the NVR list and its PIN, the live gallery and its pages. */
@RunWith(RobolectricTestRunner.class)
public class NvrGalleryTest extends CameraJobs {

    /** Opens the recorder "Recorder" from the drawer's list (no PIN asked within the PIN's grace time). */
    private void openRecorder() {
        host.menu(host.top().getString(R.string.menu_video_recorder));
        tapRow("recyclerViewNVRsFragment", "detectorName", "Recorder");
    }

    @Test
    public void nvrOpensAfterTheRightPin() {
        RGSystem.getInstance().resetPINCodeEnterTime();
        openRecorder();
        host.type("editTextDialogPinCode", "1234");
        host.tap("buttonPositiveDialogPinCode");
        waitFor("live gallery", 30, () -> shown("viewPagerGalleryFragment") && ((ViewPager) host.find("viewPagerGalleryFragment")).getAdapter() != null);
    }

    /** The live gallery's tiles stream: their loading ends with the first picture, not with "camera not responding". */
    @Test
    public void liveGalleryTilesStream() {
        openRecorder();
        waitFor("tiles loaded", 30, () -> host.find("progressBarGalleryCameraView") == null);
        host.idle(1000);
        assertFalse(host.screen(), host.screen().contains(host.top().getString(R.string.camera_not_responding)));
    }

    @Test
    public void liveGalleryPagesThroughTheChannels() {
        openRecorder();
        waitFor("live gallery", 30, () -> shown("viewPagerGalleryFragment") && ((ViewPager) host.find("viewPagerGalleryFragment")).getAdapter() != null);
        ViewPager pager = (ViewPager) host.find("viewPagerGalleryFragment");
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        host.settle();
        assertTrue(host.screen(), host.find("Parking camera").isShown());
    }

    /**
     * Two channels of the recorder asked for a picture before the first one comes back (the stand-in answers within
     * 0.1 s, sooner than a user opens the next channel, so the channels are asked directly): each picture reaches its
     * own camera.
     */
    @Test
    public void snapshotsOfTwoChannelsReachTheirOwnCameras() {
        openRecorder();
        waitFor("recorder signed in", 30, () -> RiscoDahuaP2PNvr.getInstance().getLoginHandle() != 0);
        // a few rounds: the stand-in takes the callback when asked, so a first request may be sent before the second
        for (int round = 0; round < 3; round++) {
            List<Integer> driveway = new CopyOnWriteArrayList<>(), backYard = new CopyOnWriteArrayList<>();
            new NvrCamera(RiscoDahuaP2PNvr.getInstance(), 1, 1003).snap(host.top(), 0, 0, pictures(driveway));
            new NvrCamera(RiscoDahuaP2PNvr.getInstance(), 2, 1005).snap(host.top(), 0, 0, pictures(backYard));
            waitFor("two pictures", 10, () -> driveway.size() + backYard.size() == 2);
            assertEquals(List.of(1003), driveway);
            assertEquals(List.of(1005), backYard);
        }
    }

    /** Notes the camera id of each picture it receives. */
    private static NvrCamera.Callback pictures(List<Integer> cameraIds) {
        return new NvrCamera.Callback() {
            @Override public void onError(String error) { }
            @Override public void onSnapPicture(int cameraId, Bitmap snapPicture) { cameraIds.add(cameraId); }
            @Override public void onSnapPictureError(int cameraId) { }
        };
    }
}
