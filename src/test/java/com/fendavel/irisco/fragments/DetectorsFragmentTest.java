package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The detectors of site Home, from the drawer, against the cloud stand-in: bypassing a zone and
 * muting the presence detection of one (the owner only).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorsFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_2));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Zone ids start at 1, while the JSON array counts from 0.
     */
    private JSONObject zone(int id) throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("zones").getJSONObject(id - 1);
    }

    @Test
    public void bypassThenUnbypassADetector() throws Exception {
        host.tap("Kitchen window");
        host.tap("Bypass");
        assertTrue(zone(3).getBoolean("bypassed"));
        host.tap("Kitchen window");
        host.tap("Unbypass");
        assertFalse(zone(3).getBoolean("bypassed"));
    }

    @Test
    public void theOwnerMutesThePresenceDetectionOfAZone() throws Exception {
        host.tap("Hall PIR");
        host.tap("buttonMute");
        assertEquals(1, zone(2).getInt("presenceMuted"));
        host.tap("Hall PIR");
        // After the mute, the detector's button reads Unmute, so the muted state shows on screen
        // as well.
        assertEquals("Unmute", ((TextView) host.find("buttonMute")).getText().toString());
    }

    @Test
    public void thePartitionFilterShowsItsDetectorsOnly() throws Exception {
        ((Spinner) host.find("detectors_sort_spinner")).setSelection(2);
        // setSelection(2) picks the third filter entry, whose partition holds Garage door but not
        // Kitchen window; settle comes before the checks.
        host.settle();
        assertNotNull(host.screen(), host.find("Garage door"));
        assertNull(host.find("Kitchen window"));
    }

    @Test
    public void aDetectorOfAnArmedPartitionIsNotBypassed() throws Exception {
        JSONObject panel = host.cloud.state().site(101).getJSONObject("panel");
        panel.getJSONArray("partitions").getJSONObject(1).put("armedState", 3);
        panel.put("_statusStamp", "armed at the keypad");
        ((SystemRefreshManager) RGSystem.getInstance().getSystemRefreshManager()).refreshSystemStatus();
        // The app learns of the arming only through the explicit status refresh above.
        host.settle();
        host.tap("Garage door");
        assertNotNull(host.screen(), host.find("Garage door can be bypassed only while its partition is disarmed."));
        host.tap("alertPositiveButton");
        assertFalse(zone(5).optBoolean("bypassed"));
    }
}
