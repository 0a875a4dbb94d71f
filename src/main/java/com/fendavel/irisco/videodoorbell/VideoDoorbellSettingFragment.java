/*
 * Shows and edits the settings of one video doorbell in an expandable list, and keeps a live video
 * surface and a 3x3 area grid lined up with the list groups that show them. On each resume it
 * checks location permission, logs in twice through `tecomLogin`, then sends parameter requests to
 * the doorbell and starts a 30 second timer. A parameter reply arrives through `onEventMainThread`
 * and is parsed by `showSetting` into the shared `doorbellSetting` model, which `renderData` turns
 * into list groups. If no reply comes first, the timer swaps in a single setup entry. Until either
 * happens, `showHardCode` shows a zero-valued placeholder list. Edits made in the adapter come
 * back through `onChange` and are queued to the doorbell as one key=value command each, while
 * chime list replies are kept for the chime setup screen.
 */
package com.fendavel.irisco.videodoorbell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.chimesetup.RiscoChime;
import com.fendavel.irisco.chimesetup.SetupChimeListFragment;
import com.fendavel.irisco.chimesetup.TecomEventBus;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.videodoorbell.adapters.VideoAdapter;
import com.fendavel.irisco.videodoorbell.doorbellsetup.SetupVideoFragment;
import com.fendavel.irisco.videodoorbell.media.DoorbellHandle;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.model.AreaOfInterestItem;
import com.fendavel.irisco.videodoorbell.model.Day;
import com.fendavel.irisco.videodoorbell.model.DoorbellSetting;
import com.fendavel.irisco.videodoorbell.model.FPS;
import com.fendavel.irisco.videodoorbell.model.ImageAdjustmentItem;
import com.fendavel.irisco.videodoorbell.model.MyGridView;
import com.fendavel.irisco.videodoorbell.model.NetworkListItem;
import com.fendavel.irisco.videodoorbell.model.NotificationItem;
import com.fendavel.irisco.videodoorbell.model.Pir;
import com.fendavel.irisco.videodoorbell.model.Resolution;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.videodoorbell.model.Sensitivity;
import com.fendavel.irisco.videodoorbell.model.SettingType;
import com.fendavel.irisco.videodoorbell.model.VideoChildItem;
import com.fendavel.irisco.videodoorbell.model.VideoDoorbellList;
import com.fendavel.irisco.videodoorbell.model.VideoHeaderItem;
import com.fendavel.irisco.videodoorbell.wifi.RiscoWifiUtils;
import com.fendavel.irisco.videodoorbell.wifi.WifiData;
import com.fendavel.irisco.videodoorbell.wifi.WifiList;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.bribevel.doorbell.DoorAccInfo;
import com.bribevel.doorbell.ReceivedP2PEvent;
import com.bribevel.doorbell.SDKConfig;
import com.bribevel.doorbell.TcP2PHandle;
import com.bribevel.doorbell.TcSendCommandHandle;
import com.bribevel.doorbell.cloud.TcEACLoginPresener;
import com.bribevel.doorbell.cloud.TcInputDataSaver;
import com.bribevel.doorbell.message.MessageQueueManager;
import com.bribevel.doorbell.message.MessageType;
import com.bribevel.doorbell.message.PPDataParse;
import com.bribevel.doorbell.message.RequestMessageType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the adapter's `SettingChange` listener, so each edit in the list calls `onChange`, and
 * as a `TecomEventBus` listener while resumed, so device replies reach `onEventMainThread` on the
 * main thread. The adapter, `doorbellSetting`, the surface and grid views, and the three surface
 * index fields are shared state, read and written by the click listener, the scroll listener and
 * the event handler.
 */
public class VideoDoorbellSettingFragment extends Fragment implements VideoAdapter.SettingChange, TecomEventBus.TecomEventBusListener {

