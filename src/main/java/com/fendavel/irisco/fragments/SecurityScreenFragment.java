/*
 * Runs the security screen for one of two panel kinds and sends arm, partial, perimeter and disarm
 * requests to the control panel through ICAPI. identifyPanelType picks EL_PANEL or RISCO_PANEL
 * from the RGSystem singleton, and that choice decides which layout onCreateView inflates and
 * which update path broadcasts, results and failures follow. A button press checks network, panel
 * online state, the cached panel state and remote restrictions, may ask for a PIN, then flows
 * changeSystemStatus to performOperation to setSystemStatus, which authenticates, sends a
 * per-partition or whole-system request, stores the returned state in RGSystem and calls
 * updateScreenAfterOperation on the UI thread. The busy flags block a second arm or partial
 * request until that call or a failure path clears them. A broadcast receiver and a one-second
 * scheduler keep the status views and last-update text current.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.OnFragmentInteractionListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSystemReadyMoreInfo;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.MoreInfoData;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.GeneralTextView;
import com.fendavel.irisco.views.SecurityElementLayout;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ArmFailSource;
import com.fendavel.irisco.wuws.model.ControlPanelState;
import com.fendavel.irisco.wuws.model.ControlPanelStatus;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.Arm;
import com.fendavel.irisco.wuws.response.ControlPanelGetState;
import com.fendavel.irisco.wuws.response.PartArm;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the listener for two kinds of callbacks: RiscoAlertDialog button presses, which drive
 * the single-zone bypass flow, and SecurityElementLayout events, which open the detectors or group
 * screens. The fragment also reads RGSystem and RGUser singletons directly, so most methods assume
 * those instances exist.
 */
