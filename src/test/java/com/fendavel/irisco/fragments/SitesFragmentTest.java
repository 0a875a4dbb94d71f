package com.fendavel.irisco.fragments;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.CloudAccounts;
import stub.host.AppHost;

/**
 * The site list's jobs against the cloud stand-in, signed in as the owner of "Home" (PIN 1234) and
 * "Shop": search, create a site, edit and leave a site, retrieve a site of another account (typed, or
 * of a stored panel), and sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void searchShowsTheMatchingSitesOnly() throws InterruptedException {
        // The query is lower case and Shop starts with an upper-case S, yet Shop must still match.
        host.type("editTextSitesFragment", "sh");
        assertTrue(searched(() -> host.find("Home") == null));
        assertNotNull(host.find("Shop"));
        host.tap("imageButtonClearSitesFragment");
        assertTrue(searched(() -> host.find("Home") != null));
    }

    @Test
    public void createANewSite() {
        host.tap("imageButtonPlusSitesFragment");
        host.tap("buttonCreateDialogAddSite");
        host.tap("text_view_product_type");
        // Row 0 takes the first offered product type, and later the first time zone, so the form
        // can be completed.
        host.row(0, null);
        host.tap("OK");
        host.type("editTextSiteNameCreateNewSiteFragment", "Garage");
        host.type("editTextProductIdCreateNewSiteFragment", "100200300400500");
        host.type("editTextPinCodeCreateNewSiteFragment", "5555");
        host.tap("text_view_time_zone");
        host.row(0, null);
        host.tap("OK");
        host.tap("buttonDoneCreateNewSiteFragment");
        assertNotNull(host.screen(), host.find("textViewTitleDialogSiteAdded"));
        assertTrue(siteNames().contains("Garage"));
    }

    @Test
    public void editTheSiteNameAndCountry() {
        openSiteAddress();
        host.type("editTextSiteNameSiteAddress", "Home two");
        host.tap("text_view_country");
        host.tap("Italy");
        host.tap("OK");
        host.tap("imageButtonEditSiteAddress");
        host.tap("buttonPositiveDialogTwoButtons");
        assertEquals("Home two", host.cloud.state().site(101).optString("name"));
        host.tap("alertPositiveButton");
        openSiteAddress("Home two");
        assertEquals("Italy", ((TextView) host.find("text_view_country")).getText().toString());
    }

    @Test
    public void theStreetAddressReadsBackAsTyped() {
        openSiteAddress();
        host.type("editTextStreetAddressSiteAddress", "2 Low Road");
        host.tap("imageButtonEditSiteAddress");
        host.tap("buttonPositiveDialogTwoButtons");
        host.tap("alertPositiveButton");
        openSiteAddress();
        assertEquals("2 Low Road", ((TextView) host.find("editTextStreetAddressSiteAddress")).getText().toString());
    }

    @Test
    public void leaveASite() {
        openSiteAddress();
        host.tap("text_resign_site");
        host.tap("buttonPositiveDialogMissingAnother");
        // Leaving removes Home from both the account and the list, while Shop stays.
        assertFalse(siteNames().contains("Home"));
        assertNull(host.screen(), host.find("Home"));
        assertNotNull(host.find("Shop"));
    }

    @Test
    public void retrieveTheSiteOfAnotherAccount() {
        host.tap("imageButtonPlusSitesFragment");
        host.tap("buttonRetrieveDialogAddSite");
        // The dialog's ids keep the spelling "Retreive" and must be matched as they are.
        host.type("editTextUsernameDialogRetreiveSite", "legacy@example.com");
        host.type("editTextPasswordDialogRetreiveSite", "Legacy1234");
        host.tap("buttonPositiveDialogRetreiveSite");
        assertTrue(host.screen(), siteNames().contains("Cottage"));
    }

    @Test
    public void retrieveTheSiteOfAStoredPanel() {
        // A panel stored on the device with another account's login and PIN makes the retrieve
        // dialog offer that account's site in listViewDialogMissingSites.
        ControlPanel stored = new ControlPanel();
        stored.setUsername("legacy@example.com");
        stored.setPassword("Legacy1234");
        stored.setPincode("4321");
        stored.setImage("multi_panel_icon1");
        MultiPanelManager panels = new MultiPanelManager(host.top());
        // savePanelDetails must return true, or the dialog would have nothing to list.
        assertTrue(panels.savePanelDetails(stored, false));
        host.tap("imageButtonPlusSitesFragment");
        host.tap("buttonRetrieveDialogAddSite");
        host.row(0, "listViewDialogMissingSites");
        host.tap("buttonPositiveDialogSiteAdded");
        assertTrue(host.screen(), siteNames().contains("Cottage"));
        // the retrieve dialog is shown again over the list
        host.tap("buttonXDialogRetreiveSite");
        assertNotNull(host.screen(), host.find("Cottage"));
        // After the retrieve, the stored panel for that user is gone.
        assertNull(panels.getPanelForUser("legacy@example.com"));
    }

    @Test
    public void signingOutUnregistersThePushTokenWithItsApplicationId() {
        host.newToken("host-token-2");
        // newToken must add exactly one registration. Signing out by the X button must remove it.
        assertEquals(1, CloudAccounts.account(host.cloud, "owner@example.com").optJSONArray("pushRegistrations").length());
        host.tap("imageButtonXSitesFragment");
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals(0, CloudAccounts.account(host.cloud, "owner@example.com").optJSONArray("pushRegistrations").length());
    }

    @Test
    public void theBackKeyOnTheListSignsOutAndForgetsThePassword() {
        host.back();
        assertTrue(host.screen(), host.top() instanceof LoginActivity);
        // The login screen's password field must come back empty.
        assertEquals("", ((TextView) host.find("editTextPasswordLogin")).getText().toString());
    }

    private void openSiteAddress() {
        openSiteAddress("Home");
    }

    private void openSiteAddress(String site) {
        ((View) host.find(site).getParent()).findViewById(R.id.imageViewDiscloseSitesListItem).performClick();
        host.settle();
        host.type("editTextDialogPinCode", "1234");
        host.tap("buttonPositiveDialogPinCode");
        // the page fills from the site's details, countries, time zones and states, loaded on the app's threads
        for (int i = 0; i < 100 && host.find("text_view_country") == null; i++) {
            host.idle(20);
        }
    }

    /** The search runs on the fragment's own thread: whether its result shows what is asked within 2 s. */
    private boolean searched(java.util.function.BooleanSupplier shown) throws InterruptedException {
        // At most 100 real sleeps of 20 ms, about 2 s. The final check is returned, so false means
        // the screen never showed what was asked.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.settle();
        }
        return shown.getAsBoolean();
    }

    /** The names of the owner's sites as the stand-in holds them. */
    private java.util.List<String> siteNames() {
        return CloudAccounts.siteNames(host.cloud, "owner@example.com");
    }
}
