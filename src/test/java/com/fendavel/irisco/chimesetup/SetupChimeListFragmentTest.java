package com.fendavel.irisco.chimesetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendavel.irisco.videodoorbell.DoorbellJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.doorbell.DoorbellPhone;
import stub.host.AppHost;

/** The doorbell's chimes: listed, renamed and deleted on the doorbell, and a new one paired with it. */
@RunWith(RobolectricTestRunner.class)
public class SetupChimeListFragmentTest {

    @Test
    public void chimesAreListedRenamedAndDeleted() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            DoorbellJobs.tapDoorbell(host, "buttonSettings");
            // The frame-rate label appears only once the doorbell's settings have loaded, so it is
            // the cue that Chimes can be tapped.
            DoorbellJobs.waitFor(host, "settings of the doorbell", () -> host.find("10 fps") != null);
            host.tap("Chimes");
            // The list is ready once the seeded chime shows; the rename below is checked against
            // serial A00000000010.
            DoorbellJobs.waitFor(host, "chime list", () -> host.find("Hall chime") != null);
            host.tap("iv_edit");
            // The rename dialog takes the new name in the field whose id is edit_enter_password.
            host.type("edit_enter_password", "Porch chime");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "renamed chime", () -> host.find("Porch chime") != null);
            assertEquals("Porch chime", doorbell.chimes.get("A00000000010"));

            // Deleting takes two taps, the row's delete icon and then the confirming button; the
            // empty-list view showing is the cue that the list has reloaded.
            host.tap("iv_delete");
            host.tap("btn_delete");
            DoorbellJobs.waitFor(host, "no chimes", () -> host.find("rl_empty") != null);
            assertTrue(doorbell.chimes.isEmpty());
        } finally {
            host.stop();
        }
    }

    /** From the doorbell's settings, the chime list's add, then the phone joining the chime's network. */
    private static void joinNewChimeNetwork(AppHost host) {
        DoorbellJobs.tapDoorbell(host, "buttonSettings");
        DoorbellJobs.waitFor(host, "settings of the doorbell", () -> host.find("10 fps") != null);
        host.tap("Chimes");
        DoorbellJobs.waitFor(host, "chime list", () -> host.find("Hall chime") != null);
        host.tap("iv_add_chimes");
        // DoorbellPhone.join puts the phone on the chime's network; the password field appearing
        // afterwards shows that the app noticed the join.
        DoorbellPhone.join(host.top(), "WiFi-Chime-0011");
        DoorbellJobs.waitFor(host, "chime network joined", () -> host.find("edit_enter_password") != null);
    }

    @Test
    public void newChimeIsPairedWithTheDoorbell() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            joinNewChimeNetwork(host);
            // Here the field takes the home Wi-Fi password that the chime is given.
            host.type("edit_enter_password", "home-pass-1");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "chime joined", () -> doorbell.chimes.containsKey("A00000000011"));
            // the app's own 80 s pairing timer, which nothing else takes part in: the app's clock skips it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
            host.settle();
            // btn_connect is tapped twice in this sequence: once to go on after pairing, and again
            // after the name is typed. The name is then checked both on the doorbell and in the
            // list.
            host.tap("btn_connect");
            host.type("edit_enter_password", "Kitchen chime");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "chime named", () -> "Kitchen chime".equals(doorbell.chimes.get("A00000000011")));
            DoorbellJobs.waitFor(host, "back at the chime list", () -> host.find("Kitchen chime") != null);
        } finally {
            host.stop();
        }
    }

    @Test
    public void aWrongWifiPasswordFailsAlsoWhenTheUserLeftTheAppMeanwhile() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            joinNewChimeNetwork(host);
            host.type("edit_enter_password", "wrong-pass");
            host.tap("btn_connect");
            // Switches the phone to HomeNet, as when the user leaves for the phone's settings, so
            // the failure must still be reported after the app was left.
            host.wifi("HomeNet");
            // the app's own 40 s pairing timeout
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            host.settle();
            // The error text must show although the chime never joined and the phone is now on
            // another network.
            assertTrue(host.find("The chime could not join the doorbell.") != null);
        } finally {
            host.stop();
        }
    }
}
