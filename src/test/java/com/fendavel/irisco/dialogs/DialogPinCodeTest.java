package com.fendavel.irisco.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.AppHost;

/**
 * The site PIN asked before an operation on site Home (PIN 1234), against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogPinCodeTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        RGSystem.getInstance().resetPINCodeEnterTime();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Partitions are numbered from 1 while the JSON array counts from 0, so partition(2) reads
     * element 1 of site 101's panel.
     */
    private JSONObject partition(int id) throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("partitions").getJSONObject(id - 1);
    }

    /**
     * Types the PIN and presses the dialog's positive button; the dialog must already be open.
     */
    private void enter(String pin) {
        host.type("editTextDialogPinCode", pin);
        host.tap("buttonPositiveDialogPinCode");
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneArms() throws Exception {
        host.tap("imageArmed");
        enter("0000");
        // A wrong PIN puts the wrong_pin text as the error of the error view and leaves armedState
        // at 1; the right PIN then moves it to 3.
        assertEquals(host.top().getString(com.fendavel.irisco.R.string.wrong_pin),
                String.valueOf(((TextView) host.find("textViewErrorDialogPinCode")).getError()));
        assertEquals(1, partition(2).getInt("armedState"));
        enter("1234");
        assertEquals(3, partition(2).getInt("armedState"));
    }

    @Test
    public void leavingTheAppAfterAWrongPinLeavesThePartitionArmable() throws Exception {
        host.tap("imageArmed");
        enter("0000");
        // the user goes to the phone's settings and back: the app is paused meanwhile
        host.wifi("HomeNet");
        // After coming back, the arm tap must open the dialog again and accept the right PIN, so
        // the earlier wrong try left nothing blocking.
        host.tap("imageArmed");
        enter("1234");
        assertEquals(3, partition(2).getInt("armedState"));
    }

    @Test
    public void tenWrongPinsLockTheSite() throws Exception {
        host.tap("imageArmed");
        // Ten wrong tries in a row replace the PIN field with the site-locked message, and no arm
        // command reaches the panel.
        for (int i = 0; i < 10; i++) {
            enter("0000");
        }
        assertNull(host.find("editTextDialogPinCode"));
        assertNotNull(host.screen(), host.find("textViewMessageDialogSiteLocked"));
        assertEquals(1, partition(2).getInt("armedState"));
    }

    @Test
    public void theSiteStaysLockedWhenTheScreenIsTurned() throws Exception {
        host.tap("imageArmed");
        for (int i = 0; i < 10; i++) {
            enter("0000");
        }
        // recreate() rebuilds the activity as a screen turn would; the lock message must come back
        // with it.
        host.top().recreate();
        host.settle();
        assertNotNull(host.screen(), host.find("textViewMessageDialogSiteLocked"));
    }
}
