/*
 * Drives the V2 home-automation screens under Robolectric. setUp signs in, opens site Home and
 * waits until HAManager holds live devices. Each test taps through the screens and reads the
 * result from the gateway model SmartHomeApi keeps for site 101, or from the host's stored site
 * state. The helpers find a control inside a device row by climbing up from the row's name, read a
 * gateway device by uid, choose a spinner item by its text and open the new-preset screen. Two
 * tests run the poller's doTask through an anonymous subclass to fetch the gateway's changes on
 * demand.
 */
package com.fendavel.iriscomodulelib.smarthome.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.LocalStorageSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.utils.LocalStorage;
import com.homeguard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.cloud.SmartHomeApi;
import stub.host.AppHost;

/**
 * The Smart Home V2 jobs of the main screen's home-automation item, on site 101 whose gateway is V2: the model
 * loaded with the site, devices browsed and switched, the air conditioner, and presets run, created and deleted,
 * each checked on the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeV2Test {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        host.launch();
        host.signIn("owner@example.com", "Owner1234");
        host.pickSite("Home", "1234");
        // the model is handed to the screens once devices, groups, rules and their triggers are in
        waitFor(() -> haManager().getLiveDevices().getValue() != null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static HAManager haManager() {
        // Looked up on every call instead of being kept in a field.
        return RGSystem.getInstance().getHaManager();
    }

    /** Settles until the condition holds: the V2 model loads on its own background task. */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, each followed by a settle so that
        // main-thread work posted by the background task runs.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.settle();
        }
        // The condition is checked once more, and a failure carries the current screen's dump as
        // its message.
        assertTrue(host.screen(), condition.getAsBoolean());
    }

    /** The control of the device row that shows this name. */
    private View rowButton(String deviceName, int id) {
        // Starts at the view showing the name and climbs parents until one contains the wanted id,
        // the ancestor the row's name and its controls share.
        View row = host.find(deviceName);
        assertNotNull(host.screen(), row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    private RiscoProtoBuffer.Device gatewayDevice(int uid) throws Exception {
        // Reads the device from the gateway model for site 101, keyed by uid, so checks see what
        // reached the gateway and not the app's own copy.
        return SmartHomeApi.home(host.cloud, 101).devices.get(uid);
    }

    @Test
    public void siteLoadBringsDevicesGroupsAndPresetsWithTheirTriggers() {
        assertEquals(8, haManager().getDevices().size());
        // the two groups of the gateway and the default one of the devices in none
        assertEquals(3, haManager().getGroups().size());
        // Rule uid 1 is Good night, loaded with its event ids and, through its trigger, partition
        // 1.
        RiscoProtoBuffer.Rule goodNight = haManager().getRuleByUid(1);
        assertEquals("Good night", goodNight.getName());
        assertEquals(java.util.Arrays.asList(13, 14, 15), goodNight.getEventList());
        assertEquals(java.util.Collections.singletonList(1), HAManager.getRulePartitions(1));
    }

    @Test
    public void aDeviceChangedAtHomeShowsInTheOpenListOnTheNextPoll() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Ground floor");
        // the app's poller: its first round loads the tree, a later one fetches what changed since
        var poller = new com.fendavel.iriscomodulelib.smarthome.v2.services.async.OrchestratorAsyncTask(host.top()) {
            void poll() throws Exception {
                doTask();
            }
        };
        // This poll must run before the device changes, so the change comes after the state it
        // loaded.
        poller.poll();
        // the light is switched on at home: the gateway's device changes and gets a new stamp
        RiscoProtoBuffer.Device light = gatewayDevice(1);
        // Copies the light with stamp 99 and its first function's first property set to int 100 of
        // type 2, then stores it in place of uid 1.
        RiscoProtoBuffer.Device switchedOn = light.toBuilder().setLastUpdated(99).setFunction(0, light.getFunction(0).toBuilder()
                .setProperty(0, light.getFunction(0).getProperty(0).toBuilder().setValue(
                        RiscoProtoBuffer.PropertyValue.newBuilder().setType(2).setIntValue(100)))).build();
        SmartHomeApi.home(host.cloud, 101).devices.put(1, switchedOn);
        poller.poll();
        host.settle();
        // The new value is read through the app's SWITCH_BINARY reading of the first live device,
        // and the row's text must show On.
        assertEquals(100, com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils.getPropertyValueAsInt(haManager().getLiveDevices().getValue().getDevice(0), EFunctionName.SWITCH_BINARY, 1, 0));
        assertEquals("On", ((android.widget.TextView) rowButton("Hall light", R.id.sh2_device_description_text)).getText().toString());
    }

    @Test
    public void tappingALightTwiceSwitchesItOnThenOffOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Ground floor");
        rowButton("Hall light", R.id.sh2_primary_button).performClick();
        host.settle();
        // The first tap stores 100 on the gateway and the second one 0.
        assertEquals(100, gatewayDevice(1).getFunction(0).getProperty(0).getValue().getIntValue());
        assertNotNull(host.screen(), host.find("On"));
        // the second tap starts from the state the first one left
        rowButton("Hall light", R.id.sh2_primary_button).performClick();
        host.settle();
        assertEquals(0, gatewayDevice(1).getFunction(0).getProperty(0).getValue().getIntValue());
    }

    @Test
    public void dimmerLevelDraggedInItsGroupReachesTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Ground floor");
        android.widget.SeekBar bar = (android.widget.SeekBar) rowButton("Lounge dimmer", R.id.sh2_multilevel_seekbar);
        android.widget.SeekBar.OnSeekBarChangeListener drag = org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop are called around setProgress to play a whole drag, since setProgress on
        // its own tracks no touch.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(65);
        drag.onStopTrackingTouch(bar);
        host.settle();
        // Slider progress 65 reaches the gateway as level 65, unchanged.
        assertEquals(65, gatewayDevice(2).getFunction(0).getProperty(0).getValue().getIntValue());
    }

    @Test
    public void closedShutterTappedOpensFullyOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Other devices");
        rowButton("Bedroom shutter", R.id.sh2_primary_button).performClick();
        host.settle();
        // A closed shutter tapped goes to level 100, fully open.
        assertEquals(100, gatewayDevice(3).getFunction(0).getProperty(0).getValue().getIntValue());
    }

    @Test
    public void unlockedDoorTappedOutsideIsLockedOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Outside");
        rowButton("Front door lock", R.id.sh2_primary_button).performClick();
        host.settle();
        // The lock's property holds text, not a number: DOOR_SECURED after the tap.
        assertEquals("DOOR_SECURED", gatewayDevice(4).getFunction(0).getProperty(0).getValue().getStringValue());
    }

    @Test
    public void closedGarageDoorTappedIsOpenedOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Outside");
        rowButton("Garage door", R.id.sh2_primary_button).performClick();
        host.settle();
        assertEquals("OPEN", gatewayDevice(5).getFunction(0).getProperty(0).getValue().getStringValue());
    }

    @Test
    public void airConditionerModeThenSetPointChosenOnItsScreenReachTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Ground floor");
        rowButton("Living room AC", R.id.sh2_primary_button).performClick();
        host.settle();
        host.tap("buttonAcMode");
        host.tap("Heating");
        RiscoProtoBuffer.Device ac = gatewayDevice(6);
        assertEquals("THERMOSTAT_MODE_SET", ac.getFunction(0).getName());
        // Function 0 of the air conditioner carries the mode and function 2 the set point.
        assertEquals("HEAT", ac.getFunction(0).getProperty(0).getValue().getStringValue());
        // the heating set point, lowered after the mode change
        host.tap("buttonAcThermometer");
        host.tap("buttonDecrease");
        // One tap of Decrease must store exactly 20.5, checked with no tolerance.
        assertEquals(20.5f, gatewayDevice(6).getFunction(2).getProperty(0).getValue().getFloatValue(), 0);
    }

    @Test
    public void airConditionerSwitchedToAutoResendsItsHeatingSetPointInFahrenheit() throws Exception {
        // the last set point was chosen for heating, in Fahrenheit
        new LocalStorageSetPoint(6, LocalStorage.getLocalStorage()).currentMode(EMode.HEAT)
                .currentTemperature(EMode.HEAT, 70f).currentTemperatureUnit(EMode.HEAT, ETemperatureUnit.FAHRENHEIT);
        // The stored set point is written before the screens open, so the air conditioner's screen
        // starts from it.
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Ground floor");
        rowButton("Living room AC", R.id.sh2_primary_button).performClick();
        host.settle();
        host.tap("buttonAcMode");
        host.tap("Auto");
        RiscoProtoBuffer.Function setPoint = gatewayDevice(6).getFunction(2);
        // Auto resends the stored heating set point of 70 unchanged, with its unit in property 3,
        // rather than a converted value.
        assertEquals(70f, setPoint.getProperty(0).getValue().getFloatValue(), 0);
        assertEquals("FAHRENHEIT", setPoint.getProperty(3).getValue().getStringValue());
    }

    /** Chooses the item that shows this text in the spinner, as picking it from its list does. */
    private void choose(String spinner, String item) {
        android.widget.Spinner view = (android.widget.Spinner) host.find(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            // Builds each adapter row to read its text, since a Spinner holds only the selected
            // view; rows that are not TextViews are skipped.
            View row = view.getAdapter().getView(i, null, view);
            if (row instanceof android.widget.TextView && item.equals(((android.widget.TextView) row).getText().toString())) {
                // Selecting by position and then settling lets the spinner's listener run as a
                // pick from its list would.
                view.setSelection(i);
                host.settle();
                return;
            }
        }
        // An item that is missing fails with both the item and the spinner named in the message.
        throw new AssertionError(item + " not in " + spinner);
    }

    @Test
    public void runningAPresetAppliesItsActionsOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Presets");
        // Taps the first Run found on the list, whose preset must leave device 4 secured.
        host.tap("Run");
        assertEquals("DOOR_SECURED", gatewayDevice(4).getFunction(0).getProperty(0).getValue().getStringValue());
    }

    /** Home automation, Presets, New preset: the preset screen opens. */
    private void openNewPreset() {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Presets");
        // New preset is an options-menu item, reached by its text.
        host.menu(host.top().getString(R.string.new_preset));
    }

    @Test
    public void presetCreatedWithAnActionIsStoredWithItsTrigger() throws Exception {
        openNewPreset();
        host.type("editTextRuleName", "Morning");
        host.tap("textViewAddDevice");
        choose("shv2_group_spinner", "Ground floor");
        choose("shv2_device_spinner", "Hall light");
        host.tap("shv2_switchOnOff");
        host.menu(host.top().getString(R.string.ha_save));
        host.menu(host.top().getString(R.string.ha_save));

        // The new preset is stored at uid 2, next to Good night at uid 1.
        RiscoProtoBuffer.Rule morning = SmartHomeApi.home(host.cloud, 101).rules.get(2);
        assertEquals("Morning", morning.getName());
        assertEquals(1, morning.getAction(0).getDeviceUid());
        assertEquals(100, morning.getAction(0).getValues(0).getValue().getIntValue());
        // a manual preset for all partitions
        assertEquals("{\"ruleId\":2,\"type\":1,\"partitions\":[1,2]}",
                host.cloud.state().site(101).optJSONArray("ruleTriggers").optJSONObject(1).toString());
        // back on the presets list, which shows the new one
        assertNotNull(host.screen(), host.find("Morning"));
        // Good night is still listed, so saving added a preset rather than replacing one.
        assertNotNull(host.screen(), host.find("Good night"));
    }

    @Test
    public void actionScreenIsBuiltAgainWhenTheScreenRotates() throws Exception {
        openNewPreset();
        host.tap("textViewAddDevice");
        // recreate plays a rotation, and the action screen must rebuild its spinners for the
        // choices below to work.
        host.top().recreate();
        host.settle();
        choose("shv2_group_spinner", "Ground floor");
        choose("shv2_device_spinner", "Hall light");
        assertNotNull(host.screen(), host.find("shv2_switchOnOff"));
    }

    @Test
    public void heatingChosenForAnAirConditionerWithoutSetPointIsStoredAsPresetAction() throws Exception {
        // the air conditioner offers modes but no set point; the app's poller loads it so
        SmartHomeApi.home(host.cloud, 101).devices.put(6, gatewayDevice(6).toBuilder().removeFunction(2).build());
        // A fresh poller runs once so that the app reloads the air conditioner without its set
        // point before the preset screen opens.
        new com.fendavel.iriscomodulelib.smarthome.v2.services.async.OrchestratorAsyncTask(host.top()) {
            void poll() throws Exception {
                doTask();
            }
        }.poll();
        openNewPreset();
        host.type("editTextRuleName", "Warm");
        host.tap("textViewAddDevice");
        choose("shv2_group_spinner", "Ground floor");
        choose("shv2_device_spinner", "Living room AC");
        host.tap("buttonAcMode");
        host.tap("Heating");
        host.menu(host.top().getString(R.string.ha_save));
        host.menu(host.top().getString(R.string.ha_save));

        // Without a set point, the stored action is the mode change itself.
        RiscoProtoBuffer.ActionAddress mode = SmartHomeApi.home(host.cloud, 101).rules.get(2).getAction(0);
        assertEquals("THERMOSTAT_MODE_SET", mode.getFunctionName());
        assertEquals("HEAT", mode.getValues(0).getValue().getStringValue());
    }

    @Test
    public void presetRenamedAndDeletedOnTheGateway() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Presets");
        host.tap("Good night");
        host.tap("textViewEdit");
        host.type("editTextRuleName", "Night");
        host.menu(host.top().getString(R.string.ha_save));
        // Saving writes the new name to rule 1 on the gateway straight away.
        assertEquals("Night", SmartHomeApi.home(host.cloud, 101).rules.get(1).getName());

        // back on the list, the renamed preset still open
        host.tap("textViewEdit");
        host.menu(host.top().getString(R.string.ha_delete));
        host.tap("alertPositiveButton");
        // Both the gateway and the app's model must end with no rules.
        assertTrue(SmartHomeApi.home(host.cloud, 101).rules.isEmpty());
        assertTrue(haManager().getRules().isEmpty());
    }

    /** Through the version 2 preset and schedule screens (RuleFragmentV2, RuleScheduleFragmentV2). */
    @Test
    public void presetGivenAScheduleAndAnotherEventIsStoredWithItsTrigger() throws Exception {
        host.menu(host.top().getString(R.string.home_automation));
        host.tap("Presets");
        host.tap("Good night");
        host.tap("textViewEdit");
        host.tap("linearLayoutSchedule");
        host.tap("checkBoxMon");
        host.menu(host.top().getString(R.string.ha_save));
        // the event it runs on: disarming instead of arming
        host.tap("linearLayoutEvent");
        // The Disarm row is found by its text and its checkbox is clicked.
        rowButton(host.top().getString(R.string.disarm), R.id.checkBoxIsTriggered).performClick();
        host.tap("buttonDone");
        host.menu(host.top().getString(R.string.ha_save));

        RiscoProtoBuffer.Rule goodNight = SmartHomeApi.home(host.cloud, 101).rules.get(1);
        // Monday alone is stored as day 1.
        assertEquals(java.util.Collections.singletonList(1), goodNight.getSchedule(0).getDayOfWeekList());
        org.json.JSONObject trigger = host.cloud.state().site(101).optJSONArray("ruleTriggers").optJSONObject(0);
        // manual, scheduled and on events
        assertEquals(7, trigger.optInt("type"));
        // The event ids are compared as JSON text, so their order counts as well.
        assertEquals("[16,109,110]", trigger.optJSONArray("cpEventIds").toString());
    }
}
