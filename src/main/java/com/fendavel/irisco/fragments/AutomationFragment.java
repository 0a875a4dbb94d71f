/*
 * Shows the system's utility outputs in a list and sends on/off, pulse or door-lock commands for
 * them. onCreateView reads the door-lock flag from the arguments, then either returns an
 * empty-list view or builds a RecyclerView over the filtered outputs held by the shared RGSystem
 * singleton. Row actions come back through the listener methods, which disable the list, build a
 * request output carrying only ID, type and command, and pass it to requestChangeForDevice. That
 * method authenticates and sends the request on a background executor, stores the returned panel
 * state in RGSystem, then refilters and refreshes the list on the UI thread.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoLoadingDialog;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.AutomationListItemViewHolder;
import com.fendavel.irisco.views.viewholders.IAutomationListItemViewHolderListener;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.response.SetOutputStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lannetor.adapters.RecyclerViewAdapter;
import lannetor.base.IViewHolderFactory;

public class AutomationFragment extends Fragment implements IAutomationListItemViewHolderListener {
	/**
	 * Argument key read in onCreateView; true lists only door locks, while false or absent lists
	 * every other output.
	 */
	public static final String IS_DOOR_LOCK = "IS_DOOR_LOCK";
	private static final String TAG = AutomationFragment.class.getSimpleName();
	private static boolean sIsLoading = false;
	private RecyclerView recyclerView;
	private RecyclerViewAdapter<UtilityOutput, AutomationListItemViewHolder> adapter;
	private ArrayList<UtilityOutput> devices;
	/**
	 * Must be assigned before the first filter call, because getFilteredDevicesByDoorLock reads
	 * it.
	 */
	private Boolean isDoorLock = false;
	/**
	 * Created on the first showLoading call and reused for later requests.
	 */
	private RiscoLoadingDialog mLoadingDialog;
	private String mScreenName="Automation";

	public static AutomationFragment newInstance() {
		return new AutomationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Arguments are optional; without them isDoorLock stays false, so non-lock outputs are
		// shown.
		Bundle arg = getArguments();
		if (arg != null) {
			isDoorLock = arg.getBoolean(IS_DOOR_LOCK);
		}

		// The empty view is returned for a null array, zero outputs, or outputs that all fail the
		// filter, e.g. only locks while isDoorLock is false. In those cases no RecyclerView is set
		// up.
		if (RGSystem.getInstance().getArrayUtilityOutput()==null || RGSystem.getInstance().getArrayUtilityOutput().size()==0 || isNoDevicesToShow()){
			return getEmptyView(inflater, container);
		}
		View view = inflater.inflate(R.layout.fragment_automation, container, false);
		// Offsets the list by the action bar height so the first row starts below it.
		view.setPadding(0, ConstantsRisco.getActionBarSize(getActivity()), 0, 0);
		recyclerView = view.findViewById(R.id.recycler_view);

		// Filtering runs again for the list data after isNoDevicesToShow has confirmed at least
		// one match.
		devices = getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput());
		displayData();


		return view;
	}

	private View getEmptyView(LayoutInflater inflater, ViewGroup container){
		View view = inflater.inflate(R.layout.empty_list_layout, container, false);
		TextView emptyListViewMessage = view.findViewById(R.id.emptyListViewMessage);

		emptyListViewMessage.setText(R.string.empty_automation_list);
		// Only non-default designs recolor the message background, using menuScreenBackgroundColor
		// with white as fallback.
		if (!(DesignController.getInstance(getActivity()) instanceof DefaultDesignController)) {

			DesignController.setColor(emptyListViewMessage.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
		}
		return view;
	}

	private void displayData() {
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		recyclerView.setLayoutManager(layoutManager);
		// The fragment is handed to every view holder, so row actions reach onClick,
		// onCheckedChanged and onDoorLockButtonPressed.
		final IAutomationListItemViewHolderListener listener = this;
		IViewHolderFactory<UtilityOutput, AutomationListItemViewHolder> iViewHolderFactory = new IViewHolderFactory<UtilityOutput, AutomationListItemViewHolder>() {
			@Override
			public AutomationListItemViewHolder create(View view) {

				return new AutomationListItemViewHolder(view, listener);
			}
		};

		// Each row is inflated from automation_list_item and bound from devices; updateList later
		// swaps this data.
		adapter = new RecyclerViewAdapter<UtilityOutput, AutomationListItemViewHolder>(devices, R.layout.automation_list_item, iViewHolderFactory);
		recyclerView.setAdapter(adapter);

	}

	@Override
	public void onStop() {
		super.onStop();
		DialogManager.getInstance().dismissDialog();
	}

	// Device type 3 is a door lock; the fragment shows either only door locks or everything else
	private ArrayList<UtilityOutput> getFilteredDevicesByDoorLock(ArrayList<UtilityOutput> array) {
		// A null input yields an empty list rather than null, so callers can call size directly.
		// Example: types 1, 3, 5 give [3] when isDoorLock is true and [1, 5] otherwise.
		ArrayList<UtilityOutput> returnArray = new ArrayList<>();

		if (array == null) return returnArray;

		for (UtilityOutput utilityOutput : array) {
			if (isDoorLock && utilityOutput.getDeviceType() == 3) {

				returnArray.add(utilityOutput);
			} else if (!isDoorLock && utilityOutput.getDeviceType() != 3) {

				returnArray.add(utilityOutput);
			}
		}

		return returnArray;
	}

	private boolean isNoDevicesToShow() {
		return (getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput()).size() == 0);
	}

	private void showLoading() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new RiscoLoadingDialog(getActivity(), getString(R.string.updating));
		}
		mLoadingDialog.show();
	}

	private void hideLoading() {
		// Does nothing when no dialog was created yet or it is not showing.
		if (mLoadingDialog != null) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	private void requestChangeForDevice(final UtilityOutput device) {

		showLoading();

		// The request carries a one-element list holding only the given output.
		final ArrayList<UtilityOutput> arrayDevices = new ArrayList<>();
		arrayDevices.add(device);
		// The activity is held weakly so the background task does not keep it alive; a null get
		// means it is gone.
		final WeakReference weakActivity = new WeakReference<>(getActivity());

		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				final RGSystem rgSystem = RGSystem.getInstance();
				final RGUser rgUser = RGUser.getInstance();
				final ICAPI icapiRequest = new ICAPI();
				// canReturnResponseToActivity is checked before authenticating, after the request
				// and before posting to the UI thread, so each stage can stop early and close the
				// loading dialog.
				if (!ICAPI.canReturnResponseToActivity()) {
					hideLoading();
					return;
				}
				// Authentication runs on every request with the stored user name and password; if
				// it fails the dialog is hidden and the list is not refreshed.
				if (icapiRequest.authenticate((Activity) weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
					final SetOutputStatus response = icapiRequest.setOutputStatus(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), arrayDevices);


					final Activity activity = (Activity) weakActivity.get();

					if (activity == null || !ICAPI.canReturnResponseToActivity()) {
						hideLoading();
						return;
					}
					// Panel state is stored only when isError reports no error; the list is
					// refreshed either way from whatever RGSystem holds.
					if (!ICAPI.isError(activity, response.getResponseState())) {
						RGSystem.getInstance().setSystemStateAfterSetRequests(response.getControlPanelState(), null);
					}

					if (!ICAPI.canReturnResponseToActivity()) {
						hideLoading();
						return;
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Refilters from RGSystem so rows reflect the state just stored, and
							// re-enables the list that the listener callbacks disabled.
							updateList(getFilteredDevicesByDoorLock(RGSystem.getInstance().getArrayUtilityOutput()));
							recyclerView.setEnabled(true);

							hideLoading();

						}
					});
				} else {
					hideLoading();
				}

			}
		});
	}

	private void onPulseButtonPressed(final UtilityOutput device) {
		// Pulse always sends command 1.
		UtilityOutput device4Request = new UtilityOutput();
		device4Request.setDeviceID(device.getDeviceID());
		device4Request.setDeviceType(device.getDeviceType());
		device4Request.setLastCommand(1);
		requestChangeForDevice(device4Request);

	}

	private void onToggleButtonChanged(final UtilityOutput device, boolean isChecked) {
		if (device == null) return;

		UtilityOutput device4Request = new UtilityOutput();
		device4Request.setDeviceID(device.getDeviceID());
		device4Request.setDeviceType(device.getDeviceType());
		// Checked maps to command 1, unchecked to 0.
		if (isChecked) {
			device4Request.setLastCommand(1);
		} else {

			device4Request.setLastCommand(0);
		}
		requestChangeForDevice(device4Request);
	}

	@Override
	public void onClick(UtilityOutput device) {

		// The list stays disabled until the refresh posted by requestChangeForDevice re-enables
		// it.
		recyclerView.setEnabled(false);
		onPulseButtonPressed(device);
	}

	@Override
	public void onCheckedChanged(UtilityOutput device, boolean isChecked) {

		recyclerView.setEnabled(false);
		onToggleButtonChanged(device, isChecked);
	}

	@Override
	public void onDoorLockButtonPressed(UtilityOutput device, int command) {
		// The row's command is passed through unchanged, unlike pulse and toggle, which fix it to
		// 1 or 0.
		recyclerView.setEnabled(false);
		UtilityOutput device4Request = new UtilityOutput();
		device4Request.setDeviceID(device.getDeviceID());
		device4Request.setDeviceType(device.getDeviceType());
		device4Request.setLastCommand(command);
		requestChangeForDevice(device4Request);
	}

	public void updateList(ArrayList<UtilityOutput> arrayList) {
		// Replaces both the field and the adapter data, then redraws the whole list rather than
		// single items.
		devices = arrayList;
		adapter.setData(devices);
		adapter.notifyDataSetChanged();
	}
}
