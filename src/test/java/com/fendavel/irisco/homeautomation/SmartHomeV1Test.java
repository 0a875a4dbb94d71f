package com.fendavel.irisco.homeautomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.HABasicDeviceInputValueDialog;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.cloud.SmartHomeApi;
import stub.host.AppHost;

/**
 * The Smart Home V1 jobs, on site 101 with its gateway answering as version 1: the model loaded with the site,
 * a lamp switched from its group, the thermostat's set point, and presets run and created, each checked on the
 * gateway stand-in. A tall screen shows every device of a group at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SmartHomeV1Test {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.cloud.state().site(101).getJSONObject("smartHome").put("version", "1.0");
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        host.menu(host.top().getString(R.string.home_automation));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static HAManager haManager() {
        return RGSystem.getInstance().getHaManager();
    }

    private RiscoProtoBuffer.Device gatewayDevice(int uid) throws Exception {
        return SmartHomeApi.home(host.cloud, 101).devices.get(uid);
    }

    /** The view of this id in the row that shows the device's name. */
    private View inRow(String deviceName, int id) {
        View row = host.find(deviceName);
        assertNotNull(host.screen(), row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** Chooses the item that shows this text in the spinner, as picking it from its list does. */
    private void choose(String spinner, String item) {
        Spinner view = (Spinner) host.find(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            if (row instanceof TextView && item.equals(((TextView) row).getText().toString())) {
                view.setSelection(i);
                host.settle();
                return;
            }
        }
        throw new AssertionError(item + " not in " + spinner);
    }

    @Test
    public void siteLoadBringsDevicesGroupsAndPresetsWithTheirTriggers() {
        assertEquals(8, haManager().getDevices().size());
        assertEquals(3, haManager().getGroups().size());
        assertEquals(java.util.Arrays.asList(13, 14, 15), haManager().getRuleByUid(1).getEventList());
        assertNotNull(host.screen(), host.find("Other devices"));
    }

    @Test
    public void aDeviceChangedAtHomeShowsInTheOpenListOnTheNextPoll() throws Exception {
        host.tap("Ground floor");
        // the light is switched on at home
        RiscoProtoBuffer.Device light = gatewayDevice(1);
        SmartHomeApi.home(host.cloud, 101).devices.put(1, light.toBuilder().setFunction(0, light.getFunction(0).toBuilder()
                .setProperty(0, light.getFunction(0).getProperty(0).toBuilder().setValueFloat(255))).build());
        // one round of the site's poller (every 15 s), which refreshes the devices while their list is open
        ((com.fendavel.iriscomodulelib.SystemRefreshManager) RGSystem.getInstance().getSystemRefreshManager()).conditionalRefreshSystem(host.top());
        // the poller hands the device fetch on to itself: settle until the list shows it
        TextView state = (TextView) inRow("Hall light", R.id.textViewDescription);
        for (int i = 0; i < 100 && !"On".equals(state.getText().toString()); i++) {
            Thread.sleep(50);
            host.settle();
            state = (TextView) inRow("Hall light", R.id.textViewDescription);
        }
        assertEquals("On", state.getText().toString());
    }

    @Test
    public void lampTappedInItsGroupIsSwitchedOnTheGateway() throws Exception {
        host.tap("Ground floor");
        inRow("Hall light", R.id.buttonViewLamp).performClick();
        host.settle();
        assertEquals(255f, gatewayDevice(1).getFunction(0).getProperty(0).getValueFloat(), 0f);
        assertEquals("On", ((TextView) inRow("Hall light", R.id.textViewDescription)).getText().toString());
    }

    @Test
    public void dimmerLevelDraggedInItsGroupReachesTheGateway() throws Exception {
        host.tap("Ground floor");
        android.widget.SeekBar bar = (android.widget.SeekBar) inRow("Lounge dimmer", R.id.seekBarStrength);
        android.widget.SeekBar.OnSeekBarChangeListener drag = org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(65);
        drag.onStopTrackingTouch(bar);
        // the level is sent a second after the finger lifts
        host.idle(1000);
        assertEquals(65f, gatewayDevice(2).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void closedShutterTappedOpensFullyOnTheGateway() throws Exception {
        host.tap("Other devices");
        inRow("Bedroom shutter", R.id.buttonViewLamp).performClick();
        host.settle();
        assertEquals(99f, gatewayDevice(3).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void lockedDoorTappedOutsideIsUnlockedOnTheGateway() throws Exception {
        host.tap("Outside");
        inRow("Front door lock", R.id.buttonViewLamp).performClick();
        host.settle();
        assertEquals(0f, gatewayDevice(4).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void closedGarageDoorTappedIsOpenedOnTheGateway() throws Exception {
        host.tap("Outside");
        inRow("Garage door", R.id.buttonViewLamp).performClick();
        host.settle();
        assertEquals(255f, gatewayDevice(5).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void thermostatSetPointDraggedOnItsArcReachesTheGateway() throws Exception {
        host.tap("Ground floor");
        host.tap("Set");
        View arc = host.find("seekArcThermostat");
        // the top of the arc is half way: 5..30 degrees gives 18 there
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, arc.getWidth() / 2f, 12f, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, arc.getWidth() / 2f, 12f, 0));
        host.settle();
        assertEquals("18°C", ((TextView) host.find("textViewTemperature")).getText().toString());
        assertEquals(18f, gatewayDevice(6).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void runningAPresetAppliesItsActionsOnTheGateway() throws Exception {
        host.tap("Presets");
        host.tap("Run");
        assertEquals(255f, gatewayDevice(4).getFunction(0).getProperty(0).getValueFloat(), 0f);
    }

    @Test
    public void presetCreatedWithAnActionIsStoredWithItsTrigger() throws Exception {
        host.tap("Presets");
        host.menu(host.top().getString(R.string.new_preset));
        host.type("editTextRuleName", "Morning");
        host.tap("textViewAddDevice");
        choose("spinnerGroups", "Ground floor");
        choose("spinnerDevices", "Hall light");
        host.tap("switchOnOff");
        host.menu(host.top().getString(R.string.ha_save));
        host.menu(host.top().getString(R.string.ha_save));

        RiscoProtoBuffer.Rule morning = SmartHomeApi.home(host.cloud, 101).rules.get(2);
        assertEquals("Morning", morning.getName());
        assertEquals(1, morning.getAction(0).getDeviceUid());
        assertEquals("{\"ruleId\":2,\"type\":1,\"partitions\":[1,2]}",
                host.cloud.state().site(101).optJSONArray("ruleTriggers").optJSONObject(1).toString());
        assertNotNull(host.screen(), host.find("Morning"));
    }

    /** Through the version 1 preset and schedule screens (RuleFragment, RuleScheduleFragment). */
    @Test
    public void presetGivenAScheduleAndAnotherEventIsStoredWithItsTrigger() throws Exception {
        host.tap("Presets");
        host.tap("Good night");
        host.tap("textViewEdit");
        host.tap("linearLayoutSchedule");
        host.tap("checkBoxMon");
        host.menu(host.top().getString(R.string.ha_save));
        // the event it runs on: disarming instead of arming
        host.tap("linearLayoutEvent");
        inRow(host.top().getString(R.string.disarm), R.id.checkBoxIsTriggered).performClick();
        host.tap("buttonDone");
        host.menu(host.top().getString(R.string.ha_save));

        RiscoProtoBuffer.Rule goodNight = SmartHomeApi.home(host.cloud, 101).rules.get(1);
        assertEquals(java.util.Collections.singletonList(1), goodNight.getSchedule(0).getDayOfWeekList());
        org.json.JSONObject trigger = host.cloud.state().site(101).optJSONArray("ruleTriggers").optJSONObject(0);
        // manual, scheduled and on events
        assertEquals(7, trigger.optInt("type"));
        assertEquals("[16,109,110]", trigger.optJSONArray("cpEventIds").toString());
    }

    /** A new preset whose manual run is turned off keeps it off across its schedule and device screens. */
    @Test
    public void newPresetWithoutManualRunIsStoredAsScheduledOnly() throws Exception {
        host.tap("Presets");
        host.menu(host.top().getString(R.string.new_preset));
        host.type("editTextRuleName", "Morning");
        host.tap("checkBoxManualTrigger");
        host.tap("linearLayoutSchedule");
        host.tap("checkBoxMon");
        host.menu(host.top().getString(R.string.ha_save));
        host.tap("textViewAddDevice");
        choose("spinnerGroups", "Ground floor");
        choose("spinnerDevices", "Hall light");
        host.menu(host.top().getString(R.string.ha_save));
        host.menu(host.top().getString(R.string.ha_save));

        assertFalse(SmartHomeApi.home(host.cloud, 101).rules.get(2).getIsManually());
        // scheduled only
        assertEquals(2, host.cloud.state().site(101).optJSONArray("ruleTriggers").optJSONObject(1).optInt("type"));
    }

    @Test
    public void presetDeletedOnTheGateway() throws Exception {
        host.tap("Presets");
        host.tap("Good night");
        host.tap("textViewEdit");
        host.menu(host.top().getString(R.string.ha_delete));
        host.tap("alertPositiveButton");
        assertEquals(0, SmartHomeApi.home(host.cloud, 101).rules.size());
        assertEquals(0, haManager().getRules().size());
    }

    /**
     * The value dialog turned with the screen (no screen here shows it, so it is shown directly): with its listener set
     * again, as whoever shows it does, confirming the value it was opened with is still no change.
     */
    @Test
    public void valueDialogKeepsItsCurrentValueWhenTheScreenTurns() {
        new HABasicDeviceInputValueDialog("40").show(((FragmentActivity) host.top()).getSupportFragmentManager(), HABasicDeviceInputValueDialog.TAG);
        host.settle();
        host.top().recreate();
        host.settle();
        List<Integer> told = new ArrayList<>();
        ((HABasicDeviceInputValueDialog) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(HABasicDeviceInputValueDialog.TAG)).setListener(told::add);
        host.tap("buttonPositiveDialogOtherDevice");
        assertEquals(List.of(), told);
    }
}
