package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.AppHost;

/**
 * The event history of site Home (130 seeded events and an alarm with a video), from the drawer,
 * against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void open() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_4));
    }

    private JSONObject alarm() throws Exception {
        JSONArray events = host.cloud.state().site(101).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("eventName").equals("Alarm")) return events.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void theTabsShowAlarmsOrTroublesOnly() {
        open();
        // Each tab filters the list: Alarms hides Disarmed events, and Troubles hides Alarm
        // events.
        host.tap("Alarms");
        assertNotNull(host.screen(), host.find("Alarm"));
        assertNull(host.find("Disarmed"));
        host.tap("Troubles");
        assertNotNull(host.screen(), host.find("Trouble"));
        assertNull(host.find("Alarm"));
    }

    @Test
    public void olderEventsAreLoadedAtTheEndOfTheList() {
        open();
        RecyclerView list = (RecyclerView) host.find("recycler_view");
        // The count before scrolling is what was loaded first; after the last row is scrolled to
        // and tapped, the adapter must hold more.
        int shown = list.getAdapter().getItemCount();
        list.scrollToPosition(shown - 1);
        host.settle();
        host.row(shown - 1, "recycler_view");
        assertTrue(list.getAdapter().getItemCount() > shown);
    }

    @Test
    public void anAlarmIsReportedToTheMonitoringStation() throws Exception {
        // Without viUID the alarm taps through to the report dialog, whereas the last test, with
        // the field left as seeded, lands on the camera screen.
        alarm().remove("viUID");
        open();
        host.tap("Alarm");
        host.tap("alertPositiveButton");
        assertEquals(1, alarm().getInt("reportStatus"));
        assertNotNull(host.screen(), host.find("Alarm was reported to the monitoring station."));
    }

    @Test
    public void anEventWithAVideoOpensItsCameraScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        host.tap("Alarm");
        assertTrue(host.screen(), ((MainScreen) host.top()).getVisibleFragment() instanceof CameraFragment);
    }
}
