/*
 * Runs the quick-button actions of the security app: arming and disarming the whole system or
 * single partitions, switching utility outputs, home automation devices and rules, the panic
 * button, and building or filtering the list of buttons a user can pick. Each public arm or disarm
 * entry point first checks its preconditions (allowed EL transitions, panel status present, remote
 * arm or disarm restrictions) and may ask for a PIN. It then passes through changeSystemStatus or
 * performOperationForPartitionIfReady into setSystemStatus. setSystemStatus sends the panel
 * command through ICAPI.execute, updates RGSystem and reports to the caller's ICAPIListener. The
 * static mIsButtonBusy flag, shared by both singletons, keeps a second arm command from starting
 * while one is in flight. getInstance returns the V2 subclass when the HA manager is HAManagerV2,
 * so the instance methods here can be overridden for that variant.
 */
package com.fendavel.irisco.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.PanicManager;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.homeautomation.main.ThermostatFragment;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonItemV2;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.notification.DoorbellIncomingActivity;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.ICAPIListener;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Device;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.DeviceArray;
import com.fendavel.irisco.wuws.RiscoProtoBuffer.Rule;
import com.fendavel.irisco.wuws.model.ArmedState;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.LastCommand;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.ReadyState;
import com.fendavel.irisco.wuws.model.ResponseProtoBuf;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.model.SystemStatus;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.model.UtilityOutputType;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.ZoneStatus;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.QuickButtonResponse;
import com.fendavel.irisco.wuws.response.SetOutputStatus;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.module.RGSystem.SystemStatusCode;
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.utils.GeneralMethods;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds mostly static action methods plus a few instance methods (HA device actions,
 * getQuickButtonsAll, allowDevice, decorateQuickButton) that the subclass returned by getInstance
 * can override.
 */
public class QuickButtonUtils {
	
	/**
	 * Singleton returned by getInstance when the HA manager is not an HAManagerV2.
	 */
	private static final QuickButtonUtils QUICK_BUTTON_UTILS = new QuickButtonUtils();

	/**
	 * Typed as the base class so getInstance can return either object. Both singletons are created
	 * eagerly when the class loads.
	 */
	private static final QuickButtonUtils QUICK_BUTTON_UTILS_V2 = new QuickButtonUtilsV2();

	private static final String TAG = "QuickButtonUtils";
	
	
	/**
	 * Chooses the instance on every call from the current HA manager, so callers should not cache
	 * the result if the site, and with it the HA manager type, can change.
	 */
	public static QuickButtonUtils getInstance() {

		if (RGSystem.getInstance().getHaManager() instanceof HAManagerV2) {
			return QUICK_BUTTON_UTILS_V2;
		}

		return QUICK_BUTTON_UTILS;
	}
	
	
	
	
	
