/*
 * Builds the screen for adding a device action to a home-automation rule, or for editing an
 * existing one. On creation it reads the shared HA manager and the fragment arguments, then takes
 * either the add path or the edit path. The add path chains a group spinner to a device spinner,
 * which picks which of three controls is shown: an on/off switch, a level seek bar or a thermostat
 * arc. The edit path shows the stored device and its stored value. Saving turns the control state
 * into a RiscoProtoBuffer.ActionAddress and hands it to the hosting activity through
 * OnActionAddressChangedListener.
 */
package com.fendavel.irisco.homeautomation.rule;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.homeautomation.SeekArc;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceFragment extends Fragment {
	public static final String TAG = "DeviceFragment";
	/**
	 * Argument key for a boolean that selects the add path (true) or the edit path (false) in
	 * onCreateView.
	 */
	public static final String IS_NEW_DEVICE = "isNewDevice";
	/**
	 * Argument key for the serializable list of device uids already in the rule; it is read only
	 * on the add path.
	 */
	public static final String DEVICES_UID_LIST = "DEVICES_UID_LIST";
	/**
	 * Argument key for the parcelable ActionAddress being edited, which is read on the edit path
	 * and again when saving.
	 */
	public static final String ACTION = "ACTION";
	/**
	 * Argument key for the index of the edited action, which is passed back unchanged as the
	 * listener's first argument.
	 */
	public static final String ACTION_INDEX = "ACTION_UID";
	/**
	 * Argument key for the device uid of the edited action; a missing key reads as -1.
	 */
	public static final String DEVICE_UID = "endPointId";
	
	private boolean isNewDevice;
	private View rootView;
	private RelativeLayout relativeLayoutGroups;  
	private RelativeLayout relativeLayoutDevices;
	private Spinner spinnerGroups;
	private Spinner spinnerEndPoints;
	private Switch switchOnOff;
	private LinearLayout linearLayoutSeekBar;
	private SeekBar seekBarProgres;
	private SeekArc seekArcThermostat;
	private TextView textViewTemperature;
	/**
	 * Uids of devices already in the rule; they are removed from the add-path device list. This is
	 * set only when isNewDevice is true.
	 */
	private ArrayList<Integer> existingDevicesUidList;
	/**
	 * Device picked in the add-path device spinner. It is reset to null whenever a group is
	 * picked, so saving without a device shows a toast instead of building an action.
	 */
	private RiscoProtoBuffer.Device newDevice;
	/**
	 * Lower bound of the thermostat range. setThermostat overwrites it before the arc listener
	 * that reads it is attached.
	 */
	private int minTemp = 14;
	private int maxTemp = 99;
	/**
	 * Setpoint shown and saved for thermostat actions, kept in step with the arc by its progress
	 * listener.
	 */
	private int temperature = 0;
	/**
	 * Arc positions per degree; the arc maximum is multiplied by it and progress is divided by it.
	 */
	private int step = 1;
    /**
     * Host activity cast in onAttach; both save paths report their result through it.
     */
    private OnActionAddressChangedListener addressChangedListener;
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {

    		// The host must implement the listener; any other activity makes the cast fail and
    		// attachment throws.
    		addressChangedListener = (OnActionAddressChangedListener) activity;

    	} catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
    	}
    }
	/**
	 * Callback that receives a built action. The index is -1 for a newly added action, or the
	 * ACTION_INDEX argument when an existing one is edited.
	 */
	public interface OnActionAddressChangedListener {
        public void onActionAddressChanged(int actionUid, RiscoProtoBuffer.ActionAddress actionAddress);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the save item and home button reach onCreateOptionsMenu and
		// onOptionsItemSelected.
		setHasOptionsMenu(true);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		HAManager haManager = RGSystem.getInstance().getHaManager();
		//In case HA manager is missing or Devices or Rules list are empty
		if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0 ||  haManager.getRules() == null){
			// Fallback screen with a message. None of the view fields are set on this path, so the
			// setup below is skipped.
			View rootView = inflater.inflate(R.layout.empty_list_layout, container, false);
	        final TextView textViewRuleStatus = (TextView) rootView.findViewById(R.id.emptyListViewMessage);
	        textViewRuleStatus.setText(R.string.empty_ha_list);
			return rootView;
		}
		rootView = inflater.inflate(R.layout.ha_add_change_scene_layout, container, false);
		// The thermostat block starts hidden; only the show helpers reveal it once a device type
		// is known.
		rootView.findViewById(R.id.linearLayoutThermostat).setVisibility(View.GONE);
		
	    relativeLayoutGroups = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutGroups);
	    relativeLayoutDevices = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutDevices);
		spinnerGroups = (Spinner) rootView.findViewById(R.id.spinnerGroups);
		spinnerEndPoints = (Spinner) rootView.findViewById(R.id.spinnerDevices);
		switchOnOff = (Switch) rootView.findViewById(R.id.switchOnOff);
		linearLayoutSeekBar = (LinearLayout)rootView.findViewById(R.id.linearLayoutSeekBar);
		seekBarProgres = (SeekBar)rootView.findViewById(R.id.seekBarProgres);
		seekArcThermostat = (SeekArc) rootView.findViewById(R.id.seekArcThermostat);
		textViewTemperature = (TextView)rootView.findViewById(R.id.textViewTemperature);
		
		Bundle arguments = getArguments();
		// Arguments must be present here; the add/edit flag decides which setup path runs.
		isNewDevice = arguments.getBoolean(IS_NEW_DEVICE);
		// The switch and seek bar are set up before either path, because both paths change their
		// state afterwards.
		initSwitch();
		initSeekBar();
		if (isNewDevice)
		{
			existingDevicesUidList = (ArrayList)arguments.getSerializable(DEVICES_UID_LIST);
			setViewForAddingNewDevice();
		}
		else
		{
			setViewForChangingExistingDevice();
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-checks HA data on each resume; if the device list is gone, the whole back stack is
		// popped, leaving this rule screen.
		HAManager haManager = RGSystem.getInstance().getHaManager();
		if(haManager == null || haManager.getDevices() == null || haManager.getDevices().size() == 0){
			getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	/**
	 * Add-path setup. With one group, the groups spinner is hidden and that group's devices are
	 * filtered at once. With several groups, the filtering waits until a group is picked.
	 */
	private void setViewForAddingNewDevice()
	{
		final ArrayList<RiscoProtoBuffer.Group> groups = RGSystem.getInstance().getHaManager().getGroups();
		if (groups.size() == 1)//Single group: groups spinner is hidden
		{
			relativeLayoutGroups.setVisibility(View.GONE);
			List<RiscoProtoBuffer.Device> existingDevicesList = new ArrayList<RiscoProtoBuffer.Device>();
			List<Integer> groupDevicesUidList = groups.get(0).getDeviceList();
			// For each uid in the group, scan all devices and stop at the first uid match.
			// Example: group uids [3,5,7], rule already holds [5], all three devices known: the
			// list becomes devices 3 and 7.
			for	(int j = 0; j < groupDevicesUidList.size(); j++)//go through all devices uid in group
			{
				//Search corresponding device from all devices list
				for (RiscoProtoBuffer.Device device : RGSystem.getInstance().getHaManager().getDevices()) {
					if (device.getUid() == groupDevicesUidList.get(j))
					{
						//Add devices that are not in the rule yet, without duplicates
						if (!existingDevicesUidList.contains(groupDevicesUidList.get(j)) && !existingDevicesList.contains(device)) {
							existingDevicesList.add(device);
						}
						break;
					}
				}
			}
			// Every device in the group is already in the rule, so the device row and all three
			// controls are hidden and newDevice stays null.
			if (existingDevicesList.size() == 0) {//In case there are no new devices to show
				relativeLayoutDevices.setVisibility(View.GONE);
				showThermostat(false);
				showSeekBarProgress(false);
				showSwitch(false);
			} else {
				setSpinnerDevicesForAddingNewDevice(existingDevicesList);
			}
		} else {
			setSpinnerGroupsForAddingNewDevice();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.main_with_save_end_point, menu);
		MenuItem menuItemSave = menu.findItem(R.id.menuItemSave);
		// Tints the save check icon to the active design's action-bar colour.
		DesignController.getInstance(getActivity()).setActionBarMenuIconColor(menuItemSave, R.drawable.ha_green_check_icon);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				backButtonWasPressed();
				return true;
			// Builds and reports the action, then pops this fragment off the back stack.
			case R.id.menuItemSave:
				saveChanges();
				getActivity().getSupportFragmentManager().popBackStack();
			default:
				return false;
		}
	}
	
	private void backButtonWasPressed()
	{
		getActivity().onBackPressed();
	}
	
	/**
	 * Edit-path setup. The device comes from the DEVICE_UID argument and its stored value from the
	 * ACTION argument. Both spinners show only that one entry and are disabled, so only the value
	 * can change.
	 */
	private void setViewForChangingExistingDevice()
	{
		Bundle arguments = getArguments();
		int endPointId = arguments.getInt(DEVICE_UID, -1);
		// With a missing uid the lookup is made with -1; the code below assumes a device comes
		// back.
		RiscoProtoBuffer.Device device = RGSystem.getInstance().getHaManager().getDeviceByDeviceUid(endPointId);
		RiscoProtoBuffer.ActionAddress actionAddress = arguments.getParcelable(ACTION);

		//Groups Spinner
		final ArrayList<RiscoProtoBuffer.Group> groups = RGSystem.getInstance().getHaManager().getGroups();
		if (groups.size() == 1) //Single group: groups spinner is hidden
		{
			relativeLayoutGroups.setVisibility(View.GONE);
		}
		else
		{
			setSpinnerGroupsForExistingDevice(device);
		}
		
		//EndPoints Spinner
		setSpinnerEndPointsForExistingDevice(device, actionAddress);
		
		HAManager haManager = RGSystem.getInstance().getHaManager();
		
		// Max set for seekBar: blinds-99, others 90
		if (haManager.getDeviceTypeStr(device).equals("SHUTTER")) {
			seekBarProgres.setMax(99);
		} else {
			seekBarProgres.setMax(90);
		}
		
		//Set data from existing rule action
		switch (haManager.getDeviceTypeStr(device))
		{
			case "BINARY_SWITCH":
			{
				showSwitch(true);
				// Any stored value above zero shows as on, so both 99 and 255 turn the switch on.
				switchOnOff.setChecked(actionAddress.getFloatValue() > 0);
				showSeekBarProgress(false);
				showThermostat(false);
			}break;
			case "MULTILEVEL_SWITCH":			
			{
				showThermostat(false);
				showSeekBarProgress(true);
				seekBarProgres.setEnabled(true);
				// The stored float is truncated to an int level, for example 42.7 gives 42.
				seekBarProgres.setProgress((int)actionAddress.getFloatValue());	
				showSwitch(false);
			}break;
			case "BOILER":
			{
				showSwitch(true);
				switchOnOff.setChecked(actionAddress.getFloatValue() > 0);
				showSeekBarProgress(false);
				showThermostat(false);
			}break;
			case "THERMOSTAT":
			{
				showThermostat(true);
				showSeekBarProgress(false);
				showSwitch(false);
				setThermostat(device, actionAddress);
			}break;
			case "SHUTTER":
			{
				showThermostat(false);
				showSeekBarProgress(true);
				seekBarProgres.setEnabled(true);
				seekBarProgres.setProgress((int)actionAddress.getFloatValue());
				showSwitch(false);
			}break;
			case "GENERIC_TYPE_ENTRY_CONTROL":
			{
				showThermostat(false);
				showSeekBarProgress(false);
				showSwitch(true);
				// Only an on value is applied here; the off state relies on initSwitch having
				// already unchecked the switch.
				if (actionAddress.getFloatValue() > 0)
					switchOnOff.setChecked(true);
			}break;
		default:
			break;
		}
	}
	
	/**
	 * Finds the first group whose device list contains the device's uid. If none does, an empty
	 * name is shown.
	 */
	private void setSpinnerGroupsForExistingDevice(RiscoProtoBuffer.Device device)
	{
		List<String> groupsList = new ArrayList<String>();
		
		String groupName = "";
		//find the group that contains the device
		for (RiscoProtoBuffer.Group group : RGSystem.getInstance().getHaManager().getGroups())
		{
			if (group.getDeviceList().contains(device.getUid()))
			{
				groupName = group.getName();
				break;
			}
		}
		
		groupsList.add(groupName);
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item,groupsList);

		// attaching data adapter to spinner
		spinnerGroups.setAdapter(dataAdapter);
		spinnerGroups.setEnabled(false);		
	}
	
	private void setSpinnerEndPointsForExistingDevice(RiscoProtoBuffer.Device device, RiscoProtoBuffer.ActionAddress actionAddress)
	{
		List<String> devicesList = new ArrayList<String>();		
		// A null or empty name falls back to the product description.
		String devName =  device.getName() != null && !device.getName().equals("") ? device.getName():device.getProductDescription();
		devicesList.add(devName);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item,devicesList);

		// attaching data adapter to spinner
		spinnerEndPoints.setAdapter(dataAdapter);
		spinnerEndPoints.setEnabled(false);
	}
	
	private void setSpinnerGroupsForAddingNewDevice()
	{
		//Sort array list
		final ArrayList<RiscoProtoBuffer.Group> groups = new ArrayList<RiscoProtoBuffer.Group>(RGSystem.getInstance().getHaManager().getGroups());
		Collections.sort(groups, new Comparator<RiscoProtoBuffer.Group>() {
			@Override
			public int compare(RiscoProtoBuffer.Group lhs, RiscoProtoBuffer.Group rhs) {
				// Case-insensitive ordering by group name, for example "kitchen" before "Living".
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});
		//create array of sorted group names
		List<String> groupNamesList = new ArrayList<String>();
		for(RiscoProtoBuffer.Group group:groups)
		{
			groupNamesList.add(group.getName());
		}
		
		//Spinner adapter
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, groupNamesList) {
			@Override
			public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				// convertView is not used, so each drop-down row is inflated anew before the
				// non-default design paints its background.
				View v = super.getDropDownView(position, null, parent);
				DesignController designController = DesignController.getInstance(getActivity());
				if (!(designController instanceof DefaultDesignController)) {
					designController.setScreenBackground(v);
				}
				return v;
			}
		};

		// Drop down layout style
		dataAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

		//Set background to popup
		if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
			// The popup background is replaced only when the design supplies a drawable; otherwise
			// the spinner's default stays.
			Drawable drawable = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
			if (drawable != null) {
				spinnerGroups.setPopupBackgroundDrawable(drawable);
			}
		}
		
		// attaching data adapter to spinner
		spinnerGroups.setAdapter(dataAdapter);
		spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Changing the group clears the previous device choice and hides all controls
				// until a device is picked in the refreshed list.
				newDevice = null;
				
				showSeekBarProgress(false);
				showThermostat(false);
				showSwitch(false);
				
				List<RiscoProtoBuffer.Device> existingDevicesList = new ArrayList<RiscoProtoBuffer.Device>();
				// Same filtering as the single-group case, applied to the group at the picked
				// position of the sorted list.
				List<Integer> groupDevicesUidList = groups.get(position).getDeviceList();
				for	(int j = 0; j < groupDevicesUidList.size(); j++)//go through all devices uid in group
				{
					//Search corresponding device from all devices list
					for (RiscoProtoBuffer.Device device : RGSystem.getInstance().getHaManager().getDevices()) {
						if (device.getUid() == groupDevicesUidList.get(j))
						{
							//Add devices that are not in the rule yet, without duplicates
							if (!existingDevicesUidList.contains(groupDevicesUidList.get(j)) && !existingDevicesList.contains(device)) {
								existingDevicesList.add(device);
							}
							break;
						}
					}
				}
				if (existingDevicesList.size() == 0) {//In case there are no new devices to show
					// The device row is hidden here and shown again by
					// setSpinnerDevicesForAddingNewDevice when a later group has devices to offer.
					relativeLayoutDevices.setVisibility(View.GONE);
					showThermostat(false);
					showSeekBarProgress(false);
					showSwitch(false);
				} else {
					setSpinnerDevicesForAddingNewDevice(existingDevicesList);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Fills the device spinner with the given devices, sorted by display name. The same list is
	 * sorted in place before the names are built, so a spinner position maps directly to
	 * devicesList.get(position).
	 */
	protected void setSpinnerDevicesForAddingNewDevice(final List<RiscoProtoBuffer.Device> devicesList)
	{
		relativeLayoutDevices.setVisibility(View.VISIBLE);
		List<String> devicesNameList = new ArrayList<String>();
		
		//Sort array list
		Collections.sort(devicesList, new Comparator<RiscoProtoBuffer.Device>() {
			@Override
			public int compare(RiscoProtoBuffer.Device lhs, RiscoProtoBuffer.Device rhs) {
				// Display name is the device name, or the product description when the name is
				// empty. The name must not be null here, unlike the edit path, which checks for
				// null.
				String lhsDevName =  lhs.getName().equals("") ? lhs.getProductDescription() : lhs.getName();
				String rhsDevName =  rhs.getName().equals("") ? rhs.getProductDescription() : rhs.getName();
				return lhsDevName.toLowerCase().compareTo(rhsDevName.toLowerCase());
			}
		});
		
		//create array of sorted device names
		for(RiscoProtoBuffer.Device device:devicesList)
		{
			String devName = device.getName().equals("") ? device.getProductDescription() : device.getName();
			devicesNameList.add(devName);
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, devicesNameList) {
			@Override
			public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				View v = super.getDropDownView(position, null, parent);
				DesignController designController = DesignController.getInstance(getActivity());
				if (!(designController instanceof DefaultDesignController)) {
					designController.setScreenBackground(v);
				}
				return v;
			}
		};

		// Drop down layout style
		dataAdapter.setDropDownViewResource(R.layout.listitem_spinner_device);

		//Set background to popup
		if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {
			Drawable drawable = DesignController.getDrawableFromComplexColor("screenBackgroundColor");
			if (drawable != null) {
				spinnerEndPoints.setPopupBackgroundDrawable(drawable);
			}
		}

		// attaching data adapter to spinner
		spinnerEndPoints.setAdapter(dataAdapter);
		spinnerEndPoints.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The chosen device becomes the one saved by addNewDeviceToRule; the cases below
				// reset the matching control to its off or zero state.
				newDevice = devicesList.get(position);
				
				//Max set for seekBar: blinds-99, others 90
				if (RGSystem.getInstance().getHaManager().getDeviceTypeStr(newDevice).equals("SHUTTER")) {
					seekBarProgres.setMax(99);
				} else {
					seekBarProgres.setMax(90);
				}
				
				String devType =  RGSystem.getInstance().getHaManager().getDeviceTypeStr(newDevice);
				switch (devType)
				{
					case "BINARY_SWITCH": {
						showSwitch(true);
						switchOnOff.setChecked(false);
						showSeekBarProgress(false);
						showThermostat(false);
					} break;
					case "MULTILEVEL_SWITCH": {					
						showThermostat(false);
						showSeekBarProgress(true);
						seekBarProgres.setEnabled(true);
						seekBarProgres.setProgress(0);	
						showSwitch(false);
					} break;
					case "BOILER": {
						showSwitch(true);
						switchOnOff.setChecked(false);
						showSeekBarProgress(false);
						showThermostat(false);
					} break;
					case "THERMOSTAT": {
						showThermostat(true);
						showSeekBarProgress(false);
						showSwitch(false);
						// With a null action, the thermostat starts from the device's own setpoint
						// property value rather than a stored action.
						setThermostat(newDevice, null);
					} break;
					case "SHUTTER": {
						showThermostat(false);
						showSeekBarProgress(true);
						seekBarProgres.setEnabled(true);
						seekBarProgres.setProgress(0);
						showSwitch(false);
					} break;
					case "GENERIC_TYPE_ENTRY_CONTROL": {
						showThermostat(false);
						showSeekBarProgress(false);
						showSwitch(true);
					} break;
				default:
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Converts arc progress to degrees as minTemp plus progress divided by step. Example: minTemp
	 * 5, step 1, progress 16 gives 21.
	 */
	protected int calcDegreeByProgreess(int progress) {
		return minTemp + progress/step;
	}
	
	protected void showThermostat(boolean isVisible)
	{
		// Looks the thermostat block up by id each time instead of keeping a field for it.
		rootView.findViewById(R.id.linearLayoutThermostat).setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	protected void showSeekBarProgress(boolean isVisible)
	{
		linearLayoutSeekBar.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	protected void showSwitch(boolean isVisible)
	{
		switchOnOff.setVisibility(isVisible?View.VISIBLE:View.GONE);
	}
	
	private void initSwitch()
	{		
		switchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The minus and plus images are enabled only while the switch is on.
				rootView.findViewById(R.id.imageViewMinus).setEnabled(isChecked);
				rootView.findViewById(R.id.imageViewPlus).setEnabled(isChecked);
			}
		});
		// Unchecked is the starting state that the add path and the off case of the edit path rely
		// on.
		switchOnOff.setChecked(false);
	}
	
	private void initSeekBar()
	{
        RGSystem sys = RGSystem.getInstance();
        // For these three designs the progress drawable is tinted white with SRC_ATOP, which keeps
        // its shape and recolours its pixels.
        if (sys.isFalckDesign() || sys.isUnifiedDesign() || sys.isColoredDesign()) {
	        Drawable seekbarDrawable = seekBarProgres.getProgressDrawable();
			seekbarDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			seekBarProgres.setProgressDrawable(seekbarDrawable);
        }
	}

	private void saveChanges()
	{
		// Adding also resets the activity title and the shared title resource to the "add" string.
		// Editing leaves the title as it is.
		if (isNewDevice) {
			addNewDeviceToRule();
			getActivity().setTitle(getString(R.string.plus_add));
			SharedState.setActionBarTitleStringResourceId(R.string.plus_add);
		} else {
			updateExistingDeviceState();
		}
	}
	
	/**
	 * Edit save. The builder starts from the stored action, so device uid, function name and
	 * property uid are kept and only the float value is replaced. The value is chosen by the
	 * stored function name, and the result goes back to the listener with the original index.
	 */
	protected void updateExistingDeviceState() {
		Bundle arguments = getArguments();
		RiscoProtoBuffer.ActionAddress actionAddress = arguments.getParcelable(ACTION);
		int actionIndex = arguments.getInt(ACTION_INDEX, -1);
		RiscoProtoBuffer.ActionAddress.Builder  actionAddressBuilder = RiscoProtoBuffer.ActionAddress.newBuilder(actionAddress);
		// The value is chosen by the function name stored in the action, not by the device type.
		// Binary on is 99 (255 for boilers), door lock and barrier on are 255, and multilevel
		// takes the seek bar level.
		switch (actionAddress.getFunctionName())
		{
			case "SWITCH_BINARY":
			{
				HAManager haManager = RGSystem.getInstance().getHaManager();
				// Example: a boiler switched on stores 255, a binary switch stores 99, and either
				// one switched off stores 0.
				float onValue = "BOILER".equals(haManager.getDeviceTypeStr(haManager.getDeviceByDeviceUid(arguments.getInt(DEVICE_UID, -1)))) ? 255.0f : 99.0f;
				actionAddressBuilder.setFloatValue(switchOnOff.isChecked()?onValue:0);
			}break;
			case "SWITCH_MULTILEVEL":
			{
				// The level is the raw seek bar progress, limited by the 99 or 90 maximum set in
				// setViewForChangingExistingDevice.
				actionAddressBuilder.setFloatValue(seekBarProgres.getProgress());
			}break;
			case "THERMOSTAT_SETPOINT":
			{
				// temperature was set by setThermostat and updated by the arc listener, so an
				// untouched arc saves the stored setpoint.
				actionAddressBuilder.setFloatValue(temperature);
			}break;
			case "DOOR_LOCK_OPERATION_SET":
			{
				if (switchOnOff.isChecked()) {
					actionAddressBuilder.setFloatValue(255);
				} else {
					actionAddressBuilder.setFloatValue(0);
				}
			}break;
			case "BARRIER_OPERATOR_SET":
			{
				if (switchOnOff.isChecked()) {
					actionAddressBuilder.setFloatValue(255.0f);
				} else {
					actionAddressBuilder.setFloatValue(0.0f);
				}
			}
		default:
			break;
		}
		
		actionAddress = actionAddressBuilder.build();
		
        addressChangedListener.onActionAddressChanged(actionIndex, actionAddress);

    }
	
	/**
	 * Add save. It builds a fresh action for newDevice with a function name and value chosen by
	 * device type, then a property uid, and reports it with index -1. Without a selected device it
	 * only shows a toast.
	 */
	protected void addNewDeviceToRule()
    {
		if (newDevice != null) {
			RiscoProtoBuffer.Function function = null;
			HAManager haManager = RGSystem.getInstance().getHaManager();

			RiscoProtoBuffer.ActionAddress.Builder actionAddressBuilder = RiscoProtoBuffer.ActionAddress.newBuilder();
			actionAddressBuilder.setDeviceUid(newDevice.getUid());
			String deviceTypeString = haManager.getDeviceTypeStr(newDevice);
			switch (deviceTypeString) {
				case "BINARY_SWITCH":
					actionAddressBuilder.setFunctionName("SWITCH_BINARY");
					function = haManager.getFunction(newDevice, "SWITCH_BINARY");
					// A new binary switch stores 99 when on and 0 when off.
					actionAddressBuilder.setFloatValue(switchOnOff.isChecked() ? 99.0f : 0);
					break;
				case "MULTILEVEL_SWITCH":
					actionAddressBuilder.setFunctionName("SWITCH_MULTILEVEL");
					// Multilevel and shutter cases never look up a function, so they fall through
					// to property uid 1 below.
					actionAddressBuilder.setFloatValue(seekBarProgres.getProgress());
					break;
				case "BOILER":
					actionAddressBuilder.setFunctionName("SWITCH_BINARY");
					function = haManager.getFunction(newDevice, "SWITCH_BINARY");
					if (switchOnOff.isChecked()) {
						actionAddressBuilder.setFloatValue(255);
					} else {
						actionAddressBuilder.setFloatValue(0);
					}
					break;
				case "THERMOSTAT":
					actionAddressBuilder
							.setFunctionName("THERMOSTAT_SETPOINT");
					function = haManager.getFunction(newDevice, "THERMOSTAT_SETPOINT");
					actionAddressBuilder.setFloatValue(temperature);
					break;
				case "SHUTTER":
					actionAddressBuilder.setFunctionName("SWITCH_MULTILEVEL");
					actionAddressBuilder.setFloatValue(seekBarProgres.getProgress());
					break;
				case "GENERIC_TYPE_ENTRY_CONTROL":
					// Entry-control devices are split by their specific type. Keypad door locks
					// and barrier add-ons store 255 for on and 0 for off. Any other specific type
					// gets only the device uid and the property uid.
					String deviceSpecificType = HAManager.getDeviceTypeStrSpecific(newDevice);
					if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
						actionAddressBuilder.setFunctionName("DOOR_LOCK_OPERATION_SET");
						if (switchOnOff.isChecked()) {
							actionAddressBuilder.setFloatValue(255);
						} else {
							actionAddressBuilder.setFloatValue(0);
						}
					} else if (deviceSpecificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
						actionAddressBuilder.setFunctionName("BARRIER_OPERATOR_SET");
						if ( switchOnOff.isChecked()) {
							actionAddressBuilder.setFloatValue(255);
						} else {
							actionAddressBuilder.setFloatValue(0);
						}
					}
				default:
					break;
			}
			// Property uid comes from the function's first property when it has any, and defaults
			// to 1 otherwise, including when no function was looked up.
			if (function != null) {
				if (function.getPropertyList() != null && function.getPropertyCount() > 0) {
					actionAddressBuilder.setPropertyUid(function.getProperty(0).getUid());
				} else {
					actionAddressBuilder.setPropertyUid(1);
				}
			} else {
				actionAddressBuilder.setPropertyUid(1);
			}
			RiscoProtoBuffer.ActionAddress actionAddress = actionAddressBuilder.build();
			addressChangedListener.onActionAddressChanged(-1 , actionAddress);
		} else {
			Toast.makeText(getActivity(), R.string.no_device_was_selected, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sets up the thermostat arc. It starts on a 0–30 range, switches to the setpoint property's
	 * min and max when the function and property exist, and starts from the stored action value or
	 * else the property's current value. Arc progress is degrees above minTemp times step.
	 */
	private void setThermostat(RiscoProtoBuffer.Device selectedDevice, RiscoProtoBuffer.ActionAddress action)
	{
		minTemp = 0;
		maxTemp = 30;
		// Arc maximum is (max − min + 1) × step − 1. For 0–30 with step 1 that is 30, one position
		// per whole degree.
		seekArcThermostat.setMax(((maxTemp - minTemp + 1) * step) - 1);
		seekArcThermostat.setProgress(minTemp);
		
		temperature = minTemp;
		RiscoProtoBuffer.Function function = RGSystem.getInstance().getHaManager()
				.getFunction(selectedDevice, "THERMOSTAT_SETPOINT");
		if (function != null)
		{
			RiscoProtoBuffer.Property property = RGSystem.getInstance().getHaManager()
					.getProperty(function, 1);
			if (property != null) {
				minTemp = (int)property.getValueMin();
				maxTemp = (int)property.getValueMax();
				seekArcThermostat.setMax(((maxTemp - minTemp + 1) * step) - 1);
				// Example: range 5–35 gives an arc maximum of 30. A stored value of 21.6 truncates
				// to 21, so progress is 16 and the shown temperature is 21.
				int progres = action != null ? (int)action.getFloatValue() : (int)property.getValueFloat();
				seekArcThermostat.setProgress(progres - minTemp);
				
				temperature = progres;
			}
		}
		
		textViewTemperature.setText(String.valueOf(temperature) + "°C");

		seekArcThermostat.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener()
		{

		    @Override
		    public void onStartTrackingTouch(SeekArc seekArc)
		    {
		
		    }

		    @Override
		    public void onStopTrackingTouch(SeekArc seekArc)
		    {
		
		    }

		    @Override
		    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser)
		    {
		    	LogDebug.i(TAG, "onProgressChanged(), progress=" + progress + ", fromUser=" + fromUser);
		    	// The text is rewritten only when the degree actually changes, so progress updates
		    	// inside the same degree are ignored.
		    	if (temperature != calcDegreeByProgreess(progress)) {

		    		temperature = calcDegreeByProgreess(progress);
			    	textViewTemperature.setText(String.valueOf(temperature) + "°C");
			        LogDebug.i(TAG, "temperature: " + temperature);
		        }
		    }
		  });
	}
}
