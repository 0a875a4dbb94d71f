/*
 * Exercises the start path: the login screen, the site list, the main screen and log-out. Each
 * test starts a new AppHost and launches it before running. The host's signIn, pickSite, menu and
 * tap helpers drive the UI. Checks look at the top activity's type and at views found by id or
 * text.
 */
package com.fendavel.irisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fendavel.irisco.fragments.SitesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The launcher's jobs, against the cloud stand-in: sign in (good and wrong password),
 * pick a site (main screen with its drawer), log out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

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
    public void goodPasswordShowsTheSiteList() {
        assertTrue(host.top() instanceof LoginActivity);
        host.signIn("owner@example.com", "Owner1234");
        // After a good sign-in the login activity keeps running, and the site list is the
        // SitesFragment in relativeLayoutRootLogin.
        assertTrue(((LoginActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.relativeLayoutRootLogin) instanceof SitesFragment);
        assertNotNull(host.find("Home"));
        assertNotNull(host.screen(), host.find("Shop"));
    }

    @Test
    public void wrongPasswordShowsTheError() {
        // The wrong password leaves LoginActivity on top and shows the wrong-credentials message.
        host.signIn("owner@example.com", "Wrong1234");
        assertTrue(host.top() instanceof LoginActivity);
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.wrong_credentials_message)));
    }

    @Test
    public void pickingASiteOpensTheMainScreenWithItsDrawer() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        assertTrue(host.screen(), host.top() instanceof MainScreen);
        MainScreen main = (MainScreen) host.top();
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // The drawer's adapter must list every entry of navDrawerItems, and there must be more
        // than five.
        assertEquals(main.navDrawerItems.size(), drawer.getAdapter().getCount());
        assertTrue(main.navDrawerItems.size() > 5);
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        // The drawer entry is looked up by its label in upper case, and the next tap confirms the
        // log-out dialog.
        host.menu(host.top().getString(R.string.nav_drawer_items_7).toUpperCase());
        host.tap("buttonPositiveDialogTwoButtons");
        assertTrue(host.screen(), host.top() instanceof LoginActivity);
        assertNotNull(host.find("buttonLoginLogin"));
    }
}
