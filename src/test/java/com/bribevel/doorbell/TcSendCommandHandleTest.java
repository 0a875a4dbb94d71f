/*
 * Drives the doorbell command path under Robolectric: each test registers a listener on the event
 * bus, sends a command through TcSendCommandHandle, polls while idling the main looper until the
 * reply event arrives, then checks its type and parsed payload. The listener is unregistered in
 * finally, so a failed assertion does not leave it collecting events in later tests.
 */
package com.bribevel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bribevel.doorbell.message.PPDataParse;
import com.fendavel.irisco.chimesetup.TecomEventBus;
import com.fendavel.irisco.videodoorbell.DoorbellJobs;
import com.norvevia.c2c.C2CHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A doorbell command goes out through the message queue over P2P, and only replies whose length
 * matches their header come back as events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcSendCommandHandleTest {
    /**
     * JUnit makes a new test instance for each test method, so these lists start empty in every
     * test; the listeners add to them when the main looper delivers an event.
     */
    private final List<ReceivedP2PEvent> events = new ArrayList<>();
    private final List<ReceivedN2NEvent> lanEvents = new ArrayList<>();

    @Test
    public void settingsReplyArrivesAndMalformedFramesAreDropped() throws Exception {
        DoorbellJobs.freshDoorbellState();
        // The doorbell account and password read below are derived by this call, so the domain
        // must be set before they are read.
        SDKConfig.getInstance().initialSDKDomains("c2c.doorbell-dev.example", "YOUR_APP_ID");
        TecomEventBus.TecomEventBusListener listener = new TecomEventBus.TecomEventBusListener() {
            @Override
            public void onEventMainThread(ReceivedP2PEvent event) {
                events.add(event);
            }
        };
        TecomEventBus.getDefault().register(listener);
        try {
            DoorAccInfo doorbell = new DoorAccInfo("VDB0000000001@127.0.0.1",
                    SDKConfig.getInstance().getDbcLocalAcc(), SDKConfig.getInstance().getDbcLocalPwd());
            TcSendCommandHandle.getInstance().sendCommand(doorbell, (short) 0x501);
            waitForEvents(1);
            assertEquals(0x502, events.get(0).getMsg().getEventType());
            Map<String, String> settings = PPDataParse.parsePPDataStrArray(events.get(0).getMsg().getPayloadStr());
            assertEquals("HomeNet", settings.get("SSID"));
            assertEquals("111111111", settings.get("V_Motion Detection"));

            // A 40-byte frame whose length field promises more payload than it holds; it goes in
            // through the private receive method by reflection, the way a frame from the same
            // doorbell would arrive.
            byte[] frame = new byte[40];
            frame[1] = 0x02;
            frame[37] = 5; // says 5 payload bytes, carries 2
            ReflectionHelpers.callInstanceMethod(C2CHandle.getInstance(), "onRecvProtocolByteCommand",
                    ClassParameter.from(int.class, -1), ClassParameter.from(int.class, 1),
                    ClassParameter.from(String.class, "VDB0000000001@127.0.0.1"), ClassParameter.from(int.class, 0),
                    ClassParameter.from(byte[].class, frame), ClassParameter.from(int.class, frame.length));
            // Runs anything the frame posted to the main looper before counting; the count staying
            // at 1 shows the frame produced no event.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.size());
        } finally {
            TecomEventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void lanSearchIsAnsweredByTheDoorbellOnTheLan() throws Exception {
        DoorbellJobs.freshDoorbellState();
        TecomEventBus.TecomEventBusListener listener = new TecomEventBus.TecomEventBusListener() {
            @Override
            public void onEventMainThread(ReceivedN2NEvent event) {
                lanEvents.add(event);
            }
        };
        TecomEventBus.getDefault().register(listener);
        try {
            // This overload takes no DoorAccInfo, only the command and a two-string array.
            TcSendCommandHandle.getInstance().sendCommand((short) 0x0100, new String[]{"test@test.com", "test"});
            // Polls up to 100 times at 50 ms, about five seconds in all, idling the main looper
            // each round so events posted to it reach the listener.
            for (int i = 0; i < 100 && lanEvents.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, lanEvents.size());
            assertEquals(0x0101, lanEvents.get(0).getMsg().getEventType());
            Map<String, String> ack = PPDataParse.parsePPDataStrArray(lanEvents.get(0).getMsg().getPayloadStr());
            assertEquals("doorbell101", ack.get("ODP_login_account"));
            assertEquals("A00000000002", lanEvents.get(0).getMsg().getServerMac());
        } finally {
            TecomEventBus.getDefault().unregister(listener);
        }
    }

    /**
     * Polls the same way as the LAN test, then fails with a message if fewer than count events
     * came.
     */
    private void waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply from the doorbell", events.size() >= count);
    }
}
