package com.fendavel.irisco.subscriptionplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreForTests;
import com.fendavel.irisco.MainScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stub.cloud.CloudAccounts;
import stub.host.AppHost;

/**
 * The subscription jobs against the cloud stand-in and the Play store stand-in (which sells nothing unless a test
 * pays): the plan of an expired site offered and its purchase ending unpaid, a paid purchase the server still
 * doesn't accept, the gate at site entry, the countdown for a user who isn't the grand master, the free-trial
 * notice, a pending purchase acknowledged at start, and an alarm closing the subscription screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        PlayStoreForTests.reset();
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
        PlayStoreForTests.reset();
    }

    /** The Shop's subscription ended this many days ago, with this many days of grace after it. */
    private void shopExpired(int daysAgo, int graceDays) throws Exception {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long expired = System.currentTimeMillis() - daysAgo * DAY;
        JSONObject billing = host.cloud.state().site(102).getJSONObject("billing");
        billing.put("subscriptionExpireDate", local.format(expired));
        billing.put("gracePeriodEndDate", local.format(expired + graceDays * DAY));
    }

    /** The legacy account (unverified, older terms) signs in, puts off verifying and accepts the terms when asked. */
    private void legacySignsIn() {
        host.launch();
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        // the app asks once a run (MainScreen keeps that it asked)
        if (host.find("buttonAccept") != null) {
            host.tap("buttonAccept");
        }
    }

    private void ownerOpensThePlanOfTheExpiredShop() {
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.tap("subscribe_state");
        assertNotNull(host.screen(), host.find("Basic, 1 site"));
        assertNotNull(host.screen(), host.find("£2.49 /Month"));
    }

    @Test
    public void planOfAnExpiredSiteIsOfferedAndItsPurchaseEndsUnpaid() {
        ownerOpensThePlanOfTheExpiredShop();
        host.tap("play_to_proceed");
        assertTrue(PlayStoreForTests.purchases().isEmpty());
        assertNotNull(host.screen(), host.find("play_to_proceed"));
    }

    @Test
    public void paidPurchaseIsAcknowledgedYetTheServerKeepsTheSiteLocked() throws Exception {
        ownerOpensThePlanOfTheExpiredShop();
        PlayStoreForTests.paying(true);
        host.tap("play_to_proceed");
        host.idle(3000);
        assertTrue(PlayStoreForTests.purchases().get(0).isAcknowledged());
        // the cloud did not verify the purchase: the Shop still waits for its subscription
        assertNotNull(host.screen(), host.find("subscribe_state"));
    }

    @Test
    public void siteInGraceStopsAtTheSubscriptionScreenBeforeItsMainScreen() throws Exception {
        shopExpired(1, 14);
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Shop", "2222");
        assertNotNull(host.screen(), host.find("subscribeBtn"));
        host.tap("close");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
    }

    @Test
    public void userWhoIsNotTheGrandMasterSeesHowLongTheSiteIsLeft() throws Exception {
        shopExpired(1, 14);
        host.cloud.state().site(102).getJSONArray("users").put(2);
        legacySignsIn();
        host.pickSite("Shop", "2222");
        assertNotNull(host.screen(), host.find("title_service"));
        assertEquals("1 day left", ((android.widget.TextView) host.find("alert_text")).getText().toString());
    }

    @Test
    public void freeTrialNoticeIsAcknowledgedOnTheServer() throws Exception {
        shopExpired(1, 14);
        JSONObject shop = host.cloud.state().site(102);
        shop.getJSONArray("users").put(2);
        shop.put("ownerUserId", 2);
        legacySignsIn();
        host.pickSite("Shop", "2222");
        host.tap("doneBtn");
        assertEquals(2, CloudAccounts.account(host.cloud, "legacy@example.com").optInt("billingContext"));
        assertTrue(host.screen(), host.top() instanceof MainScreen);
    }

    @Test
    public void pendingPurchaseIsAcknowledgedWhenTheAppStarts() throws Exception {
        PlayStoreForTests.bought("riscobasicpackage_1_1");
        host.launch();
        assertTrue(PlayStoreForTests.purchases().get(0).isAcknowledged());
    }

    @Test
    public void alarmClosesTheSubscriptionScreen() throws Exception {
        shopExpired(1, 14);
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Shop", "2222");
        assertNotNull(host.screen(), host.find("subscribeBtn"));
        // an alarm at the Shop, seen by the app's next status refresh (every 15 s)
        JSONObject panel = host.cloud.state().site(102).getJSONObject("panel");
        JSONArray partitions = panel.getJSONArray("partitions");
        for (int i = 0; i < partitions.length(); i++) {
            partitions.getJSONObject(i).put("alarmState", 1);
        }
        panel.put("_statusStamp", "alarm");
        for (int i = 0; i < 40 && !(host.top() instanceof MainScreen); i++) {
            Thread.sleep(500);
            host.idle(500);
        }
        assertTrue(host.screen(), host.top() instanceof MainScreen);
    }

    /** Home, the owner's other site, needs a subscription too: the plan for two sites then fits best. */
    private void homeBilledLikeTheShop() throws Exception {
        host.cloud.state().site(101).put("billing", new JSONObject(host.cloud.state().site(102).getJSONObject("billing").toString()));
    }

    @Test
    public void planThatFitsChosenOnTheChangeScreenIsBoughtFromTheStore() throws Exception {
        homeBilledLikeTheShop();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.tap("subscribe_state");
        PlayStoreForTests.paying(true);
        host.tap("changeSubs");
        // the change screen lists the plans up to the one that fits
        host.tap("Basic, 2 sites");
        host.tap("select");
        assertEquals("riscobasicpackage_2_2", PlayStoreForTests.purchases().get(0).getSku());
    }

    /** With Home billed like the Shop, the plan for one site is chosen: the sites-to-keep screen opens. */
    private void openSitesToKeepForOneSite(boolean paying) throws Exception {
        homeBilledLikeTheShop();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.tap("subscribe_state");
        PlayStoreForTests.paying(paying);
        host.tap("changeSubs");
        host.tap("Basic, 1 site");
        host.tap("select");
        host.tap("yes_btn");
    }

    @Test
    public void smallerPlanKeepsTheSitesChosenAndResignsTheRest() throws Exception {
        openSitesToKeepForOneSite(true);
        // the first site starts chosen: the Shop is kept instead
        host.tap("Home");
        host.tap("Shop");
        host.tap("keep_site");
        host.tap("yes_btn");
        assertEquals("riscobasicpackage_1_1", PlayStoreForTests.purchases().get(0).getSku());
        assertEquals(0, host.cloud.state().site(101).getJSONArray("users").length());
        assertEquals(1, host.cloud.state().site(102).getJSONArray("users").length());
    }

    @Test
    public void sitesToKeepScreenStartsAFreshSelectionWhenTheUserComesBack() throws Exception {
        openSitesToKeepForOneSite(true);
        host.tap("Home");
        host.tap("Shop");
        // the user leaves the app for the phone's settings and comes back: the Shop is no longer chosen
        host.wifi("Doorbell-0002");
        host.tap("Home");
        host.tap("keep_site");
        host.tap("yes_btn");
        assertEquals(1, host.cloud.state().site(101).getJSONArray("users").length());
        assertEquals(0, host.cloud.state().site(102).getJSONArray("users").length());
    }

    @Test
    public void sitesToKeepScreenShowsAgainWhenItsActivityIsRecreated() throws Exception {
        openSitesToKeepForOneSite(false);
        // a rotation: the system builds the activity and its fragments again
        host.top().recreate();
        host.settle();
        assertNotNull(host.screen(), host.find("keep_site"));
    }

    @Test
    public void siteLockedByTheServerOnLoginShowsTheSubscriptionPopup() throws Exception {
        shopExpired(1, 14);
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        // its grace runs out while the list is open: the server refuses the login
        shopExpired(30, 14);
        host.pickSite("Shop", "2222");
        assertNotNull(host.screen(), host.find("subscribe_service"));
        host.tap("subscribeBtn");
        assertNotNull(host.screen(), host.find("play_to_proceed"));
    }

    @Test
    public void planScreenClosedForNowOpensTheMainScreen() {
        ownerOpensThePlanOfTheExpiredShop();
        host.tap("imageButtonBack");
        // closed for now: the main screen of the Shop, as "do this later"
        assertTrue(host.screen(), host.top() instanceof MainScreen);
    }
}
