package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fendavel.irisco.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The alert recipients (followers) of site Home, from the drawer, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.nav_drawer_items_5));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private JSONArray followers() throws Exception {
        return host.cloud.state().site(101).getJSONArray("followers");
    }

    /**
     * Matches the contact field by exact name and returns the first hit, or null if there is none,
     * which the refused-add tests assert.
     */
    private JSONObject follower(String name) throws Exception {
        for (int i = 0; i < followers().length(); i++) {
            if (followers().getJSONObject(i).getString("contact").equals(name)) return followers().getJSONObject(i);
        }
        return null;
    }

    /** Fills the contact step and goes on to the events step. */
    private void contact(String name, String email, String phone) {
        host.type("notification_step_username", name);
        host.type("notification_step_email", email);
        host.type("notification_step_phone", phone);
        host.tap("notification_step_next_btn");
    }

    @Test
    public void aRecipientIsAdded() throws Exception {
        host.tap("Add notification");
        contact("Nora Next", "nora@example.com", "+447700900002");
        // This second next goes past the events step without changes, and the recipient is saved.
        host.tap("notification_step_next_btn");
        assertEquals("nora@example.com", follower("Nora Next").getString("email"));
        assertNotNull(host.screen(), host.find("Nora Next"));
    }

    @Test
    public void aRecipientIsEdited() throws Exception {
        host.tap("Sam Neighbour");
        contact("Sam Neighbour", "sam.n@example.com", "+447700900001");
        host.tap("notification_step_next_btn");
        assertEquals("sam.n@example.com", follower("Sam Neighbour").getString("email"));
        // The count staying at 1 shows that the edit replaced the follower and did not add one.
        assertEquals(1, followers().length());
    }

    @Test
    public void aRecipientIsDeleted() throws Exception {
        host.tap("Sam Neighbour");
        host.tap("DeleteContactTextButton");
        host.tap("buttonPositiveDialogTwoButtons");
        // Confirming alone does not delete: the count is still 1 until the permission dialog is
        // answered.
        assertEquals(1, followers().length());
        // the storage permission it asks for first is granted
        host.tap("Allow");
        assertEquals(0, followers().length());
        assertNull(host.screen(), host.find("Sam Neighbour"));
    }

    @Test
    public void noMoreRecipientsThanTheSiteAllows() throws Exception {
        host.cloud.state().site(101).put("maxFollowers", 1);
        host.tap("Add notification");
        contact("Nora Next", "nora@example.com", "+447700900002");
        host.tap("notification_step_next_btn");
        assertNotNull(host.screen(), host.find(host.top().getString(R.string.message_notifications_max_followers)));
        assertNull(follower("Nora Next"));
    }

    @Test
    public void aMalformedAddressIsNotTakenFurther() throws Exception {
        host.tap("Add notification");
        // An address with no @ brings an error dialog at the contact step; once it is dismissed,
        // the form is still shown and nothing has been saved.
        contact("Nora Next", "nora at example", "+447700900002");
        host.tap("buttonOkDialogErrorMessage");
        assertNotNull(host.screen(), host.find("notification_step_username"));
        assertNull(follower("Nora Next"));
    }
}
