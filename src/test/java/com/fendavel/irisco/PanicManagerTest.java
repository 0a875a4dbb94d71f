/*
 * Presses the action bar's panic item with synthetic touch events and checks the outcome in the
 * cloud's Home panel (site 101). Its first partition's alarmState, its pendingPanics array and the
 * last event in the log are read. press() sends ACTION_DOWN, advances the main looper's clock by
 * the hold time so timed callbacks run, then sends ACTION_UP and settles. setUp already signs in
 * and opens Home, so every test starts on the main screen.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.host.AppHost;

/**
 * The panic button of site Home's main screen (held three seconds, then sent now or with a delay)
 * against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PanicManagerTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        // Unlike the other tests, signing in happens here, so each test finds menuItemPanic at
        // once.
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A finger on the panic item of the action bar: held for the seconds given, then lifted. */
    private void press(long holdMillis) {
        View panic = host.find("menuItemPanic");
        assertNotNull(host.screen(), panic);
        // t serves as both the down time and the event time of the down event; the up event keeps
        // the same down time, so the two form one gesture.
        long t = SystemClock.uptimeMillis();
        panic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // idleFor moves the looper's clock forward and runs what is due in that span, which is how
        // a hold of holdMillis is simulated without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        panic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    private JSONObject panel() throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel");
    }

    /**
     * Looks only at the newest event; an empty log makes getJSONObject(-1) throw.
     */
    private boolean logged(String eventName) throws Exception {
        JSONArray events = host.cloud.state().site(101).getJSONArray("events");
        return events.getJSONObject(events.length() - 1).getString("eventName").equals(eventName);
    }

    @Test
    public void holdingThePanicButtonSendsAPanic() throws Exception {
        // 3500 ms is longer than the three-second hold, so the send dialog appears.
        press(3500);
        host.tap("buttonSendNow");
        assertEquals(1, panel().getJSONArray("partitions").getJSONObject(0).getInt("alarmState"));
        assertTrue(logged("Panic alarm"));
    }

    @Test
    public void releasingItTooSoonSendsNothing() throws Exception {
        // A 1000 ms hold is too short: no send dialog opens and the partition stays out of alarm.
        press(1000);
        assertNull(host.find("buttonSendNow"));
        assertEquals(0, panel().getJSONArray("partitions").getJSONObject(0).getInt("alarmState"));
    }

    /** Held again while the overlay of a too-short hold is still up, the full hold still sends. */
    @Test
    public void holdingItAgainRightAfterReleasingTooSoonSendsAPanic() throws Exception {
        press(1000);
        // Waits three more seconds before the next press; per the test's comment the short hold's
        // overlay is still up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        press(3500);
        host.tap("buttonSendNow");
        assertTrue(logged("Panic alarm"));
    }

    @Test
    public void aDelayedPanicCanBeCancelledBeforeItGoesOff() throws Exception {
        // The delay is a string of seconds: "300" is five minutes.
        RGSystem.getInstance().setPanicDelay("300");
        press(3500);
        host.tap("buttonSendDelay");
        assertEquals(1, panel().getJSONArray("pendingPanics").length());
        // A countdown from 05:00 shows 04:xx once the first second has passed, which the assertion
        // expects.
        assertTrue(((TextView) host.find("panicDelayTimer")).getText().toString().startsWith("04:"));
        // A 100 ms press while a delayed panic is pending cancels it, removes the pending entry
        // and logs "Panic cancelled".
        press(100);
        assertEquals(0, panel().getJSONArray("pendingPanics").length());
        assertTrue(logged("Panic cancelled"));
        assertNull(host.find("panicDelayTimer"));
    }

    @Test
    public void aDelayedPanicRemindsTwentySecondsBeforeItGoesOff() throws Exception {
        // With a 30 s delay the reminder is due at 10 s, the point the idle below reaches.
        RGSystem.getInstance().setPanicDelay("30");
        press(3500);
        host.tap("buttonSendDelay");
        // the reminder comes 20 s before the 30 s delay ends
        host.idle(10000);
        NotificationManager notifications = (NotificationManager) host.top().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(host.top().getString(R.string.panic_cancel_reminder), reminder.extras.getString(Notification.EXTRA_TEXT));
    }
}