public class SecurityScreenFragment extends Fragment
		implements RiscoAlertDialog.OnButtonClickListener, SecurityElementLayout.SecurityElementListener
{

	private static final String TAG = "SecurityScreenFragment";
	/**
	 * Sent through mListener.onFragmentInteraction each time this fragment is replaced by a group
	 * screen.
	 */
	public static final String REMOVE_HELP_INTERACTION = "remove_help_button";
	/**
	 * Sent through mListener.onFragmentInteraction by needToOpenDetectorsScreen.
	 */
	public final static String OPEN_DETECTORS_SCREEN_INTERACTION = "open_detectors_screen";

	/**
	 * mIsArmButtonBusy is set by armButtonWasPressed and also read by partialButtonWasPressed, so
	 * a pending full arm blocks a partial press; mHaveNetwork is refreshed in onResume and
	 * connectivityChanged and read first by every button handler.
	 */
	private boolean mIsArmButtonBusy, mHaveNetwork;
	/**
	 * Set true in onResume for RISCO panels and cleared by the first securityElementWasPressed, so
	 * repeated taps open one group screen until the next resume.
	 */
	private boolean shouldOpenGroupScreen;
	/**
	 * Assigned only in the RISCO branch of onCreateView; getGlobalGroupsToolBarHeight reads it.
	 */
	private RelativeLayout globalGroupsToolBarLayout;

	/**
	 * Set by partialButtonWasPressed and read by armButtonWasPressed; cleared by
	 * updateScreenAfterOperation, by performOperation when nothing is sent, and on each early
	 * failure or PIN cancel.
	 */
	private boolean mIsPartArmButtonBusy;
	private OnFragmentInteractionListener mListener;
	private LinearLayout linearLayoutSecurityElements;
	private GeneralTextView lastUpdateTextView;
	/**
	 * Recreated in every onResume and shut down in onPause, so at most one ticking executor is
	 * kept by this field.
	 */
	private ScheduledExecutorService lastUpdateScheduler;


	/**
	 * Filled by onPositiveButtonPressed and read later by its PIN callback, which bypasses the
	 * first entry.
	 */
	private ArrayList<Zone> openZones;
	/**
	 * The status that bypassZone replays after a successful bypass and that onNormalButtonPressed
	 * passes to showMoreInfoDialog; this class only reads it, and onNormalButtonPressed does
	 * nothing while it is null.
	 */
	SecurityElementLayout.SecurityElementStatus operationAfterBypass;

	/**
	 * Created on the main looper in initViewForELPanel, so the exit-delay countdown runnable
	 * touches views on the UI thread.
	 */
	private Handler mHandlerMain;

	//el
	private Button buttonArmEL, buttonPartialEL, buttonPerimeterEL, buttonDisarmEL;
	private RelativeLayout relativeLayoutSystemStatusEL;
	private ImageView imageViewSystemStatusEL;
	private TextView textVieSystemStatusEL;
	private ProgressBar progressBarStatusUpdateEL;
	private TextView mTextViewExitDelayEl;
	private ProgressBar mProgressBarExitDelayEl;
	/**
	 * currentStatus is taken from RGSystem in updateScreenViewsForEL and requestedStatus from
	 * updateRequestedStatus; updateScreenAfterOperation refreshes EL views only when the two are
	 * equal.
	 */
	RGSystem.SystemStatusCode currentStatus, requestedStatus;
	private DesignController designController;
	private ScrollView scrollViewSecurityElements;
	/**
	 * Seconds left in the EL exit-delay countdown, decremented once per second by
	 * mRunnableExitDelayEl.
	 */
	private int mExitDelayCountDownEl;
	/**
	 * First timeout of the current countdown, used as the progress bar maximum; -1 means no
	 * countdown is running, and only the countdown runnable sets it back to -1.
	 */
	private int mExitDelayCountDownElStart = -1;
	private Runnable mRunnableExitDelayEl;

	/**
	 * The two screen variants; EL_PANEL uses four round arming buttons and one status area,
	 * RISCO_PANEL uses one SecurityElementLayout per partition.
	 */
	public enum PANEL_TYPE {
		RISCO_PANEL,
		EL_PANEL
	}

	/**
	 * Kept so onConfigurationChanged can post work on the inflated view and can tell whether views
	 * exist yet.
	 */
	private View mViewRoot;

	private PANEL_TYPE panelType;
	private String mScreenName = "Security";

	/**
	 * Both arguments are ignored; the fragment reads all its data from RGSystem instead of
	 * arguments.
	 */
	public static SecurityScreenFragment newInstance(String param1, String param2) {
		return new SecurityScreenFragment();
	}

	public SecurityScreenFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Deciding the panel type here lets connectivityChanged switch on panelType even before
	 * onCreateView runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		identifyPanelType();
	}

	/**
	 * The hosting activity must implement OnFragmentInteractionListener, otherwise attaching fails
	 * with a ClassCastException naming the activity. The status receiver is registered on that
	 * activity here and unregistered in onDetach, so each attach and detach stay paired.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}

		// Only broadcasts with this action reach systemStatusHasChangedReceiver, which refreshes
		// EL views or RISCO element positions.
		IntentFilter intentFilter = new IntentFilter("risco.system.status.broadcast");
		activity.registerReceiver(systemStatusHasChangedReceiver,intentFilter);
	}

	/**
	 * Unregisters before super.onDetach, matching the registration done in onAttach; mListener is
	 * cleared afterwards so pending UI-thread callbacks that check it skip their work.
	 */
	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(systemStatusHasChangedReceiver);
		super.onDetach();
		mListener = null;
	}

	/**
	 * scrollViewSecurityElements is found only in the RISCO layout, so on EL panels this does
	 * nothing.
	 */
	public void scrollToTop() {
		if (scrollViewSecurityElements != null) {
			scrollViewSecurityElements.scrollTo(0, 0);
		}
	}

	/**
	 * Only EL panels react here: losing network greys out all four arming buttons and regaining it
	 * rebuilds the EL views from RGSystem. For RISCO panels the flag is just stored, and the
	 * button handlers read it on the next press.
	 */
	public void connectivityChanged(boolean connected) {
		this.mHaveNetwork = connected;
		// panelType can still be null if this is called before onCreate, and switching on a null
		// enum would throw.
		if(panelType == null){
			identifyPanelType();
		}
		switch (panelType) {
			case EL_PANEL:
				if (!mHaveNetwork) {
					disableAllArmingButtonsEL();
				} else {
					updateScreenViewsForEL();
				}
				break;
		}
	}

	/**
	 * Returns the measured height, which is 0 before the first layout pass.
	 */
	public int getGlobalGroupsToolBarHeight() {
		return globalGroupsToolBarLayout.getMeasuredHeight();
	}

	/**
	 * Orientation is forced first, then network state and panel type are refreshed before any view
	 * work. The RISCO branch re-enables the groups button and group opening; the EL branch
	 * refreshes EL views. Then the last-update scheduler is restarted, the history tab selection
	 * is cleared, offline state is restored from the last known panel state, and the action bar
	 * and options menu are refreshed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();


		if (activity != null) {
			// Portrait is required because initViewForELPanel sizes the EL buttons from the screen
			// width.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The hosting activity must be a MainScreen, since it is cast without a check.
		mHaveNetwork = ((MainScreen) getActivity()).isConnected();

		// The control panel status may have arrived since onCreate, so the type is decided again.
		identifyPanelType();

		if (panelType == PANEL_TYPE.RISCO_PANEL)
		{
			Button globalGroupsButton = (Button) getActivity().findViewById(R.id.globalGroupsButton);
			// When the activity has no groups button the method returns here, so the scheduler,
			// action bar and options menu steps below are skipped.
			if (globalGroupsButton == null) {
				return;
			}
			// The groups button click handler disables the button to stop double taps; it is
			// re-enabled here on returning to this screen.
			globalGroupsButton.setEnabled(true);
			shouldOpenGroupScreen = true;
		}
		else if (panelType == PANEL_TYPE.EL_PANEL)
		{
			Button globalGroupsButtonOnElPanel = (Button) getActivity().findViewById(R.id.globalGroupsButton);
			// On EL panels the method returns here whenever the activity does find a groups
			// button, skipping the EL refresh and every step below.
			if (globalGroupsButtonOnElPanel != null) {
				return;
			}
			updateScreenViewsForEL();
		}

		// Stops the executor from a previous resume so two tickers never update the same text
		// view.
		if (lastUpdateScheduler != null) {
			lastUpdateScheduler.shutdown();
		}

		lastUpdateScheduler = Executors.newSingleThreadScheduledExecutor();
		// Runs updateLastUpdateText immediately and then every second on the executor thread; that
		// method posts its view changes to the UI thread.
		lastUpdateScheduler.scheduleAtFixedRate(() -> updateLastUpdateText(), 0L, 1, TimeUnit.SECONDS);

		SharedState.getInstance().setHistoryFragmentSelectedTabTitle(null);
		// Without network, RGSystem restores its control panel state from the last known copy so
		// the screen shows that state rather than an empty one.
		if (!mHaveNetwork && RGSystem.getInstance() != null) {
			RGSystem.getInstance().reStateCpStateFromLastKnown();
		}

		// show the action bar unless an alarm is shown full screen
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			MainScreen mainScreen = (MainScreen) activity;
			if (!mainScreen.getAlarmManager().isAlarmActivated() || (mainScreen.getAlarmManager().isAlarmMinimized()))  {
				actionBar.show();
			}
		}
		// Rebuilds the options menu for this screen.
		activity.invalidateOptionsMenu();
	}

	/**
	 * Stopping the ticker keeps updateLastUpdateText from touching views while the fragment is
	 * paused; shutdown lets a tick already running finish.
	 */
	@Override
	public void onPause() {
		if (lastUpdateScheduler != null) {
			lastUpdateScheduler.shutdown();
		}
		super.onPause();
	}

	/**
	 * identifyPanelType assigns one of the two values on every path, so one of the two branches
	 * always inflates a view and view is non-null afterwards. mViewRoot is set in both branches
	 * for onConfigurationChanged. The EL branch fills the status views straight away; the RISCO
	 * branch builds one element per partition in initViewForRiscoPanel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		designController = DesignController.getInstance(getActivity());
		identifyPanelType();
		View view = null;
		if (panelType == PANEL_TYPE.EL_PANEL) {
			view = inflater.inflate(R.layout.fragment_security_screen_el, container, false);
			mViewRoot = view;
			initViewForELPanel(view);
			// Must run after initViewForELPanel, since it enables and disables the buttons that
			// method finds.
			updateScreenViewsForEL();
		} else if (panelType == PANEL_TYPE.RISCO_PANEL) {
			view = inflater.inflate(R.layout.fragment_security_screen, container, false);
			mViewRoot = view;
			initViewForRiscoPanel(view);
			globalGroupsToolBarLayout = (RelativeLayout) view.findViewById(R.id.globalGroupsToolBar);
		}

		// Both layouts contain this view, so it is looked up here for either panel type.
		lastUpdateTextView = (GeneralTextView) view.findViewById(R.id.lastUpdateTextView);
		if (designController != null) {
			// The toolbar background goes on the last-update text view for EL panels and on the
			// groups toolbar for RISCO panels.
			if (panelType == PANEL_TYPE.EL_PANEL) {
				designController.setGlobalGroupsToolBarBackground(lastUpdateTextView);
			} else if (panelType == PANEL_TYPE.RISCO_PANEL) {
				designController.setGlobalGroupsToolBarBackground(globalGroupsToolBarLayout);
			}
		}
		return view;
	}

	/**
	 * With a control panel status, types 0 to 2 give EL_PANEL and any other type gives
	 * RISCO_PANEL; for example type 2 gives EL_PANEL and type 3 gives RISCO_PANEL. Without a
	 * status, a system that can perform perimeter arm is treated as EL_PANEL. Every path assigns
	 * panelType, and the method is called again at many points because the status can arrive after
	 * the first call.
	 */
	private void identifyPanelType(){
		ControlPanelStatus controlPanelStatus = RGSystem.getInstance(RiscoApplication.getCurrentInstance()).getControlPanelStatus();
		if(controlPanelStatus != null){
			if(controlPanelStatus.getType() >= 0 && controlPanelStatus.getType() <= 2){
				panelType = PANEL_TYPE.EL_PANEL;
				return;
			} else {
				panelType = PANEL_TYPE.RISCO_PANEL;
				return;
			}
		} else {
			if(RGSystem.getInstance(getActivity()).canPerformPerimeterArm()) {
				panelType = PANEL_TYPE.EL_PANEL;
			}else{
				panelType = PANEL_TYPE.RISCO_PANEL;
			}
		}
	}

	/**
	 * Element positions depend on the new width, so 160 ms after the change each element is placed
	 * again at its current status, letting the layout settle first. Only RISCO layouts fill
	 * linearLayoutSecurityElements, so on EL panels the posted task returns at once; every child
	 * is cast to SecurityElementLayout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mViewRoot == null)
			return;
		identifyPanelType();
		mViewRoot.postDelayed(() -> {
			if (linearLayoutSecurityElements == null) {
				return;
			}
			for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
				SecurityElementLayout element = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
				element.fixElementPositionForStatus(element.getStatus(), true);
			}
		}, 160);
	}

	/**
	 * Wires the three image buttons to the same handlers the EL buttons use, shows or hides the
	 * groups button, and fills linearLayoutSecurityElements with one element per partition, or
	 * with a single whole-system element with partition id -1 when RGSystem has no partitions.
	 */
	private void initViewForRiscoPanel(View view){

		scrollViewSecurityElements = (ScrollView) view.findViewById(R.id.scrollViewSecurityElements);

		ImageView imagePartial = (ImageView) view.findViewById(R.id.imagePartial);
		imagePartial.setOnClickListener(v -> partialButtonWasPressed(v));

		ImageView imageDisarmed = (ImageView) view.findViewById(R.id.imageDisarmed);
		imageDisarmed.setOnClickListener(v -> disarmButtonWasPressed(v));

		ImageView imageArmed = (ImageView) view.findViewById(R.id.imageArmed);
		imageArmed.setOnClickListener(v -> armButtonWasPressed(v));

		// The groups button is shown only when RGSystem reports group support; otherwise it is
		// hidden with GONE.
		if (RGSystem.getInstance().isSystemSupportGroups()) {
			Button globalGroupsButtonOnRiscoPanel = (Button) view.findViewById(R.id.globalGroupsButton);

			globalGroupsButtonOnRiscoPanel.setOnClickListener(v -> {
				// The button disables itself before replacing the fragment so a second tap cannot
				// queue a second transaction; onResume enables it again. SecurityGroupsFragment
				// gets -1 here, where securityElementWasPressed passes a partition index.
				if (globalGroupsButtonOnRiscoPanel.isEnabled()) {
					globalGroupsButtonOnRiscoPanel.setEnabled(false);
					SecurityGroupsFragment fragment = new SecurityGroupsFragment(-1);
					((FragmentActivity) mListener).getSupportFragmentManager()
							                                                          .beginTransaction()
							                                                          .replace(R.id.frame_container, fragment)
							                                                          .addToBackStack(null)
							                                                          .commit();

					getActivity().setTitle(getActivity().getString(R.string.global_groups));
					// The title is also stored in SharedState as a resource id so it can be
					// applied again later.
					SharedState.setActionBarTitleStringResourceId(R.string.global_groups);
					mListener.onFragmentInteraction(REMOVE_HELP_INTERACTION);
				}
			});
		} else {
			Button globalGroupsButtonOnRiscoPanel = (Button) view.findViewById(R.id.globalGroupsButton);
			globalGroupsButtonOnRiscoPanel.setVisibility(View.GONE);
		}

		lastUpdateTextView = (GeneralTextView) view.findViewById(R.id.lastUpdateTextView);

		linearLayoutSecurityElements = (LinearLayout) view.findViewById(R.id.linearLayoutSecurityElements);

		ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
		if(arrayPartitions != null && arrayPartitions.size() > 0) {

			RGSystem rgSystem = RGSystem.getInstance();

			for(Partition p : rgSystem.getArrayPartitions()) {
				String partitionName = RGSystem.getInstance().getPartitionName(p.getId());
				SecurityElementLayout.SecurityElementStatus securityElementStatus = SecurityElementLayout.getSecurityElementStatus(p.getArmedState());
				SecurityElementLayout securityElement = new SecurityElementLayout(getActivity(),
						partitionName, securityElementStatus, p.getId(), false, -1);
				securityElement.setSecurityElementListener(this);
				// The partition exit delay from RGSystem and the partition's own exit delay
				// timeout are separate values; for example 0 and 30 starts the element busy and
				// flagged as having been in exit delay, while 0 and 1 does not.
				int partitionExitDelay = rgSystem.getExitDelay(p.getId());
				securityElement.setExitDelay(partitionExitDelay);
				if (partitionExitDelay == 0 && p.getExitDelayTO() > 1) { // check if we started from exit-delay when system 0
					securityElement.setBusy(true);                         // then we set the object 'busy'
					securityElement.setWasInExitDelay(true);
				}
				linearLayoutSecurityElements.addView(securityElement);
			}

		} else {
			// The single element's partition id of -1 matches no partition, and
			// updateAllElementPosition and arrangeElementsInPositionAfterOperation treat any
			// element past the partition count as this whole-system element.
			String systemName = getString(R.string.system);
			SecurityElementLayout.SecurityElementStatus securityElementStatus = SecurityElementLayout.getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode());
			SecurityElementLayout securityElement = new SecurityElementLayout(getActivity(), systemName,
					securityElementStatus, -1, false, -1);
			securityElement.setSecurityElementListener(this);
			linearLayoutSecurityElements.addView(securityElement);
		}
	}

	/**
	 * Finds the four EL arming buttons, sizes the arm, partial and perimeter buttons as squares
	 * from the screen width, finds the status and exit-delay views, and builds the countdown
	 * runnable on a main-looper handler. All these fields must be set before
	 * updateScreenViewsForEL or any button handler runs.
	 */
	private void initViewForELPanel(View view){

		buttonDisarmEL = (Button) view.findViewById(R.id.buttonDisarmEL);
		buttonDisarmEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disarmButtonWasPressed(v);
			}
		});

		buttonArmEL = (Button) view.findViewById(R.id.buttonArmEL);
		buttonArmEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				armButtonWasPressed(v);
			}
		});

		buttonPartialEL = (Button) view.findViewById(R.id.buttonPartialEL);
		buttonPartialEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				partialButtonWasPressed(v);
			}
		});

		buttonPerimeterEL = (Button) view.findViewById(R.id.buttonPerimeterEL);
		buttonPerimeterEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				perimeterButtonWasPressed(v);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels; // orientation need to be portrait
		// Integer division comes first, so a 1080 px wide screen gives 3 * 108 = 324 px, and a
		// 1085 px screen gives the same 324 px.
		int buttonDimension = 3 * (width / 10);

		buttonArmEL.getLayoutParams().width = buttonDimension;
		buttonArmEL.getLayoutParams().height = buttonDimension;
		designController.setMainPageButtonColors(buttonArmEL, buttonDimension);

		buttonPartialEL.getLayoutParams().width = buttonDimension;
		buttonPartialEL.getLayoutParams().height = buttonDimension;
		designController.setMainPageButtonColors(buttonPartialEL, buttonDimension);

		buttonPerimeterEL.getLayoutParams().width = buttonDimension;
		buttonPerimeterEL.getLayoutParams().height = buttonDimension;
		designController.setMainPageButtonColors(buttonPerimeterEL, buttonDimension);

		relativeLayoutSystemStatusEL = (RelativeLayout) view.findViewById(R.id.relativeLayoutSystemStatusEL);
		imageViewSystemStatusEL = (ImageView) view.findViewById(R.id.imageViewSystemStatusEL);
		textVieSystemStatusEL = (TextView) view.findViewById(R.id.textVieSystemStatusEL);
		progressBarStatusUpdateEL = (ProgressBar) view.findViewById(R.id.progressBarStatusUpdateEL);
		mTextViewExitDelayEl = (TextView) view.findViewById(R.id.textViewExitDelaySecurityScreenEl);
		mProgressBarExitDelayEl = (ProgressBar) view.findViewById(R.id.progressBarExitDelaySecurityScreenEl);

		mHandlerMain = new Handler(Looper.getMainLooper());
		// Each tick cancels any other pending copy of itself so only one chain runs, then
		// decrements the count. While the count is 0 or more it shows the remaining seconds and
		// progress, start minus remaining, and schedules the next tick one second later; for a
		// start of 30 the first tick shows 29 with progress 1. Below 0 it resets the start to -1
		// and hides and clears both views. Every tick, including the last, shows the loading
		// spinner in place of the status image.
		mRunnableExitDelayEl = new Runnable() {
			@Override
			public void run() {
				// exitDelayElPanel posts this runnable again on every status refresh, so removing
				// pending copies here keeps parallel countdown chains from forming.
				mHandlerMain.removeCallbacks(mRunnableExitDelayEl);
				mExitDelayCountDownEl--;
				if (mExitDelayCountDownEl >= 0) {
					mTextViewExitDelayEl.setText(String.valueOf(mExitDelayCountDownEl));
					mProgressBarExitDelayEl.setProgress(mExitDelayCountDownElStart - mExitDelayCountDownEl);
					mHandlerMain.postDelayed(mRunnableExitDelayEl, 1000);
				} else {
					mExitDelayCountDownElStart = -1;
					mTextViewExitDelayEl.setVisibility(View.GONE);
					mProgressBarExitDelayEl.setVisibility(View.GONE);
					mTextViewExitDelayEl.setText("");
					mProgressBarExitDelayEl.setProgress(0);
				}
				showProgressBarStatusUpdateEL(true);
			}
		};
	}

	/**
	 * The order matters: the status text and image come first, then the buttons from the full
	 * status code, and the exit-delay step last because a running exit delay disables all buttons
	 * again after step 1 has enabled some.
	 */
	private void updateScreenViewsForEL(){
		// set current and requested status
		currentStatus = RGSystem.getInstance().getSystemStatusWithoutAlarm();
		// A pending loading dialog is dismissed once the panel reports the status that was
		// requested; requestedStatus stays null until the first request, so this does not match
		// before then.
		if (requestedStatus == currentStatus && DialogManager.getInstance().isLoadingDialog()) {
			DialogManager.getInstance().dismissDialogOnUiThread();
		}

		// 0. Update Security Status text at top of Security Screen
		updateSystemStatusEL(RGSystem.getInstance().getSystemStatusWithoutAlarm());

		// 1. Update arrangement of arming buttons at top of Security Screen
		updateArmingButtonsEL(RGSystem.getInstance().getSystemStatusCode());

		// 2. Exit Delay handling when panel is EL model
		exitDelayElPanel();

	}

	/**
	 * Starts from all disabled so only the buttons allowed for the given status end up enabled.
	 */
	private void updateArmingButtonsEL(RGSystem.SystemStatusCode systemStatus) {
		disableAllArmingButtonsEL();
		enableArmingButtonBySystemStatusEL(systemStatus);
	}

	/**
	 * Disabled buttons are drawn at half opacity; enableArmingButtonBySystemStatusEL sets enabled
	 * buttons back to full opacity.
	 */
	private void disableAllArmingButtonsEL() {
		buttonDisarmEL.setEnabled(false);
		buttonArmEL.setEnabled(false);
		buttonPartialEL.setEnabled(false);
		buttonPerimeterEL.setEnabled(false);

		buttonDisarmEL.setAlpha((float) 0.5);
		buttonArmEL.setAlpha((float) 0.5);
		buttonPartialEL.setAlpha((float) 0.5);
		buttonPerimeterEL.setAlpha((float) 0.5);
	}

	/**
	 * Armed, partial, perimeter and alarm states enable only disarm. DISARMED enables the three
	 * arming buttons, except that a non-zero exit delay timeout swaps full arm off and disarm on.
	 * Any other status, such as NOT_READY or UNKNOWN, enables the three arming buttons and leaves
	 * disarm disabled.
	 */
	private void enableArmingButtonBySystemStatusEL(RGSystem.SystemStatusCode systemStatus) {
		switch (systemStatus) {
			case ALARM:
			case PARTIAL_ARMED:
			case PERIMETER_ARM:
				buttonDisarmEL.setEnabled(true);
				buttonDisarmEL.setAlpha((float) 1.0);
				break;
			case ARMED:
				buttonDisarmEL.setEnabled(true);
				buttonDisarmEL.setAlpha((float) 1.0);
				break;
			case DISARMED:
				buttonArmEL.setEnabled(true);
				buttonPartialEL.setEnabled(true);
				buttonPerimeterEL.setEnabled(true);

				buttonArmEL.setAlpha((float) 1.0);
				buttonPartialEL.setAlpha((float) 1.0);
				buttonPerimeterEL.setAlpha((float) 1.0);
				ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();
				// A missing control panel status counts as no exit delay.
				int exitDelayTimeout = controlPanelStatus != null ? controlPanelStatus.getExitDelayTimeout() : 0 ;
				if (exitDelayTimeout != 0) { // means we in exit delay
					buttonArmEL.setEnabled(false);
					buttonArmEL.setAlpha((float) 0.5);
					buttonDisarmEL.setEnabled(true);
					buttonDisarmEL.setAlpha((float) 1.0);
				}
				break;
			default:
				//this is a problem, so enable all buttons.
				buttonArmEL.setEnabled(true);
				buttonPartialEL.setEnabled(true);
				buttonPerimeterEL.setEnabled(true);

				buttonArmEL.setAlpha((float) 1.0);
				buttonPartialEL.setAlpha((float) 1.0);
				buttonPerimeterEL.setAlpha((float) 1.0);
				break;
		}
	}

	/**
	 * The panel type is checked again so EL-only views are only written for an EL panel; any
	 * exception while updating is printed and the screen is left as it was.
	 */
	private void updateSystemStatusEL(RGSystem.SystemStatusCode systemStatus) {

		try {
			identifyPanelType(); // let's double check here to make sure we don't meess something up!
			String status = getSystemStatusTextEL(systemStatus);
			if (panelType == PANEL_TYPE.EL_PANEL) { // if EL panel
				if (textVieSystemStatusEL != null && !status.equals("")) {
					textVieSystemStatusEL.setText(status);
				}
				setSystemStatusImageEL(systemStatus);
				setSystemStatusBackgroundEL(systemStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only ARMED, PARTIAL_ARMED and PERIMETER_ARM get their own text; NOT_READY, UNKNOWN and every
	 * other status are shown as disarmed.
	 */
	private String getSystemStatusTextEL (RGSystem.SystemStatusCode systemStatus) {
		String systemStatusStr = "";
		switch (systemStatus) {
			case DISARMED:
				systemStatusStr = getString(R.string.disarmed);
				break;
			case NOT_READY:
				systemStatusStr = getString(R.string.disarmed);
				break;
			case ARMED:
				systemStatusStr = getString(R.string.armed);
				break;
			case PARTIAL_ARMED:
				systemStatusStr = getString(R.string.partial_armed);
				break;
			case PERIMETER_ARM:
				systemStatusStr = getString(R.string.perimeter_armed);
				break;
			case UNKNOWN:
				systemStatusStr = getString(R.string.disarmed);
				break;
			default:
				systemStatusStr = getString(R.string.disarmed);
				break;
		}
		return systemStatusStr;
	}

	/**
	 * Uses the same grouping as getSystemStatusTextEL: every status other than the three armed
	 * kinds shows the disarm image.
	 */
	private void setSystemStatusImageEL(RGSystem.SystemStatusCode systemStatus) {
		switch (systemStatus){
			case DISARMED:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
				break;
			case NOT_READY:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
				break;
			case ARMED:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_full_arm);
				break;
			case PARTIAL_ARMED:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_partial_arm);
				break;
			case PERIMETER_ARM:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_perimeter_arm);
				break;
			case UNKNOWN:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
				break;
			default:
				imageViewSystemStatusEL.setImageResource(R.drawable.el_disarm);
				break;
		}
	}

	/**
	 * The design controller is fetched again if onCreateView had not set it; without one the
	 * background is left unchanged.
	 */
	private void setSystemStatusBackgroundEL (RGSystem.SystemStatusCode systemStatus) {

		if (designController == null) {
			designController = DesignController.getInstance(getActivity());
		}

		if (designController != null) {
			setMainPageSystemStatusBackground(relativeLayoutSystemStatusEL, systemStatus);
		}
	}

	/**
	 * The page colour is the theme's tabViewColor, looked up with -1 as the not-found sentinel, or
	 * the built-in hex colour when the lookup returns that sentinel. The status colour comes from
	 * getSystemStatusBackgroundColor, and both go to the design controller, which builds the
	 * drawable. The result of DesignController.setBackground is returned unchanged.
	 */
	public boolean setMainPageSystemStatusBackground (View viewToSetBackgroundTo, RGSystem.SystemStatusCode systemStatus) {

		String backgroundElementName = "tabViewColor";
		int defaultColor = -1;
		int color = DesignController.getColor(backgroundElementName, defaultColor);
		int mainPageBackgroundColor = new ComplexColor("#29313A").getHexColor();
		if (color != defaultColor) {
			mainPageBackgroundColor = color;
		}

		int systemStatusColor = 0;

		int systemStatusBackgroundColorId = getSystemStatusBackgroundColor(systemStatus);
		systemStatusColor = getContext().getResources().getColor(systemStatusBackgroundColorId);


		Drawable drawableBackground = designController.createMainPageSystemStatusBackground(systemStatusColor, mainPageBackgroundColor);
		return DesignController.setBackground(drawableBackground, viewToSetBackgroundTo);
	}

	/**
	 * Maps the status to a colour resource with the same grouping as the text and image: red for
	 * armed, yellow for partial, blue for perimeter and green for everything else.
	 */
	private int getSystemStatusBackgroundColor(RGSystem.SystemStatusCode systemStatus) {

		int systemStatusBackgroundColorId = R.color.el_disarm_green;
		switch (systemStatus) {
			case DISARMED:
				systemStatusBackgroundColorId = R.color.el_disarm_green;
				break;
			case NOT_READY:
				systemStatusBackgroundColorId = R.color.el_disarm_green;
				break;
			case ARMED:
				systemStatusBackgroundColorId = R.color.el_full_arm_red;
				break;
			case PARTIAL_ARMED:
				systemStatusBackgroundColorId = R.color.el_partial_arm_yellow;
				break;
			case PERIMETER_ARM:
				systemStatusBackgroundColorId = R.color.el_perimeter_arm_blue;
				break;
			case UNKNOWN:
				systemStatusBackgroundColorId = R.color.el_disarm_green;
				break;
			default:
				systemStatusBackgroundColorId = R.color.el_disarm_green;
				break;
		}
		return systemStatusBackgroundColorId;
	}

	@Override
	public void needToOpenDetectorsScreen() {
		if (mListener != null) {
			mListener.onFragmentInteraction(OPEN_DETECTORS_SCREEN_INTERACTION);
		}
	}

	@Override
	public void securityElementWasPressed(int partitionIndex) {
		if (!shouldOpenGroupScreen) {
			return;
		}
		shouldOpenGroupScreen = false;

		SecurityGroupsFragment fragment = new SecurityGroupsFragment(partitionIndex);
		((FragmentActivity) mListener).getSupportFragmentManager()
				                                                          .beginTransaction()
				                                                          .replace(R.id.frame_container, fragment)
				                                                          .addToBackStack(null)
				                                                          .commit();

		String partitionName = RGSystem.getInstance().getPartitionName(partitionIndex);
		getActivity().setTitle(partitionName);
		SharedState.setActionBarTitleStringResourceId(-1);
		SharedState.setActionBarTitleString(partitionName);
		mListener.onFragmentInteraction(REMOVE_HELP_INTERACTION);
	}

	/**
	 * Runs on the scheduler thread once a second. Online, it shows the seconds since RGSystem's
	 * last status update, coloured green up to 45 seconds, orange from 46 to 90 and red above 90;
	 * for example 60 seconds gives orange. Offline, it shows the last update time formatted for
	 * the default locale, or "0" when none is known, always in red. The text and colour are posted
	 * to the UI thread because views cannot be changed from the executor thread.
	 */
	private void updateLastUpdateText() {
		String lastUpdateString;
		int colorInt = ResourcesCompat.getColor(getResources(), R.color.progress_bar_green_color, getActivity().getTheme());
		int seconds = 0;
		if (RGSystem.getInstance().getLastStatusUpdate() != null) {
			// Milliseconds are divided by 1000 in integer arithmetic, so 45999 ms becomes 45
			// seconds and still counts as green.
			seconds = (int) ((new Date().getTime() - RGSystem.getInstance().getLastStatusUpdate().getTime()) / 1000);
		}
		// A last update time ahead of the device clock would give a negative age, which is shown
		// as 0.
		if (seconds < 0) {
			seconds = 0;
		}
		if (RGSystem.getInstance().isPanelOnline()) {
			if (seconds > 90) {
				colorInt = ResourcesCompat.getColor(getResources(), R.color.progress_bar_red_color, getActivity().getTheme());
			} else if (seconds > 45) {
				colorInt = ResourcesCompat.getColor(getResources(), R.color.progress_bar_orange_color, getActivity().getTheme());
			}
			lastUpdateString = getString(R.string.status_last_update_message, seconds);
		} else {
			String time = "0";
			if (RGSystem.getInstance().getLastStatusUpdate() != null) {
				Date date = RGSystem.getInstance().getLastStatusUpdate();
				SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy   HH:mm", Locale.getDefault());
				time = format.format(date);
			}

			lastUpdateString = getString(R.string.panel_is_offline_since, time);
			colorInt = ResourcesCompat.getColor(getResources(), R.color.progress_bar_red_color, getActivity().getTheme());
		}

		// The lambda below needs effectively final copies of the two values computed above.
		String finalLastUpdateString = lastUpdateString;
		int finalColorInt = colorInt;

		getActivity().runOnUiThread(() -> {
			lastUpdateTextView.setText(finalLastUpdateString);
			lastUpdateTextView.setTextColor(finalColorInt);
		});
	}

	/**
	 * The checks run in a fixed order: network, panel online, busy flags, cached panel state,
	 * remote arm restriction, then an optional PIN. Each connectivity failure shows the no-network
	 * text when the MainScreen reports no connection, otherwise the panel-offline text. The busy
	 * flag is set before the state checks, so each later failure path clears it again, and a PIN
	 * cancel clears it too.
	 */
	public void partialButtonWasPressed(View v) {

		if (!mHaveNetwork) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		boolean isPanelOnline = RGSystem.getInstance().isPanelOnline();
		if (!isPanelOnline) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		// Either busy flag blocks this press, so a partial request cannot start while a full arm
		// is still pending, nor start twice.
		if (mIsArmButtonBusy) {
			return;
		} else if (mIsPartArmButtonBusy) {
			return;
		} else {
			mIsPartArmButtonBusy = true;
		}

		RGSystem rgSystem = RGSystem.getInstance();

		ControlPanelGetState controlPanelStateGetState = rgSystem.getControlPanelState();
		if (controlPanelStateGetState == null || controlPanelStateGetState.getState() == null) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			mIsPartArmButtonBusy = false;
			return;
		}

		// The panel can forbid remote arming; the user gets a restricted-operation dialog and
		// nothing is sent.
		if (controlPanelStateGetState.getState().getStatus().isArmNotAllowed()) {
			String title = getString(R.string.restricted_operation);
			String message = getString(R.string.remote_arm_restricted_message);
			DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
			mIsPartArmButtonBusy = false;
			return;
		}

		if (rgSystem.shouldEnterPinCode()) {
			int siteId = -1;
			// The PIN dialog needs the site id; a correct PIN continues to the same
			// changeSystemStatus call used when no PIN is required.
			if (RGSystem.getInstance().getSite() != null) {
				siteId = RGSystem.getInstance().getSite().getId();
				DialogPinCode dialogPIN = DialogPinCode.newINSTANCE(String.valueOf(siteId));
				dialogPIN.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
					@Override
					public void onCorrectPINCodeEntered() {
						changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PARTIAL);
					}

					@Override
					public void onPINCodeCancel() {
						mIsPartArmButtonBusy = false;
					}
				});
				dialogPIN.show(getActivity().getSupportFragmentManager(), null);
			}
		} else {
			changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PARTIAL);
		}
	}

	/**
	 * Follows the same checks as partialButtonWasPressed, but it neither reads nor sets the busy
	 * flags, so a disarm can be requested while an arm request is outstanding, and a PIN cancel
	 * needs no cleanup.
	 */
	public void disarmButtonWasPressed(View v) {
		if (!mHaveNetwork) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		boolean isPanelOnline = RGSystem.getInstance().isPanelOnline();
		if (!isPanelOnline) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		RGSystem rgSystem = RGSystem.getInstance();

		ControlPanelGetState controlPanelStateGetState = rgSystem.getControlPanelState();
		if (controlPanelStateGetState == null || controlPanelStateGetState.getState() == null) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		// The panel can forbid remote disarming; that case shows its own restricted-operation
		// message.
		if (controlPanelStateGetState.getState().getStatus().isDisarmNotAllowed()) {
			String title = getString(R.string.restricted_operation);
			String message = getString(R.string.remote_disarm_restricted_message);
			DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
			return;
		}

		if (RGSystem.getInstance().shouldEnterPinCode()) {
			DialogPinCode dialogPIN = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			dialogPIN.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
				@Override
				public void onCorrectPINCodeEntered() {
					changeSystemStatus(SecurityElementLayout.SecurityElementStatus.DISARMED);
				}

				@Override
				public void onPINCodeCancel() {
				}
			});
			dialogPIN.show(getActivity().getSupportFragmentManager(), null);
		} else {
			changeSystemStatus(SecurityElementLayout.SecurityElementStatus.DISARMED);
		}
	}

	/**
	 * Same sequence as partialButtonWasPressed with the roles of the two busy flags swapped: a
	 * pending partial or full arm blocks the press, and this handler owns mIsArmButtonBusy.
	 */
	public void armButtonWasPressed(View v) {

		if (!mHaveNetwork) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		boolean isPanelOnline = RGSystem.getInstance().isPanelOnline();
		if (!isPanelOnline) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		if (mIsPartArmButtonBusy) {
			return;
		} else if (mIsArmButtonBusy) {
			return;
		} else {
			mIsArmButtonBusy = true;
		}

		RGSystem rgSystem = RGSystem.getInstance();

		ControlPanelGetState controlPanelStateGetState = rgSystem.getControlPanelState();
		if (controlPanelStateGetState == null || controlPanelStateGetState.getState() == null) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			mIsArmButtonBusy = false;
			return;
		}

		if (controlPanelStateGetState.getState().getStatus().isArmNotAllowed()) {
			String title = getString(R.string.restricted_operation);
			String message = getString(R.string.remote_arm_restricted_message);
			DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
			mIsArmButtonBusy = false;
			return;
		}

		// A cancelled PIN clears mIsArmButtonBusy so the next press is not ignored.
		if (RGSystem.getInstance().shouldEnterPinCode()) {
			DialogPinCode dialogPIN = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			dialogPIN.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
				@Override
				public void onCorrectPINCodeEntered() {
					changeSystemStatus(SecurityElementLayout.SecurityElementStatus.ARMED);
				}

				@Override
				public void onPINCodeCancel() {
					mIsArmButtonBusy = false;
				}
			});
			dialogPIN.show(getActivity().getSupportFragmentManager(), null);
		} else {
			changeSystemStatus(SecurityElementLayout.SecurityElementStatus.ARMED);
		}
	}

	/**
	 * Only the EL layout has a perimeter button. It runs the same network, online, state and
	 * restriction checks as the other handlers, but uses no busy flag and no PIN step in this
	 * method. The buttons are disabled and the spinner shown before the request; for EL panels
	 * changeSystemStatus repeats both steps.
	 */
	protected void perimeterButtonWasPressed (View v) {
		if(!mHaveNetwork) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		boolean isPanelOnline = RGSystem.getInstance().isPanelOnline();
		if (!isPanelOnline) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		RGSystem rgSystem = RGSystem.getInstance();

		ControlPanelGetState controlPanelStateGetState = rgSystem.getControlPanelState();
		if (controlPanelStateGetState == null || controlPanelStateGetState.getState() == null) {
			String error = getString(R.string.panel_offline_error);
			FragmentActivity fragmentActivity = getActivity();
			if(fragmentActivity instanceof MainScreen && !((MainScreen) fragmentActivity).isConnected()) {
				error = getString(R.string.no_network_error);
			}
			onRequestFailed(error);
			return;
		}

		if (controlPanelStateGetState.getState().getStatus().isArmNotAllowed()) {
			String title = getString(R.string.restricted_operation);
			String message = getString(R.string.remote_arm_restricted_message);
			DialogManager.getInstance().showErrorDialog(getActivity(), message, title);
			return;
		}
		disableAllArmingButtonsEL();
		showProgressBarStatusUpdateEL(true);
		changeSystemStatus(SecurityElementLayout.SecurityElementStatus.PERIMETER);
	}

	/**
	 * For EL panels the status area shows the loading text, the buttons are disabled, the spinner
	 * is shown and requestedStatus is recorded before the request, so updateScreenAfterOperation
	 * can later compare it with the reported status. RISCO panels go straight to performOperation,
	 * which moves the elements itself.
	 */
	private void changeSystemStatus(SecurityElementLayout.SecurityElementStatus securityElementStatus) {

		if (panelType == PANEL_TYPE.RISCO_PANEL) { // if panel is Risco
			performOperation(securityElementStatus, null);
		} else if (panelType == PANEL_TYPE.EL_PANEL) { // panel is EL
			textVieSystemStatusEL.setText(R.string.loading);
			disableAllArmingButtonsEL();
			showProgressBarStatusUpdateEL(true);
			updateRequestedStatus(securityElementStatus);
			performOperation(securityElementStatus, null);
		}
	}

	/**
	 * Maps the requested element status to the system status code the EL screen waits for; any
	 * other value is treated as a disarm request.
	 */
	private void updateRequestedStatus(SecurityElementLayout.SecurityElementStatus securityElementStatus) {
		switch (securityElementStatus) {
			case PARTIAL:
				requestedStatus = RGSystem.SystemStatusCode.PARTIAL_ARMED;
				break;
			case DISARMED:
				requestedStatus = RGSystem.SystemStatusCode.DISARMED;
				break;
			case ARMED:
				requestedStatus = RGSystem.SystemStatusCode.ARMED;
				break;
			case PERIMETER:
				requestedStatus = RGSystem.SystemStatusCode.PERIMETER_ARM;
				break;
			default:
				requestedStatus = RGSystem.SystemStatusCode.DISARMED;
				break;
		}
	}

	/**
	 * INVISIBLE, not GONE, keeps both views in the layout so the status area does not change size
	 * while switching.
	 */
	protected void showProgressBarStatusUpdateEL (boolean updateStatus) {
		if (updateStatus) { // if we are updating status, then show loading circle
			progressBarStatusUpdateEL.setVisibility(View.VISIBLE);
			imageViewSystemStatusEL.setVisibility(View.INVISIBLE);
		} else { // show the current status image
			progressBarStatusUpdateEL.setVisibility(View.INVISIBLE);
			imageViewSystemStatusEL.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPositiveButtonPressed() {
		openZones = RGSystem.getInstance().getAllOpenZonesForPartition(-1);
		if (openZones.size() == 1) { // single zone

			if (RGSystem.getInstance().shouldEnterPinCode()) {
				DialogPinCode dialogPIN = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
				dialogPIN.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
					@Override
					public void onCorrectPINCodeEntered() {
						bypassZone(openZones.get(0));
					}

					@Override
					public void onPINCodeCancel() {
					}
				});
				dialogPIN.show(getActivity().getSupportFragmentManager(), null);
			} else {
				bypassZone(openZones.get(0));
			}
		}
	}

	@Override
	public void onNegativeButtonPressed() {

	}

    /**
     * Shows the readiness details for the operation that was pending when the dialog was raised.
     */
    @Override
    public void onNormalButtonPressed() {
        if (operationAfterBypass != null)
            showMoreInfoDialog(operationAfterBypass);
    }

	/**
	 * For EL panels the dialog is built at once, without a request, with a single reason whose
	 * source is NotReady. For other panels the operation is sent first through performOperation,
	 * and the callback builds the dialog with the reasons from RGSystem.systemReadyMoreInfoMsg
	 * once the response has been handled. In both cases the action label is the localized name of
	 * the operation, falling back to the enum name if reading the string throws.
	 */
	private void showMoreInfoDialog(SecurityElementLayout.SecurityElementStatus newSystemStatus) {
		if (QuickButtonUtils.isELPanel()) {
			DialogSystemReadyMoreInfo dialogSystemReadyMoreInfo = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
			String action = newSystemStatus.name();
			try {
				if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
					action = getActivity().getResources().getString(R.string.partial);
				} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
					action = getActivity().getResources().getString(R.string.arm);
				} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.DISARMED) {
					action = getActivity().getResources().getString(R.string.disarm);
				} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
					action = getActivity().getResources().getString(R.string.perimeter);
				}
			} catch (Exception e) {
				action = newSystemStatus.name();
			}
			List<MoreInfoData> example = new ArrayList<>();
			MoreInfoData moreInfoData = new MoreInfoData();
			moreInfoData.setSource(ArmFailSource.NotReady);
			example.add(moreInfoData);
			dialogSystemReadyMoreInfo.setEventName(action);
			dialogSystemReadyMoreInfo.setFailReasonData(example);
			dialogSystemReadyMoreInfo.show(getActivity().getSupportFragmentManager(), null);
		} else {

			// The callback is run by the three-argument setSystemStatus on the UI thread after the
			// screen update; performOperation passes it only on the paths that call that overload,
			// so the disarm-during-alarm path and the nothing-to-send path never show this dialog.
			performOperation(newSystemStatus, new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					DialogSystemReadyMoreInfo dialogSystemReadyMoreInfo = DialogSystemReadyMoreInfo.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
					String action = newSystemStatus.name();
					try {
						if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
							action = getActivity().getResources().getString(R.string.partial);
						} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
							action = getActivity().getResources().getString(R.string.arm);
						} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.DISARMED) {
							action = getActivity().getResources().getString(R.string.disarm);
						} else if (newSystemStatus == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
							action = getActivity().getResources().getString(R.string.perimeter);
						}
					} catch (Exception e) {
						action = newSystemStatus.name();
					}

					dialogSystemReadyMoreInfo.setEventName(action);
					dialogSystemReadyMoreInfo.setFailReasonData(RGSystem.getInstance().systemReadyMoreInfoMsg(newSystemStatus, 1));
					dialogSystemReadyMoreInfo.show(getActivity().getSupportFragmentManager(), null);
					return true;
				}
			});
		}
	}

	/**
	 * Sends a bypass toggle for one zone: a loading dialog is shown, and a copy of the zone is
	 * sent with status 2 changed to 3, and any other status changed to 2; for example 2 becomes 3,
	 * while 0 or 3 becomes 2. The copy leaves the zone object held by RGSystem unchanged. An error
	 * response dismisses the loading dialog and shows the error text; success stores the returned
	 * panel state and then repeats the pending operation through changeSystemStatus.
	 */
	private void bypassZone(Zone zone) {
		String updatingString = getString(R.string.updating);
		DialogManager.getInstance().showLoadingDialog(getActivity(), updatingString);

		Zone newZone = new Zone();

		newZone.setStatus(zone.getStatus());
		newZone.setZoneID(zone.getZoneID());
		newZone.setZoneType(zone.getZoneType());
		newZone.setTrouble(zone.isTrouble());
		newZone.setZoneName(zone.getZoneName());
		newZone.setPart(zone.getPart());
		newZone.setPartAssocMask(zone.getPartAssocMask());

		if (newZone.getStatus() == 2) { // bypassed
			newZone.setStatus(3);
		} else { // enabled
			newZone.setStatus(2);
		}

		ArrayList<Zone> zones = new ArrayList<>();
		zones.add(newZone);

		// The request only holds a weak reference to the activity, and each later step checks it,
		// so a closed activity stops the flow instead of being kept alive.
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());
		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();

				ICAPI wuws = new ICAPI();
				boolean isAuthorized = wuws.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
				if (!isAuthorized) {
					return;
				}

				// The session and site values come from RGUser, keyed by the current user name.
				final SetZoneBypassStatus zoneBypassResponse = wuws.setZoneBypassStatus(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), zones);

				final Activity activityMainLoop = weakActivity.get();
				if (activityMainLoop == null) {
					return;
				}

				if (ICAPI.isError(activityMainLoop, zoneBypassResponse.getResponseState())) {
					activityMainLoop.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							FragmentActivity activityInMainThread = (FragmentActivity) weakActivity.get();
							if (activityInMainThread == null) {
								return;
							}

							DialogManager.getInstance().dismissDialog();
							DialogManager.getInstance().showErrorDialog(activityInMainThread, zoneBypassResponse.getErrorText(), activityInMainThread.getString(R.string.connection_error));
						}
					});
				} else {
					activityMainLoop.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FragmentActivity activityInMainThread = (FragmentActivity) weakActivity.get();
							if (activityInMainThread == null) {
								return;
							}

							RGSystem rgSystem = RGSystem.getInstance();
							// The returned state is stored before the pending operation is
							// replayed, so performOperation filters partitions against the panel
							// state after the bypass.
							rgSystem.setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(), null);
							changeSystemStatus(operationAfterBypass);
						}
					});
				}
			}
		});
	}

	/**
	 * The element status maps to a partition armed state and a whole-system status code: PARTIAL
	 * gives 2 and 2, PERIMETER 0 and 4, DISARMED 1 and 0, ARMED 3 and 1, anything else -1 and -1.
	 * With partitions, only those that need the change are copied into a new list holding the
	 * target armed state. Without partitions, one whole-system request is sent. When the filter
	 * leaves nothing to send, the busy flags are cleared here, because no response will arrive to
	 * clear them.
	 */
	private void performOperation(final SecurityElementLayout.SecurityElementStatus newStatus, final Handler.Callback handlerMoreInfoDialog) {

		int partitionState = -1;
		int status = -1;

		if (newStatus == SecurityElementLayout.SecurityElementStatus.PARTIAL) {
			partitionState = 2;
			status = 2;
		} else if (newStatus == SecurityElementLayout.SecurityElementStatus.PERIMETER) {
			partitionState = 0; // don't care
			status = 4;
		} else if (newStatus == SecurityElementLayout.SecurityElementStatus.DISARMED) {
			partitionState = 1;
			status = 0;
		} else if (newStatus == SecurityElementLayout.SecurityElementStatus.ARMED) {
			partitionState = 3;
			status = 1;
		}

		RGSystem rgSystem = RGSystem.getInstance();

		ArrayList<Partition> partitionsOrg = rgSystem.getArrayPartitions();

		if (partitionsOrg != null && partitionsOrg.size() > 0) {

			ArrayList<Partition> partitions = new ArrayList<Partition>();

			int numPartitions = partitionsOrg.size();
			for (int i = 0; i < numPartitions; i++) {
				Partition partition = partitionsOrg.get(i);

				// disarm always applies; partial -> arm, arm -> partial and partitions already settled in the state are skipped
				if (status == 0
						|| !(partition.getArmedState() == 2 && partitionState == 3)
						&& !(partition.getArmedState() == 3 && partitionState == 2)
						&& !((partition.getArmedState() == partitionState) && partition.getExitDelayTO() == 0 && (rgSystem.getSystemStatusCode() != RGSystem.SystemStatusCode.ALARM))) {
					// Alarm and ready states are copied from the cached partition and the id
					// identifies it; only the armed state carries the request.
					Partition p = new Partition();
					p.setArmedState(partitionState);
					p.setAlarmState(partition.getAlarmState());
					p.setReadyState(partition.getReadyState());
					p.setId(partition.getId());
					partitions.add(p);
				}
			}

			if (partitions.size() > 0) {
				// The per-partition move runs only when the system is ready for the operation or
				// it is a disarm; every element is then moved and marked busy regardless of that
				// check.
				if (RGSystem.getInstance().isSystemReady(newStatus) || status == 0) {
					moveElementsToPosition(newStatus, false, partitions);  // disarm needed anyway
				}
				moveAllElementsToPosition(newStatus, true); // force even if status is correct
				setSystemStatus(status, partitions, handlerMoreInfoDialog);

			} else {
				// A disarm with no partition left to change is still sent as a whole-system
				// request when the system is in alarm; in any other case nothing is sent.
				if (newStatus == SecurityElementLayout.SecurityElementStatus.DISARMED) {
					if (rgSystem.getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
						if (RGSystem.getInstance().isSystemReady(newStatus) || status == 0) {
							moveAllElementsToPosition(newStatus, true); // force even if status is correct
						}
						setSystemStatus(status, null);
					} else {
						mIsArmButtonBusy = false;
						mIsPartArmButtonBusy = false;
					}
				} else {
					mIsArmButtonBusy = false;
					mIsPartArmButtonBusy = false;
				}
			}

		} else {
			if (RGSystem.getInstance().isSystemReady(newStatus)) {
				moveAllElementsToPosition(newStatus, true); // force even if status is correct
			}
			if (handlerMoreInfoDialog != null) {
				setSystemStatus(status, null, handlerMoreInfoDialog);
			} else {
				setSystemStatus(status, null);
			}
		}
	}

	/**
	 * Reads the status from the child view at that index; the index must be between 0 and
	 * getNumOfSecurityElements() minus 1.
	 */
	public SecurityElementLayout.SecurityElementStatus getSecurityElementStatus(int index) {
		SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(index);
		return securityElement.getStatus();
	}

	/**
	 * Mirrors how initViewForRiscoPanel builds the list: one element per partition, or a single
	 * whole-system element.
	 */
	public int getNumOfSecurityElements() {
		if (RGSystem.getInstance().getArrayPartitions() != null && RGSystem.getInstance().getArrayPartitions().size() > 0) {
			return RGSystem.getInstance().getArrayPartitions().size();
		} else {
			return 1;
		}
	}

	/**
	 * A loading dialog is shown only when a callback is given. The request runs through
	 * ICAPI.executeAsync: authenticate, send either the partition request or the whole-system
	 * request, store the panel state it returns in RGSystem, dismiss the loading dialog, then on
	 * the UI thread update the screen while mListener is set and finally run the callback. A
	 * refused sign-in only resets the screen through updateScreenAfterFailedSignIn.
	 */
	private void setSystemStatus(final int status, final ArrayList<Partition> partitionsToArm, final Handler.Callback handlerMoreInfoDialog) {

		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());

		if (handlerMoreInfoDialog != null && weakActivity.get() != null) {
			DialogManager.getInstance().showLoadingDialog(weakActivity.get(), "");
		}

		ICAPI.executeAsync(new Runnable() {
			@Override
			public void run() {

				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();

				ICAPI wuws = new ICAPI();
				boolean isAuthorized = wuws.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
				if (!isAuthorized) {
					updateScreenAfterFailedSignIn(weakActivity.get());
					return;
				}

				if (partitionsToArm != null) {

					PartArm partArm = wuws.controlPanelPartArm(
							rgSystem.getElasURL(),
							rgUser.getAuthorizationTokenType(rgUser.getUserName()),
							rgUser.getAuthorizationToken(rgUser.getUserName()),
							rgUser.getICAPISessionId(rgUser.getUserName()),
							rgUser.getICAPISiteId(rgUser.getUserName()),
							partitionsToArm);

					// A partition counts as failed when the panel reports a different armed state
					// with no exit delay running; a running exit delay means arming is still in
					// progress. For example, asking partition 1 for state 3 and getting state 1
					// with a timeout of 30 is not a failure, while state 1 with 0 is. The break
					// leaves only the inner loop; once set, the flag stays set.
					if (!ICAPI.isError(weakActivity.get(), partArm.getResponseState())) {  // no error, so we set the system state
						ControlPanelState controlPanelState = partArm.getControlPanelState();
						if (controlPanelState != null) {
							AtomicBoolean weHaveFailArm = new AtomicBoolean(false);
							ArrayList<Partition> partitionsInCps = controlPanelState.getStatus().getPartitions();
							for (Partition partition : partitionsInCps) {
								for (Partition partitionToChangeInApp : partitionsToArm) {
									if (partition.getId() == partitionToChangeInApp.getId()) {
										if (partition.getArmedState() != partitionToChangeInApp.getArmedState() &&
												partition.getExitDelayTO() <= 0) {
											weHaveFailArm.set(true);
											break;
										}
									}
								}
							}

							// The returned state is stored either way; a failure also shows the
							// arm-failed dialog comparing the requested and reported partitions.
							if (weHaveFailArm.get()) {
								RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
								RGSystem.getInstance().showFullAndPartialAramFailedSecurity(weakActivity.get(), partitionsToArm, partitionsInCps, status);
							} else{
								RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
							}
						}
					}

				} else {

					// A status of -1 comes from an element status performOperation does not map,
					// and no request is sent for it.
					if (status != -1) {
						Arm arm = wuws.controlPanelArm(
								rgSystem.getElasURL(),
								rgUser.getAuthorizationTokenType(rgUser.getUserName()),
								rgUser.getAuthorizationToken(rgUser.getUserName()),
								rgUser.getICAPISessionId(rgUser.getUserName()),
								rgUser.getICAPISiteId(rgUser.getUserName()), status);
                        
                        // The panel kind is taken from QuickButtonUtils.isELPanel here, not from
                        // panelType. The trouble branch applies only to non-disarm requests that
                        // the panel answered with a trouble flag and a result other than
                        // ASNoError.
                        boolean isElPanel = QuickButtonUtils.isELPanel();
                        if (isElPanel && arm.getControlPanelState().getStatus().isTrouble()
                                && arm.getResponseState().getResult() != Result.ASNoError && status != 0) {
                            // When the reported system status is 1, the state is stored if the
                            // response is not an error and the task returns here, so the dialog
                            // dismissal, screen update and callback below do not run on this path.
                            if (arm.getControlPanelState().getStatus().getSystemStatus() == 1){
                                if (!ICAPI.isError(weakActivity.get(), arm.getResponseState())) { // no error, so we set the system state
                                    rgSystem.setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
                                }
                                return;
                            } else {
                                // For any other reported status, a fresh state is fetched, stored,
                                // and the perimeter or full/partial arm-failed dialog is shown
                                // depending on whether status 4 was requested.
                                ControlPanelGetState controlPanelGetState = wuws.controlPanelGetState(
                                        rgSystem.getElasURL(),
                                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                                        rgUser.getICAPISessionId(rgUser.getUserName()),
                                        rgUser.getICAPISiteId(rgUser.getUserName()), false);
                                rgSystem.setSystemStateAfterSetRequests(controlPanelGetState.getState(), null);

                                if (status == 4){//perimeter
                                    RGSystem.getInstance().showElPerimeterAramFailedSecurity(weakActivity.get(), status);
                                } else{//full and partial
                                    RGSystem.getInstance().showElFullAndPartialAramFailedSecurity(weakActivity.get(), status);
                                }

                            }
                        } else{// no error, so we set the system state
                            if (!ICAPI.isError(weakActivity.get(), arm.getResponseState())) {
                                rgSystem.setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
                            }
                        }
                    }
				}

				final Activity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				// Dismissed from the background thread through dismissDialogOnUiThread, before the
				// screen update is posted.
				if (DialogManager.getInstance().isLoadingDialog()) {
					DialogManager.getInstance().dismissDialogOnUiThread();
                }

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {

							Activity activity = weakActivity.get();
							if (activity == null) {
								return;
							}

							// mListener is null after onDetach, so a response arriving after the
							// fragment left its activity does not update views.
							if (activity != null && mListener != null) {
								updateScreenAfterOperation();
							}

						} catch (Exception eX) {
							Log.e(TAG, "ER: 4");
						}

						// Runs after the screen update, so the more-info dialog opens over the
						// refreshed screen; it is given a null message.
						if (handlerMoreInfoDialog != null) {
							handlerMoreInfoDialog.handleMessage(null);
						}
					}
				});
			}
		});
	}

	/**
	 * Same request flow as the three-argument overload but with no loading dialog and no callback.
	 * The arm response fields are null-checked before the trouble test, and any exception in the
	 * task is printed instead of escaping the executor.
	 */
	private void setSystemStatus(final int status, final ArrayList<Partition> partitionsToArm) {

		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());

		ICAPI.executeAsync(() -> {
			try {

				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();

				ICAPI wuws = new ICAPI();
				boolean isAuthorized = wuws.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword());
				if (!isAuthorized) {
					updateScreenAfterFailedSignIn(weakActivity.get());
					return;
				}

				if (partitionsToArm != null) {

					PartArm partArm = wuws.controlPanelPartArm(
							rgSystem.getElasURL(),
							rgUser.getAuthorizationTokenType(rgUser.getUserName()),
							rgUser.getAuthorizationToken(rgUser.getUserName()),
							rgUser.getICAPISessionId(rgUser.getUserName()),
							rgUser.getICAPISiteId(rgUser.getUserName()),
							partitionsToArm);

					if (!ICAPI.isError(weakActivity.get(), partArm.getResponseState())) {  // no error, so we set the system state
						ControlPanelState controlPanelState = partArm.getControlPanelState();
						if (controlPanelState != null) {
							AtomicBoolean weHaveFailArm = new AtomicBoolean(false);
							ArrayList<Partition> partitionsInCps = controlPanelState.getStatus().getPartitions();
							for (Partition partition : partitionsInCps) {
								for (Partition partitionToChangeInApp : partitionsToArm) {
									if (partition.getId() == partitionToChangeInApp.getId()) {
										if (partition.getArmedState() != partitionToChangeInApp.getArmedState() &&
												partition.getExitDelayTO() <= 0) {
											weHaveFailArm.set(true);
											break;
										}
									}
								}
							}

							if (weHaveFailArm.get()) {
								RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
								RGSystem.getInstance().showFullAndPartialAramFailedSecurity(weakActivity.get(), partitionsToArm, partitionsInCps, status);
							} else {
								RGSystem.getInstance().setSystemStateAfterSetRequests(partArm.getControlPanelState(), null);
							}
						}
					}

				} else {

					if (status != -1) {
						Arm arm = wuws.controlPanelArm(
								rgSystem.getElasURL(),
								rgUser.getAuthorizationTokenType(rgUser.getUserName()),
								rgUser.getAuthorizationToken(rgUser.getUserName()),
								rgUser.getICAPISessionId(rgUser.getUserName()),
								rgUser.getICAPISiteId(rgUser.getUserName()), status);

						boolean isElPanel = QuickButtonUtils.isELPanel();
						if (isElPanel && arm != null
								&& arm.getControlPanelState() != null
								&& arm.getControlPanelState().getStatus() != null
								&& arm.getControlPanelState().getStatus().isTrouble()
								&& arm.getResponseState().getResult() != Result.ASNoError && status != 0) {
							if (arm.getControlPanelState().getStatus().getSystemStatus() == 1) {
								if (!ICAPI.isError(weakActivity.get(), arm.getResponseState())) { // no error, so we set the system state
									rgSystem.setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
								}
								return;
							} else {
								ControlPanelGetState controlPanelGetState = wuws.controlPanelGetState(
										rgSystem.getElasURL(),
										rgUser.getAuthorizationTokenType(rgUser.getUserName()),
										rgUser.getAuthorizationToken(rgUser.getUserName()),
										rgUser.getICAPISessionId(rgUser.getUserName()),
										rgUser.getICAPISiteId(rgUser.getUserName()), false);
								rgSystem.setSystemStateAfterSetRequests(controlPanelGetState.getState(), null);

								if (status == 4) {//perimeter
									RGSystem.getInstance().showElPerimeterAramFailedSecurity(weakActivity.get(), status);
								} else {//full and partial
									RGSystem.getInstance().showElFullAndPartialAramFailedSecurity(weakActivity.get(), status);
								}

							}
						} else {// no error, so we set the system state
							if (!ICAPI.isError(weakActivity.get(), arm.getResponseState())) {
								rgSystem.setSystemStateAfterSetRequests(arm.getControlPanelState(), null);
							}
						}
					}
				}

				final Activity activity = weakActivity.get();
				if (activity == null) {
					return;
				}

				activity.runOnUiThread(() -> {
					try {

						Activity activityInMainThread = weakActivity.get();
						if (activityInMainThread == null) {
							return;
						}

						if (activityInMainThread != null && mListener != null) {
							updateScreenAfterOperation();
						}

					} catch (Exception eX) {
						Log.e(TAG, "ER: 4");
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * The message is first mapped through ConstantsRisco.getPanelStatusError. Nothing is shown
	 * when ICAPI.canReturnResponseToActivity is false. Otherwise the error dialog is shown and the
	 * screen is reset through updateScreenAfterOperation, which also clears both busy flags;
	 * runOnUiThread runs the reset at once when already on the UI thread, as it is for the button
	 * handlers.
	 */
	public void onRequestFailed(String errorMessage) {

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		errorMessage = ConstantsRisco.getPanelStatusError(getContext(), errorMessage);
		if (!ICAPI.canReturnResponseToActivity()) {
			return;
		}

		DialogManager.getInstance().showErrorDialog(activity, errorMessage, getString(R.string.connection_error));

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateScreenAfterOperation();
			}
		});
	}

    /**
     * Called for RISCO panels on every status broadcast, and skipped while an arm or partial
     * request is pending so elements are not moved during an operation. Elements past the
     * partition count follow the whole-system status and exit delay; others follow their
     * partition's armed state and exit delay timeout.
     */
    private void updateAllElementPosition() {

		if (mIsArmButtonBusy || mIsPartArmButtonBusy) {
			return;
        }

		for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
			SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);

			RGSystem rgSystem = RGSystem.getInstance();
			if (rgSystem.getArrayPartitions() == null || rgSystem.getArrayPartitions().size() <= i) {

				int exitDelay = 0;
				ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();

				if (controlPanelStatus != null) {
					exitDelay = controlPanelStatus.getExitDelayTimeout();
				}

				SecurityElementLayout.SecurityElementStatus status = SecurityElementLayout.getSecurityElementStatus(rgSystem.getSystemStatusCode());
				// The whole-system element moves only when its status differs and no exit delay is
				// running; during an exit delay it keeps its position and shows the counter
				// instead.
				if (status != null && status != securityElement.getStatus() && exitDelay == 0) {
					securityElement.fixElementPositionForStatus(status, true);
				}

				exitDelayRiscoPanel(securityElement, exitDelay, -1);

			} else {

				Partition partition = RGSystem.getInstance().getPartition(securityElement.getPartitionID());
				if (partition != null) {
					SecurityElementLayout.SecurityElementStatus status = SecurityElementLayout.getSecurityElementStatus(partition.getArmedState());

					// The counter is updated before the move test below, so isExitDelayVisible
					// reflects the current timeout; for example a timeout of 25 shows 25 and
					// blocks the move, while a timeout of 1 hides the counter and then allows the
					// move.
					exitDelayRiscoPanel(securityElement, partition.getExitDelayTO(), partition.getId());

					if (status != securityElement.getStatus() &&
							(partition.getExitDelayTO() == 0 || (partition.getExitDelayTO() == 1 && (!securityElement.isExitDelayVisible())))) {
						securityElement.fixElementPositionForStatus(status, true);
					}

					// With the panel offline no response will clear the busy state, so a differing
					// status clears it and moves the element directly.
					if (!RGSystem.getInstance().isPanelOnline() && status != securityElement.getStatus()) {
						securityElement.setBusy(false);
						securityElement.fixElementPositionForStatus(status, true);
					}
				}
			}
		}
	}

    /**
     * Dispatches each status broadcast by panel type; RISCO panels are skipped until the element
     * list exists, since the receiver is registered in onAttach before any view is created.
     */
    private BroadcastReceiver systemStatusHasChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (panelType == PANEL_TYPE.EL_PANEL) { // EL panel
				updateScreenViewsForEL();
			} else if (panelType == PANEL_TYPE.RISCO_PANEL) {
				if (linearLayoutSecurityElements == null) {
					return;
				}
				updateAllElementPosition();
			}
		}
	};

	/**
	 * A refused sign-in sends nothing, so the screen is set back on the UI thread as after an
	 * operation.
	 */
	private void updateScreenAfterFailedSignIn(Activity activity) {
		if (activity != null) {
			activity.runOnUiThread(() -> {
				// mListener is null once the fragment is detached, so a late sign-in failure
				// leaves the screen alone.
				if (mListener != null) {
					updateScreenAfterOperation();
				}
			});
		}
	}

	/**
	 * Clears both busy flags first, so the next press is accepted even when no refresh follows. On
	 * EL panels the views refresh only when the last seen status equals the requested one;
	 * otherwise the loading state stays until a broadcast refreshes them. On RISCO panels each
	 * element is settled from RGSystem.
	 */
	protected void updateScreenAfterOperation() {
		mIsArmButtonBusy = false;
		mIsPartArmButtonBusy = false;

		if (panelType == PANEL_TYPE.EL_PANEL) { // EL panel
			// currentStatus is the value read at the last updateScreenViewsForEL call, not a fresh
			// read.
			if (requestedStatus == currentStatus) {
				showProgressBarStatusUpdateEL(false);
				updateScreenViewsForEL();
			}
		} else if (panelType == PANEL_TYPE.RISCO_PANEL) {
			arrangeElementsInPositionAfterOperation();
		}
	}

	/**
	 * Ends each element's pending operation with the status and exit delay RGSystem now holds. A
	 * partition element falls back to DISARMED when its partition is missing or its armed state is
	 * -1, and it gets an exit delay only while the panel is online. Any exception leaves the
	 * remaining elements unchanged.
	 */
	private void arrangeElementsInPositionAfterOperation ( ) {
		try {
			if (linearLayoutSecurityElements == null) {
				return;
			}
			for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
				SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);

				if (RGSystem.getInstance().getArrayPartitions() == null || RGSystem.getInstance().getArrayPartitions().size() <= i) {
					int exitDelay = 0;

					ControlPanelStatus controlPanelStatus = RGSystem.getInstance().getControlPanelStatus();
					if (controlPanelStatus != null) {
						exitDelay = controlPanelStatus.getExitDelayTimeout();
					}

					SecurityElementLayout.SecurityElementStatus status = SecurityElementLayout.getSecurityElementStatus(RGSystem.getInstance().getSystemStatusCode());
					securityElement.operationForElementDone(status, exitDelay);

				} else {

					int exitDelay = 0;

					Partition partition = RGSystem.getInstance().getPartition(securityElement.getPartitionID());

					SecurityElementLayout.SecurityElementStatus status = SecurityElementLayout.SecurityElementStatus.DISARMED;

					if (partition != null) {
						if (partition.getArmedState() != -1) {
							if (RGSystem.getInstance().isPanelOnline()) {
								exitDelay = partition.getExitDelayTO();
							}
							status = SecurityElementLayout.getSecurityElementStatus(partition.getArmedState());
						}
					}

					securityElement.operationForElementDone(status, exitDelay);
				}
			}
		} catch (Exception e) {

        }
	}

	/**
	 * With forceMove every element is marked as acted on, moved to the given status and set busy;
	 * without it, only elements whose status differs are.
	 */
	private void moveAllElementsToPosition(SecurityElementLayout.SecurityElementStatus securityElementStatus, boolean forceMove) {
		if (linearLayoutSecurityElements == null) {
			return;
		}
		for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
			SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
			if (forceMove || securityElement.getStatus() != securityElementStatus) {
				securityElement.setActionPerformed(true);
				securityElement.fixElementPositionForStatus(securityElementStatus, true);
				securityElement.setBusy(true);
			}
		}
	}

	/**
	 * Same as moveAllElementsToPosition, but limited to elements whose partition id appears in the
	 * given list; the inner loop stops at the first match.
	 */
	private void moveElementsToPosition(SecurityElementLayout.SecurityElementStatus securityElementStatus, boolean forceMove, ArrayList<Partition> partitions) {

		if (linearLayoutSecurityElements == null || partitions == null) {
			return;
		}

		int len = partitions.size();

		if (linearLayoutSecurityElements == null) {
			return;
		}
		for (int i = 0; i < linearLayoutSecurityElements.getChildCount(); i++) {
			SecurityElementLayout securityElement = (SecurityElementLayout) linearLayoutSecurityElements.getChildAt(i);
			for (int j = 0; j < len; j++) {
				int pg = partitions.get(j).getId();
				if (pg == securityElement.getPartitionID()) {
					if (forceMove || securityElement.getStatus() != securityElementStatus) {
						securityElement.setActionPerformed(true);
						securityElement.fixElementPositionForStatus(securityElementStatus, true);
						securityElement.setBusy(true);
					}
					break;
				}
			}
		}
	}

	/**
	 * Reads the EL exit delay timeout from the cached panel state, 0 when any part is missing. A
	 * non-zero value fixes the progress maximum on the first report of a countdown, sets the
	 * remaining seconds, shows both exit-delay views, disables the arming buttons, shows the
	 * spinner and schedules the countdown tick. For example, a first report of 30 gives maximum 30
	 * and progress 0, and a later report of 20 gives progress 10. Zero hides the exit-delay views
	 * and shows the status image again.
	 */
	private void exitDelayElPanel() {

		ControlPanelGetState controlPanelGetStateInExitDelay = RGSystem.getInstance().getControlPanelState();
		int exitDelayElPanel = 0;
		if (controlPanelGetStateInExitDelay != null && controlPanelGetStateInExitDelay.getState() != null&& controlPanelGetStateInExitDelay.getState().getStatus() !=null) {
            exitDelayElPanel = controlPanelGetStateInExitDelay.getState().getStatus().getExitDelayTimeout();
        }
        if (exitDelayElPanel != 0) { // EL model => run exit delay countdown
            if (mExitDelayCountDownElStart < 0) {
                mExitDelayCountDownElStart = exitDelayElPanel;
                mProgressBarExitDelayEl.setMax(exitDelayElPanel);
            }
            mExitDelayCountDownEl = exitDelayElPanel;
            mTextViewExitDelayEl.setText(String.valueOf(exitDelayElPanel));
            mTextViewExitDelayEl.setVisibility(View.VISIBLE);
            mProgressBarExitDelayEl.setVisibility(View.VISIBLE);
            mProgressBarExitDelayEl.setProgress(mExitDelayCountDownElStart - mExitDelayCountDownEl);
            disableAllArmingButtonsEL();
            showProgressBarStatusUpdateEL(true);
            mHandlerMain.postDelayed(mRunnableExitDelayEl, 1000);
        } else {
            mTextViewExitDelayEl.setVisibility(View.GONE);
            mTextViewExitDelayEl.setText("");
            mProgressBarExitDelayEl.setVisibility(View.GONE);
            showProgressBarStatusUpdateEL(false);
        }

	}

	/**
	 * The counter is shown when the delay is above 1 and the panel is online or the counter is
	 * already hidden; a delay of 0 or 1 hides it. When offline with the counter visible, it is
	 * hidden whatever the delay.
	 */
	private void exitDelayRiscoPanel(SecurityElementLayout securityElementLayout, int exitDelay, int partitionID){
		if (linearLayoutSecurityElements == null) {
			return;
		}

		if (RGSystem.getInstance().isPanelOnline() || !securityElementLayout.isExitDelayVisible()) {     //exit delay
            if(exitDelay > 1){
                securityElementLayout.exitDelayCounterShow(exitDelay);
            } else{
                securityElementLayout.exitDelayCounterHide();
            }
        } else{
            securityElementLayout.exitDelayCounterHide();
        }
	}
}
