/*
 * Opens the doorbell list from the drawer and checks its single row by name. It then filters that
 * list through the choose dialog, down to no rows and back to one, reading the adapter's count
 * after each Done.
 */
package com.fendavel.irisco.videodoorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/** The site's doorbells, from the drawer, and their filter. */
@RunWith(RobolectricTestRunner.class)
public class VideoDoorbellsFragmentTest {

    @Test
    public void doorbellsAreListedAndFiltered() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            host.menu("Video doorbell");
            RecyclerView list = (RecyclerView) host.find("recyclerViewCamerasFragment");
            // The site has one doorbell, so the unfiltered list holds one row.
            assertEquals(1, list.getAdapter().getItemCount());
            assertNotNull(host.find("Front doorbell"));
            host.tap("textViewChooseCamerasFragmentDetectors");
            // Picking row 2 of the filter dialog leaves no doorbell in the list.
            host.row(2, "listViewDialogChooseCamera");
            host.tap("buttonDoneDialogChooseCamera");
            // The list is looked up again after each Done instead of reusing the first reference.
            assertEquals(0, ((RecyclerView) host.find("recyclerViewCamerasFragment")).getAdapter().getItemCount());
            host.tap("textViewChooseCamerasFragmentDetectors");
            // Row 1 brings the doorbell back, so a filter is undone by choosing again in the same
            // dialog.
            host.row(1, "listViewDialogChooseCamera");
            host.tap("buttonDoneDialogChooseCamera");
            assertEquals(1, ((RecyclerView) host.find("recyclerViewCamerasFragment")).getAdapter().getItemCount());
        } finally {
            host.stop();
        }
    }
}
