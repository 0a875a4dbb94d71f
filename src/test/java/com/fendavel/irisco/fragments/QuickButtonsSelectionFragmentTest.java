package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fendavel.irisco.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * Quick buttons of the Porch camera of site Home: chosen in the selection list, kept by the cloud
 * stand-in's app settings, and run from the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickButtonsSelectionFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_1));
        host.row(0, "recyclerViewCamerasFragment");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the selection list from the empty quick-button strip, ticks the items and saves. */
    private void choose(String... labels) {
        host.tap("buttonAddQuickButtonsCameraFragment");
        host.tap("Security");
        host.tap("Utility outputs");
        for (String label : labels) {
            host.tap(label);
        }
        host.tap("buttonSaveQuickButtonsSelectionFragment");
    }

    /** Presses the quick button of the camera screen that shows this label. */
    private void press(String label) {
        ((View) host.find(label).getParent()).findViewById(R.id.buttonQuickButtonLayout).performClick();
        host.settle();
    }

    @Test
    public void chosenQuickButtonsAreSavedForTheCamera() throws Exception {
        choose("Garage Arm", "Gate");
        JSONObject setting = host.cloud.state().accountByEmail("owner@example.com").getJSONArray("appSettings").getJSONObject(0);
        assertEquals("quickbuttons_101", setting.getString("key"));
        JSONArray items = new JSONArray(setting.getString("val"));
        assertEquals(2, items.length());
        assertTrue(setting.getString("val"), setting.getString("val").contains("\"label\":\"Garage Arm\""));
        assertNotNull(host.screen(), host.find("Garage Arm"));
    }

    @Test
    public void quickButtonsArmAPartitionAndWorkAnOutput() throws Exception {
        choose("Garage Arm", "Gate");
        press("Garage Arm");
        JSONObject site = host.cloud.state().site(101);
        assertEquals(3, site.getJSONObject("panel").getJSONArray("partitions").getJSONObject(1).getInt("armedState"));
        press("Gate");
        JSONArray events = site.getJSONArray("events");
        assertEquals("Output operated: Gate by Olivia Owner", events.getJSONObject(events.length() - 1).getString("eventText"));
    }
}
