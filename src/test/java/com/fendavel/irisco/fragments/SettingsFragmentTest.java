package com.fendavel.irisco.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudAccounts;
import stub.host.AppHost;
import stub.security.FingerprintStub;

/**
 * The settings of site Home (PIN 1234), from the drawer, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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

    private JSONObject partition(int id) throws Exception {
        return host.cloud.state().site(101).getJSONObject("panel").getJSONArray("partitions").getJSONObject(id - 1);
    }

    private void open() {
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        // The drawer item is looked up by its string resource, so it follows the app's language.
        host.menu(host.top().getString(R.string.nav_drawer_items_6));
    }

    /** Types into a field and presses the keyboard's Done key, which is when the row keeps it. */
    private void typeAndDone(String field, String text) {
        host.type(field, text);
        ((EditText) host.find(field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The editor action is fired directly on the EditText instead of sending a key event.
        // settle then lets the row store the value.
        host.settle();
    }

    /** Turns fingerprint unlock on: the toggle, then the site PIN checked by the server. */
    private void turnFingerprintOn(String pin) {
        host.tap("switchCompatBiometricsRecognition");
        host.type("editTextBiometricsSetup", pin);
        host.tap("buttonPositiveBiometricsSetup");
    }

    private ToggleButton fingerprintToggle() {
        return (ToggleButton) host.find("switchCompatBiometricsRecognition");
    }

    @Test
    public void theInstallerRowNamesTheSitesCompany() {
        open();
        assertEquals("Acme Alarms", ((TextView) host.find("tv_company")).getText().toString());
    }

    @Test
    public void theMonitoringStationReportingModeIsSetToNever() throws Exception {
        open();
        host.tap("linearLayoutMS");
        host.tap("Never");
        // Choosing Never must set onDemand.type to 0 on the site's first assigned monitoring
        // station.
        assertEquals(0, host.cloud.state().site(101).getJSONArray("assignedMS").getJSONObject(0).getJSONObject("onDemand").getInt("type"));
        assertEquals("Never", ((TextView) host.find("textViewMSReportingType")).getText().toString());
    }

    @Test
    public void aNewNotificationSoundIsRegisteredWithTheServer() throws Exception {
        // A push token is made before sign-in, so the account has a push registration that the
        // sound change can update.
        host.newToken("host-token-1");
        open();
        host.tap("linearLayoutNotificationSound");
        host.tap("Beep");
        host.tap("buttonDoneAlertDialogNotificationSound");
        assertEquals("Beep", ((TextView) host.find("textViewNotificationSoundLabelSettings")).getText().toString());
        JSONObject registration = CloudAccounts.account(host.cloud, "owner@example.com").getJSONArray("pushRegistrations").getJSONObject(0);
        // The registration stores the sound as the raw resource id written as a string.
        assertEquals(String.valueOf(R.raw.beep), registration.getString("notificationSound"));
    }

    @Test
    public void theEmergencyNumberIsKeptAndThePanicDelayCappedAtFiveMinutes() {
        open();
        typeAndDone("policeNumber", "999");
        // The typed value 400 is over the cap, so the app keeps 300 and writes 300 back into the
        // field.
        typeAndDone("editTextPanicDelay", "400");
        assertEquals("999", RGSystem.getInstance().getPoliceNumer());
        assertEquals(300, RGSystem.getInstance().getPanicDelay());
        assertEquals("300", ((EditText) host.find("editTextPanicDelay")).getText().toString());
    }

    @Test
    public void fingerprintUnlockIsTurnedOnWithTheSitePinThenUnlocksAnArm() throws Exception {
        open();
        turnFingerprintOn("1234");
        assertTrue(fingerprintToggle().isChecked());
        host.menu(host.top().getString(R.string.nav_drawer_items));
        RGSystem.getInstance().resetPINCodeEnterTime();
        host.tap("imageArmed");
        assertNotNull(host.screen(), host.find("buttonPositiveDialogPinCodeBiometrics"));
        // A failed touch must leave partition 2 at armedState 1, and only the matching touch arms
        // it to 3.
        FingerprintStub.touch(RuntimeEnvironment.getApplication(), false);
        host.settle();
        assertEquals(1, partition(2).getInt("armedState"));
        FingerprintStub.touch(RuntimeEnvironment.getApplication(), true);
        host.settle();
        assertEquals(3, partition(2).getInt("armedState"));
    }

    @Test
    public void aWrongPinDoesNotTurnFingerprintUnlockOn() throws Exception {
        open();
        turnFingerprintOn("9999");
        // With the wrong PIN the setup dialog stays open, and leaving it by its back button must
        // leave the toggle off.
        assertNotNull(host.screen(), host.find("editTextBiometricsSetup"));
        host.tap("imageButtonBackBiometricsSetup");
        assertFalse(fingerprintToggle().isChecked());
    }

    @Test
    public void turningFingerprintUnlockOffAsksForThePin() throws Exception {
        open();
        turnFingerprintOn("1234");
        // Turning the toggle off asks for the site PIN first. Afterwards an arm asks for the plain
        // PIN dialog again.
        host.tap("switchCompatBiometricsRecognition");
        host.type("editTextDialogPinCode", "1234");
        host.tap("buttonPositiveDialogPinCode");
        assertFalse(fingerprintToggle().isChecked());
        host.menu(host.top().getString(R.string.nav_drawer_items));
        RGSystem.getInstance().resetPINCodeEnterTime();
        host.tap("imageArmed");
        assertNotNull(host.screen(), host.find("editTextDialogPinCode"));
    }

    @Test
    public void logOutFromTheSettings() {
        open();
        host.tap("logoutButton");
        // Logging out needs confirmation in a two-button dialog before the login screen shows.
        host.tap("buttonPositiveDialogTwoButtons");
        assertTrue(host.screen(), host.top() instanceof LoginActivity);
    }
}
