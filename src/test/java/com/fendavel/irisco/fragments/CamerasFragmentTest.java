/*
 * Opens the Cameras list from the drawer and checks its rows by their detectorName text through
 * CameraJobs.listed, which scrolls through the whole list. At first both an IP camera and a PIR
 * camera are listed. After row 2 of the choose dialog is picked and Done is tapped, only the PIR
 * camera remains, and the chooser's label shows the pir_camera text.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera list from the drawer: IP cameras and PIR-camera zones, filtered through the choose dialog. */
@RunWith(RobolectricTestRunner.class)
public class CamerasFragmentTest extends CameraJobs {

    @Test
    public void listsIpAndPirCamerasAndFiltersToPir() {
        host.menu(host.top().getString(R.string.nav_drawer_items_1));
        assertTrue(listed("recyclerViewCamerasFragment", "detectorName", "Porch camera"));
        assertTrue(listed("recyclerViewCamerasFragment", "detectorName", "Hall PIR"));

        host.tap("textViewChooseCamerasFragmentDetectors");
        // Row 2 of the dialog's list is the PIR choice, as the label check below confirms.
        host.row(2, "listViewDialogChooseCamera");
        host.tap("buttonDoneDialogChooseCamera");

        assertTrue(listed("recyclerViewCamerasFragment", "detectorName", "Hall PIR"));
        assertFalse(listed("recyclerViewCamerasFragment", "detectorName", "Porch camera"));
        assertEquals(host.top().getString(R.string.pir_camera), text("textViewChooseCamerasFragmentDetectors"));
    }
}
