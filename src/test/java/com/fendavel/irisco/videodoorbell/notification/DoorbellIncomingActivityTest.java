/*
 * Plays a doorbell ring through push and notification under Robolectric. ringAndShowCall delivers
 * a push, starts the pending services and waits for the call notification; each test then answers
 * it, opens it or declines it. Answering is checked by the call screen, a live picture, the ring
 * stopping and talk bytes reaching the doorbell. Opening early is checked by no picture before the
 * doorbell rings and a picture after. Declining is checked by the ring stopping and the
 * notification going.
 */
package com.fendavel.irisco.videodoorbell.notification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.videodoorbell.DoorbellJobs;
import com.fendavel.irisco.videodoorbell.incoming.RingEventProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.doorbell.DoorbellPhone;
import stub.host.AppHost;

/** A doorbell rings: its push shows the call, which is answered with picture and talk, or declined. */
@RunWith(RobolectricTestRunner.class)
public class DoorbellIncomingActivityTest {

    @Test
    public void ringByPushIsAnsweredWithPictureAndTalk() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            // The doorbell's ring returns the push map that is then delivered to the app, so
            // device and app see the same call.
            ringAndShowCall(host, doorbell.ring("127.0.0.1"));
            // Talk bytes are counted before answering, so the later wait needs a rise above this
            // baseline rather than any count above zero.
            int talk = doorbell.talkBytes;
            assertTrue(DoorbellPhone.tapNotificationAction("Accept call"));
            host.settle();
            assertTrue(host.top() instanceof DoorbellIncomingActivity);
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
            // By the time the picture shows, answering must have stopped the doorbell ringing.
            assertFalse(doorbell.ringing());
            DoorbellJobs.waitFor(host, "talk reaches the doorbell", () -> doorbell.talkBytes > talk);
            host.tap("iv_drop");
        } finally {
            host.stop();
        }
    }

    @Test
    public void callOpenedBeforeTheDoorbellCallsIsAnsweredWhenItComesOverP2P() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            Map<String, String> push = new HashMap<>();
            // The push is built by hand and the doorbell does not ring, so the call screen opens
            // before any call exists; camid joins the serial and the address with an at sign.
            push.put("camid", "VDB0000000001@127.0.0.1");
            push.put("alerttype", "8");
            push.put("msg", "Someone is at your door");
            push.put("msg_i", "417");
            ringAndShowCall(host, push);
            // Sends the notification's own content intent, not an action, which opens the call
            // screen without answering.
            DoorbellPhone.notifications().get(0).contentIntent.send();
            host.settle();
            assertTrue(host.top() instanceof DoorbellIncomingActivity);
            // No picture yet, because the doorbell has not called.
            assertFalse(DoorbellJobs.pictureShown(host));
            // The ring comes after the screen is open, and the picture must then arrive over P2P.
            DoorbellCloud.get().device("VDB0000000001").ring("127.0.0.1");
            DoorbellJobs.waitFor(host, "live picture", () -> DoorbellJobs.pictureShown(host));
        } finally {
            host.stop();
        }
    }

    @Test
    public void declinedRingStopsTheDoorbell() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            ringAndShowCall(host, doorbell.ring("127.0.0.1"));
            // Decline is tapped only once RingEventProcess holds the doorbell's call, so the
            // decline has a call to act on.
            DoorbellJobs.waitFor(host, "the doorbell's call", () -> RingEventProcess.getInstance().get() != null);
            assertTrue(DoorbellPhone.tapNotificationAction("Decline call"));
            host.settle();
            DoorbellJobs.waitFor(host, "the doorbell stops ringing", () -> !doorbell.ringing());
            // Declining also clears every notification, not just the ring.
            assertTrue(DoorbellPhone.notifications().isEmpty());
        } finally {
            host.stop();
        }
    }

    /** Delivers the ring's push, lets the system start its service and waits for its notification. */
    private static void ringAndShowCall(AppHost host, Map<String, String> push) throws Exception {
        host.push(push);
        DoorbellPhone.startServices();
        // Polls until at least one notification has been posted.
        DoorbellJobs.waitFor(host, "ring notification", () -> !DoorbellPhone.notifications().isEmpty());
    }
}
