package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.SystemRefreshManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import stub.cloud.CloudServer;
import stub.host.AppHost;

/**
 * The security screen against the cloud stand-in: site Home (partitions House and Garage; House's
 * kitchen window is open) on the alarm panel layout, site Cabin (no partitions) on the EL layout.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityScreenFragmentTest {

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

    /** Signs in and opens a site of the owner. */
    private void open(String site) {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite(site, "1234");
    }

    private SecurityScreenFragment screen() {
        // The cast fails if another fragment fills frame_container, for example after leaving the
        // security screen.
        return (SecurityScreenFragment) ((MainScreen) host.top()).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private JSONObject panel(int siteId) throws Exception {
        return host.cloud.state().site(siteId).getJSONObject("panel");
    }

    private JSONObject partition(int id) throws Exception {
        // Partition ids are 1-based over site 101's array: partition(2) is index 1, the Garage.
        return panel(101).getJSONArray("partitions").getJSONObject(id - 1);
    }

    /** One tick of the periodic refresh, as its scheduler runs it. */
    private void refresh() {
        ((SystemRefreshManager) RGSystem.getInstance().getSystemRefreshManager()).refreshSystemStatus();
        // The tick is called directly instead of waiting for its schedule. settle then lets the
        // screen take the new status before the asserts.
        host.settle();
    }

    @Test
    public void theScreenFollowsThePanelOnEachRefresh() throws Exception {
        open("Home");
        // Both partition 2 and the panel's _statusStamp change before the tick. Element 1 must
        // then read ARMED and element 0 must stay DISARMED.
        partition(2).put("armedState", 3);
        panel(101).put("_statusStamp", "armed at the keypad");
        refresh();
        assertEquals(SecurityElementStatus.DISARMED, screen().getSecurityElementStatus(0));
        assertEquals(SecurityElementStatus.ARMED, screen().getSecurityElementStatus(1));
    }

    @Test
    public void armingArmsTheReadyPartitionAndTellsWhyTheOtherFailed() throws Exception {
        open("Home");
        // One tap arms every partition that can arm. House has an open window, so it stays at 1
        // while the Garage goes to 3, and the failure dialog names the open zone and its
        // partition.
        host.tap("imageArmed");
        assertEquals(1, partition(1).getInt("armedState"));
        assertEquals(3, partition(2).getInt("armedState"));
        assertEquals(SecurityElementStatus.DISARMED, screen().getSecurityElementStatus(0));
        assertEquals(SecurityElementStatus.ARMED, screen().getSecurityElementStatus(1));
        assertNotNull(host.screen(), host.find("Arm failed"));
        assertNotNull(host.find("Open Kitchen window\nHouse"));
    }

    @Test
    public void partialArmThenDisarm() throws Exception {
        open("Home");
        host.tap("imagePartial");
        assertEquals(2, partition(2).getInt("armedState"));
        assertEquals(SecurityElementStatus.PARTIAL, screen().getSecurityElementStatus(1));
        // The positive button dismisses the dialog shown after the partial arm, which clears the
        // way for the disarm tap.
        host.tap("buttonPositive");
        host.tap("imageDisarmed");
        assertEquals(1, partition(2).getInt("armedState"));
        assertEquals(SecurityElementStatus.DISARMED, screen().getSecurityElementStatus(1));
    }

    @Test
    public void perimeterArmAndDisarmOnAnElPanel() throws Exception {
        // Cabin is site 104 on the EL layout: perimeter sets systemStatus 4 and disarm sets it
        // back to 0.
        open("Cabin");
        host.tap("buttonPerimeterEL");
        assertEquals(4, panel(104).getInt("systemStatus"));
        assertNotNull(host.screen(), host.find("Perimeter armed"));
        host.tap("buttonDisarmEL");
        assertEquals(0, panel(104).getInt("systemStatus"));
        assertNotNull(host.screen(), host.find("Disarmed"));
    }

    @Test
    public void nothingIsSentWhileThePanelIsOffline() throws Exception {
        open("Home");
        // The panel is marked offline and its stamp is changed, so the next tick carries the
        // offline state. The arm tap must then show panel_offline_error and leave partition 2 at
        // 1.
        panel(101).put("online", false).put("_statusStamp", "panel lost");
        refresh();
        host.tap("imageArmed");
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.panel_offline_error)));
        assertEquals(1, partition(2).getInt("armedState"));
    }

    @Test
    public void theRefreshGoesOnWhenTheLastUpdateAnswerHasNoResponse() throws Exception {
        open("Home");
        // The pattern matches any site id. Each QueryLastUpdate call is answered OK with no body,
        // yet both later ticks must still follow armedState, first to 3 and then back to 1.
        host.cloud.route("POST", "/api/wuws/site/\\d+/ControlPanel/QueryLastUpdate", request -> CloudServer.ok(null));
        partition(2).put("armedState", 3);
        refresh();
        assertEquals(SecurityElementStatus.ARMED, screen().getSecurityElementStatus(1));
        partition(2).put("armedState", 1);
        refresh();
        assertEquals(SecurityElementStatus.DISARMED, screen().getSecurityElementStatus(1));
    }

    @Test
    public void theLastUpdateTickerTurnsOrangeThenRedWithAge() throws Exception {
        open("Home");
        TextView ticker = (TextView) host.find("lastUpdateTextView");
        RGSystem.getInstance().setLastStatusUpdate(new Date(System.currentTimeMillis() - 60_000));
        // A real 1.5 s sleep lets the ticker redraw from the backdated time. The text must then
        // start with "Last update 6", that is 60 s or a little more.
        Thread.sleep(1500);
        host.settle();
        assertTrue(ticker.getText().toString(), ticker.getText().toString().startsWith("Last update 6"));
        assertEquals(host.top().getColor(R.color.progress_bar_orange_color), ticker.getCurrentTextColor());
        // At 100 s old the colour must be red. The test fixes only these two points and no
        // threshold between them.
        RGSystem.getInstance().setLastStatusUpdate(new Date(System.currentTimeMillis() - 100_000));
        Thread.sleep(1500);
        host.settle();
        assertEquals(host.top().getColor(R.color.progress_bar_red_color), ticker.getCurrentTextColor());
    }

    @Test
    public void armingWorksAgainAfterASignInThatFailed() throws Exception {
        open("Home");
        // the account token has run out, and the cloud refuses the next sign-in once
        RGUser.getInstance().setAuthorizationTokenExpiresAt("2000-01-01T00:00:00", "owner@example.com");
        AtomicBoolean once = new AtomicBoolean(true);
        // The first login fails once, as in the group test. Tapping partial a second time, after
        // the error dialog is dismissed, must then arm the Garage partially (armedState 2).
        host.cloud.route("POST", "/api/auth/login", request -> once.getAndSet(false) ? CloudServer.fail(500, 0, null, null) : null);
        host.tap("imagePartial");
        host.tap("buttonOkDialogErrorMessage");
        host.tap("imagePartial");
        assertEquals(2, partition(2).getInt("armedState"));
    }
}
