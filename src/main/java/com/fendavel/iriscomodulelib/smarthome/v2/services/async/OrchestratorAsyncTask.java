/*
 * Keeps the application's HAManager in step with the device service by polling. The first pass
 * fetches the full tree from "device/info/", pushes it to HAManager, and stores a last-update map
 * built from it. Each later pass fetches only "device/lastupdate" and compares it with the stored
 * map. When Utils.changed reports a difference, the pass fetches "device", merges the result into
 * the stored tree with Utils.mergeList, rebuilds the map, and pushes the merged tree. doTask
 * always returns REPEAT, so polling continues every 15 seconds until finish() or an interruption.
 * currentDevices and currentLastUpdated carry state from one pass to the next.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.services.async;

import android.content.Context;

import androidx.annotation.NonNull;

import com.homeguard.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DeviceArray;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.ICAPIHelper;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class OrchestratorAsyncTask extends AbstractAsyncTask
{
	private static final String TAG = "OrchestratorAsyncTask";

	private final ICAPIHelper         icapiHelper = new ICAPIHelper();
	private       Context             context;
	private       DeviceArray         currentDevices;
	private       Map<Integer, Integer> currentLastUpdated;

	public OrchestratorAsyncTask(@NonNull final Context context)
	{
		super();
		this.context = context;
	}

	private void updateDeviceArrayInApplication(@NonNull final DeviceArray deviceArray)
	{
		// Without a current activity, the group name falls back to the literal "Default group"
		// instead of the string resource.
		final String groupName =
				ConstantsRisco.getActivity() == null ? "Default group" : ConstantsRisco.getActivity()
				                                                                       .getString(
						                                                                       R.string.default_group_name);
		final HAManager haManager = RGSystem.getInstance().getHaManager();

		// setDevices receives a new ArrayList copied from the protobuf list.
		haManager.setDevices(new ArrayList<>(deviceArray.getDeviceList()));
		haManager.setIsPanelOnLine(true);
		haManager.makeRequestGetGroups(groupName);
		RGSystem.getInstance().getHaManager().updateData(deviceArray);
	}

	@NonNull
	private DeviceArray getInitialTree() throws IOException
	{
		byte[]      data        = icapiHelper.get("device/info/");
		// A null response is treated as an empty DeviceArray (count 0), so an empty body still
		// updates HAManager with no devices instead of failing.
		DeviceArray deviceArray = data == null
						? DeviceArray.getDefaultInstance()
						: DeviceArray.parseFrom(data);

		LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + deviceArray.getDeviceCount());
		// Only the initial fetch pushes to HAManager here. After a change, getDeviceTree's result
		// is merged first, and doTask pushes the merged tree.
		updateDeviceArrayInApplication(deviceArray);

		return deviceArray;
	}

	@NonNull
	private DeviceArray getDeviceTree() throws IOException
	{
		byte[]      data        = icapiHelper.get("device");
		DeviceArray deviceArray = data == null
						? DeviceArray.getDefaultInstance()
						: DeviceArray.parseFrom(data);

		LogDebug.i(TAG, "getHADevices, responseDeviceArray.count=" + deviceArray.getDeviceCount());

		return deviceArray;
	}

	@NonNull
	private Map<Integer, Integer> getLastUpdates() throws IOException
	{
		byte[]      data        = icapiHelper.get("device/lastupdate");
		DeviceArray deviceArray = data == null
						? DeviceArray.getDefaultInstance()
						: DeviceArray.parseFrom(data);

		// Parsing uses the same DeviceArray type as the full trees. Only the last-update mapping
		// is kept.
		return Utils.mapDeviceArrayToLastUpdated(deviceArray);
	}

	@Override protected TaskAction doTask() throws Exception
	{
		// Both fields stay null until the first fetch succeeds. If getInitialTree throws, the loop
		// logs the error and the next pass tries the full initial fetch again.
		boolean initial = currentDevices == null || currentLastUpdated == null;

		if (initial)
		{
			currentDevices = getInitialTree();
			currentLastUpdated = Utils.mapDeviceArrayToLastUpdated(currentDevices);
		}
		else
		{
			// The fresh last-update map is compared against the stored one, so the full device
			// list is fetched only when something has changed.
			boolean changed = Utils.changed(getLastUpdates(), currentLastUpdated);
			if (changed)
			{
				DeviceArray received = getDeviceTree();
				// The received tree is merged into the stored one rather than replacing it.
				// icapiHelper is passed along, which lets the merge make further requests.
				currentDevices = Utils.mergeList(icapiHelper, currentDevices, received);
				currentLastUpdated = Utils.mapDeviceArrayToLastUpdated(currentDevices);
				updateDeviceArrayInApplication(currentDevices);
			}
		}

		return TaskAction.REPEAT;
	}

	@Override protected long timeBetweenRetry()
	{
		// Overrides the 2-second default, giving 15 seconds between polls, counted after each
		// doTask finishes.
		return 15000;
	}
}
