/*
 * Shows the security groups either for the whole system (partitionId -1) or for one partition, as
 * a list of SecurityElementLayout rows. onCreateView builds the rows, and a status broadcast
 * receiver refreshes them between onAttach and onDetach. onDetach also saves the scroll offset to
 * SharedState, and onCreateView restores it. Arming runs through panel-online, restriction and
 * optional PIN checks before every row moves toward ARMED. performOperation and setSystemStatus
 * turn a target status into a partition arm request that runs off the UI thread. The shared
 * isFullArm flag decides how that request's response is judged.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.OnFragmentInteractionListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.irisco.views.SecurityElementLayout.SecurityElementStatus;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.Group;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host activity must implement OnFragmentInteractionListener, because onAttach throws
 * ClassCastException otherwise.
 */
public class SecurityGroupsFragment extends Fragment
{

	public static final String ARG_SCROLL_POSITION = "scrollposition";

	private static final String TAG = "SecurityGroupsFragment";

	/** The partition id. */
	private int partitionId = -1;

	/**
	 * Set to true by armButtonWasPressed only on the overall screen, and reset in each
	 * onCreateView. setSystemStatus reads it on its background thread to decide which partitions
	 * to check, and showMoreInfoDialog(status) reads it to pick the partition argument, so an
	 * AtomicBoolean is used.
	 */
	AtomicBoolean isFullArm = new AtomicBoolean(false);

	/**
	 * Instantiates a new security groups fragment.
	 */
	public SecurityGroupsFragment()
	{
	}

	/**
	 * Instantiates a new security groups fragment.
	 *
	 * @param partitionId
	 *            the partition id
	 */
	public SecurityGroupsFragment(final int partitionId)
	{
		// Any id other than -1 selects the partition details screen, because -1 is the value that
		// means the overall screen throughout this class.
		this.partitionId = partitionId;
	}

	/** The m listener. */
	private OnFragmentInteractionListener mListener;

	/** The linear layout security elements. */
	private LinearLayout linearLayoutSecurityElements;

	/**
	 * Holds the last notice shown by disarmButtonWasPressed, so that onDetach can dismiss it if it
	 * is still open.
	 */
	RiscoAlertDialog alertDialofg;

	/** The scroll view. */
	private ScrollView scrollView;

