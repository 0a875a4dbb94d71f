/*
 * Lets the user pick a group, then a device in it, and set the state a rule action should apply to
 * that device. The controls are an on/off switch, a multilevel bar and a thermostat control, and
 * each appears only when the device's functions allow it. onCreateView groups and sorts the
 * trigger devices and fills the group spinner. Choosing a group fills the device spinner. Choosing
 * a device records it in newDevice, shows the matching controls preloaded from the device's
 * current values and, in edit mode, overlays the saved addresses. Save turns the control states
 * into ActionAddress messages through the static build overloads and hands them to a listener.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.ui.rules;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.homeguard.R;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.EFunctionName;
import com.fendavel.iriscomodulelib.smarthome.v2.components.climate.RiscoClimateControl;
import com.fendavel.iriscomodulelib.smarthome.v2.components.multilevel.RiscoMultilevel;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.adapters.DeviceArrayAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.rules.adapters.GroupArrayAdapter;
import com.fendavel.iriscomodulelib.smarthome.v2.ui.thermostat.dto.impl.FunctionSetPoint;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EFanMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.EMode;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ETemperatureUnit;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Temperature;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.streams.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionAddressFragment extends Fragment {
	private static final String TAG = ActionAddressFragment.class.getSimpleName();


	/**
	 * Argument key for the device uids passed to Utils.groupCurrentDevices;
	 * Bundle.getIntegerArrayList yields null when the key is absent.
	 */
	public final static String DEVICES_UID_LIST = "DEVICES_UID_LIST";
	/**
	 * Argument key read with a default of true, so edit mode happens only when the caller sets it
	 * to false explicitly.
	 */
	public final static String IS_NEW_DEVICE = "isNewDevice";
	/**
	 * Argument key for the saved ActionAddress list; it must be present when IS_NEW_DEVICE is
	 * false, otherwise onCreateView throws.
	 */
	public final static String ACTIONS = "ACTIONS";

	/**
	 * Receives the list built from the controls on each successful save; the list can be empty
	 * when the device offers nothing to build.
	 */
	public interface OnActionAddressChangedListenerV3 {
		void onActionAddressChanged(List<RiscoProtoBuffer.ActionAddress> changedActionAddress);
	}


	/**
	 * When this listener is given, saveChanges uses it instead of looking a fragment up by tag.
	 */
	public ActionAddressFragment(@NonNull final OnActionAddressChangedListenerV3 listener) {
		this.addressChangedListener = listener;
	}

	/**
	 * Used when the system builds the fragment again (rotation, process restore). Save then hands
	 * the addresses to the preset screen found under its tag.
	 */
	public ActionAddressFragment() {
		this.addressChangedListener = null;
	}

	/**
	 * Used only when a device also has thermostat or multilevel support; a device whose sole
	 * on/off function is BASIC then gets no switch.
	 */
	public static final Collection<EFunctionName> ON_OFF_FUNCTIONS_NO_BASIC =
	        Arrays.asList(EFunctionName.BARRIER_OPERATOR, EFunctionName.DOOR_LOCK, EFunctionName.SWITCH_BINARY);

	/**
	 * showSwitch walks this list in order and takes the first function the device has, so a device
	 * with both DOOR_LOCK and SWITCH_BINARY is read as a door lock.
	 */
	public static final Collection<EFunctionName> ON_OFF_FUNCTIONS =
			Arrays.asList(EFunctionName.BARRIER_OPERATOR, EFunctionName.DOOR_LOCK,
					EFunctionName.SWITCH_BINARY, EFunctionName.BASIC);

	private static final Collection<EFunctionName> THERMOSTAT_FUNCTIONS =
	        Arrays.asList(EFunctionName.THERMOSTAT_SETPOINT, EFunctionName.THERMOSTAT_MODE, EFunctionName.THERMOSTAT_FAN_MODE);

	private static final Collection<EFunctionName> MULTILEVEL_FUNCTIONS =
	        Arrays.asList(EFunctionName.SWITCH_MULTILEVEL, EFunctionName.ROLLER_SHUTTER);

	/**
	 * Writes three results into the AtomicBoolean holders, which serve here as mutable out
	 * parameters. Both the device spinner and the save path call it, so the controls shown match
	 * the addresses built.
	 */
	static void getActionAddressFunctionAvailable(@NonNull final RiscoProtoBuffer.Device device,
	                                                  @NonNull final AtomicBoolean onOffAvailable,
	                                                  @NonNull final AtomicBoolean multilevelAvailable,
	                                                  @NonNull final AtomicBoolean thermostatAvailable) {
		final Collection<EFunctionName> functions = Utils.getFunctions(device);

		thermostatAvailable.set(Utils.contains(functions, THERMOSTAT_FUNCTIONS));
		multilevelAvailable.set(Utils.contains(functions, MULTILEVEL_FUNCTIONS));

		// A device with neither thermostat nor multilevel support gets the switch even if it has
		// no on/off function; build then only logs and adds nothing.
		if (!thermostatAvailable.get() && !multilevelAvailable.get()) {
			onOffAvailable.set(true);
		} else {
			onOffAvailable.set(Utils.contains(functions, ON_OFF_FUNCTIONS_NO_BASIC));
		}
	}



	/**
	 * Builds a single on/off address from the switch state, with the value in property uid 1.
	 * Example: SWITCH_BINARY checked gives int 100 and unchecked gives 0; BARRIER_OPERATOR checked
	 * gives "OPEN". When Utils.getfirst finds no function, nothing is added and an error is
	 * logged.
	 */
	static void build(@NonNull final RiscoProtoBuffer.Device device,
	                  @NonNull final Collection<EFunctionName> functions,
	                  final boolean isChecked,
	                  @NonNull final Collection<RiscoProtoBuffer.ActionAddress> actionAddresses) {
		final EFunctionName functionName = Utils.getfirst(ON_OFF_FUNCTIONS, functions);
		if (functionName != null) {
			final RiscoProtoBuffer.ActionAddress.Builder builder = RiscoProtoBuffer.ActionAddress.newBuilder()
					.setDeviceUid(device.getUid()).setFunctionName(functionName.getSetter());

			switch (functionName) {
				case BARRIER_OPERATOR: {
					actionAddresses.add(builder.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
							.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
									.setType(5)
									.setStringValue(isChecked ? "OPEN" : "CLOSED")
									.build()).build()).build());
					break;
				}

				case DOOR_LOCK: {
					actionAddresses.add(builder.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
							.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
									.setType(5)
									.setStringValue(isChecked ? "DOOR_UNSECURED" : "DOOR_SECURED")
									.build()).build()).build());
					break;
				}

				// BASIC and SWITCH_BINARY share the int encoding; showSwitch and setupAddresses
				// read it back as on when non-zero or positive, so 100 round-trips as checked.
				case BASIC:
				case SWITCH_BINARY: {
					actionAddresses.add(builder.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
							.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
									.setType(2)
									.setIntValue(isChecked ? 100 : 0)
									.build()).build()).build());
					break;
				}
			}
		} else {
			LogDebug.e(TAG, String.format("No functions on/off found, it must be a mistake, device %s should have onr of the following: %s",
											device.getName(), ON_OFF_FUNCTIONS));
		}
	}

	/**
	 * Builds a single multilevel address whose property uid 1 holds the level unchanged. Example:
	 * the bar at 40 gives int value 40. If no multilevel function is found, it only logs.
	 */
	static void build(@NonNull final RiscoProtoBuffer.Device device,
	                  @NonNull final Collection<EFunctionName> functions,
	                  final int level,
	                  @NonNull final Collection<RiscoProtoBuffer.ActionAddress> actionAddresses) {
		final EFunctionName functionName = Utils.getfirst(functions, MULTILEVEL_FUNCTIONS);
		if (functionName != null) {
			actionAddresses.add(RiscoProtoBuffer.ActionAddress.newBuilder()
							.setFunctionName(functionName.getSetter()).setDeviceUid(device.getUid())
							.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
									.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
											.setType(2)
											.setIntValue(level)
											.build()).build()).build());
		} else {
			LogDebug.e(TAG, String.format("No functions multilevel found, it must be a mistake, device %s should have onr of the following: %s",
											device.getName(), MULTILEVEL_FUNCTIONS));
		}
	}

	/**
	 * When isOn is false, it adds just one THERMOSTAT_MODE address set to OFF and ignores
	 * temperature, mode and fanMode. When isOn is true, it adds up to three addresses in the order
	 * mode, fan mode, setpoint, each only if its argument is non-null. So isOn with all three null
	 * adds nothing.
	 */
	static void build(@NonNull final RiscoProtoBuffer.Device device,
	                  final boolean isOn,
	                  @Nullable final Temperature temperature,
	                  @Nullable final EMode mode,
	                  @Nullable final EFanMode fanMode,
	                  @NonNull final Collection<RiscoProtoBuffer.ActionAddress> actionAddresses) {
		if (!isOn) {
			actionAddresses.add(RiscoProtoBuffer.ActionAddress.newBuilder()
					.setFunctionName(EFunctionName.THERMOSTAT_MODE.getSetter()).setDeviceUid(device.getUid())
					.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
							.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
									.setType(5)
									.setStringValue(EMode.OFF.name())
									.build()).build()).build());
		} else {

			if (mode != null) {
				actionAddresses.add(RiscoProtoBuffer.ActionAddress.newBuilder()
						.setFunctionName(EFunctionName.THERMOSTAT_MODE.getSetter()).setDeviceUid(device.getUid())
						.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
								.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
										.setType(5)
										.setStringValue(mode.name())
										.build()).build()).build());
			}

			if (fanMode != null) {
				actionAddresses.add(RiscoProtoBuffer.ActionAddress.newBuilder()
						.setFunctionName(EFunctionName.THERMOSTAT_FAN_MODE.getSetter()).setDeviceUid(device.getUid())
						.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(1)
								.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
										.setType(5)
										.setStringValue(fanMode.name())
										.build()).build()).build());
			}

			// The setpoint address carries three properties whose uids depend on the temperature's
			// mode. COOL uses 2, 23 set to "COOLING" and 33 for the unit; any other mode uses 1,
			// 23 set to "HEATING" and 50. Example: 72.0 in COOL and Fahrenheit gives float 72.0 at
			// uid 2, "COOLING" at 23 and "FAHRENHEIT" at 33.
			if (temperature != null) {
				actionAddresses.add(RiscoProtoBuffer.ActionAddress.newBuilder()
						.setFunctionName(EFunctionName.THERMOSTAT_SETPOINT.getSetter()).setDeviceUid(device.getUid())
						.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(temperature.getMode() == EMode.COOL ? 2 : 1)
								.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
										.setType(3)
										.setFloatValue(temperature.getTemperature())
										.build()).build())
						.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(23)
								.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
										.setType(5)
										.setStringValue(temperature.getMode() == EMode.COOL ? "COOLING" : "HEATING")
										.build()).build())
						.addValues(RiscoProtoBuffer.Property.newBuilder().setUid(temperature.getMode() == EMode.COOL ? 33 : 50)
								.setValue(RiscoProtoBuffer.PropertyValue.newBuilder()
										.setType(5)
										.setStringValue(
												temperature.getUnit() == ETemperatureUnit.FAHRENHEIT
														? "FAHRENHEIT"
														: "CELCIUS")
										.build()).build())
						.build());
			}
		}
    }

	/**
	 * Stays null for a new device; in edit mode it holds the saved list, which setupAddresses
	 * reapplies each time a device is selected.
	 */
	private ArrayList<RiscoProtoBuffer.ActionAddress> addresses;

	////// TRIGGER - ACTION SPINNERS /////
	private Spinner spinnerGroups;
	/**
	 * Gets a new adapter and listener each time a group is selected.
	 */
	private Spinner spinnerEndPoints;
	private Switch switchOnOff;
	private RiscoMultilevel multilevelBar;
	private RiscoClimateControl climateControl;

	/**
	 * Maps each group to its devices sorted by display name. It is built once in onCreateView and
	 * its keys become the group spinner's items.
	 */
	private Map<RiscoProtoBuffer.Group,List<RiscoProtoBuffer.Device>> groupsMap ;
	/**
	 * The device currently chosen in the device spinner; a group change resets it to null, so save
	 * refuses until a device is picked again.
	 */
	private RiscoProtoBuffer.Device newDevice;
	/**
	 * Null when the system rebuilt the fragment through the no-argument constructor; saveChanges
	 * then finds the listener by tag.
	 */
	private final OnActionAddressChangedListenerV3 addressChangedListener;

	//The Options Menu 	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Needed for onCreateOptionsMenu to be called, which is where the save item comes from.
	    setHasOptionsMenu(true);	    
	}

	/**
	 * Throws when arguments or activity are missing. When the HA manager has no devices or no
	 * rules, it returns the empty-list layout and leaves every view field unset, so no spinner
	 * listener is ever attached.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		if (bundle == null) throw new IllegalStateException("Bundle is null, check caller is sending the data!");
		final FragmentActivity activity = getActivity();
		if (activity == null) throw new IllegalStateException("Activity is null, check caller is attaching this to an activity!");

		final HAManager manager = RGSystem.getInstance().getHaManager();
		if (manager == null
		|| manager.getDevices() == null
		|| manager.getDevices().size() == 0
		|| manager.getRules() == null) {
			final View view = inflater.inflate(R.layout.empty_list_layout, container, false);
			final TextView emptyListMessage = view.findViewById(R.id.emptyListViewMessage);
			emptyListMessage.setText(R.string.empty_ha_list);
			return view;
		}
		final View view = inflater.inflate(R.layout.shv2_ha_add_change_scene_layout, container, false);

		//get the spinnerGroups for modifications
		spinnerGroups= view.findViewById(R.id.shv2_group_spinner);
		spinnerEndPoints= view.findViewById(R.id.shv2_device_spinner);

		multilevelBar = view.findViewById(R.id.riscoMultilevel);

		boolean isNewDevice = bundle.getBoolean(IS_NEW_DEVICE, true);
		final ArrayList<Integer> currentTriggerDevicesList = bundle.getIntegerArrayList(DEVICES_UID_LIST);

		switchOnOff = view.findViewById(R.id.shv2_switchOnOff);
		// The switch starts unchecked and all three controls start hidden; the show methods with
		// false only hide, so the null device is never read.
		switchOnOff.setChecked(false);

		climateControl = view.findViewById(R.id.climate_control);
		showThermostat(false, null);
		showSeekBarProgress(false, null);
		showSwitch(false, null);

		// Builds the group-to-devices map from the uids passed in the arguments.
		groupsMap = Utils.groupCurrentDevices(currentTriggerDevicesList);
		// Organize the devices by alphabetic order.
		for (List<RiscoProtoBuffer.Device> listOfDevices : groupsMap.values()) {
			// An empty name falls back to the product description and comparison ignores case.
			// Example: a device named "" with description "Dimmer" sorts before one named
			// "kitchen".
			Collections.sort(listOfDevices, (device1, device2) -> {
				final String name1 = device1.getName().equals("") ? device1.getProductDescription() : device1.getName();
				final String name2 = device2.getName().equals("") ? device2.getProductDescription() : device2.getName();
				return name1.toLowerCase().compareTo(name2.toLowerCase());
			});
		}

		// Once the adapter is set, the spinner's reported selection drives the device spinner and
		// the controls.
		setupSpinnerGroups(activity);

		// Edit mode requires the saved actions; they are later applied per device in
		// setupAddresses.
		if (!isNewDevice) {
			addresses = bundle.getParcelableArrayList(ACTIONS);
			if (addresses == null) {
				throw new IllegalStateException("The lsit of actions is null, you are in edit mode it forbidden!");
			}
		}
		return view;
	}

	/**
	 * If the HA manager or its device list is gone on return, the screen is left by popping every
	 * back stack entry, using a null name with POP_BACK_STACK_INCLUSIVE.
	 */
	@Override
	public void onResume() {
		super.onResume();

		final HAManager manager = RGSystem.getInstance().getHaManager();
		final FragmentActivity activity = getActivity();
		if (manager == null
		|| manager.getDevices() == null
		|| manager.getDevices().size() == 0 && activity != null) {
			activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.main_with_save_end_point, menu);
		    MenuItem saveButton = menu.findItem(R.id.menuItemSave);
		// Tints the save icon through the design controller.
		DesignController.getInstance(getActivity()).setActionBarMenuIconColor(saveButton, R.drawable.ha_green_check_icon);

		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Home is handled as a back press. Save pops this fragment only when saveChanges reports
		// success, so a missing device keeps the screen open.
		if (id == android.R.id.home) {
		    backButtonWasPressed();
		    return true;
		}
		else if (id == R.id.menuItemSave){
			final FragmentActivity activity = getActivity();			
			if(activity != null) {
				if (saveChanges(activity)){
					activity.getSupportFragmentManager().popBackStack();
				}
			}
		}			

		return false;
	}
	
	
	/**
	 * Hands the press to the activity's own back handling.
	 */
	private void backButtonWasPressed() {
		final FragmentActivity activity = getActivity();
		if (activity != null){
        	activity.onBackPressed();        	
        }
	}
	
	
	
	/**
     * setup the list of Groups in spinnerGroup.
     */
	private void setupSpinnerGroups(@NonNull final FragmentActivity activity){
		//setup spinnerGroup group
		RiscoProtoBuffer.Group[] groups = groupsMap.keySet().toArray(new RiscoProtoBuffer.Group[0]);
		// The spinner order follows the key iteration order of groupsMap, not a sort.
		GroupArrayAdapter spinnerAdapter = new GroupArrayAdapter(activity, R.layout.simple_spinner_item, groups);
		
		spinnerAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

		// A themed popup background is applied only under a non-default design controller, and
		// only when the drawable resolves.
		if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
            Drawable bg = DesignController
                    .getDrawableFromComplexColor("screenBackgroundColor");
            if (bg != null)
                spinnerGroups.setPopupBackgroundDrawable(bg);
        }
		
		spinnerGroups.setAdapter(spinnerAdapter);
		spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Changing group drops the chosen device and hides every control until a device is
				// selected from the new list.
				newDevice = null;
                showSeekBarProgress(false, null);
				showThermostat(false, null);
				showSwitch(false, null);

				RiscoProtoBuffer.Group jsonGroup = (RiscoProtoBuffer.Group) parent.getAdapter().getItem(pos);
				// A group missing from the map gets an empty list through
				// StreamUtils.computeIfAbsent, which leaves the device spinner empty.
				List<RiscoProtoBuffer.Device> devices = StreamUtils.getInstance().computeIfAbsent(groupsMap, jsonGroup, group -> new ArrayList<>());
				setupSpinnerDevices(activity, devices);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//Another interface callback
			}
		});
	}

	protected void setupSpinnerDevices(@NonNull final FragmentActivity activity, @NonNull final List<RiscoProtoBuffer.Device> devices) {
		// The array is built from the same list in the same order, so spinner positions index
		// straight into devices.
		RiscoProtoBuffer.Device[] devicesArray = devices.toArray(new RiscoProtoBuffer.Device[0]);
		DeviceArrayAdapter spinnerAdapter = new DeviceArrayAdapter(activity, R.layout.simple_spinner_item, devicesArray);

		spinnerAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

		if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
            Drawable bg = DesignController
                    .getDrawableFromComplexColor("screenBackgroundColor");
            if (bg != null)
                spinnerEndPoints.setPopupBackgroundDrawable(bg);
        }

		spinnerEndPoints.setAdapter(spinnerAdapter);
		spinnerEndPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				newDevice = devices.get(pos);

				final AtomicBoolean onOffAvailable = new AtomicBoolean(false);
				final AtomicBoolean multilevelAvailable = new AtomicBoolean(false);
				final AtomicBoolean thermostatAvailable = new AtomicBoolean(false);
				// The same availability test is used in build, so the controls shown here decide
				// exactly which addresses save produces.
				getActionAddressFunctionAvailable(newDevice, onOffAvailable, multilevelAvailable, thermostatAvailable);

				showThermostat(thermostatAvailable.get(), newDevice);
				showSwitch(onOffAvailable.get(), newDevice);
				showSeekBarProgress(multilevelAvailable.get(), newDevice);

				//////////////// ONLY FOR EDIT /////////////////////////////
				if (addresses != null) {
					setupAddresses(newDevice);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//Another interface callback
			}
		});
	}

	/**
	 * Shows or hides the climate control. For a device, each section (fan mode, mode, thermometer)
	 * is hidden when the device lacks its function. The thermometer's setpoint mode comes from the
	 * first selectable mode with a setpoint name. Failing that, it comes from the device's first
	 * supported setpoint mode, and otherwise it is COOL.
	 */
	private void showThermostat(final boolean visible, @Nullable final RiscoProtoBuffer.Device device) {
	    climateControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (device != null && visible) {
            climateControl.deviceName(device.getName());

            final RiscoProtoBuffer.Function functionFanModes = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE);
            climateControl.getFanMode().visibility(functionFanModes == null ? View.GONE : View.VISIBLE);
			if (functionFanModes != null) {
				climateControl.getFanMode().setEnums(Utils.getThermostatFanModes(device));
			}

            final RiscoProtoBuffer.Function functionMods = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE);
            climateControl.getMode().visibility(functionMods == null ? View.GONE : View.VISIBLE);
            boolean supportOnOff = false;
            List<EMode> modes = null;
            // The modes list is edited in place, so Utils.getThermostatModes must return a mutable
            // list.
            if (functionMods != null) {
                modes = Utils.getThermostatModes(device);
                // Not considering off mode as a selectable value in settings because there is the on/off toggle button.
                if (modes.contains(EMode.OFF)) {
					supportOnOff = true;
					modes.remove(EMode.OFF);
				}
				modes.remove(EMode.RESUME);

				climateControl.getMode().setEnums(modes); // Not consider resume
                // Preselects the device's current mode when it is known.
                final EMode mode = Utils.getCurrentMode(device);
				if (mode != null) {
					climateControl.getMode().value(mode);
				}
            }

            final RiscoProtoBuffer.Function functionSetPoint = Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT);
            climateControl.getThermometer().visibility(functionSetPoint == null ? View.GONE : View.VISIBLE);
            if (functionSetPoint != null) {
				EMode filteredRegularMode = null;
            	if (modes != null) {
					filteredRegularMode = StreamUtils.getInstance().filterFirst(modes, mode -> mode.getSetpointName() != null);
				}
            	EMode currentSetPointMode = filteredRegularMode;
            	// Example: if the selectable modes have no setpoint name and the device reports no
            	// setpoint modes, the thermometer is set up for COOL.
            	if (currentSetPointMode == null) {
            		final List<EMode> supportedSetPoints = Utils.getThermostatSetpointModes(device);
            		currentSetPointMode = supportedSetPoints == null || supportedSetPoints.isEmpty() ? EMode.COOL : supportedSetPoints.get(0);
				}
                setSetPointDetails(device, currentSetPointMode);
            }
            climateControl.supportOnOff(supportOnOff);

            // Only HEAT and COOL retarget the thermometer's setpoint and range; other modes keep
            // the previous setpoint. The handler returns true for every mode.
            climateControl.setOnModeChangeEvent((button, newMode)  -> {
                if (newMode == EMode.HEAT || newMode == EMode.COOL) {
					setSetPointDetails(device, newMode);
                }
                return true;
            });

            // Runs the thermometer button's click handler as if tapped, then redraws the whole
            // control.
            climateControl.getThermometer().getButton().callOnClick();
			climateControl.refresh();
		}
	}

    /**
     * Points the thermometer at one setpoint mode and loads that mode's minimum and maximum from
     * the device, falling back to the control's defaults. It also loads the current temperature
     * when the device reports one. The unit is taken from the minimum only.
     */
    private void setSetPointDetails(@NonNull final RiscoProtoBuffer.Device device, @NonNull final EMode newSetpointMode) {
        climateControl.getThermometer().setpoint(newSetpointMode);
        final Temperature minTemp = Utils.getThermostatSetpointMinimumTemperature(device, newSetpointMode, RiscoClimateControl.DEFAULT_MIN_TEMP);
        if (minTemp != null) {
            climateControl.getThermometer().minTemperature(minTemp.getTemperature());
            climateControl.getThermometer().unit(minTemp.getUnit());
        }
        final Temperature maxTemp = Utils.getThermostatSetpointMaximumTemperature(device, newSetpointMode, RiscoClimateControl.DEFAULT_MAX_TEMP);
        if(maxTemp != null) {
            climateControl.getThermometer().maxTemperature(maxTemp.getTemperature());
        }
        final Float temp = new FunctionSetPoint(device).getCurrentTemperature(newSetpointMode);
        if (temp != null) {
            climateControl.getThermometer().temperature(temp, false);
        }
    }

    /**
     * The device is read only when visible is true. The bar starts from property uid 1 of the
     * first multilevel function found in MULTILEVEL_FUNCTIONS order, defaulting to 50 when the
     * property or the function is missing.
     */
    private void showSeekBarProgress(final boolean visible, final RiscoProtoBuffer.Device device) {
        if (visible) {
            RiscoProtoBuffer.Function function = null;
            for (final EFunctionName functionName : MULTILEVEL_FUNCTIONS) {
                function = Utils.getFunctionByName(device, functionName);
                if (function != null) {
                    break;
                }
            }
            final int progress = function != null
                    ? Utils.getPropertyValueAsInt(function.getPropertyList(), 1, 50) : 50;
            multilevelBar.setVisibility(View.VISIBLE);
            multilevelBar.progress(progress);
        } else {
            multilevelBar.setVisibility(View.GONE);
        }
	}

	/**
	 * Reads the current on/off state of the first matching function. Example: DOOR_LOCK with
	 * "DOOR_SECURED" shows off, while a missing property defaults to "DOOR_UNSECURED" and shows
	 * on; a missing BARRIER_OPERATOR value reads as "OPEN" and shows on; a missing binary value
	 * reads as 0 and shows off.
	 */
	private void showSwitch(final boolean visible, final RiscoProtoBuffer.Device device) {
		if (visible) {
			RiscoProtoBuffer.Function function = null;
			for (final EFunctionName functionName : ON_OFF_FUNCTIONS) {
				function = Utils.getFunctionByName(device, functionName);
				if (function != null) {
					break;
				}
			}
			boolean isOn = false;
			if (function != null) {
				switch (EFunctionName.getByFunctionName(function.getName())) {
					case BARRIER_OPERATOR: {
						isOn = "OPEN".equals(Utils.getPropertyValueAsString(function.getPropertyList(), 1, "OPEN"));
						break;
					}
					case DOOR_LOCK: {
						isOn = "DOOR_UNSECURED".equals(Utils.getPropertyValueAsString(function.getPropertyList(), 1, "DOOR_UNSECURED"));
						break;
					}
					case BASIC:
					case SWITCH_BINARY: {
						isOn = Utils.getPropertyValueAsInt(function.getPropertyList(), 1, 0) != 0;
						break;
					}
				}
			}
			switchOnOff.setVisibility(View.VISIBLE);
			switchOnOff.setChecked(isOn);
		} else {
			switchOnOff.setVisibility(View.GONE);
		}
		switchOnOff.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

	/**
	 * Refuses with a toast when no device is chosen. Otherwise it uses the constructor's listener
	 * or, if there is none, casts the fragment found under RuleFragmentV2.TAG to the listener
	 * interface. It passes that listener the built list and returns true so the caller pops the
	 * screen.
	 */
	private boolean saveChanges(@NonNull final FragmentActivity activity) {
		if (newDevice == null) {
			Toast.makeText(activity, R.string.no_device_was_selected, Toast.LENGTH_LONG).show();
			return false;
		}

		final OnActionAddressChangedListenerV3 listener = addressChangedListener != null ? addressChangedListener
				: (OnActionAddressChangedListenerV3) activity.getSupportFragmentManager().findFragmentByTag(RuleFragmentV2.TAG);
		listener.onActionAddressChanged(build(newDevice));
		return true;
    }

	/**
	 * Builds the addresses from the controls' current states in the order on/off, multilevel,
	 * thermostat. The same availability test as the spinner decides which parts are built.
	 */
	private List<RiscoProtoBuffer.ActionAddress> build(@NonNull final RiscoProtoBuffer.Device device) {
		final ArrayList<RiscoProtoBuffer.ActionAddress> actionAddressList = new ArrayList<>();
		final Collection<EFunctionName> functions = Utils.getFunctions(device);

		final AtomicBoolean onOffAvailable = new AtomicBoolean(false);
		final AtomicBoolean multilevelAvailable = new AtomicBoolean(false);
		final AtomicBoolean thermostatAvailable = new AtomicBoolean(false);

		getActionAddressFunctionAvailable(device, onOffAvailable, multilevelAvailable, thermostatAvailable);
		boolean mustAddOnOff = onOffAvailable.get();
		if (mustAddOnOff) {
			Utils.getfirst(functions, ON_OFF_FUNCTIONS);
			// The switch's checked state becomes the on/off value.
			ActionAddressFragment.build(device, functions, switchOnOff.isChecked(), actionAddressList);
		}

		if (multilevelAvailable.get()) {
			// The bar's progress is sent as the level unchanged.
			build(device, functions, multilevelBar.getProgress(), actionAddressList);
		}
		if (thermostatAvailable.get()) {
			// A thermostat whose modes lack OFF has no toggle and is treated as on.
			final boolean isOn = climateControl.isSupportOnOff()
					? climateControl.isOnOff() : true; // If is not support show as ON

			// Temperature, mode and fan mode are each sent only when the thermostat is on and the
			// device has that function. Example: a device with only THERMOSTAT_SETPOINT and no
			// toggle gives a single setpoint address.
			final Temperature temperature
					= !isOn || Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_SETPOINT) == null
					? null
					: new Temperature(climateControl.getThermometer().getSetpoint(),
							climateControl.getThermometer().getTemperature(),
							climateControl.getThermometer().getUnit());

			final EMode mode
					= !isOn || Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_MODE) == null
					? null
					: climateControl.getMode().getValue();

			final EFanMode fanMode
					= !isOn || Utils.getFunctionByName(device, EFunctionName.THERMOSTAT_FAN_MODE) == null
					? null
					: climateControl.getFanMode().getValue();

			ActionAddressFragment.build(device, isOn, temperature, mode, fanMode, actionAddressList);
		}

		return actionAddressList;
	}
	////////////////// ONLY FOR EDIT /////////////////////////

	private void setupAddresses(@NonNull final RiscoProtoBuffer.Device newDevice) {
		if (addresses != null) {
			// Once a mode or fan mode entry sets this, it stays set, so every later entry for the
			// device also refreshes the climate control.
			final AtomicBoolean modeSet = new AtomicBoolean(false);

			StreamUtils.getInstance().forEachNoException(addresses, address -> {
				final EFunctionName functionName = EFunctionName.getByFunctionName(address.getFunctionName());
				if (functionName != null) {
					if (THERMOSTAT_FUNCTIONS.contains(functionName)) {
						climateControl.deviceName(newDevice.getName());
					}
					switch (functionName) {
						case BARRIER_OPERATOR:
						case DOOR_LOCK:
						case BASIC:
						case SWITCH_BINARY: {
							// Decodes the saved value with the same rules build uses to encode it.
							// Example: BARRIER_OPERATOR "OPEN" checks the switch, DOOR_LOCK
							// "DOOR_SECURED" unchecks it, and a binary value of 100 checks it.
							final boolean isChecked = functionName == EFunctionName.BARRIER_OPERATOR
									? "OPEN".equals(Utils.getPropertyValueAsString(address.getValuesList(), 1, "OPEN"))
									: (functionName == EFunctionName.DOOR_LOCK
									? "DOOR_UNSECURED".equals(Utils.getPropertyValueAsString(address.getValuesList(), 1, "DOOR_UNSECURED"))
									: Utils.getPropertyValueAsInt(address.getValuesList(), 1, 0) > 0);
							switchOnOff.setChecked(isChecked);
							break;
						}

						case THERMOSTAT_SETPOINT: {
							// The setpoint is decoded from the saved property list; when no mode
							// can be derived, nothing is applied.
							final FunctionSetPoint functionSetPoint = new FunctionSetPoint(address.getValuesList());
							final EMode mode = functionSetPoint.getCurrentMode();
							if (mode != null) {
								climateControl.getThermometer().setpoint(mode);

								final Float temperature = functionSetPoint.getCurrentTemperature(mode);
								if (temperature != null) {
									climateControl.getThermometer().temperature(temperature, false);
								}

								final ETemperatureUnit unit = functionSetPoint.getCurrentTemperatureUnit(mode);
								if (unit != null) {
									climateControl.getThermometer().unit(unit);
								}
							}
							break;
						}

						case THERMOSTAT_MODE: {
							final EMode mode = Utils.getCurrentMode(address);
							if (mode != null) {
								// OFF only switches the toggle off and leaves the selected mode as
								// it was; any other mode switches it on and selects that mode.
								if (mode == EMode.OFF) {
									this.climateControl.onOff(false, false);
								} else {
									this.climateControl.onOff(true, false);
									climateControl.getMode().value(mode);
								}
								modeSet.set(true);
							}
							break;
						}

						case THERMOSTAT_FAN_MODE: {
							final EFanMode fanMode = Utils.getCurrentFanMode(address);
							if (fanMode != null) {
								climateControl.getFanMode().value(fanMode);
								modeSet.set(true);
							}
							break;
						}

						case ROLLER_SHUTTER:
						case SWITCH_MULTILEVEL: {
							// A missing level property sets the bar to 0.
							multilevelBar.progress(Utils.getPropertyValueAsInt(address.getValuesList(), 1, 0));
							break;
						}
					}
					if (modeSet.get()) {
						climateControl.refresh();
					}
				}
			}, address -> address.getDeviceUid() == newDevice.getUid());
		}
	}
}
