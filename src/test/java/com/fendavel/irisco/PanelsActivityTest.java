package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The stored panels screen, opened as the start opens it when the site's panel can't be used:
 * the signed-in account and the stored panels are listed, and a panel added there is stored with
 * the panel id the server gives; picking a stored panel from the main screen switches accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelsActivityTest {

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
    public void storedPanelsAreListedAndANewOneIsStored() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        store("other@example.com", "Other1234", "2222");

        host.startActivity(new Intent(host.top(), PanelsActivity.class)
                .putExtra(AppLaunchActivity.EXTRA_LOGIN_ERROR_MESSAGE, "offline"));
        assertTrue(host.screen(), host.top() instanceof PanelsActivity);
        assertNotNull(host.screen(), host.find("owner@example.com"));
        assertNotNull(host.find("other@example.com"));

        host.tap("addPanelButton");
        host.type("login_username", "legacy@example.com");
        host.type("login_password", "Legacy1234");
        host.type("login_password_code", "4321");
        host.tap("login_ok_btn");
        ControlPanel added = new MultiPanelManager(host.top()).getPanelForUser("legacy@example.com");
        assertEquals(host.screen(), "100200300400300", added.getPanelId());
        assertEquals(3, ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
    }

    /**
     * From the main screen's Panels, a panel added for another account and picked opens that
     * account's only site (never opened on this phone) with the panel's PIN; the signed-in account
     * takes its place in the list, and picking it again reopens its own saved site.
     */
    @Test
    public void pickingAStoredPanelOpensItsAccountsSiteAndBack() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.panels));
        host.tap("addPanelButton");
        host.type("login_username", "legacy@example.com");
        host.type("login_password", "Legacy1234");
        host.type("login_password_code", "4321");
        host.tap("login_ok_btn");
        host.tap("legacy@example.com");
        host.tap("alertPositiveButton");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
        assertEquals("legacy@example.com", RGUser.getInstance().getUserName());
        assertEquals("Cottage", RGSystem.getInstance().getSite().getName());

        host.menu(host.top().getString(R.string.panels));
        host.tap("owner@example.com");
        host.tap("alertPositiveButton");
        assertEquals("Home", RGSystem.getInstance().getSite().getName());
        assertNotNull(new MultiPanelManager(host.top()).getPanelForUser("legacy@example.com"));
    }

    /**
     * A stored panel whose account can't sign in (a wrong stored password) shows the error dialog;
     * the signed-in account stays signed in with its site.
     */
    @Test
    public void aStoredPanelThatCantSignInShowsAnErrorAndKeepsTheAccount() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        storeAndPick("legacy@example.com", "Wrong9999", "4321");
        assertNotNull(host.screen(), host.find("textViewMessageDialogErrorMessage"));
        assertEquals("owner@example.com", RGUser.getInstance().getUserName());
        assertEquals("Home", RGSystem.getInstance().getSite().getName());
    }

    /**
     * A stored panel whose account has several sites, none of them opened here, shows the error
     * dialog instead of loading for good; the signed-in account stays with its site.
     */
    @Test
    public void aStoredPanelWithNoKnownSiteShowsAnErrorAndKeepsTheAccount() {
        host.signIn("legacy@example.com", "Legacy1234");
        host.tap("buttonLaterDialogVerifyYourAccount");
        host.tap("buttonRemindMeDialog");
        host.tap("buttonAccept");
        storeAndPick("owner@example.com", "Owner1234", "1234");
        assertNotNull(host.screen(), host.find("textViewMessageDialogErrorMessage"));
        assertEquals("legacy@example.com", RGUser.getInstance().getUserName());
        assertEquals("Cottage", RGSystem.getInstance().getSite().getName());
    }

    /** Stores a panel for the account, as one stored before its password or sites changed. */
    private void store(String username, String password, String pin) {
        ControlPanel stored = new ControlPanel();
        stored.setUsername(username);
        stored.setPassword(password);
        stored.setPincode(pin);
        stored.setImage("multi_panel_icon1");
        assertTrue(new MultiPanelManager(host.top()).savePanelDetails(stored, false));
    }

    /** Stores a panel for the account and picks it from the main screen's Panels. */
    private void storeAndPick(String username, String password, String pin) {
        store(username, password, pin);
        host.menu(host.top().getString(R.string.panels));
        host.tap(username);
        host.tap("alertPositiveButton");
    }
}
