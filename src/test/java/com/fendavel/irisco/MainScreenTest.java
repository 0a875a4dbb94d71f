package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendavel.iriscomodulelib.RGUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudAccounts;
import stub.host.AppHost;

/**
 * The main screen's account jobs against the cloud stand-in: changed terms and conditions
 * accepted on the server, and log-out unregistering the phone's push token and forgetting the password.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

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

    @Test
    public void acceptingChangedTermsTellsTheServer() {
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        assertTrue(host.top() instanceof MainScreen);
        assertNotNull(host.screen(), host.find("buttonAccept"));
        host.tap("buttonAccept");
        JSONObject account = CloudAccounts.account(host.cloud, "legacy@example.com");
        assertEquals(3, account.optInt("tcAccepted"));
        assertNull(host.find("buttonAccept"));
    }

    @Test
    public void termsAlreadyAcceptedShowNoNotice() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
        assertNull(host.find("buttonAccept"));
    }

    @Test
    public void logOutUnregistersThePushTokenItRegistered() throws Exception {
        host.signIn("owner@example.com", "Owner1234");
        host.newToken("host-token-1");
        JSONArray registrations = CloudAccounts.account(host.cloud, "owner@example.com").optJSONArray("pushRegistrations");
        assertEquals(1, registrations.length());
        assertEquals(host.top().getPackageName(), registrations.getJSONObject(0).optString("applicationId"));
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_7));
        host.tap("buttonPositiveDialogTwoButtons");
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(0, CloudAccounts.account(host.cloud, "owner@example.com").optJSONArray("pushRegistrations").length());
        assertFalse(((LoginActivity) host.top()).isFinishing());
        assertNull(RGUser.getInstance().getPassword());
    }
}
