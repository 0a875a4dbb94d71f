package com.fendavel.irisco.videodoorbell.doorbellsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bribevel.doorbell.SDKConfig;
import com.fendavel.irisco.videodoorbell.DoorbellJobs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stub.doorbell.DoorbellCloud;
import stub.doorbell.DoorbellDevice;
import stub.doorbell.DoorbellPhone;
import stub.host.AppHost;

/**
 * A doorbell not set up yet is put on the home Wi-Fi the user picks: a wrong password leaves it
 * in set-up mode (red light) and the set-up starts over; with the right one it joins, and the
 * set-up ends at its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWifiListFragmentTest {

    @Test
    public void doorbellJoinsTheHomeWifiAfterAWrongPassword() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/doorbell.json").toPath())));
        data.getJSONArray("devices").getJSONObject(0).put("online", false);
        File file = File.createTempFile("doorbell", ".json");
        Files.write(file.toPath(), data.toString().getBytes());
        System.setProperty("doorbell.data", file.getPath());
        AppHost host = DoorbellJobs.openSite();
        try {
            DoorbellDevice doorbell = DoorbellCloud.get().device("VDB0000000001");
            DoorbellJobs.tapDoorbell(host, "buttonSettings");
            // the app's 30 s wait for the offline doorbell, which nothing answers: the app's clock skips it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            host.settle();
            host.tap("Set up the doorbell");
            DoorbellPhone.join(host.top(), "Doorbell-0002");
            host.tap("btn_done");
            DoorbellJobs.waitFor(host, "home networks", () -> host.find("HomeNet") != null);
            // back from the list returns to the start of the set-up
            host.back();
            host.tap("btn_done");
            DoorbellJobs.waitFor(host, "home networks", () -> host.find("HomeNet") != null);
            DoorbellJobs.tapRow(host, "HomeNet");
            host.type("edit_enter_password", "wrong-pass");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "light question", () -> host.find("btn_flashing_red") != null);
            assertFalse(doorbell.online);
            host.tap("btn_flashing_red");
            host.tap("tv_try_again");
            host.tap("btn_done");
            DoorbellJobs.waitFor(host, "home networks", () -> host.find("HomeNet") != null);
            DoorbellJobs.tapRow(host, "HomeNet");
            host.type("edit_enter_password", "home-pass-1");
            host.tap("btn_connect");
            DoorbellJobs.waitFor(host, "light question", () -> host.find("btn_stable_green") != null);
            assertTrue(doorbell.online);
            assertEquals("home-pass-1", doorbell.settings.get("SSID_PSWD"));
            // it was given the doorbell's local account the app logs in to it with
            assertEquals(SDKConfig.getInstance().getDbcLocalAcc(), doorbell.lanSetup.get("ODP_local_account"));
            assertEquals(SDKConfig.getInstance().getDbcLocalPwd(), doorbell.lanSetup.get("ODP_local_password"));
            host.tap("btn_stable_green");
            host.tap("btn_done");
            DoorbellJobs.waitFor(host, "settings of the doorbell", () -> host.find("10 fps") != null);
        } finally {
            host.stop();
            System.clearProperty("doorbell.data");
        }
    }
}
