/*
 * Drives the main screen's alarm overlay through AppHost, with a fresh host started and launched
 * before each test and stopped after it. Each test signs in and opens Home with open(). It then
 * puts the cloud's panel into or out of alarm with alarm(), which writes the first partition's
 * alarmState and forces a status refresh. Assertions find views by id or text through host.find,
 * and check the cloud's event log for what the app reported.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stub.host.AppHost;

/**
 * The alarm overlay of the main screen when site Home goes into alarm (its last alarm event has a
 * camera and can be reported to the monitoring station), against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {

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

    /**
     * Signs in with the seeded owner account and picks Home with PIN "1234"; panel() and
     * alarmEvent() read site 101 of the cloud state, so every test here relies on that id
     * belonging to the site picked here.
     */
    private void open() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    /**
     * Looked up again on every call rather than kept in a field, so each put goes to the site's
     * current panel object.
     */
    private JSONObject panel() throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel");
    }

    /**
     * Linear scan that returns the first event whose eventName is exactly "Alarm", so an appended
     * "Panic alarm" never matches; returns null when none exists, and callers dereference the
     * result directly.
     */
    private JSONObject alarmEvent() throws Exception {
        JSONArray events = host.cloud.state().site(101).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("eventName").equals("Alarm")) return events.getJSONObject(i);
        }
        return null;
    }

    /** The panel goes into alarm (or out of it), and the next refresh tick of the app sees it. */
    private void alarm(int alarmState) throws Exception {
        // Only partition 0 is changed; 1 puts it into alarm and 0 takes it out.
        panel().getJSONArray("partitions").getJSONObject(0).put("alarmState", alarmState);
        // The stamp follows the state ("alarm 1", "alarm 0"), so each change of alarmState also
        // changes the panel's status stamp.
        panel().put("_statusStamp", "alarm " + alarmState);
        ((SystemRefreshManager) RGSystem.getInstance().getSystemRefreshManager()).refreshSystemStatus();
        // Lets the refresh's work finish before the test looks at the screen.
        host.settle();
    }

    @Test
    public void anAlarmShowsTheOverlayWhichReportsItToTheMonitoringStation() throws Exception {
        open();
        alarm(1);
        // host.screen() is the failure message, so a missing overlay prints what was shown
        // instead.
        assertNotNull(host.screen(), host.find("surfingAlarmLayout"));
        // The overlay's title is the event name followed by a comma and its time.
        assertTrue(((android.widget.TextView) host.find("textViewEventAndTimeMain")).getText().toString().startsWith("Alarm,"));
        assertNotNull(host.find("frameLayoutForFragmentCamera"));
        host.tap("policeButtonAlarm");
        host.tap("alertPositiveButton");
        // Confirming the police button's dialog is expected to set the alarm event's reportStatus
        // to 1 on the server.
        assertEquals(1, alarmEvent().getInt("reportStatus"));
        assertNotNull(host.screen(), host.find("Alarm was reported to the monitoring station."));
    }

    @Test
    public void aNewerAlarmInTheEventLogTakesTheOverlayUp() throws Exception {
        open();
        alarm(1);
        // Copied through its JSON text so the original alarm event in the log stays as it is; the
        // copy gets a new name and lineNumber 999.
        JSONObject panic = new JSONObject(alarmEvent().toString()).put("eventName", "Panic alarm").put("lineNumber", 999);
        panic.remove("viUID");
        // One minute ahead of now, in local time with no zone, so this event sorts after the
        // existing alarm.
        panic.put("logTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(System.currentTimeMillis() + 60000));
        host.cloud.state().site(101).getJSONArray("events").put(panic);
        // Marks the event log as changed, so the following refresh picks up the appended event as
        // well as the status.
        panel().put("_eventStamp", "panic");
        alarm(1);
        assertTrue(((android.widget.TextView) host.find("textViewEventAndTimeMain")).getText().toString().startsWith("Panic alarm,"));
        // the newer event has no camera: once the alarm ends, the action bar (menu, panic) is back
        alarm(0);
        assertTrue(host.screen(), host.top().getActionBar().isShowing());
    }


    @Test
    public void withoutAReportableEventTheButtonCallsTheEmergencyNumber() throws Exception {
        // Done before open(), so the app never sees the event with its "msd" field; the test name
        // ties this to the event not being reportable.
        alarmEvent().remove("msd");
        open();
        alarm(1);
        host.tap("policeButtonAlarm");
        host.tap("Allow");
        // The last recorded external intent holds the real call intent in Intent.EXTRA_INTENT; the
        // test expects a direct ACTION_CALL to 112.
        Intent call = host.externalIntents().get(host.externalIntents().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
    }

    @Test
    public void theOverlayGoesWhenTheAlarmIsOver() throws Exception {
        open();
        alarm(1);
        // The arrow minimizes the overlay; the rest of the test checks that ending the alarm
        // clears it even while it is minimized.
        host.tap("imageButtonAlarmArrow");
        assertTrue(((MainScreen) host.top()).getAlarmManager().isAlarmMinimized());
        alarm(0);
        assertNull(host.screen(), host.find("surfingAlarmLayout"));
        assertFalse(((MainScreen) host.top()).getAlarmManager().isAlarmActivated());
    }
}
