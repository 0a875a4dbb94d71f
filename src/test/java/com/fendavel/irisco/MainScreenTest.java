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
 * accepted on the server, log-out unregistering the phone's push token and forgetting the password,
 * and the reminder of an old password with its three answers.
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
        // the password reminder comes after the terms, in front of them
        host.tap("buttonRemindMeDialog");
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
        assertNull(host.find("buttonRemindMeDialog"));
    }

    /**
     * An account whose password is older than three months is reminded after sign-in; changing
     * it needs the current password (a wrong one is told and the editor stays), then the server
     * and the phone keep the new one.
     */
    @Test
    public void oldPasswordIsChangedFromTheReminder() {
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        host.tap("buttonChangePassword");
        host.type("editTextOldPassword", "Wrong1234");
        host.type("editTextNewPassword", "Legacy5678");
        host.type("editTextConfirmPassword", "Legacy5678");
        host.tap("buttonChangePassword");
        assertNotNull(host.screen(), host.find("Incorrect current password"));
        host.tap("buttonOkDialogErrorMessage");
        assertNotNull(host.find("editTextOldPassword"));
        assertEquals("Legacy1234", CloudAccounts.account(host.cloud, "legacy@example.com").optString("password"));

        host.type("editTextOldPassword", "Legacy1234");
        host.tap("buttonChangePassword");
        host.tap("buttonCreateDialogContinue");
        assertEquals("Legacy5678", CloudAccounts.account(host.cloud, "legacy@example.com").optString("password"));
        assertEquals("Legacy5678", RGUser.getInstance().getPassword());
        assertNull(host.screen(), host.find("buttonCreateDialogContinue"));
    }

    /** "Remind me" keeps a 24-hour postponement on the phone: the next sign-in shows no reminder. */
    @Test
    public void remindMeLaterWaitsADay() {
        String changedAt = CloudAccounts.account(host.cloud, "legacy@example.com").optString("passwordChangedAt");
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        host.tap("buttonRemindMeDialog");
        assertNull(host.find("buttonRemindMeDialog"));
        assertNotNull(RGUser.getInstance().get24HourPostPond());
        host.tap("buttonAccept");

        host.menu(host.top().getString(R.string.nav_drawer_items_7));
        host.tap("buttonPositiveDialogTwoButtons");
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
        assertNull(host.find("buttonRemindMeDialog"));
        assertEquals(changedAt, CloudAccounts.account(host.cloud, "legacy@example.com").optString("passwordChangedAt"));
    }

    /** "Remind in three months" is told to the server, which moves the password's date to now. */
    @Test
    public void remindInThreeMonthsMovesThePasswordDate() {
        String changedAt = CloudAccounts.account(host.cloud, "legacy@example.com").optString("passwordChangedAt");
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        host.tap("textViewRemindInThreeMonth");
        assertNull(host.find("buttonRemindMeDialog"));
        String movedTo = CloudAccounts.account(host.cloud, "legacy@example.com").optString("passwordChangedAt");
        assertTrue(movedTo, movedTo.compareTo(changedAt) > 0);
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
