/*
 * Opens a site and its doorbell through the DoorbellJobs helpers and adds two quick buttons from
 * the selection list under the live view. It then checks both the strip on screen and the owner's
 * app settings in the cloud. The host is stopped in finally, so a failed step still shuts it down.
 */
package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.videodoorbell.DoorbellJobs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/** Alarm quick buttons under the doorbell's live view: one added from the list is kept by the cloud and shown. */
@RunWith(RobolectricTestRunner.class)
public class QuickButtonsDoorControllerTest {

    @Test
    public void quickButtonAddedUnderTheLiveView() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellJobs.tapDoorbell(host, null);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            host.tap("buttonAddQuickButtonsCameraFragment");
            // Rows 1 and 2 of the selection list are picked by position; the test then expects
            // "Garden lights" to be among them.
            host.row(1, "listViewQuickButtonsSelectionFragment");
            host.row(2, "listViewQuickButtonsSelectionFragment");
            host.tap("buttonSaveQuickButtonsSelectionFragment");
            DoorbellJobs.waitFor(host, "quick button under the live view", () -> host.find("textViewLabelQuickButtonLayout") != null);
            assertNotNull(host.find("Garden lights"));

            JSONArray settings = host.cloud.state().accountByEmail("owner@example.com").getJSONArray("appSettings");
            boolean kept = false;
            for (int i = 0; i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                // The whole settings array is scanned because the position of the quick-button
                // entry is not fixed here. Any entry whose key starts with quickbuttons and whose
                // value holds the label sets kept.
                kept |= setting.getString("key").startsWith("quickbuttons") && setting.getString("val").contains("Garden lights");
            }
            assertTrue(settings.toString(), kept);
        } finally {
            host.stop();
        }
    }
}
