package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The utility outputs of site Home (garden lights to switch, a gate to pulse, a door lock), from
 * the drawer, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Output ids start at 1, while the JSON array counts from 0.
     */
    private JSONObject output(int id) throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("outputs").getJSONObject(id - 1);
    }

    @Test
    public void switchingAnOutputOnAndOff() throws Exception {
        host.menu("Utility outputs");
        host.tap("deviceOnOffButton");
        assertEquals(1, output(1).getInt("lastCommand"));
        host.tap("deviceOnOffButton");
        assertEquals(0, output(1).getInt("lastCommand"));
    }

    @Test
    public void pulsingAnOutput() throws Exception {
        host.menu("Utility outputs");
        host.tap("devicePulseButton");
        JSONArray events = host.cloud.state().site(101).getJSONArray("events");
        assertEquals("Output operated: Gate by Olivia Owner", events.getJSONObject(events.length() - 1).getString("eventText"));
    }
}
