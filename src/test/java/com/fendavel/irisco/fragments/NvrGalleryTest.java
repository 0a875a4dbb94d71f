package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 11's NVR jobs from the drawer's video recorder item: the NVR list and its PIN, the live gallery and its pages. */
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
        waitFor("live gallery", 30, () -> ((ViewPager) host.find("viewPagerGalleryFragment")).getAdapter() != null);
    }

    @Test
    public void liveGalleryPagesThroughTheChannels() {
        openRecorder();
        ViewPager pager = (ViewPager) host.find("viewPagerGalleryFragment");
        waitFor("live gallery", 30, () -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        host.settle();
        assertTrue(host.screen(), host.find("Parking camera").isShown());
    }
}
