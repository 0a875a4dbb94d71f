/*
 * Shows the site's detectors (zones) and, in camera mode, IP and PIR cameras in a sticky-header
 * RecyclerView fed by DetectorsDataProvider. The list is filtered by a partition spinner, or in
 * camera mode by a camera-type chooser dialog. A receiver registered on attach listens for
 * "risco.detectors.broadcast", rebuilds the provider data and reloads the list for the selected
 * partition. Tapping a zone opens a confirmation dialog whose buttons lead to
 * onPositiveButtonPressed (bypass toggle) or zoneMute (presence mute). Both may first ask for a
 * PIN, then hand a runnable to ICAPI.execute, which posts its UI work back with runOnUiThread. The
 * fields zoneToBypass and oldZoneToBypassStatus are shared between the tap handler, the dialog
 * callbacks and those runnables.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.ArrayAdapterPartitions;
import com.fendavel.irisco.adapters.DetectorsDataProvider;
import com.fendavel.irisco.dialogs.DialogChooseCamera;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.model.DetectorItemViewModel;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.DetectorListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.DetectorListItemViewHolder;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Zone;
import com.fendavel.irisco.wuws.response.SetZoneBypassStatus;
import com.fendavel.irisco.wuws.response.SetZonePresenceMute;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lannetor.base.IViewHolderFactory;
import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;
import lannetor.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

/**
 * Acts as the partition spinner's selection listener and as the button listener of the plain
 * bypass dialog, so both kinds of callback land on this fragment.
 */
public class DetectorsFragment extends Fragment implements android.widget.AdapterView.OnItemSelectedListener, RiscoAlertDialog.OnButtonPressedListener {

    private static final String TAG = "DetectorsFragment";

    /**
     * Snapshot taken once in onCreateView; it decides between the empty layout and the list
     * layout, and populateRecyclerListView reads it to decide whether to attach the adapter.
     */
    protected boolean isEmpty;
    private Activity mActivity;
    /**
     * Selects the camera variant: it is passed to DetectorsDataProvider.getInstance, picks the
     * empty-list text, swaps the spinner for the camera chooser, and makes a tap open a camera
     * screen instead of a bypass dialog.
     */
    private boolean isCameraScreen = false;

    /**
     * Spinner position passed unchanged to loadByPartition; position 0 is the "all partitions"
     * entry, so the starting value 0 matches the spinner's initial selection.
     */
    private int currentPartition;
    protected RecyclerView recyclerView;
    /**
     * Dialog currently on screen for the tapped zone; onDetach dismisses it, and it is set back to
     * null once one of its buttons is handled.
     */
    private AlertDialog bypassDialog;
    /**
     * Zone picked by the last tap and read later by the dialog callbacks and the background
     * runnables; null means no bypass or mute is pending, and both flows stop early in that case.
     */
    private Zone zoneToBypass = null;
    /**
     * Zone status captured before a request so that it can be written back if authentication or
     * the request fails.
     */
    private int oldZoneToBypassStatus;
    private DetectorsDataProvider dataProvider;
    private TextView textViewChooseCameras;
    /**
     * Last choice in the camera chooser (0 all, 1 IP, 2 PIR), handed back to the dialog so it
     * reopens with the same selection.
     */
    private int displayCameras = 0;