    private static final String TAG = "VideoDoorbellSettingFra";
    private MyGridView gridView;
    private SurfaceView surfaceView;
    /**
     * Last top margin applied to the surface while it follows group 3. The scroll listener
     * compares against it so that the delayed re-layout is only scheduled when the position has
     * really changed.
     */
    private int surfaceViewTopMargin;
    LinearLayout linearlayoutDark;
    private ExpandableListView expandableListViewDeviceGroupElements;
    private ImageView imageMenu;
    private ImageButton backButton;
    private RelativeLayout mRelativeLayoutHeader;
    private TextView mTextViewTopLabel;
    private VideoAdapter deviceGroupElementsListAdapter;
    /**
     * When true, every video-related group is left out of the list, so it holds only the chime
     * entry and the network group.
     */
    private boolean videoMissing;
    /**
     * Group whose position the surface and grid follow while scrolling: 3 for image adjustments, 8
     * for areas of interest, or -1 when neither is tracked. The scroll listener can switch it
     * between 3 and 8 when one group scrolls off screen.
     */
    private int surfaceViewIndex = -1;
    /**
     * Holds 3 while the image adjustment group is open with live video, and -1 otherwise. When
     * that group closes, it is checked so that tracking can fall back to group 8.
     */
    private int surfaceViewIndexImageAdjustment = -1;
    /**
     * Holds 8 while the areas of interest group is open with live video, and -1 otherwise. It is
     * the counterpart of `surfaceViewIndexImageAdjustment`.
     */
    private int surfaceViewIndexAreasOfInterest = -1;
    private int index = 0;
    private Bundle bundle;
    public static final int SCAN_WIFI_REQUEST_CODE = 901;
    /**
     * The list that `loadSettings` builds from real settings. It stays null until the first
     * parameter reply, so the scan callback only edits it after settings have loaded.
     */
    private ArrayList<VideoDoorbellList> itemArrayList = null;
    LayoutInflater layoutInflater;
    /**
     * A single model is shared by every adapter this fragment creates. The placeholder, parsed and
     * setup lists all read it, and the click handlers change its show, loader and live flags
     * before calling `notifyDataSetChanged`.
     */
    private DoorbellSetting doorbellSetting = new DoorbellSetting();
    private ImageAdjustmentItem imageAdjustmentItem;
    private NetworkListItem networkListItem;
    private RiscoDoorbell doorAccInfo;
    /**
     * At most one timer runs at a time. `requestVDBParameters` cancels the old one before starting
     * a new one.
     */
    private DoorCountDownTimer timer;
    private boolean isLiveOnScreen;
    private ScanCallbackImpl scanCallback = new ScanCallbackImpl();
    /**
     * `wifiList` and `scanSSIDNameList` are filled together and keep growing across scan
     * callbacks. A network name is added once only, so networks repeated in later scans keep their
     * first entry.
     */
    private List<WifiList> wifiList = new ArrayList<>();
    private List<String> scanSSIDNameList = new ArrayList<>();
    private boolean isSearchingFirst = true;
    /**
     * Starts empty and is set to the doorbell's SSID by `showSetting`. The scan callback uses it
     * to drop the current network from the offered list.
     */
    String currentNetwork = "";
    /**
     * Chime list taken from the last chime list or chime delete reply. It is null until one
     * arrives, and is passed to the chime setup screen when group 0 is clicked.
     */
    private ArrayList<RiscoChime> mChimes = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `doorAccInfo` stays null when no DOOR_DATA argument is given, and the login and request
        // methods read it without a check. VIDEO_MISSING defaults to false, so all groups are
        // shown unless it is set.
        bundle = getArguments();
        if (bundle != null) {
            doorAccInfo = (RiscoDoorbell) bundle.getSerializable("DOOR_DATA");
            videoMissing = bundle.getBoolean("VIDEO_MISSING", false);
        }
        // Needed so that `onOptionsItemSelected` receives the home button.
        setHasOptionsMenu(true);
    }

    /**
     * Turns a Wi-Fi scan into the network list shown in the network group. It strips quotes,
     * records whether each network is open and its strength, and drops names already seen. It then
     * removes the current network and rebuilds the network group in the loaded list.
     */
    private class ScanCallbackImpl implements RiscoWifiUtils.ScanCallback {

        @Override
        public void onScanComplete(List<ScanResult> results) {
            // A null or empty scan changes nothing: the list, the model and the network group all
            // stay as they were.
            if (results == null || results.isEmpty())
                return;

            for (ScanResult result : results) {
                String name = result.SSID;
                if (name == null) {
                    return;
                }
                // SSIDs can come wrapped in quotes. One leading and one trailing quote are removed
                // separately, so "\"Home\"" becomes "Home" and "\"Home" becomes "Home".
                if (name.startsWith("\"")) {
                    name = name.substring(1);
                }
                if (name.endsWith("\"")) {
                    name = name.substring(0, name.length() - 1);
                }
                WifiList wifiData = new WifiList();
                wifiData.setName(name);
                // The result of `isOpen` for the scan entry is stored through `setClock`, as true
                // or false.
                boolean isOpen = RiscoWifiUtils.getInstance().isOpen(result);
                if (isOpen) {
                    wifiData.setClock(true);
                } else {
                    wifiData.setClock(false);
                }
                wifiData.setStrength(RiscoWifiUtils.getInstance().getSignalStrength(result));
                // The name is only added the first time it is seen, and `scanSSIDNameList` and
                // `wifiList` are added to together, which keeps the two lists in step.
                if (!scanSSIDNameList.contains(name)) {
                    scanSSIDNameList.add(name);
                    wifiList.add(wifiData);
                }
                if (!scanSSIDNameList.contains(wifiData.getName())) {
                    scanSSIDNameList.add(wifiData.getName());
                    wifiList.add(wifiData);
                }


            }
            // A fresh item is made on every callback, with the whole accumulated `wifiList` behind
            // it, so the network group always shows every network seen so far.
            networkListItem = new NetworkListItem();
            networkListItem.setCurrentNetwork(currentNetwork);
            // A fragment without an activity cannot read string resources, so the callback stops
            // before the model and the list are touched.
            if(getActivity()==null||getActivity().getResources()==null){
                return;
            }

            // At most one entry is removed, and then the loop stops. If `currentNetwork` contains
            // the doorbell_constant string, ignoring case, the first entry goes. Otherwise the
            // entry whose name equals `currentNetwork` goes. For example, with current network
            // "Home" and list [Office, Home, Cafe], Home is removed.
            for (int i = 0; i < wifiList.size(); i++) {
                if (currentNetwork.toLowerCase().contains(getActivity().getResources().getString(R.string.doorbell_constant).toLowerCase()) ||
                        currentNetwork.equals(wifiList.get(i).getName())) {
                    WifiList list = wifiList.get(i);
                    wifiList.remove(list);
                    break;
                }
            }

            // The scanned list is placed into the model, and the network group is collapsed
            // through `setNetwortExpend(false)`. `setDoorbellShow(false)` also hides the doorbell
            // video area.
            isSearchingFirst = false;
            WifiData data = new WifiData();
            data.setList(wifiList);
            networkListItem.setWifiData(data);
            networkListItem.setNetwortExpend(false);
            doorbellSetting.setNetworkListItem(networkListItem);
            doorbellSetting.setDoorbellShow(false);

            // With all video groups present, `renderData` puts the network group at position 9, so
            // that entry is replaced in place with one built from the new network item. The guard
            // skips this while only the placeholder or setup list is showing.
            if (deviceGroupElementsListAdapter != null && itemArrayList != null) {
                itemArrayList.remove(9);
                VideoHeaderItem networkSettings = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.network_settings), "", false, false,
                        SettingType.NETWORK, "");
                ArrayList<VideoChildItem> listVideoChildItemsNetwork = new ArrayList<>();
                VideoChildItem childItemsNetwork = new VideoChildItem();
                childItemsNetwork.setType(SettingType.NETWORK);
                childItemsNetwork.setNetworkListItem(doorbellSetting.getNetworkListItem());
                listVideoChildItemsNetwork.add(childItemsNetwork);
                itemArrayList.add(9, new VideoDoorbellList(networkSettings, listVideoChildItemsNetwork));
            }
        }

    }

    /**
     * Logs each broadcast it receives and does nothing else.
     */
    class DeviceChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogDebug.i(TAG, "detectorsHasChangedReceiver");
        }
    }

    /**
     * Collapses any open live-video group when another group is about to open. If `groupPosition`
     * is already expanded, nothing changes. For each open video group it stops the stream, resets
     * the loader and live flags, hides the surface (and for areas of interest also the grid,
     * detaching its adapter), and resets that group's index to -1. Any exception is printed and
     * ignored.
     */
    private void hideLiveVideoItems(int groupPosition) {
        try {

            // A group that is already expanded is being collapsed by this click, so the open video
            // groups are left alone.
            if (expandableListViewDeviceGroupElements.isGroupExpanded(groupPosition)) {
                return;
            }
            if (surfaceViewIndexImageAdjustment != -1) {
                if (expandableListViewDeviceGroupElements.isGroupExpanded(surfaceViewIndexImageAdjustment)) {
                    expandableListViewDeviceGroupElements.collapseGroup(surfaceViewIndexImageAdjustment);
                    deviceGroupElementsListAdapter.stopDoorbell();
                    doorbellSetting.setDoorbellLoaderShow(true);
                    doorbellSetting.setDoorbellLive(false);
                    surfaceView.setVisibility(View.INVISIBLE);
                    surfaceViewIndexImageAdjustment = -1;
                    deviceGroupElementsListAdapter.notifyDataSetChanged();

                }
            }

            // The areas of interest group also owns the grid overlay, so closing it hides the grid
            // and clears the grid's adapter as well as the surface.
            if (surfaceViewIndexAreasOfInterest != -1 ) {
                if (  expandableListViewDeviceGroupElements.isGroupExpanded(surfaceViewIndexAreasOfInterest)) {
                    expandableListViewDeviceGroupElements.collapseGroup(surfaceViewIndexAreasOfInterest);
                    deviceGroupElementsListAdapter.stopDoorbell();
                    doorbellSetting.setDoorbellLoaderShow(true);
                    doorbellSetting.setDoorbellLive(false);
                    surfaceView.setVisibility(View.INVISIBLE);
                    gridView.setVisibility(View.INVISIBLE);
                    gridView.setAdapter(null);
                    surfaceViewIndexAreasOfInterest = -1;
                    deviceGroupElementsListAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up here, before `showHardCode` runs below, because the adapter it
        // creates needs the list, surface, grid and dark layout.
        View rootView = inflater.inflate(R.layout.fragment_video_doorbell_setting, container, false);
        layoutInflater = inflater;
        gridView = rootView.findViewById(R.id.gridView);
        surfaceView = rootView.findViewById(R.id.surfaceView);
        expandableListViewDeviceGroupElements = rootView.findViewById(R.id.expandableListViewDeviceGroupElements);
        linearlayoutDark = rootView.findViewById(R.id.linearlayoutDark);
        imageMenu = rootView.findViewById(R.id.image_menu);
        mRelativeLayoutHeader = rootView.findViewById(R.id.relativeLayoutHeader);
        mTextViewTopLabel = rootView.findViewById(R.id.textViewTitleVideoDoorBell);
        backButton = rootView.findViewById(R.id.imageButtonBackPlayerFragment);

        backButton.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });

        // The group click listener holds the activity and the fragment only through weak
        // references. A click that arrives after either one is gone, or after the fragment is
        // detached, just lets the list do its default toggle.
        WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        WeakReference<VideoDoorbellSettingFragment> fragmentRef = new WeakReference<>(this);
        expandableListViewDeviceGroupElements.setOnGroupClickListener((expandableListView, view, groupPosition, l) -> {
            FragmentActivity fragmentActivity = activityRef.get();
            if (fragmentActivity == null) {
                return false;
            }
            VideoDoorbellSettingFragment videoDoorbellSettingFragment = fragmentRef.get();
            if (videoDoorbellSettingFragment == null || !videoDoorbellSettingFragment.isAdded()) {
                return false;
            }

            // Groups 3 and 8 are used with the layout from `renderData` when video groups are
            // present: image adjustments at 3, areas of interest at 8. Clicks on any other
            // position fall through to the default expand or collapse.
            switch (groupPosition) {
                case 0: {
                    // A group count of 1 means the list is the single setup entry from
                    // `showSetup`, so the setup flow opens. Otherwise the chime setup list opens
                    // with the current doorbell and any chimes received.
                    int groupCount = deviceGroupElementsListAdapter.getGroupCount();
                    if (groupCount == 1) {
                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                        SetupVideoFragment setupVideoFragment = new SetupVideoFragment();
                        fragmentManager.beginTransaction().replace(R.id.frame_container, setupVideoFragment, "SetupVideoFragment").addToBackStack("SetupVideoFragment").commit();

                    } else {
                        // All groups are collapsed before the fragment is replaced, so no live
                        // video group stays open behind the next screen.
                        for (int i = 0; i < groupCount; i++) {
                            expandableListViewDeviceGroupElements.collapseGroup(i);
                        }
                        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                        SetupChimeListFragment setupChimesFragment = new SetupChimeListFragment();
                        setupChimesFragment.setDoorbell(doorAccInfo);
                        if (mChimes != null) {
                            setupChimesFragment.setChimes(mChimes);
                        }
                        fragmentManager.beginTransaction().replace(R.id.frame_container, setupChimesFragment, "SetupChimeList").addToBackStack("SetupChimeList").commit();
                    }
                }
                break;


                // Tracking is pointed at group 3 before the expanded check, so the scroll listener
                // follows it as soon as the group opens.
                case 3: {
                    surfaceViewIndexImageAdjustment = 3;
                    surfaceViewIndex = surfaceViewIndexImageAdjustment;
                    // The check runs before the list toggles the group, so an expanded group here
                    // is about to close. Closing stops the stream and hides the surface. If areas
                    // of interest is still open (its index is 8, which is greater than 0),
                    // tracking moves to 8 and the video area stays on. Otherwise tracking is
                    // cleared to -1 and the video area is hidden.
                    if (expandableListView.isGroupExpanded(groupPosition)) {
                        deviceGroupElementsListAdapter.stopDoorbell();
                        doorbellSetting.setDoorbellLoaderShow(true);
                        doorbellSetting.setDoorbellLive(false);
                        surfaceView.setVisibility(View.INVISIBLE);
                        surfaceViewIndexImageAdjustment = -1;
                        if (surfaceViewIndexAreasOfInterest > 0) {
                            surfaceViewIndex = surfaceViewIndexAreasOfInterest;
                            doorbellSetting.setDoorbellShow(true);

                        } else {
                            surfaceViewIndex = -1;
                            doorbellSetting.setDoorbellShow(false);

                        }
                        deviceGroupElementsListAdapter.notifyDataSetChanged();
                    } else {
                        doorbellSetting.setDoorbellShow(true);
                        doorbellSetting.setDoorbellLoaderShow(true);
                        doorbellSetting.setDoorbellLive(false);
                        deviceGroupElementsListAdapter.setVideoStopped();
                        deviceGroupElementsListAdapter.notifyDataSetChanged();
                    }
                }
                break;
                // Mirrors case 3 for the areas of interest group. Closing this group also hides
                // the grid and clears its adapter, and if image adjustments is still open (index
                // 3), tracking falls back to 3.
                case 8: {

                    surfaceViewIndexAreasOfInterest = 8;
                    surfaceViewIndex = surfaceViewIndexAreasOfInterest;

                    if (expandableListView.isGroupExpanded(groupPosition)) {
                        deviceGroupElementsListAdapter.stopDoorbell();
                        doorbellSetting.setDoorbellLoaderShow(true);
                        doorbellSetting.setDoorbellLive(false);
                        surfaceView.setVisibility(View.INVISIBLE);
                        gridView.setVisibility(View.INVISIBLE);
                        gridView.setAdapter(null);
                        surfaceViewIndexAreasOfInterest = -1;
                        if (surfaceViewIndexImageAdjustment > 0) {
                            surfaceViewIndex = surfaceViewIndexImageAdjustment;
                            doorbellSetting.setDoorbellShow(true);

                        } else {
                            surfaceViewIndex = -1;
                            doorbellSetting.setDoorbellShow(false);

                        }

                        deviceGroupElementsListAdapter.notifyDataSetChanged();

                    } else {

                        doorbellSetting.setDoorbellShow(true);
                        doorbellSetting.setDoorbellLoaderShow(true);
                        doorbellSetting.setDoorbellLive(false);
                        deviceGroupElementsListAdapter.setVideoStopped();
                        deviceGroupElementsListAdapter.notifyDataSetChanged();
                    }

                }
                break;
            }
            // Returning false lets the ExpandableListView carry out its own expand or collapse
            // after these changes have been made.
            return false;

        });

        // A placeholder list is built and an adapter set at once, so that the
        // `notifyDataSetChanged` call in `onResume` has an adapter to work on before any settings
        // reply arrives.
        showHardCode();

        if (bundle != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            sleepReceiver = new SleepReceiver();
            // The screen on/off receiver is registered with each new view, only when arguments
            // were passed. onDestroyView unregisters it and nulls the field, so it is never
            // unregistered twice.
            requireActivity().registerReceiver(sleepReceiver, filter);
        }

        // A design controller other than the default colours the header, title, back icon and list
        // divider, and uses a stored logo. The default controller only gets the built-in logo from
        // `setAppLogo`.
        DesignController designController = DesignController.getInstance(getActivity());

        if (designController != null && !(designController instanceof DefaultDesignController)) {

            designController.setScreenBackground(rootView);
            designController.setActionBarBackgroundGallery(mRelativeLayoutHeader);
            designController.setGeneralTextColor(mTextViewTopLabel);
            // The navigationBarTitleFontColor entry from the colour map, when present, overrides
            // the text colour that `setGeneralTextColor` set just above.
            ComplexColor cc = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");

            if (cc != null) {
                mTextViewTopLabel.setTextColor(cc.getHexColor());
            }

            Drawable drawable = null;
            StoredImageFetcher fetcher = new StoredImageFetcher(getContext());
            drawable = fetcher.getImage("navigation_bar_logo");

            // When no stored image exists, `huaweiWorkAroundSmallLogo` is asked for a logo. If
            // that also returns null, the logo view keeps its layout background.
            if (drawable == null) {
                drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
            }

            if (drawable != null) {
                imageMenu.setBackground(drawable);
            }

            // Tints the back arrow with navigationBarIconColor, and falls back to white when that
            // colour is not set.
            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);
            designController.setListDivider(expandableListViewDeviceGroupElements);

        } else {
            setAppLogo();
        }

        return rootView;
    }

    /**
     * Lets the logo view wrap its content before the built-in small logo is applied, so the
     * drawable is shown at its own size rather than at the size given in the layout.
     */
    private void setAppLogo() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        imageMenu.setLayoutParams(lp);
        imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
    }

    /**
     * Non-null only while the receiver is registered. `onDestroyView` unregisters it and sets it
     * back to null.
     */
    private SleepReceiver sleepReceiver;
    /**
     * Passes screen on and screen off broadcasts to the adapter. The filter built in
     * `onCreateView` admits only these two actions.
     */
    public class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                deviceGroupElementsListAdapter.doesScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                deviceGroupElementsListAdapter.doesScreenOn();
            }
        }
    }

    /**
     * Starts the login chain unless an incoming doorbell call is active or there is no activity.
     * It shows a loading dialog, logs in, logs in a second time when the first completes, and on
     * completion of the second posts `requestVDBParameters` to the UI thread. Each step first
     * checks through weak references that the fragment is still added and the activity still
     * exists, and stops quietly if not.
     */
    private void startTecomLogin(FragmentActivity activity) {
        if (DoorbellHandle.isIncommingCallOn()) {
            return;
        }
        if (activity == null) {
            return;
        }
        // This dialog is dismissed when the parameter reply arrives, when the 30 second timer runs
        // out, or when location permission is refused in `checkLocation`.
        DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));
        WeakReference<VideoDoorbellSettingFragment> fragmentRef = new WeakReference<>(this);
        WeakReference<FragmentActivity> activityRef = new WeakReference<>(activity);
        tecomLogin(activity, doorAccInfo, () -> {
            VideoDoorbellSettingFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            FragmentActivity act = activityRef.get();
            if (act == null) {
                return;
            }

            tecomLogin(act, fragment.doorAccInfo, () -> {
                FragmentActivity acti = activityRef.get();
                if (acti == null) {
                    return;
                }
                // The login observer may not run on the main thread, while the request creates a
                // CountDownTimer and later touches views, so it is posted to the UI thread.
                acti.runOnUiThread(() -> {
                    VideoDoorbellSettingFragment fragment1 = fragmentRef.get();
                    if (fragment1 == null || !fragment1.isAdded()) {
                        return;
                    }
                    fragment1.requestVDBParameters();
                });
            });

        });
    }

    /**
     * Fills `doorbellSetting` from a parameter reply and rebuilds the list from it. The payload is
     * parsed into a key/value map with code 0x502. Coded strings are mapped onto enums, and
     * numbers are parsed with `Integer.parseInt`. A missing key or a non-numeric value throws; the
     * throw reaches the catch in `onEventMainThread`, and the list is left as it was.
     */
    private void showSetting(String[] str) {
        // Marks the model as holding real values rather than the zero placeholder that
        // `showHardCode` set up.
        doorbellSetting.setIsHardCode(new AtomicBoolean(false));
        LogDebug.i(TAG, "str:" + str);
        System.out.print(str);
        HashMap<String, String> value = PPDataParse.parsePPDataStrArray(str, (short) 0x502);
        // Only the keys are logged, the values include the Wi-Fi password
        Log.i("tag", "value:" + value.keySet().toString());
        LogDebug.i(TAG, "value:" + value.keySet());

        String RX_gain = value.get("RX_gain");
        String TX_gain = value.get("TX_gain");
        String V_Resolution = value.get("V_Resolution");
        String V_FrameRate = value.get("V_FrameRate");
        String V_Brightness = value.get("V_Brightness");
        String V_Contras = value.get("V_Contras");
        String V_Hue = value.get("V_Hue");
        String V_Saturation = value.get("V_Saturation");
        String V_Sharpness = value.get("V_Sharpness");
        String V_Flip = value.get("V_Flip");
        String V_Mirror = value.get("V_Mirror");
        String V_MotionDetection = value.get("V_Motion Detection");
        String V_AEtargetY = value.get("V_AEtargetY");
        String Time_Zone = value.get("Time_Zone");
        String V_MotionSensitivity = value.get("V_MotionSensitivity");
        String Quitetime_item = value.get("Quitetime_item");
        String DST_enable = value.get("DST_enable");
        String Ring_time = value.get("Ring_time");
        String SSID = value.get("SSID");
        String SSID_PSWD = value.get("SSID_PSWD");
        // The doorbell's Wi-Fi name and password are stored in `RiscoChime` static state, where
        // other code can read them.
        RiscoChime.setVDBSSID(SSID);
        RiscoChime.setVDBPWD(SSID_PSWD);
        String V_PIR = value.get("V_PIR");


        // V_MotionDetection is read as a row-major 3x3 grid, with cell (i, j) at character i*3+j,
        // and "1" meaning selected. It needs at least nine characters. For example, "100010001"
        // selects (0,0), (1,1) and (2,2), which gives a count of 3.
        List<Character> boolAreaIntrest = new ArrayList<>();
        char[] charArray = V_MotionDetection.toCharArray();
        for (char c : charArray) {
            boolAreaIntrest.add(c);
        }
        int counter = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (boolAreaIntrest.get(i * 3 + j).toString().equalsIgnoreCase("1")) {
                    doorbellSetting.setAreaOfInterest(i, j, true);
                    counter++;
                } else {
                    doorbellSetting.setAreaOfInterest(i, j, false);
                }
            }
        }
        doorbellSetting.setAreaOfIntrest(counter);
        // "1" maps to LOW and "2" to MEDIUM. Any other value, including an empty one, maps to
        // HIGH.
        if (V_Resolution.equalsIgnoreCase("1")) {
            doorbellSetting.setResolution(Resolution.LOW);
        } else if (V_Resolution.equalsIgnoreCase("2")) {
            doorbellSetting.setResolution(Resolution.MEDIUM);
        } else {
            doorbellSetting.setResolution(Resolution.HIGH);
        }
        // RX_gain sets the speaker volume and TX_gain sets the microphone sensitivity. Both are
        // shown later out of 9.
        doorbellSetting.setSpeakerVolume(Integer.parseInt(RX_gain));
        doorbellSetting.setMicrophoneSensitivity(Integer.parseInt(TX_gain));
        // Frame rate codes 0, 2, 3, 5 and 7 map to 1, 5, 10, 15 and 30 fps. Any other code leaves
        // the fps already in the model unchanged.
        if (Integer.parseInt(V_FrameRate) == 0) {
            doorbellSetting.setFps(FPS.ONE_FPS);
        } else if (Integer.parseInt(V_FrameRate) == 2) {
            doorbellSetting.setFps(FPS.FIVE_FPS);
        } else if (Integer.parseInt(V_FrameRate) == 3) {
            doorbellSetting.setFps(FPS.TEN_FPS);
        } else if (Integer.parseInt(V_FrameRate) == 5) {
            doorbellSetting.setFps(FPS.FIFTEEN_FPS);
        } else if (Integer.parseInt(V_FrameRate) == 7) {
            doorbellSetting.setFps(FPS.THIRTY_FPS);
        }

        // A new item replaces the placeholder from `showHardCode`, and its selection starts at the
        // first adjustment (index 0).
        imageAdjustmentItem = new ImageAdjustmentItem();
        imageAdjustmentItem.setBrightnessValue(Integer.parseInt(V_Brightness));
        imageAdjustmentItem.setSharpnessValue(Integer.parseInt(V_Sharpness));
        imageAdjustmentItem.setSaturationValue(Integer.parseInt(V_Saturation));
        imageAdjustmentItem.setHueValue(Integer.parseInt(V_Hue));
        imageAdjustmentItem.setContrastValue(Integer.parseInt(V_Contras));
        imageAdjustmentItem.setCurrentSelect(0);
        doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);
        networkListItem = new NetworkListItem();

        // PIR codes 0 to 3 map to DISABLE, LOW, MEDIUM and HIGH. Any other value keeps the PIR
        // already in the model.
        if (V_PIR.equalsIgnoreCase("0")) {
            doorbellSetting.setPir(Pir.DISABLE);
        } else if (V_PIR.equalsIgnoreCase("1")) {
            doorbellSetting.setPir(Pir.LOW);
        } else if (V_PIR.equalsIgnoreCase("2")) {
            doorbellSetting.setPir(Pir.MEDIUM);
        } else if (V_PIR.equalsIgnoreCase("3")) {
            doorbellSetting.setPir(Pir.HIGH);
        }

        // Codes 0 to 4 map to DISABLE, MIN, LOW, MEDIUM and HIGH. Anything else, such as "5", maps
        // to MAX.
        if (V_MotionSensitivity.equalsIgnoreCase("0")) {
            doorbellSetting.setSensitivity(Sensitivity.DISABLE);
        } else if (V_MotionSensitivity.equalsIgnoreCase("1")) {
            doorbellSetting.setSensitivity(Sensitivity.MIN);
        } else if (V_MotionSensitivity.equalsIgnoreCase("2")) {
            doorbellSetting.setSensitivity(Sensitivity.LOW);
        } else if (V_MotionSensitivity.equalsIgnoreCase("3")) {
            doorbellSetting.setSensitivity(Sensitivity.MEDIUM);
        } else if (V_MotionSensitivity.equalsIgnoreCase("4")) {
            doorbellSetting.setSensitivity(Sensitivity.HIGH);
        } else {
            doorbellSetting.setSensitivity(Sensitivity.MAX);
        }

        // Stored so that later scan callbacks can leave the doorbell's own network out of the
        // offered list.
        currentNetwork = SSID;
        networkListItem.setCurrentNetwork(SSID);

        // The network item wraps the same `wifiList` that scans fill, so networks seen before this
        // reply appear at once.
        WifiData data = new WifiData();
        data.setList(wifiList);
        networkListItem.setWifiData(data);
        networkListItem.setNetwortExpend(false);
        doorbellSetting.setNetworkListItem(networkListItem);
        doorbellSetting.setDoorAccInfo(doorAccInfo);
        // The video area starts hidden, with the loader showing and not live. Opening group 3 or 8
        // turns it on.
        doorbellSetting.setDoorbellShow(false);
        doorbellSetting.setDoorbellLoaderShow(true);
        doorbellSetting.setDoorbellLive(false);
        // Only now is the real list built. Any list or adapter from the placeholder or from
        // `showSetup` is replaced.
        loadSettings();
    }

    private void requestVDBParameters() {
        // If no 0x502 reply arrives within 30 s, the timer's onFinish replaces the list with the
        // setup entry. The timer is cancelled when the reply arrives, in onPause, and in
        // onDestroyView; one of an earlier request (a second login) is cancelled here.
        if (timer != null) {
            timer.cancel();
        }
        // 30000 ms with a 1000 ms interval. The ticks do nothing, so only the finish matters.
        timer = new DoorCountDownTimer(30000, 1000);
        timer.start();
        // The peer account is "vdbUid@domain" from the doorbell record. The local account and
        // password come from SDKConfig.
        DoorAccInfo doorAccInfo1 = new DoorAccInfo();
        doorAccInfo1.setOdpAcc(doorAccInfo.getVdbUid() + "@" + doorAccInfo.getDomain());
        doorAccInfo1.setOdpLocalAcc(SDKConfig.getInstance().getDbcLocalAcc());
        doorAccInfo1.setOdpLocalPwd(SDKConfig.getInstance().getDbcLocalPwd());
        LogDebug.i(TAG, doorAccInfo1.getOdpAcc() + " " + doorAccInfo1.getOdpLocalAcc());
        // Command 0x501 is sent first, and its reply is handled in `onEventMainThread` as event
        // 1282, which is 0x502. Command 0xA10 is sent right after it.
        TcSendCommandHandle.getInstance().sendCommand(doorAccInfo1, (short) 0x501);
        TcSendCommandHandle.getInstance().sendCommand(doorAccInfo1, (short) 0xA10);
    }

    /**
     * From API 23 (M) on, login waits until both coarse and fine location are granted. Below M
     * there is no runtime permission, so login starts at once.
     */
    private void checkLocation() {
        FragmentActivity fragmentActivity = getActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startTecomLogin(fragmentActivity);
        } else {

            final int grantedCoarse = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            final int grantedFine = ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.ACCESS_FINE_LOCATION);
            final int requestCode = ConstantsRisco.PERMISSION_LOCATION;
            // Both permissions must be granted, so a request is made if either one is missing, and
            // login does not start yet.
            if (grantedCoarse != PackageManager.PERMISSION_GRANTED || grantedFine != PackageManager.PERMISSION_GRANTED) {

                WeakReference<FragmentActivity> activityRef = new WeakReference<>(fragmentActivity);
                WeakReference<VideoDoorbellSettingFragment> fragmentRef = new WeakReference<>(this);
                // Stored in SharedState under PERMISSION_LOCATION. When it runs, it checks both
                // permissions again. If both are granted it starts login; otherwise it dismisses
                // the dialog and pops this screen off the back stack. A detached fragment or a
                // missing activity makes it do nothing.
                Runnable runnable = () -> {
                    FragmentActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }
                    VideoDoorbellSettingFragment fragment = fragmentRef.get();
                    if (fragment == null || !fragment.isAdded()) {
                        return;
                    }

                    int grantedCoarse1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    int grantedFine1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

                    if (grantedCoarse1 == PackageManager.PERMISSION_GRANTED && grantedFine1 == PackageManager.PERMISSION_GRANTED) {
                        fragment.startTecomLogin(activity);
                    } else {
                        DialogManager.getInstance().dismissDialogOnUiThread();
                        activity.getSupportFragmentManager().popBackStack();
                    }
                };
                SharedState.getInstance().setMapRunnable(requestCode, runnable);
                ActivityCompat.requestPermissions(fragmentActivity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
                // Returns so that login does not start before the permission answer.
                return;
            }

            startTecomLogin(fragmentActivity);
        }
    }

    /**
     * From KITKAT on, location counts as enabled when LOCATION_MODE is anything but
     * LOCATION_MODE_OFF, and a missing setting counts as disabled. Below KITKAT, a non-empty
     * LOCATION_PROVIDERS_ALLOWED string counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean ret = false;
            try {
                ret = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                return ret;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return (!TextUtils.isEmpty(locationProviders));
        }
    }

    /**
     * Builds the list from `doorbellSetting` and attaches a new adapter with the same surface,
     * grid and callbacks as the other two builders. The grid appears when video starts only if
     * group 3 or 8 is being tracked. The scroll listener is installed again for this adapter.
     */
    private void loadSettings() {
        itemArrayList = renderData();
        deviceGroupElementsListAdapter = new VideoAdapter(layoutInflater, itemArrayList, getActivity(), doorbellSetting, linearlayoutDark, this, expandableListViewDeviceGroupElements);
        deviceGroupElementsListAdapter.setSurfaceView(surfaceView);
        deviceGroupElementsListAdapter.setGridView(gridView);
        deviceGroupElementsListAdapter.setVideoAdapterCallbacks(new VideoAdapter.VideoAdapterCallbacks() {
            @Override
            public void onVideoStarted() {
                if (surfaceViewIndex == 3 || surfaceViewIndex == 8) {
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        });
        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);
        setOnScrollListener();
    }

    /**
     * Group order, with video groups present: 0 chime, 1 resolution, 2 smoothness, 3 image
     * adjustments, 4 microphone, 5 speaker, 6 PIR, 7 motion sensitivity, 8 areas of interest, 9
     * network. The click and scroll code and the scan callback depend on these positions. When
     * `videoMissing` is set, only chime (0) and network (1) remain.
     */
    private ArrayList<VideoDoorbellList> renderData() {
        ArrayList<VideoDoorbellList> videoDoorbellListArrayList = new ArrayList<>();

        VideoHeaderItem applicationSetting = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.setup_chime_setting), "", false, true, SettingType.CHIME, "");
        ArrayList<VideoChildItem> listVideoChildItemsApplication = new ArrayList<>();
        videoDoorbellListArrayList.add(new VideoDoorbellList(applicationSetting, listVideoChildItemsApplication));

        // Header text is worked out from the current model values, so each closed group shows its
        // current value next to its title.
        String headerResolutionText = setHeaderResolutionText();
        VideoHeaderItem doorBellResolution = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.resolution), headerResolutionText, false,
                false, SettingType.RESOLUTION, "");
        ArrayList<VideoChildItem> listVideoChildItemsResolution = new ArrayList<>();
        VideoChildItem childItemsResolution = new VideoChildItem();
        childItemsResolution.setType(SettingType.RESOLUTION);
        // Each seek bar starts at the numeric value behind the enum in the model, taken from
        // `getResolution`, `getFps`, `getPir` and `getSensitivity`.
        childItemsResolution.setSeekBarResolution(doorbellSetting.getResolution().getResolution());
        listVideoChildItemsResolution.add(childItemsResolution);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(doorBellResolution, listVideoChildItemsResolution));
        }

        String headerSmoothnessText = setHeaderSmoothnessText();
        VideoHeaderItem smoothness = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.smoothness), headerSmoothnessText, false,
                false, SettingType.SMOOTHNESS, "");
        ArrayList<VideoChildItem> listVideoChildItemsSmoothness = new ArrayList<>();
        VideoChildItem childItemsSmoothness = new VideoChildItem();
        childItemsSmoothness.setType(SettingType.SMOOTHNESS);
        childItemsSmoothness.setSeekBarSmoothness(doorbellSetting.getFps().getFps());
        listVideoChildItemsSmoothness.add(childItemsSmoothness);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(smoothness, listVideoChildItemsSmoothness));
        }

        VideoHeaderItem imageAdjustements = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.image_adjustments), "", false, false,
                SettingType.IMAGEADJUSTMENT, "");
        ArrayList<VideoChildItem> listVideoChildItemsImageAdjustements = new ArrayList<>();
        VideoChildItem childItemsImageAdjustements = new VideoChildItem();
        childItemsImageAdjustements.setType(SettingType.IMAGEADJUSTMENT);
        childItemsImageAdjustements.setImageAdjustmentItem(doorbellSetting.getImageAdjustmentItem());
        listVideoChildItemsImageAdjustements.add(childItemsImageAdjustements);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(imageAdjustements, listVideoChildItemsImageAdjustements));

        }

        // The microphone and speaker headers show the raw number with a "/9" suffix. For example,
        // a TX_gain of 4 gives "4" and "/9".
        int microSensitivity = doorbellSetting.getMicrophoneSensitivity();
        VideoHeaderItem microphoneSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.Microphone_sensitivity), microSensitivity + "", false,
                false, SettingType.MICROPHONE, "/9");
        ArrayList<VideoChildItem> listVideoChildItemsMicroSensitivity = new ArrayList<>();
        VideoChildItem childItemsMicroSensitivity = new VideoChildItem();
        childItemsMicroSensitivity.setType(SettingType.MICROPHONE);
        childItemsMicroSensitivity.setSeekBarMicro(microSensitivity);
        listVideoChildItemsMicroSensitivity.add(childItemsMicroSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(microphoneSensitivity, listVideoChildItemsMicroSensitivity));
        }

        int speakerVolumes = doorbellSetting.getSpeakerVolume();
        VideoHeaderItem speakerVolume = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.Speaker_volume), speakerVolumes + "", false,
                false, SettingType.SPEAKER, "/9");
        ArrayList<VideoChildItem> listVideoChildItemsSpeakerValume = new ArrayList<>();
        VideoChildItem childItemsSpeakerValume = new VideoChildItem();
        childItemsSpeakerValume.setType(SettingType.SPEAKER);
        childItemsSpeakerValume.setSeekBarSpeaker(speakerVolumes);
        listVideoChildItemsSpeakerValume.add(childItemsSpeakerValume);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(speakerVolume, listVideoChildItemsSpeakerValume));

        }

        String headerPirText = setHeaderPirText();

        VideoHeaderItem pirSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.pir_sensitivity), headerPirText, false, false,
                SettingType.SENSOR, "");
        ArrayList<VideoChildItem> listVideoChildItemsPirSensitivity = new ArrayList<>();
        VideoChildItem childItemsPirSensitivity = new VideoChildItem();
        childItemsPirSensitivity.setType(SettingType.SENSOR);
        childItemsPirSensitivity.setSeekBarPir(doorbellSetting.getPir().getPir());
        listVideoChildItemsPirSensitivity.add(childItemsPirSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(pirSensitivity, listVideoChildItemsPirSensitivity));
        }

        String headerSensitivityText = setHeaderSensitivityText();

        VideoHeaderItem motionSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.motion_sensitivity_new), headerSensitivityText,
                false, false, SettingType.SENSITIVITY, "");
        ArrayList<VideoChildItem> listVideoChildItemsMotionSensitivity = new ArrayList<>();
        VideoChildItem childItemsMotionSensitivity = new VideoChildItem();
        childItemsMotionSensitivity.setType(SettingType.SENSITIVITY);
        childItemsMotionSensitivity.setSeekBarSensitivity(doorbellSetting.getSensitivity().getSensitivity());
        listVideoChildItemsMotionSensitivity.add(childItemsMotionSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(motionSensitivity, listVideoChildItemsMotionSensitivity));
        }

        // Nine check items are made, one per cell of the 3x3 grid, in row-major order to match the
        // V_MotionDetection string.
        ArrayList<VideoChildItem> listVideoChildItemsAreasOfInterest = new ArrayList<>();
        VideoChildItem childItemsAreasOfInterest = new VideoChildItem();
        ArrayList<AreaOfInterestItem> areaOfInterestItems = new ArrayList<>();
        AreaOfInterestItem areaOfIntrestChecks1 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks1);
        AreaOfInterestItem areaOfIntrestChecks2 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks2);
        AreaOfInterestItem areaOfIntrestChecks3 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks3);
        AreaOfInterestItem areaOfIntrestChecks4 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks4);
        AreaOfInterestItem areaOfIntrestChecks5 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks5);
        AreaOfInterestItem areaOfIntrestChecks6 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks6);
        AreaOfInterestItem areaOfIntrestChecks7 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks7);
        AreaOfInterestItem areaOfIntrestChecks8 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks8);
        AreaOfInterestItem areaOfIntrestChecks9 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks9);


        // The checked cells are counted again from the model. The count is written back to the
        // model and shown in the header out of 9. `indexList` gathers the flat indices of the
        // checked cells.
        int selectdIndex = 0;
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (doorbellSetting.isAreaOfInterestSelected(i, j)) {
                    selectdIndex++;
                    areaOfInterestItems.get(i * 3 + j).setChecked(true);
                    indexList.add(i * 3 + j);

                } else {
                    areaOfInterestItems.get(i * 3 + j).setChecked(false);
                }
            }
        }

        childItemsAreasOfInterest.setAreaOfInterest(areaOfInterestItems);
        childItemsAreasOfInterest.setType(SettingType.AREAOFINTEREST);
        listVideoChildItemsAreasOfInterest.add(childItemsAreasOfInterest);
        doorbellSetting.setAreaOfIntrest(selectdIndex);
        String areaOfIntrestSelectCount = selectdIndex + "";
        VideoHeaderItem areaOfInterestHeader = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.area_of_interest), areaOfIntrestSelectCount, false,
                false, SettingType.AREAOFINTEREST, "/9");
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(areaOfInterestHeader, listVideoChildItemsAreasOfInterest));
        }

        VideoHeaderItem notificationSchedule = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.notifications_schedule), "", false, false,
                SettingType.NOTIFICATION, "");
        ArrayList<VideoChildItem> listVideoChildItemsNotificationSchedule = new ArrayList<>();
        VideoChildItem childItemsNotificationSchedule = new VideoChildItem();
        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.s), false, Day.SUNDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.m), false, Day.MONDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.t), false, Day.TUESDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.w), false, Day.WEDNESDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.t), false, Day.THURSDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.f), false, Day.FRIDAY));
        notificationItems.add(new NotificationItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.s), false, Day.SATURDAY));
        // Days found in the model's selected days are checked, and the rest are cleared. A null or
        // empty selection leaves all seven as they were built, unchecked.
        List<Day> selectedDay = doorbellSetting.getSelectedDay();
        if (selectedDay != null && !selectedDay.isEmpty()) {
            for (NotificationItem selectedNotificationItem : notificationItems) {
                if (selectedDay.contains(selectedNotificationItem.getDays())) {
                    selectedNotificationItem.setChecked(true);
                } else {
                    selectedNotificationItem.setChecked(false);
                }
            }
        }

        childItemsNotificationSchedule.setNotificationItems(notificationItems);
        childItemsNotificationSchedule.setType(SettingType.NOTIFICATION);
        listVideoChildItemsNotificationSchedule.add(childItemsNotificationSchedule);

        // The network group goes last and is always added, even when video groups are left out.
        VideoHeaderItem networkSettings = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.network_settings), "", false, false,
                SettingType.NETWORK, "");
        ArrayList<VideoChildItem> listVideoChildItemsNetwork = new ArrayList<>();
        VideoChildItem childItemsNetwork = new VideoChildItem();
        childItemsNetwork.setType(SettingType.NETWORK);
        childItemsNetwork.setNetworkListItem(doorbellSetting.getNetworkListItem());
        listVideoChildItemsNetwork.add(childItemsNetwork);

        videoDoorbellListArrayList.add(new VideoDoorbellList(networkSettings, listVideoChildItemsNetwork));


        return videoDoorbellListArrayList;
    }


    /**
     * Runs on every resume: it registers for events, forces portrait, and restarts the location
     * check and login chain, so each return to this screen requests fresh parameters.
     */
    @Override
    public void onResume() {
        super.onResume();
        FragmentUtils.registerVideoDoorbellSettings(this);
        TecomEventBus.getDefault().register( this);
        RGSystem.getInstance().startAutoStatusRefresh();
        isLiveOnScreen = true;
        // The adapter is never null here because `onCreateView` always sets one through
        // `showHardCode`.
        deviceGroupElementsListAdapter.notifyDataSetChanged();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkLocation();

        // The lock is released so the action bar can be hidden, then locked again so that it stays
        // hidden while this screen is shown.
        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen != null) {
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
            mainScreen.actionBarLock(true);
        }
    }

    /**
     * Stops event delivery and pauses video. It also cancels the timeout, so a request left
     * unanswered while paused does not swap in the setup list.
     */
    @Override
    public void onPause() {
        super.onPause();
        TecomEventBus.getDefault().unregister(this);
        if (deviceGroupElementsListAdapter != null) {
            deviceGroupElementsListAdapter.pauseVideo();
        }
        if (timer != null) {
            timer.cancel();
        }

        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen != null) {
            mainScreen.actionBarLock(false);
        }

    }

    /**
     * Releases the doorbell stream. If `closeMonitor` stored a runnable, it is posted to the main
     * thread after this screen is destroyed. Exceptions from either step are printed and ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentUtils.unregisterVideoDoorbellSettings();
        try {
            if(deviceGroupElementsListAdapter!=null){
                deviceGroupElementsListAdapter.releaseDoorbell();
            }
            if(closeOnCallRunnable!=null) {
                new Handler(Looper.getMainLooper()).post(
                        closeOnCallRunnable
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isLiveOnScreen = true;
    }

    /**
     * The timer is cancelled because its finish would rebuild the list on views that are gone. The
     * screen receiver is unregistered for the same reason.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
        }
        if (sleepReceiver != null) {
            requireActivity().unregisterReceiver(sleepReceiver);
            sleepReceiver = null;
        }
    }

    /**
     * The home button acts like back. Other items are not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            backButtonWasPressed();
            return true;
        }
        return false;
    }

    private void backButtonWasPressed() {
        getActivity().onBackPressed();
    }


    /**
     * Sends one edited setting to the doorbell. The peer and login come from the same sources as
     * `requestVDBParameters`. The change goes out as command 0x503 with a single "setting=value"
     * string; for example, setting "RX_gain" with value "5" becomes "RX_gain=5". The message is
     * queued on MessageQueueManager rather than sent directly.
     */
    @Override
    public void onChange(String newValue, String setting) {
        LogDebug.i(TAG, "onChange");
        MessageType.C2CAccountInfo c2cAccountInfo = new MessageType.C2CAccountInfo();
        c2cAccountInfo.peerId = doorAccInfo.getVdbUid() + "@" + doorAccInfo.getDomain();
        c2cAccountInfo.loginAccount = SDKConfig.getInstance().getDbcLocalAcc();
        c2cAccountInfo.loginPassword = SDKConfig.getInstance().getDbcLocalPwd();
        RequestMessageType req = new RequestMessageType();
        req.setPeerAccountInfo(c2cAccountInfo);
        req.setType(3);
        req.updateMessage((short) 0x503, new String[]{setting + "=" + newValue});
        MessageQueueManager.getInstance().addMessage(req);
        LogDebug.i(TAG, "onChange: " + setting + "=" + newValue);
    }

    /**
     * Set by `closeMonitor` when this screen has to close first, and posted from `onDestroy`.
     */
    private Runnable closeOnCallRunnable = null;

    /**
     * Dismisses any dialog and then runs `runnable`. If `isLiveOnScreen` is set, it stores the
     * runnable and presses back, so the runnable runs only after `onDestroy`. Otherwise it is
     * posted to the main thread at once.
     */
    public void closeMonitor(Runnable  runnable) {
        if (DialogManager.getInstance() != null) {
            DialogManager.getInstance().dismissDialog();
        }
        if (isLiveOnScreen) {
            closeOnCallRunnable = runnable;
            getActivity().onBackPressed();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    runnable
            );
        }
    }

    /**
     * A resolution value of 0 reads as ac_fan_low, 1 to 10 reads as ac_fan_medium, and anything
     * else, including negative values, reads as ac_fan_high.
     */
    private String setHeaderResolutionText() {
        String resolutionText = (doorbellSetting.getResolution().getResolution() == 0) ? RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_low) :
                (doorbellSetting.getResolution().getResolution() > 0 && doorbellSetting.getResolution().getResolution() <= 10) ?
                        RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_medium) : RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_high);
        return resolutionText;
    }

    /**
     * Compares the model's fps value with each FPS constant in turn. A value that matches none
     * gives an empty string.
     */
    private String setHeaderSmoothnessText() {
        String smoothnessText = "";

        if (doorbellSetting.getFps().getFps() == FPS.ONE_FPS.getFps()) {
            smoothnessText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.fps_1);
        } else if (doorbellSetting.getFps().getFps() == FPS.FIVE_FPS.getFps()) {
            smoothnessText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.fps_5);
        } else if (doorbellSetting.getFps().getFps() == FPS.TEN_FPS.getFps()) {
            smoothnessText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.fps_10);
        } else if (doorbellSetting.getFps().getFps() == FPS.FIFTEEN_FPS.getFps()) {
            smoothnessText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.fps_15);
        } else if (doorbellSetting.getFps().getFps() == FPS.THIRTY_FPS.getFps()) {
            smoothnessText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.fps_30);
        }
        return smoothnessText;
    }

    /**
     * PIR values 0 to 3 map to disable, low, medium and high text. Any other value gives an empty
     * string.
     */
    private String setHeaderPirText() {
        String pirText = "";

        if (doorbellSetting.getPir().getPir() == 0) {
            pirText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.disable);
        } else if (doorbellSetting.getPir().getPir() == 1) {
            pirText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_low);
        } else if (doorbellSetting.getPir().getPir() == 2) {
            pirText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_medium);
        } else if (doorbellSetting.getPir().getPir() == 3) {
            pirText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_high);
        }
        return pirText;
    }

    /**
     * Sensitivity values 0 to 5 map to disable, min, low, medium, high and Max text. Any other
     * value gives an empty string.
     */
    private String setHeaderSensitivityText() {
        String sensitivityText = "";

        if (doorbellSetting.getSensitivity().getSensitivity() == 0) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.disable);
        } else if (doorbellSetting.getSensitivity().getSensitivity() == 1) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.min);
        } else if (doorbellSetting.getSensitivity().getSensitivity() == 2) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_low);
        } else if (doorbellSetting.getSensitivity().getSensitivity() == 3) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_medium);
        } else if (doorbellSetting.getSensitivity().getSensitivity() == 4) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_high);
        } else if (doorbellSetting.getSensitivity().getSensitivity() == 5) {
            sensitivityText = RiscoApplication.getCurrentInstance().getResources().getString(R.string.Max);
        }
        return sensitivityText;
    }

    /**
     * Any exception while handling an event, including parse failures in `showSetting` or
     * `RiscoChime.parse`, is printed and the event is dropped.
     */
    @Override
    public void onEventMainThread(ReceivedP2PEvent event){
        if (event != null) {
            try {
                switch (event.getMsg().getEventType()) {
                    // 1282 equals 0x502, the parameter reply. The timeout is cancelled and the
                    // dialog dismissed before the null check, so an empty reply still ends the
                    // wait, but the list then keeps its current contents.
                    case 1282:
                        if (timer != null) {
                            timer.cancel();
                        }
                        String[] str = event.getMsg().getPayloadStr();
                        DialogManager.getInstance().dismissDialog();
                        if (str == null) {
                            return;
                        }
                        showSetting(str);
                        break;
                    // A chime list reply replaces `mChimes` only when the payload is non-empty.
                    // Otherwise the earlier list is kept.
                    case 2577: {
                        Log.d(TAG, "SMP_GET_ODP_CHIMEBOX_LIST_ACK");
                        byte[] payload = event.getMsg().getPayloadByteArray();
                        Log.d(TAG, "Payload = " + payload + ", payload = " + event.getMsg().getPayloadLength());
                        if (payload != null && event.getMsg().getPayloadLength() > 0) {
                            mChimes = RiscoChime.parse(payload);
                            Log.d(TAG, "chimes = " + mChimes);
                        }
                    }

                    break;

                    // The first byte of the payload is skipped before the rest is parsed as a
                    // chime list. For example, a payload of 10 bytes parses bytes 1 to 9, and a
                    // payload of 1 byte parses an empty array.
                    case 2581: {
                        Log.d(TAG, "SMP_TO_ODP_DEL_CHIMEBOX_ACK");
                        byte[] payload = event.getMsg().getPayloadByteArray();
                        Log.d(TAG, "Payload = " + payload + ", payload = " + event.getMsg().getPayloadLength());
                        if (payload != null && event.getMsg().getPayloadLength() > 0) {
                            byte[] cpy = new byte[event.getMsg().getPayloadLength() - 1];
                            System.arraycopy(payload, 1, cpy, 0, cpy.length);
                            mChimes = RiscoChime.parse(cpy);
                            Log.d(TAG, "chimes = " + mChimes);
                        }
                    }
                    break;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the first list shown: the same groups as `renderData` but with zero seek bars, blank
     * headers and no "/9" suffix. The network group has no network item. The zeroed image
     * adjustment item is stored in the model as well, and the area count is reset to 0.
     * `setIsHardCode(true)` marks the model as a placeholder until `showSetting` clears it.
     */
    private void showHardCode() {
        doorbellSetting.setIsHardCode(new AtomicBoolean(true));
        ArrayList<VideoDoorbellList> videoDoorbellListArrayList = new ArrayList<>();

        VideoHeaderItem applicationSetting = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.setup_chime_setting), "", false, true, SettingType.CHIME, "");
        ArrayList<VideoChildItem> listVideoChildItemsApplication = new ArrayList<>();
        videoDoorbellListArrayList.add(new VideoDoorbellList(applicationSetting, listVideoChildItemsApplication));

        String headerResolutionText = setHeaderResolutionText();
        VideoHeaderItem doorBellResolution = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.resolution), "", false,
                false, SettingType.RESOLUTION, "");
        ArrayList<VideoChildItem> listVideoChildItemsResolution = new ArrayList<>();
        VideoChildItem childItemsResolution = new VideoChildItem();
        childItemsResolution.setType(SettingType.RESOLUTION);
        childItemsResolution.setSeekBarResolution(0);
        listVideoChildItemsResolution.add(childItemsResolution);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(doorBellResolution, listVideoChildItemsResolution));
        }


        String headerSmoothnessText = setHeaderSmoothnessText();
        VideoHeaderItem smoothness = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.smoothness), "", false,
                false, SettingType.SMOOTHNESS, "");
        ArrayList<VideoChildItem> listVideoChildItemsSmoothness = new ArrayList<>();
        VideoChildItem childItemsSmoothness = new VideoChildItem();
        childItemsSmoothness.setType(SettingType.SMOOTHNESS);
        childItemsSmoothness.setSeekBarSmoothness(0);
        listVideoChildItemsSmoothness.add(childItemsSmoothness);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(smoothness, listVideoChildItemsSmoothness));
        }

        VideoHeaderItem imageAdjustements = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.image_adjustments), "", false, false,
                SettingType.IMAGEADJUSTMENT, "");
        ArrayList<VideoChildItem> listVideoChildItemsImageAdjustements = new ArrayList<>();
        VideoChildItem childItemsImageAdjustements = new VideoChildItem();
        childItemsImageAdjustements.setType(SettingType.IMAGEADJUSTMENT);
        ImageAdjustmentItem imageAdjustmentItem = new ImageAdjustmentItem();
        imageAdjustmentItem.setBrightnessValue(0);
        imageAdjustmentItem.setSharpnessValue(0);
        imageAdjustmentItem.setSaturationValue(0);
        imageAdjustmentItem.setHueValue(0);
        imageAdjustmentItem.setContrastValue(0);
        imageAdjustmentItem.setCurrentSelect(0);
        childItemsImageAdjustements.setImageAdjustmentItem(imageAdjustmentItem);

        listVideoChildItemsImageAdjustements.add(childItemsImageAdjustements);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(imageAdjustements, listVideoChildItemsImageAdjustements));
        }
        doorbellSetting.setImageAdjustmentItem(imageAdjustmentItem);

        VideoHeaderItem microphoneSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.Microphone_sensitivity), "", false,
                false, SettingType.MICROPHONE, "");
        ArrayList<VideoChildItem> listVideoChildItemsMicroSensitivity = new ArrayList<>();
        VideoChildItem childItemsMicroSensitivity = new VideoChildItem();
        childItemsMicroSensitivity.setType(SettingType.MICROPHONE);
        childItemsMicroSensitivity.setSeekBarMicro(0);
        listVideoChildItemsMicroSensitivity.add(childItemsMicroSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(microphoneSensitivity, listVideoChildItemsMicroSensitivity));
        }

        VideoHeaderItem speakerVolume = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.Speaker_volume), "", false,
                false, SettingType.SPEAKER, "");
        ArrayList<VideoChildItem> listVideoChildItemsSpeakerValume = new ArrayList<>();
        VideoChildItem childItemsSpeakerValume = new VideoChildItem();
        childItemsSpeakerValume.setType(SettingType.SPEAKER);
        childItemsSpeakerValume.setSeekBarSpeaker(0);
        listVideoChildItemsSpeakerValume.add(childItemsSpeakerValume);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(speakerVolume, listVideoChildItemsSpeakerValume));

        }

        VideoHeaderItem pirSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.pir_sensitivity), "", false, false,
                SettingType.SENSOR, "");
        ArrayList<VideoChildItem> listVideoChildItemsPirSensitivity = new ArrayList<>();
        VideoChildItem childItemsPirSensitivity = new VideoChildItem();
        childItemsPirSensitivity.setType(SettingType.SENSOR);
        childItemsPirSensitivity.setSeekBarPir(0);
        listVideoChildItemsPirSensitivity.add(childItemsPirSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(pirSensitivity, listVideoChildItemsPirSensitivity));
        }

        VideoHeaderItem motionSensitivity = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.motion_sensitivity_new), "",
                false, false, SettingType.SENSITIVITY, "");
        ArrayList<VideoChildItem> listVideoChildItemsMotionSensitivity = new ArrayList<>();
        VideoChildItem childItemsMotionSensitivity = new VideoChildItem();
        childItemsMotionSensitivity.setType(SettingType.SENSITIVITY);
        childItemsMotionSensitivity.setSeekBarSensitivity(0);
        listVideoChildItemsMotionSensitivity.add(childItemsMotionSensitivity);
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(motionSensitivity, listVideoChildItemsMotionSensitivity));
        }

        ArrayList<VideoChildItem> listVideoChildItemsAreasOfInterest = new ArrayList<>();
        VideoChildItem childItemsAreasOfInterest = new VideoChildItem();
        ArrayList<AreaOfInterestItem> areaOfInterestItems = new ArrayList<>();
        AreaOfInterestItem areaOfIntrestChecks1 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks1);
        AreaOfInterestItem areaOfIntrestChecks2 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks2);
        AreaOfInterestItem areaOfIntrestChecks3 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks3);
        AreaOfInterestItem areaOfIntrestChecks4 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks4);
        AreaOfInterestItem areaOfIntrestChecks5 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks5);
        AreaOfInterestItem areaOfIntrestChecks6 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks6);
        AreaOfInterestItem areaOfIntrestChecks7 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks7);
        AreaOfInterestItem areaOfIntrestChecks8 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks8);
        AreaOfInterestItem areaOfIntrestChecks9 = new AreaOfInterestItem();
        areaOfInterestItems.add(areaOfIntrestChecks9);
        childItemsAreasOfInterest.setAreaOfInterest(areaOfInterestItems);
        childItemsAreasOfInterest.setType(SettingType.AREAOFINTEREST);
        listVideoChildItemsAreasOfInterest.add(childItemsAreasOfInterest);
        doorbellSetting.setAreaOfIntrest(0);
        VideoHeaderItem areaOfInterest = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.area_of_interest), "", false,
                false, SettingType.AREAOFINTEREST, "");
        if (!videoMissing) {
            videoDoorbellListArrayList.add(new VideoDoorbellList(areaOfInterest, listVideoChildItemsAreasOfInterest));
        }
        VideoHeaderItem networkSettings = new VideoHeaderItem(RiscoApplication.getCurrentInstance().getResources().getString(R.string.network_settings), "", false, false,
                SettingType.NETWORK, "");
        ArrayList<VideoChildItem> listVideoChildItemsNetwork = new ArrayList<>();
        VideoChildItem childItemsNetwork = new VideoChildItem();
        childItemsNetwork.setType(SettingType.NETWORK);
        // The network child has a null network item until a parameter reply or a scan supplies
        // one.
        childItemsNetwork.setNetworkListItem(null);
        listVideoChildItemsNetwork.add(childItemsNetwork);
        videoDoorbellListArrayList.add(new VideoDoorbellList(networkSettings, listVideoChildItemsNetwork));


        // This adapter is not kept in `itemArrayList`, which stays null, so the scan callback
        // leaves this list untouched.
        deviceGroupElementsListAdapter = new VideoAdapter(layoutInflater, videoDoorbellListArrayList, getActivity(), doorbellSetting, linearlayoutDark, this, expandableListViewDeviceGroupElements);
        deviceGroupElementsListAdapter.setSurfaceView(surfaceView);
        deviceGroupElementsListAdapter.setGridView(gridView);
        deviceGroupElementsListAdapter.setVideoAdapterCallbacks(new VideoAdapter.VideoAdapterCallbacks() {
            @Override
            public void onVideoStarted() {
                if (surfaceViewIndex == 3 || surfaceViewIndex == 8) {
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        });
        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);
        setOnScrollListener();
    }

    /**
     * Replaces the list with a single VIDEODOORBELL entry. This is the one-group case that group
     * 0's click handler turns into opening the setup flow.
     */
    private void showSetup() {
        ArrayList<VideoDoorbellList> videoDoorbellListArrayList = new ArrayList<>();

        VideoHeaderItem applicationSetting = new VideoHeaderItem(getString(R.string.menu_videodoorbell_app), "", false, true, SettingType.VIDEODOORBELL, "");
        ArrayList<VideoChildItem> listVideoChildItemsApplication = new ArrayList<>();
        videoDoorbellListArrayList.add(new VideoDoorbellList(applicationSetting, listVideoChildItemsApplication));

        deviceGroupElementsListAdapter = new VideoAdapter(layoutInflater, videoDoorbellListArrayList, getActivity(), doorbellSetting, linearlayoutDark, this, expandableListViewDeviceGroupElements);
        deviceGroupElementsListAdapter.setSurfaceView(surfaceView);
        deviceGroupElementsListAdapter.setGridView(gridView);
        deviceGroupElementsListAdapter.setVideoAdapterCallbacks(new VideoAdapter.VideoAdapterCallbacks() {
            @Override
            public void onVideoStarted() {
                if (surfaceViewIndex == 3 || surfaceViewIndex == 8) {
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        });
        expandableListViewDeviceGroupElements.setAdapter(deviceGroupElementsListAdapter);
        setOnScrollListener();
    }

    /**
     * A CountDownTimer whose finish switches the screen to the setup entry and dismisses the
     * loading dialog. Its ticks are ignored.
     */
    public class DoorCountDownTimer extends CountDownTimer {

        public DoorCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            showSetup();
            DialogManager.getInstance().dismissDialogOnUiThread();
        }
    }

    /**
     * Logs in with the doorbell's account and password. The credentials are written into the
     * activity's input data, which starts the C2C login, and into the application's stored input
     * data, which is saved. A third input object, which also carries the push registration token,
     * is passed to a new TcEACLoginPresener. When that presenter reports, `runnable` runs whatever
     * the result.
     */
    private void tecomLogin(FragmentActivity activity, RiscoDoorbell doorbell, Runnable runnable) {
        if (activity == null) {
            return;
        }
        DoorbellUtils.initializeSDK();
        // The activity is read again through `getActivity()` and cast to MainScreen and
        // RiscoApplication, so this screen works only inside that activity and application.
        TcInputDataSaver tcInputDataSaver = ((MainScreen) getActivity()).getTcData();
        String account = doorbell.getAccount();
        String password = doorbell.getPassword();

        tcInputDataSaver.setUserAccount(account);
        tcInputDataSaver.setUserPassword(password);

        // `startCtoCLogin` is started with the activity's input data before the EAC login, which
        // gets its own new input object.
        TcP2PHandle.getInstance().startCtoCLogin(tcInputDataSaver);

        String userAccount = doorbell.getAccount();
        String userPassword = doorbell.getPassword();

        TcInputDataSaver dataSaver = ((RiscoApplication) getActivity().getApplication()).getInputData();
        if (dataSaver != null) {
            dataSaver.setUserAccount(userAccount);
            dataSaver.setUserPassword(userPassword);
            ((RiscoApplication) getActivity().getApplication()).saveObject(dataSaver);
        }

        TcInputDataSaver tcInputDataSaver1 = new TcInputDataSaver();
        tcInputDataSaver1.setUserAccount(userAccount);
        tcInputDataSaver1.setUserPassword(userPassword);
        String mFcmToken = RGUser.getInstance().getRegistrationIdForSending();
        tcInputDataSaver1.setmFCMToken(mFcmToken);

        TcEACLoginPresener eacLoginPresener = new TcEACLoginPresener();
        // The observer ignores the result, so the next step runs after success or failure alike.
        eacLoginPresener.setObserver(result -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        eacLoginPresener.doExcute(tcInputDataSaver1);
    }

    /**
     * Keeps the live surface and the area grid lined up with the list groups they belong to while
     * the list scrolls. The surface follows group 3's child row or group 8's header, and the grid
     * follows group 8's header. Positions come from flat list positions minus `firstVisibleItem`,
     * which gives an index into the visible children; a null from `getChildAt` means the row is
     * off screen. Any exception is printed and ignored.
     */
    private void setOnScrollListener() {

        WeakReference<VideoDoorbellSettingFragment> weakThis = new WeakReference<>(this);
        // Sets the surface's own layout params again and asks for a layout. It is posted 100 ms
        // after a margin change so that a final pass runs once scrolling settles.
        Runnable runnable = () -> {
            VideoDoorbellSettingFragment videoDoorbellSettingFragment = weakThis.get();
            if (videoDoorbellSettingFragment == null || !videoDoorbellSettingFragment.isAdded()) {
                return;
            }

            ViewGroup.MarginLayoutParams lpsSurfaceView = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
            surfaceView.setLayoutParams(lpsSurfaceView);
            surfaceView.requestLayout();
        };

        expandableListViewDeviceGroupElements.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                VideoDoorbellSettingFragment videoDoorbellSettingFragment = weakThis.get();
                if (videoDoorbellSettingFragment == null || !videoDoorbellSettingFragment.isAdded()) {
                    return;
                }
                if (view == null) {
                    return;
                }
                try {
                    // Group 3's video sits under its first child row, so the child at (3, 0) is
                    // looked up rather than the group header.
                    if (surfaceViewIndex == 3) {
                        ExpandableListView expandableListView = (ExpandableListView) view;
                        if (expandableListView == null) {
                            return;
                        }

                        long mPackedPosition = ExpandableListView.getPackedPositionForChild(surfaceViewIndex, 0);
                        int flatIndex = expandableListView.getFlatListPosition(mPackedPosition);
                        View firstView = expandableListView.getChildAt(flatIndex - firstVisibleItem);
                        if (firstView != null) {
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            // Converts 60 dp to pixels. For example, at density 2.0 this is 120
                            // px, so a child row at y = 300 puts the surface's top margin at 420.
                            int topMargin = (int) (60 * metrics.density);
                            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
                            lps.topMargin = (int) firstView.getY() + topMargin;
                            surfaceView.setLayoutParams(lps);
                            surfaceView.requestLayout();
                            // Only a changed margin schedules the delayed re-layout. Any pending
                            // one is removed first, so a burst of scroll events leaves a single
                            // run, 100 ms after the last change.
                            if (surfaceViewTopMargin != lps.topMargin) {
                                surfaceViewTopMargin = lps.topMargin;
                                surfaceView.removeCallbacks(runnable);
                                surfaceView.postDelayed(runnable, 100);
                            }

                        } else {
                            // If the image adjustment child is off screen while area of interest
                            // is open, tracking switches to group 8 so the video follows the group
                            // that is still visible. The group 8 branch below does the reverse.
                            int expectedIndex = 8;
                            if (expandableListView.isGroupExpanded(expectedIndex)) {
                                surfaceViewIndex = 8;
                            }
                        }
                    }

                    if (surfaceViewIndex == 8) {
                        ExpandableListView expandableListView = (ExpandableListView) view;
                        if (expandableListView == null) {
                            return;
                        }

                        // For group 8 the header row is used. The surface is placed below the
                        // header, plus 60 dp, plus the y of the select-area text inside that row,
                        // or 50 dp when the text is not found.
                        long mPackedPosition = ExpandableListView.getPackedPositionForGroup(surfaceViewIndex);
                        int flatIndex = expandableListView.getFlatListPosition(mPackedPosition);
                        View firstView = expandableListView.getChildAt(flatIndex - firstVisibleItem);
                        if (firstView != null) {
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            int topMargin = (int) (60 * metrics.density);
                            TextView textSelectAreaOfInterest = firstView.findViewById(R.id.textViewSelectAreaOfInterest);
                            int textViewSelectAreaOfInterestHeight = 0;
                            if (textSelectAreaOfInterest != null) {
                                textViewSelectAreaOfInterestHeight = (int) textSelectAreaOfInterest.getY();
                            } else {
                                textViewSelectAreaOfInterestHeight = (int) (50 * metrics.density);
                            }
                            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
                            // For example, at density 2.0 with the header at y = 200, a height of
                            // 100 and the text at y = 40, the top margin is 200 + 100 + 120 + 40 =
                            // 460.
                            lps.topMargin = (int) firstView.getY() + firstView.getHeight() + topMargin + textViewSelectAreaOfInterestHeight;
                            surfaceView.setLayoutParams(lps);
                            surfaceView.requestLayout();
                        } else {
                            int expectedIndex = 3;
                            if (expandableListView.isGroupExpanded(expectedIndex)) {
                                surfaceViewIndex = 3;
                            }
                        }
                    }

                    // The grid is positioned from group 8's header whichever group is being
                    // tracked, using the same sum as the surface for group 8. So while group 3 is
                    // tracked, the grid stays attached to the areas of interest row.
                    if (surfaceViewIndex == 3 || surfaceViewIndex == 8) {

                        long mPackedPosition = ExpandableListView.getPackedPositionForGroup(8);
                        int flatIndex = ((ExpandableListView) view).getFlatListPosition(mPackedPosition);
                        View firstView = view.getChildAt(flatIndex - firstVisibleItem);
                        if (firstView != null) {
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            int topMargin = (int) (60 * metrics.density);
                            TextView textSelectAreaOfInterest = firstView.findViewById(R.id.textViewSelectAreaOfInterest);
                            int textViewSelectAreaOfInterestHeight = 0;
                            if (textSelectAreaOfInterest != null) {
                                textViewSelectAreaOfInterestHeight = (int) textSelectAreaOfInterest.getY();
                            } else {
                                textViewSelectAreaOfInterestHeight = (int) (50 * metrics.density);
                            }
                            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
                            lps.topMargin = (int) firstView.getY() + firstView.getHeight() + topMargin + textViewSelectAreaOfInterestHeight;
                            gridView.setLayoutParams(lps);
                            gridView.requestLayout();
                        } else {
                            // When group 8's header is off screen, the grid is hidden.
                            // `onVideoStarted` or a later scroll that finds the header again can
                            // show it.
                            gridView.setVisibility(View.INVISIBLE);
                        }
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