	/**
	 * Factory method that creates a new instance of this fragment.
	 *
	 * @param param1
	 *            unused
	 * @param param2
	 *            unused
	 * @return A new instance of this fragment.
	 */
	public static SecurityGroupsFragment newInstance(final String param1, final String param2)
	{
		// Both parameters are ignored, so the instance keeps partitionId -1 and shows the overall
		// screen.
		return new SecurityGroupsFragment();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Only the action bar home item is handled here. Returning false for any other item lets
		// the activity or other fragments process it.
		switch (item.getItemId())
		{
		case android.R.id.home:
			backButtonWasPressed();
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Sends an empty interaction string to the listener and resets the activity title and the
	 * SharedState title id to nav_drawer_items, then pops the back stack. It uses mListener and
	 * getActivity(), so it relies on the fragment being attached.
	 */
	private void backButtonWasPressed()
	{
		mListener.onFragmentInteraction("");
		getActivity().setTitle(getResources().getString(R.string.nav_drawer_items));
		SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items);
		getActivity().onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call the fragment would not receive the home item in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_groups_screen, container, false);

		// When there is no system model, the bare layout is returned with no click handlers, no
		// rows, no back-key handling and no scroll restore.
		final RGSystem system = RGSystem.getInstance();
		if (system == null)
		{
			return view;
		}

		final ImageView disarm = (ImageView) view.findViewById(R.id.imageDisarmed);
		disarm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				disarmButtonWasPressed(v);
			}
		});
		final ImageView arm = (ImageView) view.findViewById(R.id.imageArmed);
		arm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				armButtonWasPressed(v);
			}
		});

		// Cleared for each new view so that a flag left over from an earlier arm attempt does not
		// change how the next response is judged.
		isFullArm.set(false);

		// add the security elements
		linearLayoutSecurityElements = (LinearLayout) view.findViewById(R.id.linearLayoutSecurityElements);
		ArrayList<Group> arrayGroups;
		// The overall screen lists the global groups; a partition screen lists only the groups of
		// that partition.
		if (partitionId == -1)
		{
			// overall security screen
			arrayGroups = system.getGlobalGroups();
		}
		else
		{
			// partition details screen
			arrayGroups = system.getGroupsForPartition(partitionId);
		}
		// A null or empty list leaves the container empty, so later loops over its children do
		// nothing.
		if (arrayGroups != null && arrayGroups.size() > 0)
		{
			// A value of -1 means each row shows its own group's state; any other value overrides
			// the status of every row.
			int armedState = -1;

			if (partitionId != -1)
			{
				// partitionId of -1 indicates the overall state
				armedState = system.getPartition(partitionId).getArmedState();
				// Only armed state 3 (the ARMED target in performOperation) overrides the rows.
				// For example, a partition in state 2 resets armedState to -1, so each row falls
				// back to its group's own status.
				if (armedState != 3)
				{
					// if the armed state is anything other than armed, ignore the
					// partition state and show the group state instead
					armedState = -1;
				}
			}

			for (final Group group : arrayGroups)
			{
				final String name = system.getGroupName(group.getId());

				SecurityElementLayout.SecurityElementStatus status;
				if (armedState != -1)
				{
					// use the armed state of the partition instead of the group
					// state to set the status
					status = SecurityElementLayout.getSecurityElementStatus(armedState);
				}
				else
				{
					// get the status for this group
					status = SecurityElementLayout.getSecurityElementStatus(group);
				}

				// The group id passed here is the key the status receiver later uses to match each
				// row to a fresh Group from the model.
				final SecurityElementLayout elementLayout = new SecurityElementLayout(getActivity(), name, status,
						partitionId, true, group.getId());
				// onAttach runs before onCreateView, so mListener is already set when the rows
				// receive it.
				elementLayout.setFragmentInteractionListener(mListener);
				linearLayoutSecurityElements.addView(elementLayout);
			}

			linearLayoutSecurityElements.requestLayout();

		}

		/*
		 * set this fragment to be focusable in touch mode so the back key
		 * is handled here.
		 */
		view.setFocusableInTouchMode(true);
		// The view must hold focus for the key listener below to see the back key.
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				// Back is consumed on both the down and the up event, but only ACTION_UP acts, so
				// a single press calls backButtonWasPressed once.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						backButtonWasPressed();
					}
					return true;
				}
				return false;
			}
		});

		// setup the scroll view
		scrollView = (ScrollView) view.findViewById(R.id.scrollViewSecurityElements);

		// Offsets are stored per partition id by onDetach; null means nothing was saved yet for
		// this screen.
		final Integer position = SharedState.getInstance().getSecurityGroupsFragmentScrollPosition(partitionId);
		if (position != null)
		{
			// Posting delays the scroll until after layout, when the rows have heights to scroll
			// over.
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, position);
				}
			});
		}
		return view;
	}

	/**
	 * Updates the existing rows in place instead of rebuilding them. Each row is matched by group
	 * id to the current model, its status is recomputed with the same partition state-3 override
	 * as onCreateView, and it is moved only if the status differs. Rows with no matching group are
	 * left as they are, and groups that have no row are ignored.
	 */
	private BroadcastReceiver systemStatusHasChangedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// system status has changed, update the global groups status
			ArrayList<Group> arrayGroups;
			if (partitionId == -1)
			{
				// overall security screen
				arrayGroups = RGSystem.getInstance().getGlobalGroups();
			}
			else
			{
				// partition details screen
				arrayGroups = RGSystem.getInstance().getGroupsForPartition(partitionId);
			}
			if (arrayGroups == null)
			{
				return;
			}
			// Every child is cast to SecurityElementLayout because onCreateView adds only rows of
			// that type to this container.
			for (int index = 0; index < linearLayoutSecurityElements.getChildCount(); index++)
			{
				final SecurityElementLayout elementLayout = (SecurityElementLayout) linearLayoutSecurityElements
						.getChildAt(index);
				// find the group with this id
				for (final Group group : arrayGroups)
				{
					if (elementLayout.getGroupID() == group.getId())
					{
						// this is the group here
						SecurityElementLayout.SecurityElementStatus status;

						if (partitionId != -1)
						{
							final RGSystem system = RGSystem.getInstance();
							// group is part of a partition, get the partition
							// armed state
							final int armedState = system.getPartition(partitionId).getArmedState();
							if (armedState == 3)
							{
								// use the partition armed state
								status = SecurityElementLayout.getSecurityElementStatus(armedState);
							}
							else
							{
								// the armed state of the partition is
								// irrelevant, just use the group state
								status = SecurityElementLayout.getSecurityElementStatus(group);
							}
						}
						else
						{
							// group is part of the overall state of the
							// partition, use the group state
							status = SecurityElementLayout.getSecurityElementStatus(group);
						}

						// check if the status is different that the current
						// status and update if possible
						if (status != elementLayout.getStatus())
						{
							// Called only when the status actually changed, so rows that already
							// show the right status are not moved again.
							elementLayout.fixElementPositionForStatus(status, true);
						}
					}
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
		// register to listen to system status changes broadcasts
		final IntentFilter filter = new IntentFilter("risco.system.status.broadcast");
		// The receiver is registered on the activity here and unregistered in onDetach, so it is
		// active for the whole time the fragment is attached.
		activity.registerReceiver(systemStatusHasChangedReceiver, filter);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach()
	{
		// All cleanup shares one try block, so if one step throws, the later steps are skipped and
		// the exception is swallowed. For example, when onCreateView returned early, scrollView is
		// null and the position is not saved.
		try
		{

			if (alertDialofg != null)
			{
				alertDialofg.dismiss();
			}
			getActivity().unregisterReceiver(systemStatusHasChangedReceiver);
			// The offset is saved under partitionId, so the overall screen and each partition
			// screen restore their own offsets.
			final int scrollPosition = scrollView.getScrollY();
			SharedState.getInstance().setSecurityGroupsFragmentScrollPosition(partitionId, scrollPosition);
		}
		catch (Exception e)
		{
		}
		
		super.onDetach();
		// Cleared so that the not-ready dialog's positive handler, which checks mListener for
		// null, skips navigation once the fragment is detached.
		mListener = null;
	}

	/**
	 * Handle the disarm button being pressed.
	 *
	 * @param v
	 *            the v
	 */
	public void disarmButtonWasPressed(final View v)
	{
		// The offline branch is the same as in armButtonWasPressed. A MainScreen that reports no
		// connection gets the no-network message; any other case gets the panel-offline message.
		if (!RGSystem.getInstance().isPanelOnline())
		{
			// add network error
			final String message = getString(R.string.panel_offline_error);

			final FragmentActivity activity = getActivity();

			if (activity instanceof MainScreen && !((MainScreen) activity).isConnected())
			{
				onRequestFailed(getString(R.string.no_network_error));
			}
			else
			{
				onRequestFailed(message);
			}

			return;
		}

		final String title = getString(R.string.please_note);
		final String message = getString(R.string.disarm_groups_message);
		final String okText = getString(R.string.ok);

		// No disarm request is sent from here. The user only sees a notice, and the dialog is kept
		// in a field so onDetach can dismiss it.
		alertDialofg = new RiscoAlertDialog(getActivity(), title, message, okText, false);
		alertDialofg.show();
	}

	 
	/**
	 * Does nothing when the fragment is detached. Otherwise it maps the raw error through
	 * ConstantsRisco.getPanelStatusError, and shows it under a connection_error title only if
	 * ICAPI.canReturnResponseToActivity() allows it.
	 */
	public void onRequestFailed(String error) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		error = ConstantsRisco.getPanelStatusError(getContext(), error);

		if (!ICAPI.canReturnResponseToActivity()) {
			return;
		}

		DialogManager.getInstance().showErrorDialog(activity, error, getString(R.string.connection_error));
	}

	/**
	 * Handle the arm button being pressed.
	 *
	 * @param v
	 *            the v
	 */
	public void armButtonWasPressed(final View v)
	{
		if (!RGSystem.getInstance().isPanelOnline())
		{
			// add network error
			final String message = getString(R.string.panel_offline_error);

			final FragmentActivity activity = getActivity();

			if (activity instanceof MainScreen && !((MainScreen) activity).isConnected())
			{
				onRequestFailed(getString(R.string.no_network_error));
			}
			else
			{
				onRequestFailed(message);
			}

			return;
		}

		final ControlPanelStatus cpStatus = RGSystem.getInstance().getControlPanelStatus();

		// A null panel status counts as allowed. Only an explicit isArmNotAllowed stops arming,
		// with a restricted-operation dialog.
		if (cpStatus != null && cpStatus.isArmNotAllowed())
		{
			final String title = getString(R.string.restricted_operation);
			final String message = getString(R.string.remote_arm_restricted_message);

			DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
			return;
		}

		// When a PIN is required, the rows move only after onCorrectPINCodeEntered; cancelling the
		// PIN dialog leaves the rows unchanged.
		if (RGSystem.getInstance().shouldEnterPinCode())
		{
			// The flag is set before the PIN dialog opens, so it stays true after a cancel until
			// the next onCreateView.
			if (partitionId == -1)
			{
				isFullArm.set(true);
			}

			// The PIN dialog is created with the current site id, converted to a string.
			final DialogPinCode pinCodeDialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance()
					.getSite().getId()));

			pinCodeDialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener()
			{
				@Override
				public void onPINCodeCancel()
				{
				}

				@Override
				public void onCorrectPINCodeEntered()
				{
					moveAllElementsToPosition(SecurityElementStatus.ARMED);
				}
			});

			pinCodeDialog.show(getActivity().getSupportFragmentManager(), null);

		}
		else
		{
			if (partitionId == -1)
			{
				isFullArm.set(true);
			}

			// This step only moves the rows through moveAllElementsToPosition; no request is sent
			// from this method.
			moveAllElementsToPosition(SecurityElementStatus.ARMED);
		}
	}

	/**
	 * Shows the not-ready dialog with this partition's open zones that block partial arm in
	 * groups. The positive button opens the open detectors screen for several zones, or bypasses a
	 * single zone, after a PIN when one is required. The normal button goes on to
	 * performOperation(ARMED), and the negative button does nothing.
	 */
	private void showMoreInfoDialog()
	{
		// Weak references let the dialog callbacks run after the activity or fragment is gone
		// without keeping them alive; each callback checks for null before acting.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
		final WeakReference<SecurityGroupsFragment> weakThis = new WeakReference<SecurityGroupsFragment>(this);

		final ArrayList<Zone> zonesArray = RGSystem.getInstance()
				.getAllOpenZonesForPartitionNotReadyForPartialInGroups(partitionId);

		DialogManager.getInstance().showSystemNotReadyDialog(getActivity(), zonesArray,
				new RiscoAlertDialog.OnButtonClickListener()
				{
					@Override
					public void onPositiveButtonPressed()
					{
						final FragmentActivity activity = weakActivity.get();
						if (activity == null)
						{
							return;
						}

						final SecurityGroupsFragment fragment = weakThis.get();
						if (fragment == null)
						{
							return;
						}

						// navigate open detectors
						if (zonesArray.size() > 1)
						{
							// Several zones need the full open detectors screen, one zone is
							// bypassed in place below, and an empty list does nothing.
							if (fragment.mListener != null)
							{
								fragment.mListener.onFragmentInteraction("open_detectors_screen");
							}
						}
						else if (zonesArray.size() == 1)
						{
							if (RGSystem.getInstance().shouldEnterPinCode())
							{
								final DialogPinCode pinCodeDialog = DialogPinCode.newINSTANCE(String
										.valueOf(RGSystem.getInstance().getSite().getId()));

								pinCodeDialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener()
								{
									@Override
									public void onPINCodeCancel()
									{
									}

									@Override
									public void onCorrectPINCodeEntered()
									{
										// The fragment is looked up again because the PIN may be
										// entered after the fragment was destroyed.
										final SecurityGroupsFragment fragment = weakThis.get();
										if (fragment == null)
										{
											return;
										}
										fragment.bypassZone(zonesArray.get(0));
									}
								});

								pinCodeDialog.show(activity.getSupportFragmentManager(), null);
							}
							else
							{
								fragment.bypassZone(zonesArray.get(0));
							}
						}
					}

					@Override
					public void onNormalButtonPressed()
					{
						// Unlike the positive button, this calls performOperation on the captured
						// fragment directly instead of through weakThis.
						performOperation(SecurityElementStatus.ARMED);
					}

					@Override
					public void onNegativeButtonPressed()
					{
					}
				});
	}

	/**
	 * Shows the readiness details for an operation, titled with the localized operation name, or
	 * the enum name if resources cannot be read. On the overall screen, the fail reasons come from
	 * systemReadyMoreInfoMsg with partition -1 when isFullArm is set and with partition 1
	 * otherwise. A partition screen uses the partitionId overload instead.
	 */
	private void showMoreInfoDialog(SecurityElementStatus status)
	{
		final DialogSystemReadyMoreInfo moreInfoDialog = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem
				.getInstance().getSite().getId()));

		moreInfoDialog.setEventName(status.name());

		String operationName = status.name();

		try
		{
			if (status == SecurityElementStatus.PARTIAL)
			{
				operationName = getActivity().getResources().getString(R.string.partial);
			}
			else if (status == SecurityElementStatus.ARMED)
			{
				operationName = getActivity().getResources().getString(R.string.arm);
			}
			else if (status == SecurityElementStatus.DISARMED)
			{
				operationName = getActivity().getResources().getString(R.string.disarm);
			}
			else if (status == SecurityElementStatus.PERIMETER)
			{
				operationName = getActivity().getResources().getString(R.string.perimeter);
			}
		}
		catch (Exception e)
		{
			operationName = status.name();
		}

		if (partitionId == -1)
		{
			if (isFullArm.get())
			{
				moreInfoDialog
						.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(status, partitionId, true));
			}
			else
			{
				moreInfoDialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(status, 1, true));
			}
		}
		else
		{
			moreInfoDialog.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(partitionId, status));
		}

		// show the translated operation name
		moreInfoDialog.setEventName(operationName);
		moreInfoDialog.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * Runs the arm request on ICAPI.executeAsync while a loading dialog covers the screen. A
	 * non-null partitions list sends a partition arm request. A null list sends a whole-system arm
	 * with systemStatus, the operation code from performOperation, where -1 sends nothing.
	 * Returned panel state is written to RGSystem from the background thread.
	 */
	private void setSystemStatus(final int systemStatus, final ArrayList<Partition> partitions)
	{
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());

		if (weakActivity.get() != null)
		{
			DialogManager.getInstance().showLoadingDialog(weakActivity.get(), "");
		}

		// Set only by the full-arm comparison below, and read again in the final UI runnable.
		final AtomicBoolean isFail = new AtomicBoolean(false);

		ICAPI.executeAsync(new Runnable()
		{
			@Override
			public void run()
			{

				final RGSystem systemInstance = RGSystem.getInstance();
				final RGUser userInstance = RGUser.getInstance();

				final ICAPI icapi = new ICAPI();

				// Authentication runs before every request, using the stored user name and
				// password; if it fails, the task ends here.
				if (!icapi.authenticate(weakActivity.get(), userInstance.getUserName(), userInstance.getPassword()))
				{
					return;
				}

				if (partitions != null)
				{
					// The token type, token, session id and site id are each looked up by the
					// current user name.
					final PartArm partArmResponse = icapi.controlPanelPartArm(systemInstance.getElasURL(),
							userInstance.getAuthorizationTokenType(userInstance.getUserName()),
							userInstance.getAuthorizationToken(userInstance.getUserName()),
							userInstance.getICAPISessionId(userInstance.getUserName()),
							userInstance.getICAPISiteId(userInstance.getUserName()), partitions);

					// check if all is well
					if (!ICAPI.isError(weakActivity.get(), partArmResponse.getResponseState()))
					{
						final ControlPanelState controlPanelState = partArmResponse.getControlPanelState();
						if (controlPanelState != null)
						{
							// set the system state according to the response
							final ArrayList<Partition> partArray = controlPanelState.getStatus().getPartitions();

							// A full arm checks every partition that was sent; otherwise only this
							// fragment's own partition is compared.
							if (isFullArm.get())
							{
								// A mismatch is any sent partition whose id comes back with a
								// different armed state. For example, sending partition 2 at state
								// 3 and receiving state 1 sets isFail. The break leaves only the
								// inner loop, so the remaining server partitions are still
								// scanned.
								for (final Partition itemPartitionFromServer : partArray)
								{
									for (final Partition itemPartitionFromSend : partitions)
									{
										if (itemPartitionFromServer.getId() == itemPartitionFromSend.getId())
										{
											if (itemPartitionFromServer.getArmedState() != itemPartitionFromSend
													.getArmedState())
											{
												isFail.set(true);
												break;
											}
										}
									}
								}

								// The returned state is applied to the model either way. On a
								// mismatch, the loading dialog is dismissed first and a full-arm
								// failure report is shown for the sent and returned partitions.
								if (!isFail.get())
								{
									RGSystem.getInstance().setSystemStateAfterSetRequests(
											partArmResponse.getControlPanelState(), null);
								}
								else
								{
									DialogManager.getInstance().dismissDialog();
									RGSystem.getInstance().setSystemStateAfterSetRequests(
											partArmResponse.getControlPanelState(), null);
									RGSystem.getInstance().showFullAramFailedGlobalGroup(weakActivity.get(), partitions,
											partArray, SecurityElementStatus.ARMED);
								}

								// This branch returns before the shared ending, so no more-info
								// dialog follows a full arm.
								final Activity activity = weakActivity.get();
								if (activity == null)
								{
									return;
								}
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										DialogManager.getInstance().dismissDialog();
									}
								});
								return;
							}
							else
							{
								// Finds the sent copy of this fragment's partition, then compares
								// it with the server entry that has the same id.
								Partition tempPartition = null;
								for(Partition i : partitions){
									if(i.getId() == partitionId)
									{
										tempPartition = i;
										break;
									}
								}
								for (final Partition itemPartition : partArray)
								{
									if(itemPartition.getId() != tempPartition.getId()) continue;

									if (itemPartition.getArmedState() == tempPartition.getArmedState())
									{
										RGSystem.getInstance().setSystemStateAfterSetRequests(
												partArmResponse.getControlPanelState(), null);
									}
									else
									{
										// As in the full-arm branch, the model is updated before
										// the failure report is shown.
										RGSystem.getInstance().setSystemStateAfterSetRequests(
												partArmResponse.getControlPanelState(), null);
										RGSystem.getInstance().showFullAramFailedPartitionGlobal(weakActivity.get(),
												tempPartition, partArray, SecurityElementStatus.ARMED);
									}
									break;
								}

								final Activity activity = weakActivity.get();
								if (activity == null)
								{
									return;
								}
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										DialogManager.getInstance().dismissDialog();
									}
								});
								// Like the full-arm branch, this path skips the shared ending and
								// its more-info dialog.
								return;
							}
						}
					}

				}
				else
				{
					// With no partitions, -1 means no request is sent, and the task falls through
					// to the shared ending.
					if (systemStatus != -1)
					{
						final Arm armResponse = icapi.controlPanelArm(systemInstance.getElasURL(),
								userInstance.getAuthorizationTokenType(userInstance.getUserName()),
								userInstance.getAuthorizationToken(userInstance.getUserName()),
								userInstance.getICAPISessionId(userInstance.getUserName()),
								userInstance.getICAPISiteId(userInstance.getUserName()), systemStatus);
						// check if all is well
						if (!ICAPI.isError(weakActivity.get(), armResponse.getResponseState()))
						{
							RGSystem.getInstance().setSystemStateAfterSetRequests(armResponse.getControlPanelState(),
									null);
						}
					}
				}

				// Reached after an error response, after a partition response with no control
				// panel state, or after the whole-system path.
				final Activity activity = weakActivity.get();
				if (activity == null)
				{
					return;
				}

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						DialogManager.getInstance().dismissDialog();
						// Shows the ARMED readiness details once the loading dialog is closed.
						if (!isFail.get())
						{
							showMoreInfoDialog(SecurityElementStatus.ARMED);
						}
					}
				});
			}
		});
	}

	/**
	 * Perform the given operation on the partitions that need it.
	 *
	 * @param status
	 *            the status
	 */
	private void performOperation(final SecurityElementStatus status)
	{
		// Maps the status to an ICAPI operation code and a target armed state: ARMED gives 1 and
		// 3, PARTIAL 2 and 2, PERIMETER 4 and 0, DISARMED 0 and 1. Any other status leaves both at
		// -1.
		int armedState = -1;
		int IcapiOperation = -1;
		if (status == SecurityElementStatus.PARTIAL)
		{
			IcapiOperation = 2;
			armedState = 2;
		}
		else if (status == SecurityElementStatus.PERIMETER)
		{
			IcapiOperation = 4;
			armedState = 0;
		}
		else if (status == SecurityElementStatus.DISARMED)
		{
			IcapiOperation = 0;
			armedState = 1;
		}
		else if (status == SecurityElementStatus.ARMED)
		{
			IcapiOperation = 1;
			armedState = 3;
		}

		final RGSystem system = RGSystem.getInstance();

		final ArrayList<Partition> partitions = system.getArrayPartitions();
		if (partitions != null && partitions.size() > 0)
		{
			ArrayList<Partition> partitionsForSet = new ArrayList<Partition>();
			for (int index = 0, length = partitions.size(); index < length; index++)
			{
				// Disarm (operation 0) includes every partition. Other operations skip partitions
				// in the conflicting 2/3 pair, and skip partitions already at the target with exit
				// delay 0 while the system is not in ALARM.
				final Partition partition = partitions.get(index);
				// For example, arming (target 3) skips a partition that is currently in state 2,
				// and partial arming (target 2) skips one in state 3.
				if (IcapiOperation != 0
						&& ((partition.getArmedState() == 2 && armedState == 3)
								|| (partition.getArmedState() == 3 && armedState == 2)))
				{
					// not allowed operation, skip this partition
				}
				else if (IcapiOperation != 0 && partition.getArmedState() == armedState
						&& partition.getExitDelayTO() == 0
						&& system.getSystemStatusCode() != RGSystem.SystemStatusCode.ALARM)
				{
					// partition armed state is already in the state we
					// desire,
					// and we are not in alarm, i.e we are not waiting for
					// the alarm to finish, ignore this partition
				}
				else
				{
					// valid partition for the operation, a disarm request
					// includes all partitions
					final Partition partition2 = new Partition();
					// The new Partition carries the target armed state with the current alarm
					// state, ready state and id, so the request asks for the desired state and not
					// the current one.
					partition2.setArmedState(armedState);
					partition2.setAlarmState(partition.getAlarmState());
					partition2.setReadyState(partition.getReadyState());
					partition2.setId(partition.getId());
					partitionsForSet.add(partition2);
				}
			}
			// When no partition qualifies, a request is sent only for DISARMED during ALARM, as a
			// whole-system request; otherwise nothing happens.
			if (partitionsForSet.size() > 0)
			{
				// perform the operation
				setSystemStatus(IcapiOperation, partitionsForSet);
			}
			else
			{
				// no valid partitions that this operations can be performed on
				// if we are here, then we might be disarming the system while
				// it is alarm,
				// this is a special case that we need to support
				if (status == SecurityElementStatus.DISARMED
						&& system.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM)
				{
					// disarming system while in alarm
					setSystemStatus(IcapiOperation, null);
				}
			}
		}
		else
		{
			// no partitions, set the state of the entire system
			setSystemStatus(IcapiOperation, null);
		}

	}

	/**
	 * Checks if is global groups ready.
	 *
	 * @return true, if is global groups ready
	 */
	@SuppressWarnings("unused")
	private boolean isGlobalGroupsReady()
	{
		// Starts true and becomes false once a partition that is not ready for partial arm has a
		// group in state 1. The overall screen checks every partition, and a partition screen
		// checks only its own. The break leaves only the group loop.
		boolean isReady = true;

		final RGSystem system = RGSystem.getInstance();
		if (partitionId == -1)
		{
			for (final Partition partition : system.getArrayPartitions())
			{
				if (!RGSystem.getInstance().isPartitionReadyPartialArm(partition))
				{
					if (partition.getGroups() != null)
					{
						for (int index = 0; index < partition.getGroups().size(); index++)
						{
							final Group group = partition.getGroups().get(index);
							if (group.getState() == 1)
							{
								// group is not ready
								isReady = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			for (final Partition partition : system.getArrayPartitions())
			{
				if (partition.getId() == partitionId)
				{
					if (!RGSystem.getInstance().isPartitionReadyPartialArm(partition))
					{
						if (partition.getGroups() != null)
						{
							for (int index = 0; index < partition.getGroups().size(); index++)
							{
								final Group group = partition.getGroups().get(index);
								if (group.getState() == 1)
								{
									// group is not ready
									isReady = false;
									break;
								}
							}
						}
					}

				}
			}
		}

		return isReady;
	}

	/**
	 * check of the global groups are armed
	 *
	 * @return true if groups are armed
	 */
	@SuppressWarnings("unused")
	private boolean isGlobalGroupsArm()
	{
		// Becomes true as soon as one group in any partition is in state 2, and partitions with no
		// groups are skipped. The break ends only the inner loop, so later partitions are still
		// scanned but cannot reset the result.
		boolean isReady = false;

		final RGSystem system = RGSystem.getInstance();

		for (final Partition partition : system.getArrayPartitions())
		{
			if (partition.getGroups() == null)
			{
				continue;
			}
			for (int index = 0; index < partition.getGroups().size(); index++)
			{
				final Group group = partition.getGroups().get(index);
				// if at least one group is in armed state
				if (group.getState() == 2)
				{
					isReady = true;
					break;
				}
			}
		}
		return isReady;
	}

	/**
	 * Move all elements to the position designated by the given status.
	 *
	 * @param status
	 *            the status
	 */
	private void moveAllElementsToPosition(final SecurityElementStatus status)
	{
		// Rows that cannot perform the operation are skipped. The rest are marked as acted on and
		// moved with false as the second argument, whereas the status receiver passes true.
		for (int index = 0; index < linearLayoutSecurityElements.getChildCount(); index++)
		{
			final SecurityElementLayout element = (SecurityElementLayout) linearLayoutSecurityElements
					.getChildAt(index);
			// check if this element can handle this operation at all
			if (element.checkIfCanPerformOperation(status) == false)
			{
				continue;
			}
			element.setActionPerformed(true);
			element.fixElementPositionForStatus(status, false);
		}
	}

	/**
	 * Sends a bypass toggle for one zone on ICAPI.execute under a loading dialog. On an error
	 * response it shows the response's error text. On success it applies the returned state and
	 * moves every row toward ARMED.
	 */
	private void bypassZone(final Zone zone)
	{
		// show the loading dialog
		final String message = getString(R.string.updating);
		DialogManager.getInstance().showLoadingDialog(getActivity(), message);

		// build the zone for bypassing
		final Zone zoneForStatus = new Zone();

		// The copied status is replaced by the toggle below: 2 becomes 3 and any other value
		// becomes 2, so a zone at 0 is sent as 2.
		zoneForStatus.setStatus(zone.getStatus());
		zoneForStatus.setZoneID(zone.getZoneID());
		zoneForStatus.setZoneType(zone.getZoneType());
		zoneForStatus.setTrouble(zone.isTrouble());
		zoneForStatus.setZoneName(zone.getZoneName());
		zoneForStatus.setPart(zone.getPart());
		zoneForStatus.setPartAssocMask(zone.getPartAssocMask());

		// toggle the bypass status
		if (zoneForStatus.getStatus() == 2)
			zoneForStatus.setStatus(3);
		else
			zoneForStatus.setStatus(2);

		final ArrayList<Zone> zones = new ArrayList<Zone>();
		zones.add(zoneForStatus);

		// perform the operation in a thread
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
		ICAPI.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final RGSystem systemInstance = RGSystem.getInstance();
				final RGUser userInstance = RGUser.getInstance();

				final ICAPI icapi = new ICAPI();

				if (!icapi.authenticate(weakActivity.get(), userInstance.getUserName(), userInstance.getPassword()))
				{
					return;
				}

				// set the zone state
				final SetZoneBypassStatus zoneBypassResponse = icapi.setZoneBypassStatus(systemInstance.getElasURL(),
						userInstance.getAuthorizationTokenType(userInstance.getUserName()),
						userInstance.getAuthorizationToken(userInstance.getUserName()),
						userInstance.getICAPISessionId(userInstance.getUserName()),
						userInstance.getICAPISiteId(userInstance.getUserName()), zones);

				// Checked before the error test, so if the activity is gone, neither the error
				// dialog nor the success update runs.
				final Activity activity = weakActivity.get();
				if (activity == null)
				{
					return;
				}

				// check if all is well
				if (ICAPI.isError(activity, zoneBypassResponse.getResponseState()))
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Read again inside the runnable because the activity may be destroyed
							// before the UI thread runs it.
							final FragmentActivity activity = weakActivity.get();
							if (activity == null)
							{
								return;
							}
							DialogManager.getInstance().dismissDialog();
							DialogManager.getInstance().showErrorDialog(activity, zoneBypassResponse.getErrorText(),
									activity.getString(R.string.connection_error));
						}
					});

					return;
				}

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (weakActivity.get() == null)
						{
							return;
						}

						// Unlike setSystemStatus, this path updates the model on the UI thread,
						// right before the rows are moved.
						DialogManager.getInstance().dismissDialog();

						// update the system model
						RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(),
								null);
						// move list elements in view
						moveAllElementsToPosition(SecurityElementStatus.ARMED);
					}
				});

			}
		});
	}
}
