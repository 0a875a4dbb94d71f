/*
 * Shows the control panel event log in a sticky-header list, filtered by three action bar tabs,
 * and handles taps on events: video-linked events open a camera screen, and other events may be
 * offered for reporting. onCreate takes a snapshot of the global event list from RGSystem into
 * logEvents and registers a broadcast receiver that refreshes it. onCreateView builds the tabs
 * and, after a 100 ms delay, the data provider, adapter and header decoration. Selecting a tab
 * filters logEvents by priority and pushes the subset through updateData. Network calls go through
 * ICAPI and post their UI work back with runOnUiThread, reaching the activity and fragment through
 * weak references. The selected tab title (kept in SharedState) and lastPossition carry the view
 * state across visits, and tcpLogRecord carries the tapped event into the async report and camera
 * paths.
 */
package com.fendavel.irisco.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.HistoryDataProvider;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.HistoryListItemHeaderViewHolder;
import com.fendavel.irisco.views.viewholders.HistoryListItemViewHolder;
import com.fendavel.irisco.views.viewholders.LoadMoreItemViewHolder;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ControlPanelEvent;
import com.fendavel.irisco.wuws.model.VideoEvent;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.ControlPanelGetEventLog;
import com.fendavel.irisco.wuws.response.GetVideoEventByUID;
import com.fendavel.irisco.wuws.response.MSDHandle;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import lannetor.base.IViewHolderFactory;
import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;
import lannetor.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

/**
 * Acts as the VideoEventManager listener, though only didGetVideoEvent and didFailOperation do any
 * work. Also listens to the buttons of the report confirmation dialog, where only the positive
 * button has behaviour.
 */
public class HistoryFragment extends Fragment implements VideoEventManager.VideoEventListener, RiscoAlertDialog.OnButtonPressedListener {
    private static final String TAG = HistoryFragment.class.getSimpleName();

    /**
     * Registered on the activity in onCreate and unregistered in onDetach; the two calls must stay
     * paired or the receiver outlives the fragment.
     */
    private BroadcastReceiver eventLogHasChangedReceiver;

    private ActionBar actionBar;
    private DesignController designController;

    /**
     * Working set for tab filtering, replaced by the receiver and read by
     * updateListAccordingToTab. Each filter builds a new list from it, so the data provider never
     * receives this list object itself.
     */
    ArrayList<ControlPanelEvent> logEvents;

    // Tabs.
    private boolean mShouldChangeTabs;
    /**
     * Last tab the user actually selected; onResume reselects it when returning to this fragment.
     */
    private ActionBar.Tab mTabSelected;
    private ActionBar.Tab mTabAllEvents;
    private ActionBar.Tab mTabTroubles;
    private ActionBar.Tab mTabAlarms;

    /**
     * Held only so onStop can dismiss it; cleared after dismissal.
     */
    private RiscoAlertDialog reportToMSDDialog;

    private HistoryDataProvider dataProvider;
    private RecyclerView recyclerView;
    private RecyclerViewEndlessStickyHeadersAdapter<HistoryItemViewModel, HistoryHeaderViewModel, HistoryListItemViewHolder, HistoryListItemHeaderViewHolder> adapter;
    private RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder> itemDecoration;

    /**
     * Constructor references the adapter uses to build header, event and load-more row holders.
     */
    private IViewHolderFactory<HistoryHeaderViewModel, HistoryListItemHeaderViewHolder> factoryHeader = HistoryListItemHeaderViewHolder::new;
    private IViewHolderFactory<HistoryItemViewModel, HistoryListItemViewHolder> factoryItem = HistoryListItemViewHolder::new;
    private IViewHolderFactory<HistoryItemViewModel, LoadMoreItemViewHolder> factoryLoadMoreItem = LoadMoreItemViewHolder::new;

    /**
     * Copied from the tapped event and used as the camera screen title in openCameraScreen.
     */
    private String eventName;

    /**
     * Event most recently tapped for the video or report path. It is read later, after async work,
     * by onPositiveButtonPressed and openCameraScreen, so a newer tap before those finish replaces
     * the record they use.
     */
    private ControlPanelEvent tcpLogRecord;

    private Handler mHandlerMain;

    /**
     * First visible row, saved just before the camera screen opens and scrolled back to when the
     * list is rebuilt.
     */
    private int lastPossition = 0;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so every runnable posted to it also
        // runs on the UI thread.
        mHandlerMain = new Handler();

