package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
