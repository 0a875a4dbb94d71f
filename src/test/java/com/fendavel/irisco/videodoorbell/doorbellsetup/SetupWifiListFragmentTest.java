package com.fendavel.irisco.videodoorbell.doorbellsetup;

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

/** A doorbell that is not on a network yet is put on the home Wi-Fi the user picks, with the password typed. */
@RunWith(RobolectricTestRunner.class)
public class SetupWifiListFragmentTest {

    @Test
    public void doorbellJoinsTheHomeWifi() throws Exception {
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            doorbell.online = false;
            DoorbellJobs.tapDoorbell(host, "buttonSettings");
            // the app's 30 s wait for the offline doorbell, which nothing answers: the app's clock skips it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            host.settle();
            host.tap("Set up the doorbell");
            host.tap("btn_done");
            DoorbellPhone.join(host.top(), "Doorbell-0002");
            host.back();
            host.tap("btn_done");
            DoorbellJobs.waitFor(host, "home networks", () -> host.find("HomeNet") != null);
            DoorbellJobs.tapRow(host, "HomeNet");
            host.type("edit_enter_password", "new-home-pass");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "doorbell on the home network", () -> doorbell.online);
            assertEquals("HomeNet", doorbell.settings.get("SSID"));
            assertEquals("new-home-pass", doorbell.settings.get("SSID_PSWD"));
            DoorbellJobs.waitFor(host, "light question", () -> host.find("btn_stable_green") != null);
            host.tap("btn_stable_green");
            assertTrue(host.find("btn_done") != null);
        } finally {
            host.stop();
        }
    }
}