        // Snapshot taken before the view exists, so onCreateView can schedule list population.
        // getEvents never returns null.
        logEvents = getEvents();

        // Weak references keep the registered receiver from holding the activity or fragment alive
        // after they are gone.
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(getActivity());
        final WeakReference<Fragment> fragmentWeakReference = new WeakReference<>(this);

        // Register to log record added.
        eventLogHasChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Activity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }

                // Refreshes only when a tab is selected, because the filter is chosen from that
                // tab's title.
                if (activity.getActionBar() != null && activity.getActionBar().getSelectedTab() != null) {
                    activity.runOnUiThread(() -> {
                        HistoryFragment fragment = (HistoryFragment) fragmentWeakReference.get();
                        if (fragment == null) {
                            return;
                        }

                        // The tab title text is the key updateListAccordingToTab compares against
                        // the string resources.
                        String selectedTab = ((TextView) activity.getActionBar().getSelectedTab()
                                .getCustomView().findViewById(R.id.titleCustomTab)).getText().toString();

                        fragment.logEvents = getEvents();
                        fragment.updateListAccordingToTab(selectedTab);
                    });
                }
            }
        };
        IntentFilter eventAddedFilter = new IntentFilter("risco.eventlog.bradcast");
        // Registered on the activity rather than the fragment, so onDetach unregisters it through
        // getActivity.
        getActivity().registerReceiver(eventLogHasChangedReceiver, eventAddedFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables tab callbacks that openCameraScreen switched off before navigating away.
        mShouldChangeTabs = true;

        // Display the tab that was selected before switching to other fragments.
        String advancedFragmentSelectedTab = SharedState.getInstance().getHistoryFragmentSelectedTabTitle();
        // Needs both the saved title from SharedState and this instance's remembered tab. On a
        // freshly created instance mTabSelected is null, so no tab is restored.
        if (advancedFragmentSelectedTab != null && mTabSelected != null) {
            actionBar.selectTab(mTabSelected);
            // Waits the same 100 ms as list population in onCreateView. The guard drops the update
            // if the activity is finishing or the fragment was removed in the meantime.
            mHandlerMain.postDelayed(() -> {
                if (getActivity() == null || getActivity().isFinishing() ||
                        getActivity().isDestroyed() || !isAdded()) {
                    return;
                }

                updateListAccordingToTab(advancedFragmentSelectedTab);
            }, 100);
        }

        // Rebinds rows so changes made while away, such as a cleared report marker, show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Set padding.
        Activity activity = getActivity();
        // Top padding of two action bar heights leaves room for the tab row; onPause sets it back
        // to one height.
        int actionBarSize = ConstantsRisco.getActionBarSize(activity);
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).setMenuPadding(0, 2 * actionBarSize, 0, 0);
        }

        // Locks the screen to portrait while this list is shown; onConfigurationChanged only
        // rebuilds tabs in portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove padding when leaving.
        Activity activity = getActivity();
        // Restores the single action bar height of padding that other screens expect.
        int actionBarSize = ConstantsRisco.getActionBarSize(activity);
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).setMenuPadding(0, actionBarSize, 0, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Set padding.
        int actionBarSize = getActionBarSize();
        // Same double-height padding as the menu, so the list starts below the tab row.
        view.setPadding(0, 2 * actionBarSize, 0, 0);

        // Must be set before setActionBar, because setActionBar and createTab both read
        // designController.
        designController = DesignController.getInstance(getActivity());

        setActionBar();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Inflate list view.
        if (logEvents != null) {
            WeakReference<Activity> activityWeakReference = new WeakReference<>(getActivity());
            // Population is deferred 100 ms. recyclerView is already assigned above, and the weak
            // reference lets the post be dropped if the activity is gone.
            mHandlerMain.postDelayed(() -> {
                FragmentActivity activity = (FragmentActivity) activityWeakReference.get();
                if (activity == null) {
                    return;
                }

                populateRecyclerListView(activity);
            }, 100);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Prevents the report dialog from surviving the fragment leaving the screen.
        dismissReportToMSDDialog();
    }

    @Override
    public void onDetach() {
        // Undoes onCreate's registration and returns the action bar to standard mode so the next
        // screen shows no tabs. This runs before super.onDetach, while getActivity still returns
        // the host.
        getActivity().unregisterReceiver(eventLogHasChangedReceiver);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only portrait is handled, which matches the orientation forced in onResume.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        // Removes all tabs and re-adds the same three tab objects in their original order, then
        // reselects the previous tab so the active filter is kept.
        if (mTabAllEvents != null && mTabTroubles != null && mTabAlarms != null) {
            if (actionBar.getTabCount() != 0) {
                ActionBar.Tab selectedTab = actionBar.getSelectedTab();
                actionBar.removeAllTabs();
                actionBar.addTab(mTabAllEvents);
                actionBar.addTab(mTabTroubles);
                actionBar.addTab(mTabAlarms);
                actionBar.selectTab(selectedTab);
            }
        }
    }

    @Override
    public void didGetVideoEvent(VideoEvent videoEvent) {
        // Dismisses the loading dialog shown by the tap handler, then opens the camera screen on
        // the UI thread.
        DialogManager.getInstance().dismissDialog();

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                openCameraScreen(videoEvent);
            });
        }
    }

    @Override
    public void didFailOperation(int operation, String errorCode, int errorCodeInt) {
        if (getActivity() == null) {
            return;
        }

        DialogManager.getInstance().dismissDialog();

        // A string error code takes precedence over the numeric one. With a null string and 0 as
        // the number, only the loading dialog is dismissed.
        if (errorCode != null) {
            DialogManager.getInstance().showErrorDialog(getActivity(), errorCode,
                    getString(R.string.connection_error));
        } else if (errorCodeInt != 0) {
            DialogManager.getInstance().showErrorDialog(getActivity(), errorCodeInt,
                    getString(R.string.connection_error));
        }
    }

    @Override
    public void onPositiveButtonPressed() {
        // Loading dialog stays up while the report request runs; the success path dismisses it on
        // the UI thread.
        DialogManager.getInstance().showLoadingDialog(getActivity(), null);

        final WeakReference<Activity> activityWeakReference = new WeakReference<>(getActivity());

        // The block posts its UI work with runOnUiThread, so the calls inside it do not touch
        // views directly.
        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI api = new ICAPI();
            // canReturnResponseToActivity is checked after each blocking step and again before
            // showing the result. Once it returns false, no further UI is produced.
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }

            if (!api.authenticate(activityWeakReference.get(), user.getUserName(), user.getPassword())) {
                return;
            }

            // Reports the tapped event by sending its MSD tag together with the current user's
            // token and ICAPI session and site ids.
            MSDHandle msdHandle = api.msdHandle(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), tcpLogRecord.getMsd().getMsdTag());
            if (!ICAPI.canReturnResponseToActivity()) {
                return;
            }

            Activity activity = activityWeakReference.get();
            // The response state goes to ICAPI.isError with the activity, which may be null. Work
            // stops right after if the activity is gone.
            ICAPI.isError(activity, msdHandle.getResponseState());

            if (activity == null) {
                return;
            }

            if (msdHandle.getResult() == Result.ASNoError) {
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                activity.runOnUiThread(() -> {
                    Activity act = activityWeakReference.get();
                    if (act == null) {
                        return;
                    }

                    DialogManager.getInstance().dismissDialog();
                    RiscoAlertDialog dialog = new RiscoAlertDialog(act, getString(R.string.alerts),
                            getString(R.string.event_reported, tcpLogRecord.getEventName()), getString(R.string.ok), false);

                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    dialog.show();
                    // Clearing the MSD marker routes later taps on this event to the no-MSD branch
                    // of the tap handler, and the rebind updates its row.
                    tcpLogRecord.setMsd(null);
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Sets up the action bar with tabs for the different event types.
     */
    private void setActionBar() {
        // Uses the framework action bar of the activity. Without one, no tabs are created and the
        // tab fields stay null.
        actionBar = getActivity().getActionBar();

        if (actionBar == null) {
            LogDebug.i(TAG, "null action bar");

            return;
        }

        // Tabs are added before switching to tab navigation, so the mode change has tabs to show.
        addTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Update action bar drawable to the design.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ComplexColor mColor = RGColorMap.getInstance().getColor("screenBackgroundColor");
            if (mColor != null) {
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(mColor.getHexColor()));
            }
            // A white icon colour counts as unset. In that case the strip uses the fixed colour
            // below instead of the screen background colour.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
                String actionBarColor = "#42505F";   // default color
                {
                    // Strips prefixes, and for an 8-digit value moves the last two hex digits to
                    // the front, turning RRGGBBAA into AARRGGBB.
                    String sHexColor = actionBarColor.replaceAll("0X", "").replaceAll("#", "");
                    if (sHexColor.length() == 8) {
                        sHexColor = sHexColor.substring(sHexColor.length() - 2, sHexColor.length()) +
                                sHexColor.substring(0, sHexColor.length() - 2);
                    }
                    actionBarColor = sHexColor;
                    try {
                        // Subtracting 0x1000000 forces an opaque alpha on a 6-digit value. For
                        // "42505F", 0x0042505F - 0x01000000 wraps to 0xFF42505F as an int.
                        int intColor = (int) Long.parseLong(actionBarColor, 16) - (int) Long.parseLong("1000000", 16);
                        actionBar.setStackedBackgroundDrawable(new ColorDrawable(intColor));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void populateRecyclerListView(FragmentActivity activity) {
        // Hands the provider its own list so later changes to logEvents do not reach it directly.
        ArrayList<ControlPanelEvent> recordArrayList = new ArrayList<>();
        recordArrayList.addAll(logEvents);
        dataProvider = HistoryDataProvider.getInstance(activity, recordArrayList);

        // Endless adapter with three row kinds: section headers, event rows and a trailing
        // load-more row.
        adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(
                dataProvider, R.layout.history_list_item_header, R.layout.history_list_item,
                factoryItem, factoryHeader, R.layout.list_item_load_more, factoryLoadMoreItem);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(activity));

        itemDecoration = new RecyclerSimpleHeadersDecoration<>(adapter);
        // Hides the sticky header when a section has a single item.
        itemDecoration.setNoHeaderIfOneItem(true);
        recyclerView.addItemDecoration(itemDecoration);

        // Restores the position saved before the camera screen opened; 0 on the first visit.
        recyclerView.scrollToPosition(lastPossition);

        // Attached once per view creation, since populateRecyclerListView runs only from
        // onCreateView's delayed post.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        HistoryFragment.this.onItemClickInStickyHeaderList(view, position);
                    }
                })
        );
    }

    private void onItemClickInStickyHeaderList(View view, int position) {
        // Rows without a view model, such as headers, do nothing.
        HistoryItemViewModel model = adapter.getItem(position);

        if (model == null) {
            return;
        }

        // The last row is the load-more row; for example, with 51 rows, tapping position 50
        // requests more. The isLoading check stops a second request while one is running.
        if (adapter.getItemCount() == position + 1) {
            // Load more events.
            if (!adapter.isLoading()) {
                changeLoadMoreState(true);
                loadMoreEvents();
            }
            return;
        }

        ControlPanelEvent item = model.getItem();
        if (item == null) {
            return;
        }

        // Tries three cases in order: an event with a video UID fetches its video event, an
        // unexpired event with an MSD marker asks to report it, and an event without a marker
        // shows an expiry error.
        if (item.getViUID() != null) {
            DialogManager.getInstance().showLoadingDialog(getActivity(), null);

            eventName = item.getEventName();
            tcpLogRecord = item;
            String videoifierUID = tcpLogRecord.getViUID();
            final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
            // Captures the video UID before the async call, so the request uses the value as it
            // was at the time of the tap.
            ICAPI.executeAsync(() -> {
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();

                ICAPI api = new ICAPI();

                if (!api.authenticate(activityRef.get(), user.getUserName(), user.getPassword())) {
                    return;
                }

                GetVideoEventByUID getVideoEventByUID = api.siteGetVideoEventByUID(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()),
                        user.getAuthorizationToken(user.getUserName()), user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), videoifierUID);

                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> {
                    DialogManager.getInstance().dismissDialog();
                    Activity act = activityRef.get();
                    if (act == null) {
                        return;
                    }

                    // Passes no activity, so isError only classifies the response. The dialog
                    // shown depends on the connectivity reported by MainScreen.
                    if (ICAPI.isError(null, getVideoEventByUID.getResponseState())) {
                        if (((MainScreen) act).isConnected()) {
                            DialogManager.getInstance().showErrorDialog(act,
                                    getVideoEventByUID.getResult(), getVideoEventByUID.getErrorText());
                        } else {
                            String error = act.getResources().getString(R.string.no_network_error);
                            String networkError = act.getResources().getString(R.string.no_network);
                            DialogManager.getInstance().showErrorDialog(act, error, networkError);
                        }
                        return;
                    }

                    // Set last displayed item position.
                    // Scroll back to that position when coming back to History screen.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        lastPossition = layoutManager.findFirstVisibleItemPosition();
                    } else {
                        lastPossition = position;
                    }

                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity == null) {
                        return;
                    }

                    // Ask for permission (only relevant for API > 22).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(fragmentActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(fragmentActivity);
                            final WeakReference<HistoryFragment> historyFragmentWeakReference = new WeakReference<>(HistoryFragment.this);

                            // Deferred action for the permission result. It checks again that the
                            // activity, the fragment and the permission all exist before opening
                            // the camera screen.
                            Runnable runnable = () -> {
                                Activity activity1 = activityWeakReference.get();
                                if (activity1 == null) {
                                    return;
                                }
                                HistoryFragment fragment1 = historyFragmentWeakReference.get();
                                if (fragment1 == null) {
                                    return;
                                }

                                // Open the camera screen only if the permission was granted.
                                if (ContextCompat.checkSelfPermission(activity1,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }

                                openCameraScreen(getVideoEventByUID.getVideoEvent());
                            };

                            // Stored under the same request code as the permission request, so the
                            // handler for the result can find and run it.
                            SharedState.getInstance().setMapRunnable(ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE, runnable);

                            ActivityCompat.requestPermissions(fragmentActivity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    ConstantsRisco.PERMISSION_WRITE_EXTERNAL_STORAGE);
                        } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            openCameraScreen(getVideoEventByUID.getVideoEvent());
                        }
                    } else {
                        openCameraScreen(getVideoEventByUID.getVideoEvent());
                    }
                });
            });
        } else if (RGUser.getInstance().getMSOnDemandSetting() != null &&
                item.getMsd() != null && !RGUser.getInstance().isMSDExpiered(item)) {
            tcpLogRecord = item;
            reportToMSDDialog = new RiscoAlertDialog(getActivity(),
                    getString(R.string.report_to_ms), getString(R.string.report_to_ms_alert_text,
                    item.getEventName()), getString(R.string.yes), true);
            reportToMSDDialog.setButtonListener(this);
            reportToMSDDialog.show();
        } else if (RGUser.getInstance().getMSOnDemandSetting() != null && item.getMsd() == null) {
            ImageView reportToMsView = view.findViewById(R.id.event_share_icon);
            if (reportToMsView.getVisibility() == View.VISIBLE) {
                DialogManager.getInstance().showErrorDialog(getActivity(),
                        getActivity().getString(R.string.ms_event_expired_error), getActivity().getString(R.string.report_to_ms));
                reportToMsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Never returns null: if RGSystem is missing or has no event list, it returns a new empty
     * list, so callers can iterate without checks.
     */
    final ArrayList<ControlPanelEvent> getEvents() {
        ArrayList<ControlPanelEvent> result = null;
        if (RGSystem.getInstance() != null) {
            result = RGSystem.getInstance().getArrayEvents();
        }

        if (result == null) {
            // Initialize if eventLog is null
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Creates a tab for the action bar.
     *
     * @param resId The string resource to be assigned to the tab.
     */
    private ActionBar.Tab createTab(int resId) {
        // Each tab uses a custom view whose title TextView is later read back to choose the
        // filter.
        LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.custom_tab, null);

        if (designController != null) {
            // Set tab background.
            designController.setTabBackground(layout);

            // Set the default tab background if no icon color has been set.
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.actionbar_tab_background);
                drawable.setColorFilter(ContextCompat.getColor(getContext(),
                        R.color.icons_color), PorterDuff.Mode.SRC_IN);
                // setBackground exists only from API 16; older versions use the deprecated setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    layout.setBackgroundDrawable(drawable);
                } else {
                    layout.setBackground(drawable);
                }
            }
        }

        TextView tabTitle = (TextView) layout.findViewById(R.id.titleCustomTab);
        tabTitle.setText(resId);

        ActionBar.Tab tab = actionBar.newTab();
        tab.setTabListener(new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Ignores selections made while the camera screen is opening, before the next
                // onResume.
                if (!mShouldChangeTabs) {
                    return;
                }

                // Before the delayed population has built the adapter there is no list to filter,
                // so the selection is neither remembered nor applied.
                if (adapter == null || getActivity() == null) {
                    return;
                }

                // Remembered so onResume can reselect this tab on return.
                mTabSelected = tab;
                String tabText = ((TextView) tab.getCustomView().findViewById(R.id.titleCustomTab)).getText().toString();

                // Keep track on the tab that was selected so we restore it when returning to this fragment.
                SharedState.getInstance().setHistoryFragmentSelectedTabTitle(tabText);

                // Scroll to the item at the top of list.
                recyclerView.scrollToPosition(0);

                updateListAccordingToTab(tabText);
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        });

        // The custom view is set before its layout params, because getCustomView returns the view
        // set here.
        tab.setCustomView(layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tab.getCustomView().setLayoutParams(params);

        return tab;
    }

    private void addTabs() {
        // Clears tabs left from a previous view creation so repeated onCreateView calls do not
        // duplicate them.
        if (actionBar.getTabCount() != 0) {
            actionBar.removeAllTabs();
        }

        // Order is All Events, Troubles, Alarms; onConfigurationChanged re-adds the same three
        // objects in this order.
        mTabAllEvents = createTab(R.string.all_events);
        actionBar.addTab(mTabAllEvents);
        mTabTroubles = createTab(R.string.troubles);
        mTabTroubles.setIcon(R.drawable.troubles_icon);
        actionBar.addTab(mTabTroubles);
        mTabAlarms = createTab(R.string.alarms);
        actionBar.addTab(mTabAlarms);
    }

    private int getActionBarSize() {
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // Action bar height in pixels from the theme, or 0 if the attribute is absent; the
        // TypedArray is recycled right after reading.
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return mActionBarSize;
    }

    final void updateListAccordingToTab(String tabText) {
        // A title matching none of the three strings leaves the data unchanged and only redisplays
        // the list.
        recyclerView.setVisibility(View.GONE); // hide the list

        if (tabText.equals(getString(R.string.all_events))) {
            ArrayList<ControlPanelEvent> recordArrayList = new ArrayList<>();
            recordArrayList.addAll(logEvents);
            updateData(recordArrayList);
        } else if (tabText.equals(getString(R.string.troubles))) {
            ArrayList<ControlPanelEvent> troubleEvents = new ArrayList<>();
            for (ControlPanelEvent record : logEvents) {
                // Priority 1 marks a trouble event.
                if (record.getPriority() == 1) {
                    troubleEvents.add(record);
                }
            }
            updateData(troubleEvents);
        } else if (tabText.equals(getString(R.string.alarms))) {

            final ArrayList<ControlPanelEvent> alarmEvents = new ArrayList<>();
            for (ControlPanelEvent record : logEvents) {
                // Priority 0 marks an alarm event.
                if (record.getPriority() == 0) {
                    {
                        alarmEvents.add(record);
                    }
                }
            }
            updateData(alarmEvents);
        }

        recyclerView.requestLayout();
        recyclerView.setVisibility(View.VISIBLE); // display the list
    }

    /**
     * Invalidates cached headers first so sections are rebuilt from the new data before the
     * adapter is refreshed.
     */
    public void updateData(ArrayList<ControlPanelEvent> sData) {
        try {
            itemDecoration.invalidateHeaders();
            dataProvider.createData(sData);
            adapter.update(dataProvider);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Retries only when the decoration, provider or adapter is still null, which happens
            // before the delayed population has run. The retry is posted once to the main handler
            // and logs on failure.
            if (itemDecoration == null || dataProvider == null || adapter == null) {
                if (mHandlerMain != null) {
                    mHandlerMain.post(() -> {
                        try {
                            itemDecoration.invalidateHeaders();
                            dataProvider.createData(sData);
                            adapter.update(dataProvider);
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            Log.e(TAG, "ER: 1");
                        }
                    });
                }
            }
        }
    }

    /**
     * Safe to call repeatedly; the reference is always cleared.
     */
    private void dismissReportToMSDDialog() {
        if (reportToMSDDialog != null && reportToMSDDialog.isShowing()) {
            reportToMSDDialog.dismiss();
        }
        reportToMSDDialog = null;
    }

    /**
     * Opens the camera screen only while the action bar title still equals the history menu item
     * title, so a late result is dropped if another screen is showing.
     */
    private void openCameraScreen(VideoEvent videoEvent) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        String history = this.getResources().getString(R.string.nav_drawer_items_4);
        String title = "";

        // Reads the title from the custom title view when one is set, and otherwise from the plain
        // action bar title.
        if (actionBar.getCustomView() == null) {
            title = actionBar.getTitle().toString();
        } else {
            title = ((TextView) actionBar.getCustomView().findViewById(R.id.title)).getText().toString();
        }

        if (title.equalsIgnoreCase(history)) {

            // Removes the tabs and mutes their callbacks before the camera fragment replaces this
            // one.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            mShouldChangeTabs = false;

            // Open camera fragment
            final Fragment cameraFragment = new CameraFragment(CameraFragment.CameraScreenType.EVENT_LOG_TYPE,
                    videoEvent, tcpLogRecord);

            // commitAllowingStateLoss avoids the IllegalStateException commit throws when this
            // runs from an async callback after the activity's state was saved. The back stack
            // entry lets Back return here.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, cameraFragment, CameraFragment.CameraScreenType.EVENT_LOG_TYPE.name())
                    .addToBackStack(null).commitAllowingStateLoss();

            // Shows the tapped event's name as the title and stores it in SharedState as a string,
            // with -1 meaning no resource id.
            activity.setTitle(eventName);
            SharedState.setActionBarTitleStringResourceId(-1);
            SharedState.setActionBarTitleString(eventName);
        }
    }

    private void loadMoreEvents() {
        // Paging offset is the size of the global event list; for example, with 100 events loaded,
        // the request asks for 100 more starting at index 100.
        int recordEventsCount = 0;
        if (RGSystem.getInstance() != null && RGSystem.getInstance().getArrayEvents() != null) {
            recordEventsCount = RGSystem.getInstance().getArrayEvents().size();
        }
        final int startIndex = recordEventsCount;

        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());

        ICAPI.execute(() -> {
            RGSystem system = RGSystem.getInstance();
            RGUser user = RGUser.getInstance();
            ICAPI api = new ICAPI();
            // The epoch start date puts no lower date bound on the request.
            Date fromDate = new Date(0);
            if (!ICAPI.canReturnResponseToActivity()) {
                changeLoadMoreState(false);
                return;
            }

            if (!api.authenticate(activityRef.get(), user.getUserName(), user.getPassword())) {
                changeLoadMoreState(false);
                return;
            }

            ControlPanelGetEventLog eventLog = api.controlPanelGetEventLog(system.getElasURL(),
                    user.getAuthorizationTokenType(user.getUserName()),
                    user.getAuthorizationToken(user.getUserName()),
                    user.getICAPISessionId(user.getUserName()), user.getICAPISiteId(user.getUserName()), ICAPI.formatDate(fromDate),
                    startIndex, 100, system.isPanelOnline());

            if (!ICAPI.canReturnResponseToActivity()) {
                changeLoadMoreState(false);
                return;
            }

            eventLog.getStatus();
            // Add new items to the global collection of events.
            system.addEventLogRecords(eventLog.getControlPanelEventsList(), eventLog.getTotalCount(), false);

            // Notify the adapter that we are done loading and it should stop showing the loading bottom item.
            changeLoadMoreState(false);
        });
    }

    /**
     * Switches the adapter's load-more indicator on the UI thread. Turning it on is skipped once
     * responses can no longer reach the activity, but turning it off is always posted while an
     * activity exists.
     */
    private void changeLoadMoreState(boolean isLoading) {
        Activity activity = getActivity();
        if (activity != null) {
            if (isLoading && !ICAPI.canReturnResponseToActivity()) {
                return;
            }

            activity.runOnUiThread(() -> adapter.setIsLoading(isLoading));
        }
    }

    @Override
    public void didFindCameraInfo(int arg0) {
    }

    @Override
    public void didFinishOperation() {
    }

    @Override
    public void didFinishSnapshot(int arg0, String arg1) {
    }

    @Override
    public void didFinishSnapshotImage(int arg0, Bitmap arg1) {
    }

    @Override
    public void didReceiveNewImages(ArrayList<Pair<Integer, String>> arg0) {
    }

    @Override
    public void didReceiveNewVideos(int arg0, Pair<Integer, String> arg1) {

    }

    @Override
    public void onNegativeButtonPressed() {

    }
}