	/**
	 * Checks run in a fixed order: the EL transition gate, then a null panel status, then the
	 * remote-arm restriction, then the PIN prompt, else a direct command. For example, an EL panel
	 * that is already PARTIAL_ARMED and asked for ARMED fails isActionAllowedEL. The listener then
	 * gets an "already armed" QuickButtonResponse and nothing is sent.
	 */
	public static void fullArm(Activity activity, ICAPIListener aICAPIListener) {
        if (isELPanel()) {
            SystemStatusCode desiredState = SystemStatusCode.ARMED;

            // The gate only exists for EL panels. Other panels rely on the state checks inside
            // performOperation.
            if (!isActionAllowedEL(RGSystem.getInstance().getSystemStatusCode(), desiredState)) {
                String msg = ConstantsRisco.getActivity().getString(R.string.already_armed);

                QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
                aICAPIListener.onRequestDone(response);
                return;
            }
        }





		// Must come before the getControlPanelState chain below, which dereferences the state
		// without null checks. The failure text is wrapped by getPanelStatusError.
		if(RGSystem.getInstance().getControlPanelStatus() == null){
			aICAPIListener.onRequestFailed(ConstantsRisco.getPanelStatusError(activity, activity.getString(R.string.unexpexted_error)), null);
			return;
		}

        // The PIN dialog can outlive the activity, so callbacks read it through a weak reference.
        // The PIN callback checks the resolved activity for null before passing it on to changeSystemStatus.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        // When remote arming is restricted, the listener still completes with onRequestDone(null)
        // before the error dialog appears, so the caller's pending UI ends even though no command
        // is sent.
        if(RGSystem.getInstance().getControlPanelState().getState().getStatus().isArmNotAllowed()){
            aICAPIListener.onRequestDone(null);
            String title = activity.getString(R.string.restricted_operation);
            String message = activity.getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), message, title);
        }else if(RGSystem.getInstance().shouldEnterPinCode()){
			// The PIN dialog is created per site, keyed by the site id turned into a string.
			DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {

				@Override
				public void onCorrectPINCodeEntered() {
					Activity activity = weakActivity.get();
					if(activity == null) {
						return;
					}
					// Runs only after the dialog has validated the PIN, and only if the activity
					// still exists.
					changeSystemStatus(activity, SecurityElementStatus.ARMED, aICAPIListener);
				}

				@Override
				public void onPINCodeCancel() {
					// Cancelling completes the request with a null result, so the caller treats it
					// as finished rather than failed.
					aICAPIListener.onRequestDone(null);
				}
			});

			// The dialog is attached to the fragment manager of ConstantsRisco.getActivity(), not
			// of the activity passed in.
			dialog.show(((FragmentActivity) ConstantsRisco.getActivity()).getSupportFragmentManager(), null);
		}else{
			// Without a PIN the command goes straight to performOperation. The activity parameter
			// still holds a strong reference here, so the weak lookup returns it.
			changeSystemStatus(weakActivity.get(), SecurityElementStatus.ARMED, aICAPIListener);
		}
	}
	
	
	
	/**
	 * Follows the same order as fullArm with DISARMED as the target. On an EL panel,
	 * isActionAllowedEL blocks disarm only when the system is already DISARMED or NOT_READY. From
	 * ARMED, PARTIAL_ARMED, PERIMETER_ARM or ALARM the disarm goes on.
	 */
	public static void fullDisarm(Activity activity, ICAPIListener aICAPIListener) {
        if (isELPanel()) {
            SystemStatusCode desiredState = SystemStatusCode.DISARMED;

            if (!isActionAllowedEL(RGSystem.getInstance().getSystemStatusCode(), desiredState)) {
                String msg = ConstantsRisco.getActivity().getString(R.string.already_disarmed);

                QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
                aICAPIListener.onRequestDone(response);
                return;
            }
        }

		if(RGSystem.getInstance().getControlPanelStatus() == null){
			// Here the failure message is the bare unexpected-error string, without the
			// getPanelStatusError wrapping used by fullArm and perimeterArm.
			aICAPIListener.onRequestFailed(activity.getString(R.string.unexpexted_error), null);
			return;
		}

		final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
		// Uses the disarm restriction flag rather than the arm one. The listener completes with
		// null before the restriction dialog is shown.
		if(RGSystem.getInstance().getControlPanelState().getState().getStatus().isDisarmNotAllowed()){
            aICAPIListener.onRequestDone(null);
            String title = activity.getString(R.string.restricted_operation);
            String message = activity.getString(R.string.remote_disarm_restricted_message);
            DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), message, title);
        }else if(RGSystem.getInstance().shouldEnterPinCode()){
			DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {
                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }

                    changeSystemStatus(activity, SecurityElementStatus.DISARMED, aICAPIListener);
                }

                @Override
                public void onPINCodeCancel() {
                    // Unlike fullArm, the cancel callback reports completion only if the activity
                    // is still alive.
                    if(weakActivity.get() == null) {
                        return;
                    }
                    aICAPIListener.onRequestDone(null);
                }
            });
            // The cast requires the passed activity to be a FragmentActivity.
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
		}else{
			changeSystemStatus(activity, SecurityElementStatus.DISARMED, aICAPIListener);
		}
	}
	
	
	
	/**
	 * Same flow as fullArm with PARTIAL as the target, with two differences. The PIN prompt is
	 * skipped when called from DoorbellIncomingActivity, and a failure to show the PIN dialog
	 * falls back to sending the command.
	 */
	public static void partialArm(Activity activity, ICAPIListener aICAPIListener) {

        if (isELPanel()) {
            SystemStatusCode desiredState = SystemStatusCode.PARTIAL_ARMED;

            if (!isActionAllowedEL(RGSystem.getInstance().getSystemStatusCode(), desiredState)) {
                String msg = ConstantsRisco.getActivity().getString(R.string.already_armed);

                QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
                aICAPIListener.onRequestDone(response);
                return;
            }
        }

        if(RGSystem.getInstance().getControlPanelStatus() == null){
			aICAPIListener.onRequestFailed(activity.getString(R.string.unexpexted_error), null);
			return;
		}

		final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
		if(RGSystem.getInstance().getControlPanelState().getState().getStatus().isArmNotAllowed()){
			aICAPIListener.onRequestDone(null);
			String title = activity.getString(R.string.restricted_operation);
			String message = activity.getString(R.string.remote_arm_restricted_message);
			DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), message, title);
		}else if(!(activity instanceof DoorbellIncomingActivity) && RGSystem.getInstance().shouldEnterPinCode()){
			DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {

				@Override
				public void onCorrectPINCodeEntered() {
					Activity activity = weakActivity.get();
					if(activity == null) {
						return;
					}
					changeSystemStatus(activity, SecurityElementStatus.PARTIAL, aICAPIListener);
				}

				@Override
				public void onPINCodeCancel() {
					if(weakActivity.get() == null) {
						return;
					}
					aICAPIListener.onRequestDone(null);
				}
			});

			// Any exception from the cast or from show() is caught, and the partial arm is then
			// sent without a PIN entry, provided the activity is still reachable.
			try {
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
            } catch (Exception e) {
                Activity activity1 = weakActivity.get();
                if (activity1 == null) {
                    return;
                }
                changeSystemStatus(activity1, SecurityElementStatus.PARTIAL, aICAPIListener);
            }
		}else{
			// Reached when no PIN is needed or the caller is the doorbell activity. A cleared
			// reference ends the call without notifying the listener.
			Activity activity1 = weakActivity.get();
			if(activity1 == null) {
				return;
			}
			changeSystemStatus(activity1, SecurityElementStatus.PARTIAL, aICAPIListener);
		}
	}




    /**
     * Same flow as fullArm with PERIMETER as the target. The EL gate maps it to
     * SystemStatusCode.PERIMETER_ARM, which is only allowed from DISARMED or ALARM.
     */
    public static void perimeterArm(Activity activity, ICAPIListener aICAPIListener) {

        if (isELPanel()) {
            SystemStatusCode desiredState = SystemStatusCode.PERIMETER_ARM;

            if (!isActionAllowedEL(RGSystem.getInstance().getSystemStatusCode(), desiredState)) {
                String msg = ConstantsRisco.getActivity().getString(R.string.already_armed);

                QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
                aICAPIListener.onRequestDone(response);
                return;
            }
        }

        if(RGSystem.getInstance().getControlPanelStatus() == null) {
            // Like fullArm, this wraps the error text through getPanelStatusError.
            aICAPIListener.onRequestFailed(ConstantsRisco.getPanelStatusError(activity, activity.getString(R.string.unexpexted_error)), null);
            return;
        }

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        if (RGSystem.getInstance().getControlPanelState().getState().getStatus().isArmNotAllowed()) {
            aICAPIListener.onRequestDone(null);
            String title = activity.getString(R.string.restricted_operation);
            String message = activity.getString(R.string.remote_arm_restricted_message);
            DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), message, title);

        } else if(RGSystem.getInstance().shouldEnterPinCode()) {
            DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            dialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {

                @Override
                public void onCorrectPINCodeEntered() {
                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }
                    changeSystemStatus(activity, SecurityElementStatus.PERIMETER, aICAPIListener);
                }

                @Override
                public void onPINCodeCancel() {
                    aICAPIListener.onRequestDone(null);
                }
            });

			// The dialog is added through a transaction committed with commitAllowingStateLoss
			// instead of show(). This lets it be added even after the activity has saved its
			// state, where a plain commit would throw IllegalStateException.
			FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
			transaction.add(dialog, null);
			transaction.commitAllowingStateLoss();

        } else {
            // No PIN is needed, so the command is sent straight away with the still strongly held
            // activity.
            changeSystemStatus(weakActivity.get(), SecurityElementStatus.PERIMETER, aICAPIListener);
        }
    }
	
	
	/**
	 * Builds the "more info" dialog for a status change. The status is turned into a localized
	 * label, and the panel's explanation comes from systemReadyMoreInfoMsg. This is called only
	 * from the onRequestDone callback in collectDataForMoreInfoDialog.
	 */
	private static void showMoreInfoDialog(SecurityElementStatus status){
		DialogSystemReadyMoreInfo dialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
		// The enum name is the default label. It is kept for statuses without a mapping below and
		// restored if a resource lookup or the FragmentActivity cast throws.
		String sSystemStatusMsg = status.name();
		try {
			if(status == SecurityElementStatus.PARTIAL) {
				sSystemStatusMsg = 	((FragmentActivity) ConstantsRisco.getActivity()).getResources().getString(R.string.partial);
			}else if (status == SecurityElementStatus.ARMED){
				sSystemStatusMsg = ((FragmentActivity) ConstantsRisco.getActivity()).getResources().getString(R.string.arm);
			}else if (status == SecurityElementStatus.DISARMED){
				sSystemStatusMsg = ((FragmentActivity) ConstantsRisco.getActivity()).getResources().getString(R.string.disarm);
			}else if (status == SecurityElementStatus.PERIMETER){
				sSystemStatusMsg = ((FragmentActivity) ConstantsRisco.getActivity()).getResources().getString(R.string.perimeter);
			}
		}catch(Exception e){
			sSystemStatusMsg = status.name();
		}
		dialog.setEventName(sSystemStatusMsg);
		// The status and the constant 1 are passed on unchanged. Their meaning lies inside
		// RGSystem.
		dialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(status, 1));

        // Shown on the activity held by ConstantsRisco, which must be a FragmentActivity or the
        // cast throws.
        dialog.show(((FragmentActivity) ConstantsRisco.getActivity()).getSupportFragmentManager(), null);
    }
	
	
	
	/**
	 * Partition commands skip the EL gate and the panel-status null check of the full-system
	 * methods. checkIfCanPerformOperation shows the restriction dialog itself, so a refusal only
	 * reports onRequestFailed(null, null).
	 */
	public static void partitionArm(int aPartitionID, Activity activity, ICAPIListener aICAPIListener) {

		if(checkIfCanPerformOperation(SecurityElementStatus.ARMED, activity)){
			performOperationForPartitionIfReady(SecurityElementStatus.ARMED, activity, aPartitionID, aICAPIListener);
		}else{
			aICAPIListener.onRequestFailed(null, null);
		}
	}
	
	
	
	/**
	 * checkIfCanPerformOperation never refuses DISARMED, so this always continues to the PIN step.
	 */
	public static void partitionDisarm(int aPartitionID, Activity activity, ICAPIListener aICAPIListener) {
		if(checkIfCanPerformOperation(SecurityElementStatus.DISARMED, activity)){
			performOperationForPartitionIfReady(SecurityElementStatus.DISARMED, activity, aPartitionID, aICAPIListener);
		}else{
			aICAPIListener.onRequestFailed(null, null);
		}
	}
	
	
	
	/**
	 * PARTIAL is subject to the same remote-arm restriction as ARMED in
	 * checkIfCanPerformOperation.
	 */
	public static void partitionPartialArm(int aPartitionID, Activity activity, ICAPIListener aICAPIListener) {
		if(checkIfCanPerformOperation(SecurityElementStatus.PARTIAL, activity)){
			performOperationForPartitionIfReady(SecurityElementStatus.PARTIAL, activity, aPartitionID, aICAPIListener);
		}else{
			aICAPIListener.onRequestFailed(null, null);
		}
	}
	
	
	
	/**
	 * Builds a one-item request with the matching output's id and type and the inverse of its last
	 * command. For example, a device whose LastCommand is True is sent False. If no output has the
	 * id, a freshly constructed UtilityOutput is sent as is.
	 */
	public static void utilityOutputToggle(int aDeviceId, ICAPIListener aICAPIListener) {
		UtilityOutput utilityOutput = new UtilityOutput();
		
		// The list is used without a null check, so it must be set before a utility output button
		// can be pressed.
		ArrayList<UtilityOutput> utilityOutputList = RGSystem.getInstance().getArrayUtilityOutput();
		int utilityOutputSize = utilityOutputList.size();
		for (int i = 0; i < utilityOutputSize; i++) {
			UtilityOutput current = utilityOutputList.get(i);
			if(aDeviceId == current.getDeviceID()) {
				utilityOutput.setDeviceID(current.getDeviceID());
				utilityOutput.setDeviceType(current.getDeviceType());
				if(current.getLastCommand() == LastCommand.True) {
					utilityOutput.setLastCommand(LastCommand.False);
				}else {
					utilityOutput.setLastCommand(LastCommand.True);
				}
				break;
			}
		}
		
		utilityOutputRequest(utilityOutput, aICAPIListener);	
	}
	
	
	
	/**
	 * Unlike utilityOutputToggle, the command is always LastCommand.True whatever the device's
	 * previous state. getQuickButtonsAll assigns this action to every output type other than
	 * DoorLock, PGMToggle and HA.
	 */
	public static void utilityOutputSwitch(int aDeviceId, ICAPIListener aICAPIListener) {
		UtilityOutput utilityOutput = new UtilityOutput();
		
		ArrayList<UtilityOutput> utilityOutputList = RGSystem.getInstance().getArrayUtilityOutput();
		int utilityOutputSize = utilityOutputList.size();
		for (int i = 0; i < utilityOutputSize; i++) {
		    UtilityOutput current = utilityOutputList.get(i);
			if(aDeviceId == current.getDeviceID()) {
				utilityOutput.setDeviceID(current.getDeviceID());
                utilityOutput.setDeviceType(current.getDeviceType());
				utilityOutput.setLastCommand(LastCommand.True);
				break;
			}
		}
		
		utilityOutputRequest(utilityOutput, aICAPIListener);	
	}
	
	
	/**
	 * Instance method so the V2 subclass can replace it. It finds the device by uid, asks the HA
	 * manager whether its SWITCH_BINARY value is on, and builds a one-device update with the
	 * opposite value. It then posts it through makePostRequestUpdateDevices. With an empty device
	 * list, both device and deviceArray stay null and the post step reports onErrorResponse(null).
	 */
	public void homeAutomationDeviceBinarySwitch(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
	    Device device = null;
	    HAManager haManager = RGSystem.getInstance().getHaManager();
	    ArrayList<Device> deviceList = haManager.getDevices();
	    
	    int size = deviceList.size();
	    for(int i = 0; i < size; i++) {
	        device = deviceList.get(i);
	        if(aDeviceUid == device.getUid()) {
	            boolean turnedOn = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY");
                // The target is the opposite of the current state. For example, a switch that is
                // on is sent 0.0, and one that is off is sent 255.0. The leading 1 and the
                // device's current status are passed through unchanged.
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 255.0F), "SWITCH_BINARY", device.getUid(), device.getStatus());
                break;  
	        }
	    }
        
        // A device that is offline or has no SWITCH_BINARY data gets an error dialog, and no
        // request is sent. The listener is told with onResponse(null), not onErrorResponse, so
        // callers end their pending state the same way as after a reply.
        if (device != null && (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {

                aICAPIListener.onResponse(null);
            }

            return;
        }

		makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	/**
	 * Static, unlike the other HA device actions, so getInstance subclasses cannot override it. It
	 * toggles a dimmer by comparing the level shown to the user against 0.
	 */
	public static void homeAutomationDeviceMultilevelSwitch(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
        Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
            device = deviceList.get(i);
            if(aDeviceUid == device.getUid()) {
                boolean turnedOn = haManager.getMultiLevelSwitchValueToShow(device) > 0;
                // For example, a shown level of 40 counts as on and is sent 0.0. A shown level of
                // 0 is sent 90.0, which becomes the level the device is switched on to.
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 90.0F), "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                break;  
            }
        }
        
        // Needs both a live device and SWITCH_MULTILEVEL data, the same rule as the binary switch.
        if (device != null && (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "SWITCH_MULTILEVEL"))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {

                aICAPIListener.onResponse(null);
            }

            return;
        }

        makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	/**
	 * Boilers are driven exactly like binary switches: the SWITCH_BINARY value is toggled between
	 * 0.0 and 255.0 and the same availability check applies.
	 */
	public void homeAutomationDeviceBoiler(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
        Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
            device = deviceList.get(i);
            if(aDeviceUid == device.getUid()) {
                boolean turnedOn = haManager.isSwitchDeviceOn(device, "SWITCH_BINARY");
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 255.0F), "SWITCH_BINARY", device.getUid(), device.getStatus());
                break;  
            }
        }
        
        if (device != null && (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "SWITCH_BINARY"))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {

                aICAPIListener.onResponse(null);
            }

            return;
        }

        makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	/**
	 * Sends no request. It opens ThermostatFragment for the device inside the caller's
	 * frame_container and adds that step to the back stack, so Back returns to the previous
	 * screen.
	 */
	public static void homeAutomationDeviceThermostat(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
		Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
        	Device current = deviceList.get(i);
            if(aDeviceUid == current.getUid()) {
            	device = current;
                break;  
            }
        }
        
        // An unknown uid ends with onErrorResponse(null), and no fragment is opened.
        if(device == null) {
        	if(aICAPIListener != null) {
        		aICAPIListener.onErrorResponse(null);
        	}
			return;
        }
        
        // The listener is told the action is done before the fragment transaction starts. The call
        // has no null guard, so a listener is required once the device exists.
        aICAPIListener.onResponse(null);

		Bundle bundle = new Bundle();
	    // The fragment reads the device back from its arguments under the "DEVICE" key.
	    bundle.putParcelable("DEVICE", device);

	    ThermostatFragment fragment = new ThermostatFragment();
	    fragment.setArguments(bundle);
	    
	    // An empty device name falls back to the product description for the screen title.
	    String title = (!device.getName().equals("") ? device.getName() : device.getProductDescription());
		activity.setTitle(title);

		// Uses commit(), not commitAllowingStateLoss, so this must run while the activity has not
		// yet saved its state.
		FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	
	/**
	 * Toggles a shutter through SWITCH_MULTILEVEL. Unlike the dimmer, it reads
	 * getMultiLevelSwitchValue rather than the value shown, and its availability check only
	 * requires the device to be alive, not to have data.
	 */
	public void homeAutomationDeviceShutter(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
        Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
            device = deviceList.get(i);
            if(aDeviceUid == device.getUid()) {
				boolean turnedOn = haManager.getMultiLevelSwitchValue(device) > 0;
                // For example, any raw level above 0 sends 0.0, and a level of 0 sends 99.0.
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 99.0F), "SWITCH_MULTILEVEL", device.getUid(), device.getStatus());
                break;  
            }
        }
        
        if (device != null && (!haManager.isDeviceAlive(device))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {
            	aICAPIListener.onResponse(null);
            }

            return;
        }

        makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	/**
	 * Door locks use the DOOR_LOCK_OPERATION_SET value. The current state comes from
	 * isSwitchDeviceOn and the opposite of 0.0 or 255.0 is sent, with the same availability rules
	 * as a binary switch.
	 */
	public void homeAutomationDeviceDoorLock(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
        Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
            device = deviceList.get(i);
            if(aDeviceUid == device.getUid()) {
                boolean turnedOn = haManager.isSwitchDeviceOn(device, "DOOR_LOCK_OPERATION_SET");
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 255.0F), "DOOR_LOCK_OPERATION_SET", device.getUid(), device.getStatus());
                break;  
            }
        }
        
        if (device != null && (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "DOOR_LOCK_OPERATION_SET"))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {

                aICAPIListener.onResponse(null);
            }

            return;
        }

        makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	/**
	 * Garage doors use BARRIER_OPERATOR_SET with the same 0.0 or 255.0 toggle and availability
	 * rules as the door lock.
	 */
	public void homeAutomationDeviceGarageDoor(Activity activity, int aDeviceUid, ICAPIListener aICAPIListener) {
	    DeviceArray deviceArray = null;
        Device device = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Device> deviceList = haManager.getDevices();
        
        int size = deviceList.size();
        for(int i = 0; i < size; i++) {
            device = deviceList.get(i);
            if(aDeviceUid == device.getUid()) {
                boolean turnedOn = haManager.isSwitchDeviceOn(device, "BARRIER_OPERATOR_SET");
                deviceArray = haManager.buildDeviceArray(1, (turnedOn ? 0.0F : 255.0F), "BARRIER_OPERATOR_SET", device.getUid(), device.getStatus());
                break;
            }
        }
        
        if (device != null && (!haManager.isDeviceAlive(device) || !haManager.isDeviceHasData(device, "BARRIER_OPERATOR_SET"))) {
        	DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity.getString(R.string.device_unavailable_message), activity.getString(R.string.general_error));
            
            if (aICAPIListener != null) {

                aICAPIListener.onResponse(null);
            }

            return;
        }

        makePostRequestUpdateDevices(activity, deviceArray, aICAPIListener);
	}
	
	
	
	/**
	 * Triggers a home automation rule by uid. It finds the rule locally, then on the ICAPI worker
	 * authenticates and POSTs to "rule/status/<uid>/" with the uid as the body. A non-null
	 * response reaches the listener as its string. An error response shows a server-not-responding
	 * dialog and then reports onResponse(null).
	 */
	public static void homeAutomationRuleSwitch(Activity activity, int aRuleUid, ICAPIListener aICAPIListener) {
	    Rule rule = null;
        HAManager haManager = RGSystem.getInstance().getHaManager();
        ArrayList<Rule> ruleList = haManager.getRules();
        
        int ruleListSize = ruleList.size();
        for(int i = 0; i < ruleListSize; i++) {
        	Rule current = ruleList.get(i);
            if(aRuleUid == current.getUid()) {
            	rule = current;
                break;
            }
        }
        
        // An unknown rule ends with onErrorResponse(null), but only when a listener was given.
        if (rule == null && aICAPIListener != null) {
			aICAPIListener.onErrorResponse(null);
			return;
		}
        
		final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        ICAPI.execute(() -> {
		
    		RGUser user = RGUser.getInstance();
    		RGSystem system = RGSystem.getInstance();
    
    		ICAPI icapi = new ICAPI();
    
    		// A failed authentication returns without calling the listener.
    		if (!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
    			return;
    		}
    		
    		// ByteBuffer writes big-endian by default. For example, uid 5 becomes the path
    		// "rule/status/5/" and the four bytes 00 00 00 05.
    		ResponseProtoBuf response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "POST", "rule/status/" + aRuleUid + "/", ByteBuffer.allocate(4).putInt(aRuleUid).array());
    		
    		// canReturnResponseToActivity is checked again after each step, so a reply that
    		// arrives once the app can no longer take it is dropped without any callback.
    		if (!ICAPI.canReturnResponseToActivity()) return;
    		
    		if (response.getResponse() != null) {
    			if(weakActivity.get() == null) {
    				return;
    			}
    			if (!ICAPI.canReturnResponseToActivity()) return;
    			if (aICAPIListener != null) aICAPIListener.onResponse(response.getResponseString());
    		}else if (response.isError()) {
    			LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + response.getErrorResponse());
    			Activity activity1 = weakActivity.get();
                if (activity1 == null) {
                    return;
                }

				if(!ICAPI.canReturnResponseToActivity()) {
					return;
				}
        		DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity1.getString(R.string.server_not_responding), activity1.getString(R.string.general_error));
    			
    			if (aICAPIListener != null) {
					aICAPIListener.onResponse(null);
    			}
    		}
        });
	}
	
	
	
	/**
	 * The listener is registered with PanicManager before acting, so PanicManager reports the
	 * outcome. A press while a panic can still be cancelled cancels it. Otherwise
	 * onCountDownCompletion is called at once.
	 */
	public static void panicButton(Activity activity, ICAPIListener aICAPIListener) {
		PanicManager.getInstance().addICAPIListener(aICAPIListener);
		
		PanicManager panicManager = PanicManager.getInstance();
		
		if (panicManager.canCancel()) {

			panicManager.panicCancel();
		}
		else {

			panicManager.onCountDownCompletion();
		}
	}
	
	
	/**
	 * Single route from the full-system entry points into performOperation.
	 */
	private static void changeSystemStatus (Activity activity, SecurityElementStatus newStatus, ICAPIListener aICAPIListener) {
		performOperation(activity, newStatus, aICAPIListener);
	}
	
	/**
	 * Puts a partition command behind the PIN dialog when the site requires one and then calls
	 * performOperationForPartition. The DISARMED branch and the arm branch follow the same steps.
	 */
	private static void performOperationForPartitionIfReady (SecurityElementStatus newStatus, Activity activity, int aPartitionID, ICAPIListener aICAPIListener) {

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
		if(newStatus == SecurityElementStatus.DISARMED) {	
			if(RGSystem.getInstance().shouldEnterPinCode()) {
				
				DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
				OnPINCodeEnterListener listener = new OnPINCodeEnterListener() {

					@Override
					public void onCorrectPINCodeEntered() {
						Activity activity = weakActivity.get();
						if(activity == null) {
							return;
						}
						// Runs only after a valid PIN and only while the activity still exists.
						// Cancelling completes with onRequestDone(null).
						performOperationForPartition(activity, newStatus, aPartitionID, aICAPIListener);
					}

					@Override
					public void onPINCodeCancel() {
						aICAPIListener.onRequestDone(null);
					}
				};
				
				dialog.setOnPinCodeEnterListener(listener);
                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
			}else {
				performOperationForPartition(weakActivity.get(), newStatus, aPartitionID, aICAPIListener);
			}
			
		}else {
			
				
			// Read once into a local before the dialog decision. The arm branch otherwise matches
			// the disarm branch above.
			boolean shouldEnterPinCode = RGSystem.getInstance().shouldEnterPinCode();
			
			if(shouldEnterPinCode) {
				DialogPinCode dialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
				OnPINCodeEnterListener listener = new OnPINCodeEnterListener() {

					@Override
					public void onCorrectPINCodeEntered() {
						Activity activity = weakActivity.get();
						if(activity == null) {
							return;
						}
						performOperationForPartition(activity, newStatus, aPartitionID, aICAPIListener);
					}

					@Override
					public void onPINCodeCancel() {
						aICAPIListener.onRequestDone(null);
					}
				};
				
				dialog.setOnPinCodeEnterListener(listener);
				dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
			}else {
				performOperationForPartition(weakActivity.get(), newStatus, aPartitionID, aICAPIListener);
			}
		}
	}
	
	
	/**
	 * Maps the requested status to a partition armed state and a system command, then picks a
	 * path. If the panel has no partitions, one system-level command is sent unless the system
	 * already is in that state. Otherwise only the partitions that need to change are sent as a
	 * part-arm request. PERIMETER maps to ArmedState.NotSet with SystemStatusPerimeterArm. Any
	 * status not listed leaves both at -1.
	 */
	private static void performOperation (Activity activity, SecurityElementStatus newStatus, ICAPIListener aICAPIListener) {
		int partitionStatus = -1;
		int systemCommand = -1;
		if (newStatus == SecurityElementStatus.PARTIAL) {
			partitionStatus = ArmedState.PartialArm;
			systemCommand = SystemStatus.SystemStatusPartialArm;
		}
		else if (newStatus == SecurityElementStatus.PERIMETER){
			partitionStatus = ArmedState.NotSet;
			systemCommand = SystemStatus.SystemStatusPerimeterArm;
		}
		else if (newStatus == SecurityElementStatus.DISARMED) {                        
			partitionStatus = ArmedState.Disarm;
			systemCommand = SystemStatus.SystemStatusDisarmed;
		}
		else if (newStatus == SecurityElementStatus.ARMED) {
			partitionStatus = ArmedState.AwayArm;
			systemCommand = SystemStatus.SystemStatusFullArm;
		}
		


		ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();

		if (partitions == null || partitions.size() <= 0) {

			// The four clauses are all true unless the requested status equals the current system
			// state. For example, DISARMED while the system is DISARMED makes the third clause
			// false, which leads to the "already disarmed" reply below.
			if ((newStatus != SecurityElementStatus.PARTIAL || RGSystem.getInstance().getSystemStatusCode() != RGSystem.SystemStatusCode.PARTIAL_ARMED) &&
					(newStatus != SecurityElementStatus.PERIMETER || RGSystem.getInstance().getSystemStatusCode() != RGSystem.SystemStatusCode.PERIMETER_ARM) &&
					(newStatus != SecurityElementStatus.DISARMED || RGSystem.getInstance().getSystemStatusCode() != RGSystem.SystemStatusCode.DISARMED) &&
					(newStatus != SecurityElementStatus.ARMED || RGSystem.getInstance().getSystemStatusCode() != RGSystem.SystemStatusCode.ARMED)) {
				
				// Moving between full and partial arm without disarming first is refused locally
				// with an "already armed" reply, and nothing is sent to the panel.
				if ((RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ARMED && 
						newStatus == SecurityElementStatus.PARTIAL) ||
						(RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.PARTIAL_ARMED &&
						newStatus == SecurityElementStatus.ARMED)) {
					
					String msg = ConstantsRisco.getActivity().getString(R.string.already_armed);

					QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
					aICAPIListener.onRequestDone(response);
				}
				else {

					// While an earlier command is still in flight, the press completes with an
					// empty-message response instead of sending a second command.
					if (mIsButtonBusy) {

						QuickButtonResponse response = new QuickButtonResponse("", true, false);
						aICAPIListener.onRequestDone(response);
					} else {

						setSystemStatus(activity, systemCommand, null, aICAPIListener);
					}
				}
				
			}
			else {
				// Reached when the system already has the requested state. Only DISARMED is told
				// "already disarmed". PARTIAL, PERIMETER and ARMED all say "already armed".
				if (newStatus == SecurityElementStatus.PARTIAL) {
					
					String msg = ConstantsRisco.getActivity().getString(R.string.already_armed);

					QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
					aICAPIListener.onRequestDone(response);
				}
				else {
					
					String msg = newStatus == SecurityElementStatus.DISARMED ? ConstantsRisco.getActivity().getString(R.string.already_disarmed) : ConstantsRisco.getActivity().getString(R.string.already_armed);

					QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
					aICAPIListener.onRequestDone(response);
				}
			}
		}
		else if (partitions.size() > 0) {

			// Partitions to send are built as fresh objects, so the ones held by RGSystem are not
			// changed before the panel confirms.
			ArrayList<Partition> partitionsToArm = new ArrayList<>();


			for (Partition partition : partitions) {

				// Skip partitions that are already armed or already in the requested state
				if((partition.getArmedState() == ArmedState.PartialArm && partitionStatus == ArmedState.AwayArm) ||
					(partition.getArmedState() == ArmedState.AwayArm && partitionStatus == ArmedState.PartialArm) ||
					(partition.getArmedState() == partitionStatus && partition.getExitDelayTO() == 0)) {
					// A partition already in the target state is skipped only when its exit delay
					// is 0. For example, a partition in AwayArm with a running exit delay and a
					// target of AwayArm is sent again.
					continue;
				}

				// Only the target armed state, alarm state, ready state and id are copied into the
				// request object.
				Partition currentPartition = new Partition();
				currentPartition.setArmedState(partitionStatus);
				currentPartition.setAlarmState(partition.getAlarmState());
				currentPartition.setReadyState(partition.getReadyState());
				currentPartition.setId(partition.getId());
				partitionsToArm.add(currentPartition);
			}

			if(partitionsToArm.size() > 0) {

				if (mIsButtonBusy) {

					QuickButtonResponse response = new QuickButtonResponse("", true, false);
					aICAPIListener.onRequestDone(response);
				} else {

					setSystemStatus(activity, systemCommand, partitionsToArm, aICAPIListener);
				}
			}
			else if(newStatus == SecurityElementStatus.DISARMED && RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM){

				if (mIsButtonBusy) {

					QuickButtonResponse response = new QuickButtonResponse("", true, false);
					aICAPIListener.onRequestDone(response);
				} else {

					setSystemStatus(activity, systemCommand, null, aICAPIListener);
				}
			}

			else {

				// Nothing changed and no alarm is active, so the caller gets an "already disarmed"
				// or "already armed" message and no request is made.
				String msg = newStatus == SecurityElementStatus.DISARMED ? ConstantsRisco.getActivity().getString(R.string.already_disarmed) : ConstantsRisco.getActivity().getString(R.string.already_armed);

				QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
				aICAPIListener.onRequestDone(response);
			}
		}
	}
	
	
	/**
	 * Sends a command for one partition when aPartitionID is 0 or more, or for the whole system
	 * when it is -1. Any other negative id does nothing and leaves the listener uncalled.
	 * PERIMETER is not mapped here, so both values stay at -1 for it.
	 */
	private static void performOperationForPartition (Activity activity, SecurityElementStatus newStatus, int aPartitionID, ICAPIListener aICAPIListener) {
		int systemCommand = -1;
		int partitionStatus = -1;
		if (newStatus == SecurityElementStatus.PARTIAL) {
			partitionStatus = ArmedState.PartialArm;
			systemCommand = SystemStatus.SystemStatusPartialArm;
		}
		else if (newStatus == SecurityElementStatus.DISARMED) {
			partitionStatus = ArmedState.Disarm;
			systemCommand = SystemStatus.SystemStatusDisarmed;
		}
		else if (newStatus == SecurityElementStatus.ARMED) {
			partitionStatus = ArmedState.AwayArm;
			systemCommand = SystemStatus.SystemStatusFullArm;
		}

		if(aPartitionID >= 0) {	

			Partition aPartition = RGSystem.getInstance().getPartition(aPartitionID);
			if(aPartition == null){

				// An id that RGSystem does not know is reported as a failure with no message.
				aICAPIListener.onRequestFailed(null, null);
			}else {

				// Uses the same skip rules as performOperation, except that a partition already in
				// the target state is still sent while the system is in ALARM. For example, a
				// disarmed partition with no exit delay gets its disarm sent again during an
				// alarm, but not otherwise.
				if((aPartition.getArmedState() == ArmedState.PartialArm && partitionStatus == ArmedState.AwayArm) ||
						(aPartition.getArmedState() == ArmedState.AwayArm && partitionStatus == ArmedState.PartialArm) ||
						((aPartition.getArmedState() == partitionStatus && aPartition.getExitDelayTO() == 0)&&(RGSystem.getInstance().getSystemStatusCode() != SystemStatusCode.ALARM))){
					
					String msg = newStatus == SecurityElementStatus.DISARMED ? ConstantsRisco.getActivity().getString(R.string.already_disarmed) : ConstantsRisco.getActivity().getString(R.string.already_armed);

					QuickButtonResponse response = new QuickButtonResponse(msg, true, false);
					aICAPIListener.onRequestDone(response);
				}
				else {

					// The one-element list leads setSystemStatus to its single-partition check,
					// which compares the panel's answer for this id with the requested state.
					ArrayList<Partition> partitions = new ArrayList<>();
					Partition currentPartition = new Partition();
					currentPartition.setArmedState(partitionStatus);
					currentPartition.setAlarmState(aPartition.getAlarmState());
					currentPartition.setReadyState(aPartition.getReadyState());
					currentPartition.setId(aPartitionID);

					partitions.add(currentPartition);

					if (mIsButtonBusy) {

						QuickButtonResponse response = new QuickButtonResponse("", true, false);
						aICAPIListener.onRequestDone(response);
					} else {

						setSystemStatus(activity, systemCommand, partitions, aICAPIListener);
					}
				}
			}
		}
		else if(aPartitionID == -1) {		

			if (mIsButtonBusy) {

				QuickButtonResponse response = new QuickButtonResponse("", true, false);
				aICAPIListener.onRequestDone(response);
			} else {

				// A null partition list makes setSystemStatus send the system-level command
				// instead of a part-arm.
				setSystemStatus(activity, systemCommand, null, aICAPIListener);
			}
		}
	}
	
	
	/**
	 * Sends the command to the panel and handles the answer. An offline panel fails at once on the
	 * calling thread. Otherwise the work runs through ICAPI.execute: authenticate, send either a
	 * part-arm for aPartitionsToArm or a system command, clear mIsButtonBusy, update RGSystem,
	 * show a failure dialog when the panel did not reach the requested state, and notify the
	 * listener.
	 */
	private static void setSystemStatus (final Activity activity, final int command, final ArrayList<Partition> aPartitionsToArm, final ICAPIListener aICAPIListener) {
	    
	    if(!RGSystem.getInstance().isPanelOnline()){
	        aICAPIListener.onRequestFailed(activity.getString(R.string.panel_offline_error), null);
	        return;
	    }

		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
		
		ICAPI.execute(() -> {
			
			// Marks a command as in flight. Every path below that gets past authentication clears
			// the flag again once the panel call returns.
			mIsButtonBusy = true;

			RGSystem rgSystem = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			ICAPI icapi = new ICAPI();

			// A failed authentication, or an app that can no longer take responses, clears the
			// busy flag and ends without a listener callback.
			if(!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())){
				mIsButtonBusy = false;
				return;
			}

			if (!ICAPI.canReturnResponseToActivity()) {
				mIsButtonBusy = false;
				return;
			}

			if(aPartitionsToArm != null) {
				// Used whenever a partition list was given, including the one-element list from
				// performOperationForPartition.
				PartArm partArmObj = icapi.controlPanelPartArm(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), aPartitionsToArm);

				Activity activity1 = weakActivity.get();

				mIsButtonBusy = false;

				// State updates and failure dialogs only happen when the activity is a connected
				// MainScreen. The listener is still told below in every case.
				if(activity1 instanceof MainScreen && ((MainScreen) activity1).isConnected()) {


					// The stored system state is only replaced when the response is not an error.
					// isError gets a null activity here, so it has no activity to work with.
					if (!ICAPI.isError(null, partArmObj.getResponseState())) {
						rgSystem.setSystemStateAfterSetRequests(partArmObj.getControlPanelState(), null);
					}

                    ControlPanelState cps = partArmObj.getControlPanelState();

					// With a single partition, the panel's answer for that id is compared with the
					// requested state. For example, a requested AwayArm that comes back Disarm
					// makes showAramFailedElement explain which element blocked it.
					if (aPartitionsToArm.size() == 1) {
						ArrayList<Partition> statusPartArmdObj = cps != null ? cps.getStatus().getPartitions() : null;
						if (statusPartArmdObj != null) {
							for (Partition partition : statusPartArmdObj) {
								if (partition.getId() == aPartitionsToArm.get(0).getId()) {
									if (partition.getArmedState() != aPartitionsToArm.get(0).getArmedState()) {
										rgSystem.showAramFailedElement(activity1, aPartitionsToArm, statusPartArmdObj, command);
									}
									break;
								}
							}
						}
					} else {
						// With several partitions, a mismatch counts only for partial-arm and
						// full-arm commands, so a disarm never raises the failure dialog here. The
						// break only leaves the inner loop, and the outer loop keeps scanning.
						if (cps != null) {
						    AtomicBoolean aramFailed = new AtomicBoolean(false);
							ArrayList<Partition> ps = cps.getStatus().getPartitions();
							if (ps != null) {
								for (Partition statusPartition : ps) {
									for (Partition cmdPartition : aPartitionsToArm) {
										if (statusPartition.getId() == cmdPartition.getId()) {
											if (command == SystemStatus.SystemStatusPartialArm) {
												if (statusPartition.getArmedState() != cmdPartition.getArmedState()) {
												    aramFailed.set(true);
													break;
												}
											} else if (command == SystemStatus.SystemStatusFullArm) {
												if (statusPartition.getArmedState() != cmdPartition.getArmedState()) {
												    aramFailed.set(true);
													break;
												}
											}
										}
									}
								}
							}

							if (aramFailed.get()) {
								rgSystem.showFullAndPartialAramFailedSecurity(weakActivity.get(), aPartitionsToArm, ps, command);
							}
						}
					}
				}

				// The raw part-arm response goes to the listener whether or not the failure checks
				// ran.
				aICAPIListener.onRequestDone(partArmObj);
			}
			else if(command != -1) {
				// Reached when no partition list was given and a command was mapped.
				Arm armObj = icapi.controlPanelArm(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), command);				
				
				Activity activity1 = weakActivity.get();

				mIsButtonBusy = false;

				// For the system-level command, every step that follows, including the listener
				// callback, only happens when the activity is a connected MainScreen.
				if(activity1 instanceof MainScreen && ((MainScreen) activity1).isConnected()) {			
										
					rgSystem.setSystemStateAfterSetRequests(armObj.getControlPanelState(), null);

					// Verification runs only when the panel returned an error and the command is
					// not a disarm. For example, a full arm answered with an error result is
					// checked further, while a disarm goes straight to the success branch.
					if(!(armObj.getResponseState().getResult() == Result.ASNoError || command == SystemStatus.SystemStatusDisarmed)) {
						
						ControlPanelStatus statusPartialObj = null;
						ControlPanelState control = armObj.getControlPanelState();
						if(control != null) {
							statusPartialObj = control.getStatus();
						}
						// The panel sometimes returns an error even though it reports the
						// requested system status. That case is treated as success, provided
						// isError with the activity does not flag the response.
						if(statusPartialObj != null && statusPartialObj.getSystemStatus() == command) {
							if (!ICAPI.isError(weakActivity.get(), armObj.getResponseState())) {
								rgSystem.setSystemStateAfterSetRequests(armObj.getControlPanelState(), null);

								aICAPIListener.onRequestDone(armObj);
							}
						}
						else {
							
							// Otherwise the latest panel state is fetched and stored so the UI
							// matches the panel. A perimeter-specific or a full/partial failure
							// dialog is shown, and the request ends with onRequestFailed(null,
							// null).
							ControlPanelGetState controlPanelGetStateObj = icapi.controlPanelGetState(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), false);
							rgSystem.setSystemStateAfterSetRequests(controlPanelGetStateObj.getState(), null);

							if(command == SystemStatus.SystemStatusPerimeterArm){
								rgSystem.showElPerimeterAramFailedSecurity(weakActivity.get(), command);
							}else {
								rgSystem.showElFullAndPartialAramFailedSecurity(weakActivity.get(), command);
							}
							aICAPIListener.onRequestFailed(null, null);
						}
					}
					else {
						// Success or disarm path: the listener is only told when isError clears
						// the response.
						if (!ICAPI.isError(weakActivity.get(), armObj.getResponseState())) {
							rgSystem.setSystemStateAfterSetRequests(armObj.getControlPanelState(), null);

							aICAPIListener.onRequestDone(armObj);
						}
					}
				}
			}
		});
	}



	/**
	 * Only ARMED and PARTIAL can be refused, and only when a panel status exists and marks remote
	 * arming as not allowed. The restriction dialog is shown here before false is returned. Any
	 * other status, or a missing panel status, returns true.
	 */
	private static boolean checkIfCanPerformOperation (SecurityElementStatus newStatus, Activity activity) {
		
	    if(newStatus == SecurityElementStatus.ARMED || newStatus == SecurityElementStatus.PARTIAL) {
	        
	        if(RGSystem.getInstance() != null && RGSystem.getInstance().getControlPanelStatus() != null) {
				if(RGSystem.getInstance().getControlPanelState().getState().getStatus().isArmNotAllowed()){
					String title = activity.getString(R.string.restricted_operation);
					String message = activity.getString(R.string.remote_arm_restricted_message);
					DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), message, title);
					return false;
				}
			}
	    }
	    
	    
	    return true;
	}
	

	/**
	 * Uses system readiness for partition id -1. A readyState of -1 counts as ready for both arm
	 * types. Partial arm is blocked only by NotReady. Full arm is blocked by NotReady or
	 * PartialReady. For example, a PartialReady partition can be partially armed but not fully
	 * armed. An unknown partition, or any other status, counts as ready.
	 */
	private static boolean isPartitionElementReady(int aPartitionID, SecurityElementStatus aElementStatus){
		if(aPartitionID == -1){
			return RGSystem.getInstance().isSystemReady();
		}else{
			Partition partition = RGSystem.getInstance().getPartition(aPartitionID);
			if(partition != null){
				int readyState = partition.getReadyState();
				if(aElementStatus == SecurityElementStatus.PARTIAL) {
					if(readyState == -1) {
						return true;
					}
					return readyState != ReadyState.NotReady;
				}else if(aElementStatus == SecurityElementStatus.ARMED){
					if(readyState == -1) {
						return true;
					}
					return readyState != ReadyState.NotReady && readyState != ReadyState.PartialReady;
				}
			}
		}
		return true;
	}




	/**
	 * Flips one zone between bypassed and unbypassed and sends it to the panel with a loading
	 * dialog shown. A non-zero result reports a readable TAS error. Success stores the new panel
	 * state, calls onRequestDone(null) and then runs aOnSuccessRunnable on the same thread as the
	 * request.
	 */
	private static void bypassZone(final Zone aZone, final Activity activity, final Runnable aOnSuccessRunnable, final ICAPIListener aICAPIListener){

		DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.updating));

		// A copy is sent so the zone held by the caller is not changed before the panel confirms.
		Zone currentZone = new Zone();
		currentZone.setStatus(aZone.getStatus());
		currentZone.setZoneID(aZone.getZoneID());
		currentZone.setZoneType(aZone.getZoneType());
		currentZone.setTrouble(aZone.isTrouble());
		currentZone.setZoneName(aZone.getZoneName());	
		currentZone.setPart(aZone.getPart());
		currentZone.setPartAssocMask(aZone.getPartAssocMask());
		// For example, a bypassed zone is sent as ZoneUnBypass, and any other status is sent as
		// ZoneBypass.
		if(currentZone.getStatus() == ZoneStatus.ZoneBypass) {

			currentZone.setStatus(ZoneStatus.ZoneUnBypass);
		}else {

			currentZone.setStatus(ZoneStatus.ZoneBypass);
		}

		ArrayList<Zone> zones = new ArrayList<Zone>();
		zones.add(currentZone);


		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);


		ICAPI.execute(() -> {

			RGSystem rgSystem = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			ICAPI icapi = new ICAPI();

			if(!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())){
				return;
			}

			SetZoneBypassStatus setBypassObj = icapi.setZoneBypassStatus(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), zones);

			final Activity newActivity = weakActivity.get();
			// If the activity is gone, the call ends here: the loading dialog is not dismissed and
			// the listener is not called.
			if(newActivity == null) {
				return;
			}

			if (!ICAPI.canReturnResponseToActivity()) return;

			// Dialog work is posted to the UI thread because this code runs inside ICAPI.execute.
			newActivity.runOnUiThread(new Runnable() {
				public void run() {
					DialogManager.getInstance().dismissDialog();
				}
			});

			int res = setBypassObj.getResult();
			if(res != 0) {
				aICAPIListener.onRequestFailed(GeneralMethods.stringFromTASError(newActivity, res), null);

			} else {
				rgSystem.setSystemStateAfterSetRequests(setBypassObj.getControlPanelState(), null);

				aICAPIListener.onRequestDone(null);

				aOnSuccessRunnable.run();
			}
		});
	}

	/**
	 * Sends a one-output status change. Authentication and error reporting use
	 * ConstantsRisco.getActivity() because no activity is passed in. An error uses the server's
	 * text when there is one, or else the text for the result code. Success stores the returned
	 * panel state and calls onRequestDone(null).
	 */
	private static void utilityOutputRequest(UtilityOutput aUtilityOutput, ICAPIListener aICAPIListener) {

		ArrayList<UtilityOutput> list = new ArrayList<UtilityOutput>();
		list.add(aUtilityOutput);

		ICAPI.execute(() -> {

			RGSystem rgSystem = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			ICAPI icapi = new ICAPI();

			if(!icapi.authenticate(ConstantsRisco.getActivity(), user.getUserName(), user.getPassword())){
				return;
			}

			SetOutputStatus response = icapi.setOutputStatus(rgSystem.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), list);

			if (!ICAPI.canReturnResponseToActivity()) return;

			if (ICAPI.isError(ConstantsRisco.getActivity(), response.getResponseState())){
				String errorMsg = response.getErrorText();
				if(errorMsg == null) {
					errorMsg = ICAPI.getResultString(ConstantsRisco.getActivity(), response.getResult());
				}
				aICAPIListener.onRequestFailed(errorMsg, response);
			}else {
				rgSystem.setSystemStateAfterSetRequests(response.getControlPanelState(), null);

				aICAPIListener.onRequestDone(null);
			}
		});
	}


	/**
	 * Posts a one-device update to the "device/" endpoint. A null array, as the HA actions leave
	 * it when no device matched, ends at once with onErrorResponse(null). An empty response string
	 * counts as accepted, and the local HA data is updated from the sent array. Any other text is
	 * shown as a restricted-operation error. Either way the listener receives the response string.
	 */
	private static void makePostRequestUpdateDevices(Activity activity, DeviceArray aDeviceArray, ICAPIListener aICAPIListener) {

		if(aDeviceArray == null) {
			if(aICAPIListener != null) {
				aICAPIListener.onErrorResponse(null);
			}
			return;
		}


		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);

		ICAPI.execute(() -> {

			RGUser user = RGUser.getInstance();
			RGSystem system = RGSystem.getInstance();

			ICAPI icapi = new ICAPI();

			if (!icapi.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())) {
				return;
			}
			
			ResponseProtoBuf response = icapi.haRequest(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), "POST", "device/", aDeviceArray.toByteArray());

			if (!ICAPI.canReturnResponseToActivity()) return;
			
			if (response.getResponse() != null) {
				// An empty body is what marks success. The local update copies what was sent
				// instead of waiting for a refresh from the server.
				if(response.getResponseString().equals("")) {

					RGSystem.getInstance().getHaManager().updateData(aDeviceArray);
				}
				else {				

					Activity activity2 = weakActivity.get();
					// If the activity is gone, the call ends here without telling the listener.
					if(activity2 == null) {
						return;
					}
					if (!ICAPI.canReturnResponseToActivity()) return;

					DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity2.getString(R.string.restricted_operation), activity2.getString(R.string.general_error));
				}

				if (aICAPIListener != null) {
					aICAPIListener.onResponse(response.getResponseString());
				}

			}else if (response.isError()) {
				// Network-level failures pass the error text to onErrorResponse, so callers can
				// tell them apart from a rejected operation.
				LogDebug.i(TAG, "makePostRequestUpdateDevices, onErrorResponse, message=" + response.getErrorResponse());

				if (aICAPIListener != null) {
					aICAPIListener.onErrorResponse(response.getErrorResponse());
				}
			}
		});
	}
	
	
	/**
	 * Copies the quick-button set of one camera to every IP camera, every zone with a PIR camera
	 * and every doorbell. Each item is cloned and given the target's id, and the result is saved
	 * through ICAPI. The map is built from scratch, so on success it replaces the user's stored
	 * map and ids outside those three lists are dropped. A source camera with no set gives every
	 * target an empty list.
	 */
	private static void quickButtonsApplyToAll(Activity activity, int aCameraId) {
		HashMap<Integer, ArrayList<QuickButtonItem>> quickButtons = RGUser.getInstance().getQuickButtonItems();
		HashMap<Integer, ArrayList<QuickButtonItem>> quickButtonsModified = new HashMap<Integer, ArrayList<QuickButtonItem>>();
		ArrayList<QuickButtonItem> itemToApply = quickButtons.get(aCameraId);
		if(itemToApply == null) {
			itemToApply = new ArrayList<QuickButtonItem>();
		}


		ArrayList<IpCamera> cameras = RGSystem.getInstance().getArrayIpCameras();
		if(cameras != null) {
			int size = cameras.size();
			for(int i = 0; i < size; i++) {
				IpCamera current = cameras.get(i);

				int itemSize = itemToApply.size();
				ArrayList<QuickButtonItem> items = new ArrayList<QuickButtonItem>();

				for(int j = 0; j < itemSize; j++) {
					QuickButtonItem item = QuickButtonItem.fromQuickButtonItem(itemToApply.get(j));
					item.setCameraId(current.getId());
					items.add(item);
				}
				// Cameras, zones and doorbells share one map keyed by id. A zone or doorbell with
				// the same id as a camera overwrites that camera's entry, because the loops below
				// run later.
				quickButtonsModified.put(current.getId(), items);
			}
		}

		ArrayList<Zone> zones = RGSystem.getInstance().getArrayZones();
		if(zones != null){
			int size = zones.size();
			for(int i = 0; i < size; i++){
				Zone current = zones.get(i);
				if(current.getPirCam() != null){

					int itemSize = itemToApply.size();
					ArrayList<QuickButtonItem> items = new ArrayList<QuickButtonItem>();

					for(int j = 0; j < itemSize; j++) {
						QuickButtonItem item = QuickButtonItem.fromQuickButtonItem(itemToApply.get(j));
						// PIR cameras are keyed by zone id, and the zone id is also set as the
						// cloned item's camera id.
						item.setCameraId(current.getZoneID());
						items.add(item);
					}
					quickButtonsModified.put(current.getZoneID(), items);
				}
			}
		}

		ArrayList<RiscoDoorbell> doorbells = RGSystem.getInstance().getSiteDetails().getDoorbells();
		if(doorbells != null) {
			int size = doorbells.size();
			for(int i = 0; i < size; i++){
				RiscoDoorbell current = doorbells.get(i);

				int itemSize = itemToApply.size();
				ArrayList<QuickButtonItem> items = new ArrayList<QuickButtonItem>();

				for(int j = 0; j < itemSize; j++) {
					QuickButtonItem item = QuickButtonItem.fromQuickButtonItem(itemToApply.get(j));
					item.setCameraId(current.getId());
					items.add(item);
				}
				quickButtonsModified.put(current.getId(), items);
			}
		}


		// The loading dialog is dismissed on the UI thread in both result branches below.
		DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));

		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);

		ICAPI.execute(() -> {

			ICAPI icapi2 = new ICAPI();

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			if(!icapi2.authenticate(weakActivity.get(), user.getUserName(), user.getPassword())){
				return;
			}
		
			
			AppSettingsSet appSettingsSet = icapi2.appSettingsSetQuickButtons(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), quickButtonsModified);

			final Activity activity1 = weakActivity.get();
			if(activity1 == null) {
				return;
			}

			if (!ICAPI.canReturnResponseToActivity()) return;

			if(appSettingsSet.getResult() != Result.ASNoError) {
				
				
				activity1.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Activity activity2 = weakActivity.get();
						if (activity2 == null) {
							return;
						}
						DialogManager.getInstance().dismissDialog();
						DialogManager.getInstance().showErrorDialog(ConstantsRisco.getActivity(), activity2.getString(R.string.error), activity2.getString(R.string.connection_error));
					}
				});
			}else {
				// The local copy changes only after the server reports ASNoError, so after a
				// failure the previous sets stay in place.
				RGUser.getInstance().setQuickButtonItems(quickButtonsModified);

				if (!ICAPI.canReturnResponseToActivity()) return;

				activity1.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Activity activity2 = weakActivity.get();
						if (activity2 == null) {
							return;
						}
						DialogManager.getInstance().dismissDialog();
					}
				});
			}
		});				
	}
	
	
	/**
	 * Public entry point. With a confirmation, the copy starts only after the user presses Yes and
	 * the activity still exists. Pressing No does nothing.
	 */
	public static void quickButtonsApplyToAll(final Activity activity, final int aCameraId, boolean showConfirmationAlert) {
		if (showConfirmationAlert) {
		    
			final WeakReference<Activity> weakActivity = new WeakReference<Activity>(activity);
			
			RiscoAlertDialog alertDialog = new RiscoAlertDialog(activity,
                    activity.getString(R.string.name_of_app),
                    activity.getString(R.string.apply_and_overwrite_this_quick_buttons_set_to_all_),
                    activity.getString(R.string.yes),
                    true);
			
			alertDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
                @Override
                public void onPositiveButtonPressed() {
                    Activity activity = weakActivity.get();
                    if(activity == null) {
                        return;
                    }
                    
                    quickButtonsApplyToAll(activity, aCameraId);
                }

                @Override
                public void onNegativeButtonPressed() {
                    
                }
            });
			alertDialog.show();
		}
		else {
			quickButtonsApplyToAll(activity, aCameraId);
		}
	}



	/**
	 * Only a MainScreen can open the detectors screen. Any other activity ignores the request.
	 */
	private static void openDetectorsScreen (Activity activity) {
		if (activity instanceof MainScreen) {

			((MainScreen) activity).onFragmentInteraction("open_detectors_screen");
		}
	}


	/**
	 * A panel counts as EL exactly when RGSystem says it can perimeter-arm. Both the EL transition
	 * gate and the perimeter quick button depend on this.
	 */
	public static boolean isELPanel(){
		if(RGSystem.getInstance().canPerformPerimeterArm()){
			// This is EL panel
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Decides whether a requested transition makes sense on an EL panel. Any target other than
	 * DISARMED is refused while the panel reports a running exit delay. From DISARMED every arm
	 * type is allowed. From any armed state only DISARMED is allowed. ALARM allows anything,
	 * NOT_READY allows nothing, and other states allow everything. For example, ARMED to
	 * PERIMETER_ARM returns false.
	 */
	private static boolean isActionAllowedEL(SystemStatusCode aCurrentSystemStatusCode, SystemStatusCode aDesiredSystemStatusCode) {

		boolean v = true;

		if(aDesiredSystemStatusCode != SystemStatusCode.DISARMED){
			ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();
			// A missing panel status counts as no exit delay.
			int exitDelayTO = controlPanelStatus != null ? controlPanelStatus.getExitDelayTimeout() : 0;

			if(exitDelayTO != 0) {
				return false;
			}
		}

		switch (aCurrentSystemStatusCode){
			case DISARMED:  //Disarmed

				if(aDesiredSystemStatusCode == SystemStatusCode.ARMED) { // Full Arm
					// Not allowed while an exit delay is running
					ControlPanelState controlPanelState = RGSystem.getInstance().getControlPanelState().getState();
					ControlPanelStatus aStatus = controlPanelState != null ? controlPanelState.getStatus() : null;
					int exitDelayTO = aStatus != null ? aStatus.getExitDelayTimeout() : 0;
					if(exitDelayTO != 0) {
						return false;
					}
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.DISARMED){ // Disarm - already disarmed
					v = false;
				}
				else if (aDesiredSystemStatusCode ==SystemStatusCode.PARTIAL_ARMED){ // Partial Arm
					v = true;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PERIMETER_ARM){ // Perimeter Arm
					v = true;
				}
				break;

			case ARMED:  //Full Arm
				if (aDesiredSystemStatusCode == SystemStatusCode.ARMED){ //Full arm - already arm as full
					v = false;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.DISARMED){ //Disarm
					v = true;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PARTIAL_ARMED){ //Partial arm - not supported, as armed already as full
					v = false;}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PERIMETER_ARM){ //Perimeter - not supported, as arm is full
					v = false;
				}
				break;

			case PARTIAL_ARMED:  //Partial Arm
				if (aDesiredSystemStatusCode == SystemStatusCode.ARMED){ //Full Arm
					v = false;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.DISARMED){ //Disarm
					v = true;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PARTIAL_ARMED){ //Partial arm - already partial armed
					v = false;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PERIMETER_ARM){ //Perimeter Arm - not supported, as partial arm already on
					v = false;
				}
				break;

			case PERIMETER_ARM:  //Perimeter Arm
				if (aDesiredSystemStatusCode == SystemStatusCode.ARMED){ //Full Arm
					v = false;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.DISARMED){ //Disarm
					v = true;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PARTIAL_ARMED){ //Partial Arm - not supported, as perimeter arm already on
					v = false;
				}
				else if (aDesiredSystemStatusCode == SystemStatusCode.PERIMETER_ARM){ //Perimeter arm - already on
					v = false;
				}
				break;

			// During an alarm any command goes through, so a disarm can always be sent to clear
			// it.
			case ALARM:
				v = true;
				break;


			case NOT_READY:
				v = false;
				break;


			default:

				break;
		}

		return v;
	}




	/**
	 * Sends a status change and then shows the "more info" dialog once the request completes. A
	 * loading dialog covers the wait. The failure and response callbacks only log, so on those
	 * paths the loading dialog is not dismissed here.
	 */
	private static void collectDataForMoreInfoDialog(Activity activity, final SecurityElementStatus status){
		if(activity == null) {
			return;
		}

		DialogManager.getInstance().showLoadingDialog(activity, null);

		changeSystemStatus(activity, status,
				new ICAPIListener() {
					@Override
					public void onRequestDone(Object response) {
						RLog.DEBUG("","");
						DialogManager.getInstance().dismissDialogOnUiThread();
						showMoreInfoDialog(status);
					}

					@Override
					public void onRequestFailed(String error, Object response) {
						RLog.DEBUG("","");
					}

					@Override
					public void onResponse(String response) {
						RLog.DEBUG("","");
					}

					@Override
					public void onErrorResponse(String errorResponse) {
						RLog.DEBUG("","");
					}
				});
	}














	/**
	 * Lists every quick button the current site offers, in a fixed order. First come system full
	 * arm, disarm and partial arm, plus perimeter arm on EL panels, then three buttons per
	 * partition, but only when a panel state exists. Panic follows if enabled, then one button per
	 * utility output, then home automation devices and manual rules. For example, a non-EL panel
	 * with 2 partitions gives 3 + 6 = 9 security buttons.
	 */
	public ArrayList<QuickButtonItem> getQuickButtonsAll(Activity activity){

		ArrayList<QuickButtonItem> quickButtons = new ArrayList<>();
		if(RGSystem.getInstance().getControlPanelState() != null
				&& RGSystem.getInstance().getControlPanelState().getState() != null){
			//first we get quick buttons for all system
			QuickButtonItem quickButton = new QuickButtonItem(activity);
			// A null activity is accepted: items are still created but keep their default labels.
			if(activity != null) {
				quickButton.setLabel(activity.getString(R.string.full_system_arm));
			}
			quickButton.setActionType(QuickButtonItem.ACTION_TYPE_FULL_ARM);
			quickButton.setIconId(QuickButtonItem.ICON_ID_ARMED);
			quickButtons.add(quickButton);

			quickButton = new QuickButtonItem(activity);
			if(activity != null) {
				quickButton.setLabel(activity.getString(R.string.all_system_disarmed));
			}
			quickButton.setActionType(QuickButtonItem.ACTION_TYPE_FULL_DISARM);
			quickButton.setIconId(QuickButtonItem.ICON_ID_DISARMED);
			quickButtons.add(quickButton);

			quickButton = new QuickButtonItem(activity);
			if(activity != null) {
				quickButton.setLabel(activity.getString(R.string.partial_arm));
			}
			quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PARTIAL_ARM);
			quickButton.setIconId(QuickButtonItem.ICON_ID_PARTIALARMED);
			quickButtons.add(quickButton);

			boolean isPerimeterARm = RGSystem.getInstance().canPerformPerimeterArm();
			if(isPerimeterARm) {
				quickButton = new QuickButtonItem(activity);
				if (activity != null) {
					quickButton.setLabel(activity.getString(R.string.perimeter_arm));
				}
				quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PERIMETER_ARM);
				quickButton.setIconId(QuickButtonItem.ICON_ID_PERIMETERARMED);
				quickButtons.add(quickButton);
			}

			//then we get quick buttons for each partition
			ArrayList<Partition> partitions = RGSystem.getInstance().getArrayPartitions();
			// A null partition list counts as zero partitions.
			int size = (partitions != null) ? partitions.size() :0;
			for(int i = 0; i < size; i++){
				Partition curPartition = partitions.get(i);
				// Partition labels are the partition name followed by the localized action word.
				String partName = RGSystem.getInstance().getPartitionName(curPartition.getId());

				quickButton = new QuickButtonItem(activity);
				if(activity != null) {
					quickButton.setLabel(partName + " " + activity.getString(R.string.arm));
				}
				quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_ARM);
				quickButton.setPartitionId(curPartition.getId());
				quickButton.setIconId(QuickButtonItem.ICON_ID_ARMED);
				quickButtons.add(quickButton);

				quickButton = new QuickButtonItem(activity);
				if(activity != null) {
					quickButton.setLabel(partName + " " + activity.getString(R.string.disarm));
				}
				quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_DISARM);
				quickButton.setPartitionId(curPartition.getId());
				quickButton.setIconId(QuickButtonItem.ICON_ID_DISARMED);
				quickButtons.add(quickButton);

				quickButton = new QuickButtonItem(activity);
				if(activity != null) {
					quickButton.setLabel(partName + " " + activity.getString(R.string.partial_arm));
				}
				quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM);
				quickButton.setPartitionId(curPartition.getId());
				quickButton.setIconId(QuickButtonItem.ICON_ID_PARTIALARMED);
				quickButtons.add(quickButton);
			}
		}

		//generate Panic quick button if enabled
		if(PanicManager.isPanicEnabled()) {
			QuickButtonItem quickButton = new QuickButtonItem(activity);
			if(activity != null) {
				quickButton.setLabel(activity.getString(R.string.panic_button));
			}
			quickButton.setActionType(QuickButtonItem.ACTION_TYPE_PANIC);
			quickButton.setIconId(QuickButtonItem.ICON_ID_PANIC);
			quickButtons.add(quickButton);
		}


		//generate utility output quick buttons if exist
		ArrayList<UtilityOutput> utilityOutputs = RGSystem.getInstance().getArrayUtilityOutput();
		if(utilityOutputs != null && utilityOutputs.size() > 0) {
			int size = utilityOutputs.size();
			for(int i = 0; i < size; i++){
				UtilityOutput current = utilityOutputs.get(i);
				QuickButtonItem item = new QuickButtonItem(activity);
				item.setLabel(current.getDeviceName());
				item.setUtilityOutputDeviceId(current.getDeviceID());
				item.setIconId(QuickButtonItem.ICON_ID_UTILITY_OUTPUT);

				// DoorLock, PGMToggle and HA outputs get the toggle action, which sends the
				// inverse of the last command. Every other type gets the action that always sends
				// LastCommand.True.
				if(current.getDeviceType() == UtilityOutputType.DoorLock || current.getDeviceType() == UtilityOutputType.PGMToggle || current.getDeviceType() == UtilityOutputType.HA) {
					item.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT_TOGGLE);
				}else {
					item.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT);
				}

				quickButtons.add(item);
			}
		}


		//generate Home Automation quick buttons
		HAManager haManager = RGSystem.getInstance().getHaManager();
		if(haManager != null && haManager.getDevices() != null && haManager.getDevices().size() > 0) {

			ArrayList<Device> devicesList = haManager.getDevices();

			if(devicesList == null){

				devicesList = new ArrayList<Device>();

			}

			int size = devicesList.size();
			// V2 HA managers get QuickButtonItemV2 items so the subclass can attach its own data
			// in decorateQuickButton.
			boolean isHAVersion2 = haManager instanceof HAManagerV2;
			for(int i = 0; i < size; i++){
				Device device = devicesList.get(i);
				String deviceType = haManager.getDeviceTypeStr(device);
				// allowDevice is the hook that lets a subclass decide which device types get a
				// button. The base version drops thermostats.
				if (!allowDevice(device, deviceType)) {

					continue;
				}
				QuickButtonItem item;
				if (isHAVersion2) {

					item = new QuickButtonItemV2(activity);
				} else {

					item = new QuickButtonItem(activity);
				}

				item.setLabel(device.getName());
				item.setHaDeviceUid(device.getUid());
				item.setIconId(QuickButtonItem.ICON_ID_HA_DEVICE);
				// decorateQuickButton sets the action type. Types it does not handle keep whatever
				// action type a new item starts with.
				decorateQuickButton(deviceType, item, device);
				quickButtons.add(item);
			}

			ArrayList<Rule> rulesList = haManager.getRules();
			if(rulesList != null && rulesList.size() > 0) {

				int ruleListSize = rulesList.size();

				for(int i = 0; i < ruleListSize; i++) {

					Rule curRule = rulesList.get(i);

					// A builder copy is made only to read the schedule and event lists of the
					// rule.
					Rule.Builder ruleBuilder = Rule.newBuilder(curRule);
					// Only rules that are manual and have no schedules and no events become
					// buttons, since only those are meant to be triggered by hand.
					if((ruleBuilder.getScheduleList() == null || ruleBuilder.getScheduleList().size() <= 0) &&
					        (ruleBuilder.getEventList() == null || ruleBuilder.getEventList().size() <= 0) &&
					        ruleBuilder.getIsManually()) {

						QuickButtonItem item = new QuickButtonItem(activity);
						item.setLabel(curRule.getName());
						item.setRuleUid(curRule.getUid());
						item.setActionType(QuickButtonItem.ACTION_TYPE_HA_RULE);
						item.setIconId(QuickButtonItem.ICON_ID_HA_RULE);
						quickButtons.add(item);
					}
				}
			}
		}

		return quickButtons;
	}


	/**
	 * Removes home automation buttons when the site has no HA devices. A null input gives an empty
	 * list. When devices exist, the same list object is returned, not a copy. Items with action
	 * type -1 are dropped together with the HA types.
	 */
	public static ArrayList<QuickButtonItem> filterHA(ArrayList<QuickButtonItem> itemsToFilter) {

		ArrayList<QuickButtonItem> filteredItems = new ArrayList<>();
		HAManager haManager = RGSystem.getInstance().getHaManager();
		// With no HA manager, only the HA buttons are removed, as when no devices exist.
		if(itemsToFilter == null) {
			return filteredItems;
		}
		else if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() != 0) {
			return itemsToFilter;
		}
		else {

			// No home automation devices: drop the home automation buttons
			filteredItems = new ArrayList<>();
			int size = itemsToFilter.size();
			for(int i = 0; i < size; i++) {

				QuickButtonItem item = itemsToFilter.get(i);
				int actionType = item.getActionType();
				if(actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH &&
				        actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH &&
				        actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER &&
				        actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_THERMOSTAT &&
				        actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER &&
				        actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK &&
						actionType != QuickButtonItem.ACTION_TYPE_HA_RULE &&
						actionType != QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR &&
						actionType != -1) {

					filteredItems.add(item);
				}
			}

			return filteredItems;
		}
	}


	/**
	 * Keeps only saved items that the site still offers. The full list is generated again, and
	 * each generated item gets the camera id of the first saved item, so that contains, which
	 * relies on QuickButtonItem.equals, compares like with like. The saved items themselves are
	 * returned, in their original order. A null or empty input gives an empty list.
	 */
	public static ArrayList<QuickButtonItem> filter(Activity activity, ArrayList<QuickButtonItem> itemsToFilter) {
		ArrayList<QuickButtonItem> filteredItems = new ArrayList<>();

		// The available list is generated before the empty-input check, so getQuickButtonsAll runs
		// even when nothing will be filtered.
		ArrayList<QuickButtonItem> generatedItems = QuickButtonUtils.getInstance().getQuickButtonsAll(activity);

		if(itemsToFilter == null || itemsToFilter.size() == 0) {
			return filteredItems;
		}
		// All items in one call are assumed to share the first item's camera id.
		int cameraId = itemsToFilter.get(0).getCameraId();


		for(int i = 0; i < generatedItems.size(); i++) {
			QuickButtonItem item = generatedItems.get(i);
			item.setCameraId(cameraId);
		}

		int size = itemsToFilter.size();
		for(int i = 0; i < size; i++) {

			QuickButtonItem item = itemsToFilter.get(i);
			if(generatedItems.contains(item)) {
				filteredItems.add(item);
			}
		}


		return filteredItems;
	}


	/**
	 * Base rule used by getQuickButtonsAll: every device type gets a quick button except
	 * "THERMOSTAT". Subclasses can override it.
	 */
	protected boolean allowDevice(@NonNull Device device, @NonNull String deviceType) {
		if ("THERMOSTAT".equals(deviceType)) {

			return false;
		}

		return true;
	}

	/**
	 * Sets the action type from the device type string. An entry-control device is split further
	 * by its specific type into a door lock or a garage door. An entry-control device with any
	 * other specific type, or any unlisted device type, is left unchanged.
	 */
	protected void decorateQuickButton(@NonNull String deviceType, @NonNull QuickButtonItem item, @NonNull Device device) {
		switch (deviceType) {
			case "BINARY_SWITCH":
				item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH);
				break;
			case "MULTILEVEL_SWITCH":
				item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH);
				break;
			case "BOILER":
				item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER);
				break;
			case "SHUTTER":
				item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER);
				break;
			case "GENERIC_TYPE_ENTRY_CONTROL":
				String specificType = HAManager.getDeviceTypeStrSpecific(device);
				if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
					item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK);
				} else if (specificType.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
					item.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR);
				}
				break;
		}
	}
	/**
	 * Shared by both singletons because it is static. It is checked before a command is
	 * dispatched, set to true inside setSystemStatus when the background work starts, and cleared
	 * once the panel call returns or the work ends early.
	 */
	private static boolean mIsButtonBusy = false;


}