    /**
     * Does nothing while adapter is null, which is the case when onCreateView returned the empty
     * layout. Provider data is rebuilt before the partition reload, so the filter works on fresh
     * data.
     */
    private BroadcastReceiver detectorsHasChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataProvider.createData();
                        refreshListAccordingToSelectedPartition();
                    }
                });
            }
        }
    };

    /**
     * Stays null when the empty layout was shown; every refresh path checks for null before using
     * it.
     */
    private RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder> adapter;
    private String mScreenName = "Detectors";

    public static DetectorsFragment newInstance() {
        return new DetectorsFragment();
    }

    /**
     * Registration here is paired with the unregister call in onDetach, so each attach registers
     * the receiver exactly once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        /* Reload the list whenever the detectors change */
        IntentFilter filter = new IntentFilter("risco.detectors.broadcast");
        activity.registerReceiver(detectorsHasChangedReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPartition = 0;
        // The provider must exist before onCreateView, because isEmpty() and the list adapter both
        // read from it.
        dataProvider = DetectorsDataProvider.getInstance(isCameraScreen);
    }

    protected boolean isEmpty() {
        return dataProvider.isListEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The decision is made only once per view. If detectors arrive later, the empty layout
        // stays, because the receiver acts only when an adapter exists.
        isEmpty = isEmpty();

        if(isEmpty) {
            return populateEmptyView(inflater.inflate(getEmptyLayoutResourceId(), container, false));
        }

        View view = inflater.inflate(getLayoutResourceId(), container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        // Uses the library's linear layout manager; fixed size is declared because item changes
        // are not expected to resize the RecyclerView itself.
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Must run before populateFilterSpinner. That method may replace recyclerView's layout
        // params, and the spinner callback refreshes through the adapter built here.
        populateRecyclerListView();
        populateFilterSpinner(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the current partition so that data changed while the fragment was paused is
        // shown on return.
        if (adapter != null) {
            refreshListAccordingToSelectedPartition();
        }

        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();

        //check if alarm is activated
        if (actionBar != null) {
            // Assumes the host activity is MainScreen. The action bar is shown unless an alarm is
            // active and not minimized; an active, full-screen alarm keeps it hidden.
            MainScreen mainScreen = (MainScreen) activity;
            //show action bar in case the alarm is not activated or in case the alarm is minimized
            if (mainScreen.getAlarmManager().isAlarmActivated()) {
                if (mainScreen.getAlarmManager().isAlarmMinimized()) {
                    actionBar.show();
                }
            } else {
                actionBar.show();
            }
        }
        // Forces the activity to rebuild its options menu for this screen.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Dismissing here stops the dialog from staying attached to an activity the fragment is
        // leaving.
        if (bypassDialog != null)
        {
            bypassDialog.dismiss();
        }
        getActivity().unregisterReceiver(detectorsHasChangedReceiver);
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is consumed, by acting like back; every other item returns false
        // so other handlers can see it.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Repeated selection of the same position is ignored. Because currentPartition starts at
        // 0, the spinner's initial callback for position 0 does not trigger a reload.
        if (position == currentPartition) return;
        currentPartition = position;
        refreshListAccordingToSelectedPartition();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPositiveButtonPressed() {
        // When a PIN is required, a PIN dialog is shown instead. A correct PIN calls this method
        // again, while cancelling does nothing, which leaves zoneToBypass set.
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The PIN callback holds only a weak reference, so a pending PIN dialog does not keep
            // a destroyed fragment alive.
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            // With no site, no PIN dialog is shown and no request is sent.
            if (RGSystem.getInstance().getSite() != null) {
                DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        DetectorsFragment detectorsFragment = weakThis.get();
                        if (detectorsFragment == null) {
                            return;
                        }
                        detectorsFragment.onPositiveButtonPressed();
                    }

                    @Override
                    public void onPINCodeCancel() {
                    }
                });
                dialogPinCode.show(activity.getSupportFragmentManager(), null);
            }

        } else {
            bypassDialog = null;
            final String message = getString(R.string.updating);
            // The loading dialog goes up before the null check, which is why the null branch has
            // to dismiss it.
            DialogManager.getInstance().showLoadingDialog(getActivity(), message);
            if (zoneToBypass == null)
            {
                DialogManager.getInstance().dismissDialog();
                return;
            }
            // The toggle is applied to the zone object before the request. For example, status 2
            // becomes 3, and status 1 or 3 becomes 2. The saved value allows the change to be
            // undone.
            oldZoneToBypassStatus = zoneToBypass.getStatus();
            // toggle between bypassed (2) and status 3
            if (zoneToBypass.getStatus() == 2) {
                zoneToBypass.setStatus(3);
            } else {
                zoneToBypass.setStatus(2);
            }

            // The bypass request takes a list, but only the single tapped zone is sent.
            final ArrayList<Zone> zones = new ArrayList<>();
            zones.add(zoneToBypass);

            // Weak references let the background runnable finish without holding the activity or
            // the fragment.
            final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);

            ICAPI.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    SetZoneBypassStatus zoneBypassResponse;
                    RGSystem rgSystem = RGSystem.getInstance();
                    RGUser rgUser = RGUser.getInstance();

                    ICAPI mICAPI = new ICAPI();
                    // On failed authentication the earlier status is restored and the selection is
                    // cleared before returning.
                    if (!mICAPI.authenticate(weakActivity.get(), rgUser.getUserName(), rgUser.getPassword())) {
                        //abort the operation if authentication fails
                        zones.get(0).setStatus(oldZoneToBypassStatus);
                        zoneToBypass = null;
                        return;
                    }
                    // Every credential and session value is looked up by the current user name in
                    // RGUser.
                    zoneBypassResponse = mICAPI.setZoneBypassStatus(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), zones);

                    final Activity activity = weakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    // On an error response the zone's status is reverted. The error dialog is
                    // posted to the UI thread and shown only if the activity and fragment still
                    // exist and the fragment is not detached.
                    if (ICAPI.isError(activity, zoneBypassResponse.getResponseState())) {
                        if (zoneToBypass != null) {
                            zoneToBypass.setStatus(oldZoneToBypassStatus);
                            zoneToBypass = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Activity activity = weakActivity.get();
                                    final DetectorsFragment fragment = weakThis.get();

                                    if (activity == null || fragment == null) {
                                        return;
                                    }

                                    if (fragment.isDetached()) {
                                        return;
                                    }

                                    DialogManager.getInstance().showErrorDialog(activity, zoneBypassResponse.getErrorText(), fragment.getString(R.string.connection_error));
                                }
                            });

                        }
                    } else {
                        try {

                            // Posts nothing once the fragment is no longer added. Any exception
                            // from this check or from posting is swallowed by the surrounding
                            // catch.
                            if (activity == null || !weakThis.get().isAdded()) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    final Activity activity = weakActivity.get();
                                    final DetectorsFragment fragment = weakThis.get();

                                    if (activity == null || fragment == null) {
                                        return;
                                    }

                                    // The response's control panel state is applied to RGSystem,
                                    // and the loading dialog is closed, only when ICAPI reports
                                    // that both the fragment and the activity can still take a
                                    // response.
                                    if (ICAPI.canReturnResponseToFragment(weakThis.get()) && ICAPI.canReturnResponseToActivity()) {
                                        RGSystem.getInstance().setSystemStateAfterSetRequests(zoneBypassResponse.getControlPanelState(), null);
                                        DialogManager.getInstance().dismissDialog();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            // ignored
                        }

                    }

                    // Clears the selection after both the error and success branches; the earlier
                    // returns skip this line.
                    zoneToBypass = null;
                }

            });

        }
    }

    @Override
    public void onNegativeButtonPressed() {
        // Cancelling clears both the dialog and the pending zone, so a later positive callback
        // finds nothing to act on.
        bypassDialog = null;
        zoneToBypass = null;
    }


    /** Handles a click on an item of the sticky header list */
    public void onItemClickInStickyHeaderList(int position)
    {
        // A position with no item view model is ignored.
        DetectorItemViewModel detectorItemViewModel = adapter.getItem(position);
        if (detectorItemViewModel == null)
        {
            return;
        }
        // In camera mode the item is either an IpCamera or a Zone, and the name and id come from
        // whichever it is. Both lead to the same camera screen.
        if (isCameraScreen)
        {
            String cameraName;
            int cameraID;
            if (detectorItemViewModel.isCamera()) {
                IpCamera ipCamera = (IpCamera) detectorItemViewModel.getItem();
                cameraName = ipCamera.getName();
                cameraID = ipCamera.getId();
            } else {
                Zone zone = (Zone) detectorItemViewModel.getItem();
                cameraName = zone.getZoneName();
                cameraID = zone.getZoneID();
            }

            CameraFragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.CAMERA_TYPE, cameraID);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The transaction is skipped when ICAPI says the activity cannot take a response.
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }
            // Replacing the container and adding to the back stack means back returns to this
            // list.
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.CAMERA_TYPE.name())
                    .addToBackStack(null)
                    .commit();

            getActivity().setTitle(cameraName);
            // -1 marks that no string resource holds the title, so the plain camera name stored
            // next is the title SharedState carries.
            SharedState.setActionBarTitleStringResourceId(-1);
            SharedState.setActionBarTitleString(cameraName);

        } else {

            //if selected view model is a camera type then return
            if (detectorItemViewModel.isCamera() == true) {
                return;
            }

            String dialogMessage;
            DetectorsFragment listener = null;
            String positiveButton;
            // Stored in the field so the dialog callbacks and later requests know which zone to
            // act on.
            zoneToBypass = (Zone) detectorItemViewModel.getItem();
            String dialogTitle =  getString(R.string.detector_bypass);
            boolean shouldBypassOrUnbypass = true;
            // When bypass is not allowed for the zone's partitions, the dialog only informs the
            // user and has an OK button. The listener stays null, so pressing it does nothing. The
            // wording depends on whether the zone is currently bypassed (status 2).
            if(!RGSystem.getInstance().shouldAllowDetectorsBypass(zoneToBypass.getPartAssocCSV())) {
                positiveButton = getString(R.string.ok);
                shouldBypassOrUnbypass = false;
                dialogMessage = zoneToBypass.getStatus() == 2 ? getString(R.string.unbypass_message_sys_not_disarmed, zoneToBypass.getZoneName()) : getString(R.string.bypass_message_sys_not_disarmed, zoneToBypass.getZoneName());
            } else {


                final String ready = getString(R.string.ready);
                // The message is chosen by status. Status 1 gets the bypass message with the
                // "open" word, status 2 gets the unbypass message, and any other status gets the
                // bypass message with the "ready" word.
                if (zoneToBypass.getStatus() == 1) {
                    final String open = getString(R.string.open);
                    dialogMessage = getString(R.string.bypass_message, zoneToBypass.getZoneName(), open);
                    positiveButton = getString(R.string.bypass);
                } else if (zoneToBypass.getStatus() == 2) {
                    dialogMessage = getString(R.string.unbypass_message, zoneToBypass.getZoneName());
                    positiveButton = getString(R.string.unbypass);
                } else {
                    dialogMessage = getString(R.string.bypass_message, zoneToBypass.getZoneName(), ready);
                    positiveButton = getString(R.string.bypass);
                }

                // The fragment becomes the button listener only when bypass is allowed.
                listener = this;

            }

            // presence mute options are offered to grand master users unless presence state is 2
            if (RGSystem.getInstance().getSite().isUserGrandMaster() && zoneToBypass.getPresenceMuted() != Zone.PRESENCE_NOT_SUPPORTED)
            {
                final String presenceMode;
                final String confirmation;
                final String positiveButtonText;
                // The mute label flips with the current state: a muted zone offers unmute, and any
                // other supported state offers mute.
                if (zoneToBypass.getPresenceMuted() == Zone.PRESENCE_MUTED)
                {
                    presenceMode = getString(R.string.unmute);
                    confirmation = getString(R.string.set_presence_confirmation, presenceMode);
                    positiveButtonText = presenceMode;
                }
                else
                {
                    presenceMode = getString(R.string.mute);
                    confirmation = getString(R.string.set_presence_confirmation, presenceMode);
                    positiveButtonText = presenceMode;
                }

                String message = zoneToBypass.getZoneName();

                final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(DetectorsFragment.this);

                // One dialog combines the bypass action (enabled according to
                // shouldBypassOrUnbypass) with the mute action. Its click callback checks that the
                // fragment is still added before acting.
                bypassDialog = DialogUI.dialogZonePresenceMute(getActivity(), null, dialogTitle, message, dialogMessage, confirmation, positiveButton, positiveButtonText, null, shouldBypassOrUnbypass, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DetectorsFragment fragment = weakThis.get();
                        if (fragment == null || !fragment.isAdded()) {
                            return;
                        }
                        dialog.dismiss();

                        // 0: bypass/unbypass, 2: mute/unmute, 1: cancel
                        if (which == DialogUI.BUTTON_POSITIVE)
                        {
                            fragment.onPositiveButtonPressed();
                        }
                        else if(which == DialogUI.BUTTON_MUTE)
                        {
                            // Clears the outer fragment's dialog field, then runs the mute flow
                            // for the zone stored at tap time.
                            bypassDialog = null;
                            fragment.zoneMute(fragment.zoneToBypass);
                        }
                        else if(which == DialogUI.BUTTON_NEGATIVE)
                        {
                            fragment.bypassDialog = null;
                            fragment.zoneToBypass = null;
                        }
                    }
                });
                bypassDialog.show();

            }
            else
            {
                // The plain dialog is used when mute options are not offered. A null listener,
                // from the not-allowed case, leaves its buttons without an action here.
                bypassDialog = new RiscoAlertDialog(getActivity(), dialogTitle, dialogMessage, positiveButton, shouldBypassOrUnbypass);
                ((RiscoAlertDialog) bypassDialog).setButtonListener(listener);
                bypassDialog.show();
            }
        }

    }

    private void populateRecyclerListView() {
        // Factories build the header and item view holders. The adapter takes its layouts in
        // header-then-item order, but its factories in item-then-header order.
        IViewHolderFactory viewHolderFactory1 = new IViewHolderFactory<DetectorHeaderViewModel, DetectorListItemHeaderViewHolder>() {
            @Override
            public DetectorListItemHeaderViewHolder create(View parent) {
                return new DetectorListItemHeaderViewHolder(parent);
            }
        };

        IViewHolderFactory viewHolderFactory2 = new IViewHolderFactory<DetectorItemViewModel, DetectorListItemViewHolder>() {
            @Override
            public DetectorListItemViewHolder create(View parent) {
                return new DetectorListItemViewHolder(parent);
            }
        };

        adapter = new RecyclerViewEndlessStickyHeadersAdapter<DetectorItemViewModel, DetectorHeaderViewModel, DetectorListItemViewHolder, DetectorListItemHeaderViewHolder>(dataProvider, R.layout.detector_list_item_header, R.layout.detector_list_item, viewHolderFactory2, viewHolderFactory1);
        // When empty, the adapter is still built but is not attached, and no decoration or click
        // listener is added.
        if (isEmpty) {
            return;
        }
        recyclerView.setAdapter(adapter);
        // The decoration draws the sticky headers from the adapter's header data.
        RecyclerSimpleHeadersDecoration headersDecor = new RecyclerSimpleHeadersDecoration<>(adapter);
        recyclerView.addItemDecoration(headersDecor);

        final DetectorsFragment refToSelf = this;
        // Each tap is translated to an adapter position and handled by
        // onItemClickInStickyHeaderList.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        refToSelf.onItemClickInStickyHeaderList(position);
                    }
                })
        );
    }

    /**
     * Layout id inflated by onCreateView when there are no items.
     */
    protected int getEmptyLayoutResourceId() {
        return R.layout.empty_list_layout;
    }

    /**
     * Layout id inflated by onCreateView for the list; it must contain the recycler view, the
     * spinner and the camera chooser text view.
     */
    protected int getLayoutResourceId() {
        return  R.layout.fragment_detectors;
    }

    /**
     * Sets the empty-list text for the screen type. For any design other than the default one, the
     * message background is recoloured from "menuScreenBackgroundColor", falling back to white.
     */
    private View populateEmptyView(View view) {
        TextView emptyMessageTextView = view.findViewById(R.id.emptyListViewMessage);
        emptyMessageTextView.setText(isCameraScreen? R.string.empty_camera_list : R.string.empty_detector_list);

        DesignController designController = DesignController.getInstance(getActivity());
        if(!(designController instanceof DefaultDesignController))
        {
            DesignController.setColor(emptyMessageTextView.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
        }
        return view;
    }

    private void populateFilterSpinner(View rootView) {
        RelativeLayout spinnerContainer = (RelativeLayout) rootView.findViewById(R.id.detectors_sort_spinner_container);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.detectors_sort_spinner);
        textViewChooseCameras = (TextView) rootView.findViewById(R.id.textViewChooseCamerasFragmentDetectors);

        DesignController designController = DesignController.getInstance(getActivity());
        // Styles the spinner container like the tab views of the current design.
        if (designController != null) {
            //adjust filter spinner color and font color according to design
            designController.setTabViewBackgroundColor(spinnerContainer);
        }

        // Camera mode hides the spinner and shows a chooser text instead. The early return skips
        // the partition spinner setup entirely.
        if (isCameraScreen) {
            spinner.setVisibility(View.GONE);
            textViewChooseCameras.setVisibility(View.VISIBLE);
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            textViewChooseCameras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogChooseCamera dialogChooseCamera = new DialogChooseCamera();
                    dialogChooseCamera.setSelectedPosition(displayCameras);
                    dialogChooseCamera.setDialogFragmentCallback(new DialogFragmentCallback() {

                        @Override
                        public void onClick(DialogFragment dialogFragment, int position) {

                            DetectorsFragment detectorsFragment = weakThis.get();
                            if (detectorsFragment == null) {
                                return;
                            }
                            String localCameras = detectorsFragment.getString(R.string.all_cameras);
                            detectorsFragment.displayCameras = position;
                            // Chooser position mapping: 0 shows IP and PIR cameras with the "all
                            // cameras" label, 1 shows only IP cameras, and 2 shows only PIR
                            // cameras. Any other position keeps the provider flags and the "all
                            // cameras" label.
                            if (0 == position) {
                                detectorsFragment.dataProvider.setShouldShowIpCameras(true);
                                detectorsFragment.dataProvider.setShouldShowPirCameras(true);
                            } else if (1 == position) {
                                detectorsFragment.dataProvider.setShouldShowIpCameras(true);
                                detectorsFragment.dataProvider.setShouldShowPirCameras(false);
                                localCameras = detectorsFragment.getString(R.string.ip_camera);
                            } else if (2 == position) {
                                detectorsFragment.dataProvider.setShouldShowIpCameras(false);
                                detectorsFragment.dataProvider.setShouldShowPirCameras(true);
                                localCameras = detectorsFragment.getString(R.string.pir_camera);
                            }
                            // Rebuilds the provider data before passing it to the adapter, so the
                            // new camera filter takes effect; this assumes the adapter was built.
                            detectorsFragment.dataProvider.createData();
                            detectorsFragment.adapter.update(detectorsFragment.dataProvider);
                            detectorsFragment.textViewChooseCameras.setText(localCameras);
                            dialogFragment.dismiss();
                        }
                    });
                    dialogChooseCamera.show(getActivity().getSupportFragmentManager(), null);
                }
            });
            return;
        } else {
            textViewChooseCameras.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }

        ArrayList<String> items = null;
        ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
        if (arrayPartitions != null) {
            // The spinner is filled only with more than one partition. Entry 0 covers all
            // partitions and each partition follows in array order; for example, 3 partitions give
            // 4 entries, and position 1 is the first partition.
            if (1 < arrayPartitions.size()) {

                items = new ArrayList<String>();
                //first entry selects all partitions
                items.add("\u200e" + getString(R.string.all_partitions));

                for (Partition partition : arrayPartitions) {
                    items.add("\u200e" + RGSystem.getInstance().getPartitionName(partition.getId()));
                }
            }
        }


        // With no entries (null partition array, or a single partition) the spinner is hidden but
        // keeps its space. The recycler view gets LinearLayout params that fill its parent.
        if (items == null || items.size() == 0) {

            spinner.setVisibility(View.INVISIBLE);
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Only in this case does the fragment receive selection callbacks.
            spinner.setAdapter(new ArrayAdapterPartitions(getActivity(), items, R.layout.simple_spinner_item, R.layout.custom_simple_spinner_dropdown_item));
            spinner.setOnItemSelectedListener(this);
        }

    }

    /**
     * Refresh requests that arrive before the adapter exists, or with the empty layout, are
     * ignored.
     */
    private void refreshListAccordingToSelectedPartition() {
        if (adapter == null) {
            return;
        }
        // Loads the items for the spinner position and replaces the adapter's content with them.
        adapter.update(dataProvider.loadByPartition(currentPartition));
    }

    private void zoneMute(final Zone zone) {
        // Follows the same PIN handling as the bypass flow; after a correct PIN it calls itself
        // again with the same zone.
        if (RGSystem.getInstance().shouldEnterPinCode()) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);
            if (RGSystem.getInstance().getSite() != null) {
                DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
                dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                    @Override
                    public void onCorrectPINCodeEntered() {
                        DetectorsFragment detectorsFragment = weakThis.get();
                        if (detectorsFragment == null) {
                            return;
                        }
                        detectorsFragment.zoneMute(zone);
                    }

                    @Override
                    public void onPINCodeCancel() {
                    }
                });
                dialogPinCode.show(activity.getSupportFragmentManager(), null);
            }

        } else {
            final String message = getString(R.string.updating);
            // As in the bypass flow, the loading dialog is shown first and dismissed again if no
            // zone is pending.
            DialogManager.getInstance().showLoadingDialog(getActivity(), message);

            if (zoneToBypass == null) {
                DialogManager.getInstance().dismissDialog();
                return;
            }
            // This flow never changes the zone's status itself, so the restore on error writes
            // back the value read here.
            oldZoneToBypassStatus = zoneToBypass.getStatus();

            // The mute request identifies zones by id, not by Zone object; only this zone's id is
            // sent.
            final ArrayList<Integer> zonesToMute = new ArrayList<Integer>();
            zonesToMute.add(zone.getZoneID());

            // The request inverts the current state. A muted zone gets mute=false (unmute), and
            // any other state gets mute=true.
            boolean presenceMuted = zone.getPresenceMuted() == Zone.PRESENCE_MUTED;

            final boolean mute = !presenceMuted;

            final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
            final WeakReference<DetectorsFragment> weakThis = new WeakReference<>(this);

            ICAPI.execute(new Runnable()
            {
                @Override
                public void run()
                {

                    SetZonePresenceMute zonePresenceMuteResponse;
                    RGSystem rgSystem = RGSystem.getInstance();
                    RGUser rgUser = RGUser.getInstance();

                    ICAPI mICAPI = new ICAPI();
                    // A failed authentication returns without touching the zone or the selection.
                    if (!mICAPI.authenticate(getActivity(), rgUser.getUserName(), rgUser.getPassword())) {
                        //abort the operation if authentication fails
                        return;
                    }
                    zonePresenceMuteResponse = mICAPI.setZonePresenceMute(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), rgUser.getICAPISessionId(rgUser.getUserName()), rgUser.getICAPISiteId(rgUser.getUserName()), zonesToMute, mute);

                    final SetZonePresenceMute response = zonePresenceMuteResponse;

                    final FragmentActivity activity = (FragmentActivity) weakActivity.get();
                    if (activity == null) {
                        return;
                    }
                    final DetectorsFragment fragment = weakThis.get();
                    // Nothing more runs if the fragment is gone or no longer added, so
                    // zoneToBypass is not cleared in that case.
                    if (fragment == null || !fragment.isAdded()) {
                        return;
                    }

                    // On an error response the saved status is written back and the selection is
                    // cleared. The error dialog is shown only if the activity and fragment are
                    // still present and the fragment is added.
                    if (ICAPI.isError(activity, response.getResponseState()))
                    {
                        if (fragment.zoneToBypass != null)
                        {
                            fragment.zoneToBypass.setStatus(fragment.oldZoneToBypassStatus);
                            fragment.zoneToBypass = null;
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    final Activity activity = weakActivity.get();
                                    final DetectorsFragment fragment = weakThis.get();
                                    if (activity == null)
                                    {
                                        return;
                                    }
                                    if (fragment == null || !fragment.isAdded())
                                    {
                                        return;
                                    }
                                    DialogManager.getInstance().showErrorDialog(activity, response.getErrorText(), fragment.getString(R.string.connection_error));
                                }
                            });

                        }
                    }
                    else
                    {
                        // On success the control panel state is applied and the loading dialog
                        // closed, but only after checking again on the UI thread that the activity
                        // and fragment are still present.
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                final Activity activity =  weakActivity.get();
                                final DetectorsFragment fragment = weakThis.get();

                                if (activity == null)
                                {
                                    return;
                                }
                                if (fragment == null || !fragment.isAdded())
                                {
                                    return;
                                }

                                RGSystem.getInstance().setSystemStateAfterSetRequests(response.getControlPanelState(), null);
                                DialogManager.getInstance().dismissDialog();
                            }
                        });
                    }

                    // Reached after either branch once the fragment is still added; it clears the
                    // selection.
                    fragment.zoneToBypass = null;
                }
            });

        }
    }
}
