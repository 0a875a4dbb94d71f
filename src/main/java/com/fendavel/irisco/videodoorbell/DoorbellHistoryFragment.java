/*
 * Shows one doorbell's event history in a sticky-header list with three tabs (all events, calls,
 * motion), loading events page by page from a cloud service and opening a player or an event
 * detail screen when a row is tapped. Once the view is attached, the list is built, the doorbell
 * logs in and getEventList runs; that method requests a token, then one page of events, appends
 * the page to logEvents, sorts the list newest first and refreshes it through the tab that is
 * currently selected. Each tab fills logEventsSelected from logEvents, and row taps index into
 * that list. Callbacks reach the fragment and activity through weak references and check isAdded,
 * and they post view changes to handlerUI on the main looper.
 */
package com.fendavel.irisco.videodoorbell;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.PlayerFragment;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.videodoorbell.adapters.DoorEventDataProvider;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.videodoorbell.model.DoorEvent;
import com.fendavel.irisco.videodoorbell.model.DoorEventItemViewModel;
import com.fendavel.irisco.videodoorbell.model.DoorEventListItemViewHolder;
import com.fendavel.irisco.videodoorbell.model.DoorEventVideo;
import com.fendavel.irisco.videodoorbell.model.DoorLoadMoreItemViewHolder;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.HistoryListItemHeaderViewHolder;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.VideoEventManager;
import com.bribevel.doorbell.TcP2PHandle;
import com.bribevel.doorbell.cloud.TcDGGetToken;
import com.bribevel.doorbell.cloud.TcEACLoginPresener;
import com.bribevel.doorbell.cloud.TcInputDataSaver;
import com.bribevel.doorbell.cloud.TcStreamGetEventList;
import com.bribevel.doorbell.cloud.TcStreamGetEventVideoList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lannetor.base.IViewHolderFactory;
import lannetor.listeners.RecyclerItemClickListener;
import lannetor.stickyheaders.adapters.RecyclerViewEndlessStickyHeadersAdapter;
import lannetor.stickyheaders.helpers.LayoutManagerProvider;
import lannetor.stickyheaders.itemdecoration.RecyclerSimpleHeadersDecoration;

public class DoorbellHistoryFragment extends Fragment {

    /**
     * Receives the videos found for one event. getVideoEvent never passes null, and it passes an
     * empty list for local event types or when the response cannot be parsed. The receiver posts
     * its view work to handlerUI because the thread that calls it is not fixed.
     */
    private interface OnVideoEventListener {
        void onVideoEvent(ArrayList<DoorEventVideo> doorEventsVideo);
    }

    /**
     * Page size sent with every event-list request. selectedTab also multiplies it by eventPage to
     * decide whether any pages remain.
     */
    private final int EVENT_LIMIT = 100;
    private ImageButton buttonBack;
    private Button buttonAllEvents;
    private Button buttonCalls;
    private Button buttonMotion;

    /**
     * One drawable instance shared by the three tabs. updateList finds the selected tab by
     * comparing each tab's background to this exact object, so selectedTab must set this instance
     * and not a copy.
     */
    private Drawable tabLine;
    private View header;
    private RecyclerView recyclerView;
    private RecyclerViewEndlessStickyHeadersAdapter<
            DoorEventItemViewModel,
            HistoryHeaderViewModel,
            DoorEventListItemViewHolder,
            HistoryListItemHeaderViewHolder> adapter;
    private RecyclerSimpleHeadersDecoration<HistoryListItemHeaderViewHolder> itemDecoration;
    private DoorEventDataProvider dataProvider;
    private TextView textViewTitle;

    private DesignController designController;

    private RiscoDoorbell doorbell;
    /**
     * Every event fetched so far, across all pages. It only grows, it is changed only inside
     * main-thread posts, and it is re-sorted newest first after each page.
     */
    private ArrayList<DoorEvent> logEvents;
    /**
     * The filtered list currently on screen. Row positions in the adapter are used directly as
     * indices into this list.
     */
    private ArrayList<DoorEvent> logEventsSelected;
    /**
     * Total number of events reported by "event_cnt" in the latest page response. It stays 0 until
     * a response carries that field.
     */
    private int eventCount;
    /**
     * Count of page requests made so far. It is incremented before each request, so the first
     * request asks for page 1, and a request that fails still uses up its page number.
     */
    private int eventPage;
    /**
     * Query window in epoch seconds. Both values are fixed on the first fetch, which is detected
     * by eventEndTime == 0, and every later page reuses the same window.
     */
    private long eventStartTime;
    private long eventEndTime;
    /**
     * Token taken from the latest token response. getVideoEvent sends it as the C2C token, and it
     * is null until the first response arrives.
     */
    private String token;
    private Handler handlerUI;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_videodoorbellhistory, container, false);

        buttonBack = view.findViewById(R.id.buttonBack);
        textViewTitle = view.findViewById(R.id.title);
        buttonAllEvents = view.findViewById(R.id.buttonStart);
        buttonCalls = view.findViewById(R.id.buttonCenter);
        buttonMotion = view.findViewById(R.id.buttonEnd);
        recyclerView = view.findViewById(R.id.recyclerView);
        header = view.findViewById(R.id.headerLayout);
        // Handler on the main looper. Request callbacks post to it so they can touch views, the
        // adapter and dialogs.
        handlerUI = new Handler(Looper.getMainLooper());

        designController = DesignController.getInstance(getActivity());
        logEvents = new ArrayList<>();
        logEventsSelected = new ArrayList<>();
        eventPage = 0;
        eventCount = 0;
        eventStartTime = 0;
        eventEndTime = 0;
        token = null;

        // The tab listeners read tabLine only when clicked, so it can be assigned after they are
        // installed.
        initButtons();
        tabLine = getResources().getDrawable(R.drawable.tab_line, getActivity().getTheme());
        designController.setIconColor(tabLine);
        setHasOptionsMenu(true);
        // Go to previous screen on back press
        view.setOnKeyListener( (v, keyCode, event) -> {
            // The key-down event returns false. The back action runs once, on key-up.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                backPressed(getActivity());
                return true;
            }
            return false;
        });

        // View.post delays list setup and login until the view is attached. The weak references
        // let the fragment and activity be released if they go away first, in which case the block
        // does nothing.
        WeakReference<DoorbellHistoryFragment> weakThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        buttonBack.post(() -> {
            DoorbellHistoryFragment f = weakThis.get();

            if (f == null || !f.isAdded()) return;

            FragmentActivity activity = weakActivity.get();
            if (activity == null) return;

            f.initList();

            // This dialog is dismissed by getEventList's posted callbacks: a token response
            // without "message", a parsed page, or a page that fails to parse.
            DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
            if (doorbell != null) {
                // The event list is requested whatever errCode the login reports, so a failed
                // login still goes on to the token request.
                doorbell.login((errCode, errDescription) -> {
                    DoorbellHistoryFragment fragment = weakThis.get();
                    if (fragment == null || !fragment.isAdded()) return;

                    fragment.getEventList();
                });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() == null ) {
            return;
        }
        ( (MainScreen) getActivity()).actionBarLock(false);
        ( (MainScreen) getActivity()).actionBarHide();
        // The title is fitted after layout because initTitle needs the view's measured width.
        textViewTitle.post(this::initTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(getActivity() == null)
            return false;

        int id = item.getItemId();

        // The up/home menu item is handled the same way as the back key.
        if (id == android.R.id.home) {
            backPressed(getActivity());
            return true;
        }
        return false;
    }

    /**
     * Restores the action bar title colour and shows the action bar that onResume hid, then hands
     * control to the activity's back handling.
     */
    private void backPressed(FragmentActivity activity) {
        if (designController != null) {
            designController.setActionBarTitleTextColor(activity.getActionBar(), activity);
        }
        getActivity().getActionBar().show();
        activity.onBackPressed();
    }

    /**
     * Fits "<doorbell name> <event log>" into the title view by shortening the name. It measures
     * with a Paint set to the view's text size and compares the result to the view's width.
     */
    private void initTitle() {
        int width = textViewTitle.getWidth();
        // Before layout the width is 0. The method then reschedules itself every 100 ms until a
        // width appears or the fragment is no longer added.
        if (width == 0) {

            WeakReference<DoorbellHistoryFragment> weakThis = new WeakReference<>(this);
            handlerUI.postDelayed(() -> {
                DoorbellHistoryFragment f = weakThis.get();
                if (f == null || !f.isAdded()) return;

                f.initTitle();
            }, 100);

            return;
        }

        // Any exception thrown here, such as doorbell not being set yet, is printed and leaves the
        // title unchanged.
        try {
            final String ellipsis = getResources().getString(R.string.ellipsis);

            String title;
            String name = doorbell.getName();

            title = name + " " + getString(R.string.event_log);
            Paint textPaint = new Paint();
            textPaint.setTextSize(textViewTitle.getTextSize());

            float measuredTextWidth = textPaint.measureText(title);

            while (measuredTextWidth > width) {
                // Each pass drops four characters from the name, including any ellipsis added on
                // the previous pass, then appends a new ellipsis, until the full title fits the
                // view width or the name is too short to drop four more characters.
                if (name.length() <= 4) {
                    break;
                }
                // Example: the name "FrontDoorCamera" (15 characters) becomes "FrontDoorCa"
                // followed by the ellipsis on the first pass.
                name = name.substring(0, name.length() - 4) + ellipsis;
                title = name + " " + getString(R.string.event_log);

                measuredTextWidth = textPaint.measureText(title);
            }

            textViewTitle.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tab builds a fresh logEventsSelected from logEvents and passes it to selectedTab. The
     * back button and the tabs reach the fragment only through weak references.
     */
    private void initButtons() {
        WeakReference<DoorbellHistoryFragment> weakThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        buttonBack.setOnClickListener( v -> {
            DoorbellHistoryFragment f = weakThis.get();
            if (f == null) return;

            FragmentActivity a = weakActivity.get();
            if (a == null) return;

            f.backPressed(a);
        } );

        buttonAllEvents.setOnClickListener( v -> {
            DoorbellHistoryFragment f = weakThis.get();
            if (f == null) return;

            // The list is copied so that pages appended to logEvents later do not change what is
            // shown until the next refresh.
            f.logEventsSelected = new ArrayList<>(f.logEvents);
            f.selectedTab(f.buttonAllEvents, f.logEventsSelected);
        });

        buttonCalls.setOnClickListener( v -> {
            DoorbellHistoryFragment f = weakThis.get();
            if (f == null) return;

            f.logEventsSelected = new ArrayList<>();
            for (DoorEvent evtSrc : f.logEvents) {
                // Call event types
                switch (evtSrc.getEventType()) {
                    case DoorEvent.EVENT_TYPE_ANSWERED:
                    case DoorEvent.EVENT_TYPE_MISSED_CALL:
                    case DoorEvent.EVENT_TYPE_MISSED_CALL_NO_VIDEO:
                    case DoorEvent.EVENT_TYPE_ANSWERED_NO_VIDEO:
                        f.logEventsSelected.add(evtSrc);
                        break;

                    default: break;
                }
            }
            f.selectedTab(f.buttonCalls, f.logEventsSelected);
        });

        buttonMotion.setOnClickListener( v -> {
            DoorbellHistoryFragment f = weakThis.get();
            if (f == null) return;

            f.logEventsSelected = new ArrayList<>();
            for (DoorEvent evtSrc : f.logEvents) {
                // Motion event types
                switch (evtSrc.getEventType()) {
                    case DoorEvent.EVENT_TYPE_MOTION:
                    case DoorEvent.EVENT_TYPE_PIR:
                    case DoorEvent.EVENT_TYPE_MOTION_ALARM_NO_VIDEO:
                    case DoorEvent.EVENT_TYPE_PIR_ALARM_NO_VIDEO:
                        f.logEventsSelected.add(evtSrc);
                        break;

                    default: break;
                }
            }
            f.selectedTab(f.buttonMotion, f.logEventsSelected);
        });
    }

    /**
     * Creates the data provider, the endless sticky-header adapter with its header, row and
     * load-more view holder factories, and the header decoration. It runs before any page has been
     * fetched, so it starts from an empty copy of logEvents, and selectedTab later fills it.
     */
    private void initList() {
        final FragmentActivity activity = getActivity();
        ArrayList<DoorEvent> dataSource = new ArrayList<>();
        dataSource.addAll(logEvents);
        dataProvider = new DoorEventDataProvider(activity, dataSource);

        IViewHolderFactory<HistoryHeaderViewModel, HistoryListItemHeaderViewHolder> headerFactory = HistoryListItemHeaderViewHolder::new;
        IViewHolderFactory<DoorEventItemViewModel, DoorEventListItemViewHolder> viewHolderFactory = DoorEventListItemViewHolder::new;
        IViewHolderFactory<DoorEventItemViewModel, DoorLoadMoreItemViewHolder> loadMoreViewHolderFactory = DoorLoadMoreItemViewHolder::new;

        adapter = new RecyclerViewEndlessStickyHeadersAdapter<>(
                dataProvider,
                R.layout.history_list_item_header, R.layout.history_list_item, viewHolderFactory,
                headerFactory,
                R.layout.list_item_load_more,  loadMoreViewHolderFactory);


        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(LayoutManagerProvider.getLinearLayoutManager(activity));

        itemDecoration = new RecyclerSimpleHeadersDecoration<>(adapter);

        itemDecoration.setNoHeaderIfOneItem(true);
        recyclerView.addItemDecoration(itemDecoration);

        // item click
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        // Taps are passed on with a weakly held activity. onItemClickInStickyHeaderList returns at
        // once if that activity is gone.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onItemClickInStickyHeaderList(weakActivity.get(), view, position);
            }
        }));
    }

    /**
     * Underlines the chosen tab and rebuilds the adapter's data from the given list. Any view
     * other than the all-events or calls button selects the motion tab.
     */
    private void selectedTab(View select, ArrayList<DoorEvent> logEvents) {
        buttonAllEvents.setBackground(null);
        buttonCalls.setBackground(null);
        buttonMotion.setBackground(null);
        if (select == buttonAllEvents) {
            buttonAllEvents.setBackground(tabLine);
        } else if (select == buttonCalls) {
            buttonCalls.setBackground(tabLine);
        } else {
            buttonMotion.setBackground(tabLine);
        }

        if (itemDecoration != null) {
            itemDecoration.invalidateHeaders();
        }

        if (dataProvider != null) {
            dataProvider.createData(logEvents);
            adapter.update(dataProvider);
            adapter.notifyDataSetChanged();

            // The new load-more row is hidden once the pages fetched times EVENT_LIMIT reach
            // event_cnt. For example, 40 events after page 1 gives 100 >= 40, so it is hidden. 160
            // events after page 1 gives 100 < 160, so it stays.
            if (eventPage > 0 && eventPage * EVENT_LIMIT >= eventCount) {
                hideLoadMore();
            }
        }
    }

    /**
     * Re-applies the current tab by simulating a click on it, so the filter runs again on the
     * grown logEvents. On the first load no tab carries tabLine, so the all-events tab is chosen
     * and becomes underlined.
     */
    private void updateList() {
        if (buttonMotion.getBackground() == tabLine) {
            buttonMotion.callOnClick();
        } else if (buttonCalls.getBackground() == tabLine) {
            buttonCalls.callOnClick();
        } else {
            buttonAllEvents.callOnClick();
        }
    }

    /**
     * The last adapter position is the load-more row. Every other position is read directly from
     * logEventsSelected, so the adapter's item positions must line up with that list's indices.
     */
    private void onItemClickInStickyHeaderList(final FragmentActivity activity, View view, final int position) {
        if (activity == null) return;

        // The last row loads the next page, one request at a time.
        if (adapter.getItemCount() == position + 1) {
            if (!adapter.isLoading()) {
                adapter.setIsLoading(true);
                // getEventList fetches the next page. Its callbacks clear isLoading, which blocks
                // any further load-more request until the page has been handled.
                getEventList();
            }
            return;
        }

        // Dismissed in the posted block below, once the video lookup and any download have
        // finished.
        DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));

        DoorEvent event = logEventsSelected.get(position);

        WeakReference<DoorbellHistoryFragment> weakThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        // For snapshot and recorded-clip events, getVideoEvent calls this listener at once with an
        // empty list. Nothing is downloaded and the detail screen opens. For other events the
        // listener runs from the video-list callback, and the download below runs on that
        // callback's thread before anything is posted.
        getVideoEvent(event, doorEventsVideo -> {

            FragmentActivity a = weakActivity.get();
            if (a == null) return;

            final DoorbellHistoryFragment f = weakThis.get();
            if (f == null || !f.isAdded()) return;

            File video = null;
            if (doorEventsVideo != null && doorEventsVideo.size() > 0) {
                // Only the first video of the event is fetched, into the video files directory. A
                // file already at the derived name is reused without any network access.
                video = getVideoFromUrl(VideoEventManager.getVideoFilesDir(a) , doorEventsVideo.get(0).getVideoUrl());
            }

            File finalVideo = video;

            f.handlerUI.post(() -> {
                DoorbellHistoryFragment fr = weakThis.get();
                if (fr == null || !fr.isAdded()) return;

                FragmentActivity act = weakActivity.get();
                if (act == null) return;

                DialogManager.getInstance().dismissDialog();
                final FragmentManager fragmentManager = act.getSupportFragmentManager();

                // The player opens only when a video was listed and its file exists on disk.
                // Otherwise the detail fragment receives the list, which may be empty.
                if (doorEventsVideo != null && doorEventsVideo.size() != 0 && finalVideo != null && finalVideo.exists()) {
                    VideoClipRowItemData data = new VideoClipRowItemData();
                    // Event timestamps are in seconds, and the player data expects milliseconds.
                    data.setCreateTimestamp(event.getVideoInfoTimestamp() * 1000L);
                    data.setFileName(event.getCamAccount());
                    data.setFullPath(finalVideo.getAbsolutePath());
                    data.setSize(finalVideo.length());

                    PlayerFragment playerFragment = new PlayerFragment();
                    playerFragment.setVideoData(data);
                    playerFragment.setDoorEvent(event);
                    playerFragment.setDoorBell(fr.doorbell);
                    Bundle args = new Bundle();
                    // The same data is passed both through the setter and in the arguments bundle
                    // under "videoData".
                    args.putSerializable("videoData", data);
                    playerFragment.setArguments(args);

                    fragmentManager.beginTransaction().replace(R.id.frame_container, playerFragment).addToBackStack(null).commit();
                } else {
                    DoorbellEventFragment doorbellEventFragment = new DoorbellEventFragment();

                    doorbellEventFragment.setDoorbell(fr.doorbell);
                    doorbellEventFragment.setDoorEvent(event);
                    doorbellEventFragment.setDoorEventVideos(doorEventsVideo);

                    fragmentManager.beginTransaction().replace(R.id.frame_container, doorbellEventFragment).addToBackStack(null).commit();
                }
            });
        });
    }

    /**
     * Must be set before the view's posted setup runs. The login, the title, the event requests
     * and video lookups all read doorbell, and the token callback dereferences it.
     */
    public void setDoorbell(RiscoDoorbell doorbell) {
        this.doorbell = doorbell;
    }

    /**
     * Starts the SDK and writes the doorbell's account and password into the activity's shared
     * input, then starts the C2C login with it. It copies the same credentials into the
     * application's saved input and saves that input, then runs the EAC login with the push
     * registration id from RGUser. onLogin runs from the presenter's callback whatever result it
     * receives.
     */
    private void tecomLogin(FragmentActivity activity, final Runnable onLogin) {
        if (activity == null) return;

        DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
        DoorbellUtils.initializeSDK();

        TcInputDataSaver tcData = ((MainScreen) getActivity()).getTcData();
        String account = doorbell.getAccount();
        String password = doorbell.getPassword();

        tcData.setUserAccount(account);
        tcData.setUserPassword(password);
        TcP2PHandle.getInstance().startCtoCLogin(tcData);

        account = doorbell.getAccount();
        password = doorbell.getPassword();
        TcInputDataSaver savedData = ((RiscoApplication) getActivity().getApplication()).getInputData();
        if (savedData != null) {
            savedData.setUserAccount(account);
            savedData.setUserPassword(password);
            ((RiscoApplication) getActivity().getApplication()).saveObject(savedData);
        }

        TcInputDataSaver data = new TcInputDataSaver();
        data.setUserAccount(account);
        data.setUserPassword(password);
        data.setmFCMToken(RGUser.getInstance().getRegistrationIdForSending());

        TcEACLoginPresener loginPresenter = new TcEACLoginPresener();
        loginPresenter.setObserver( result -> {
            if (onLogin != null) {
                onLogin.run();
            }
        });
        loginPresenter.doExcute(data);
    }

    /**
     * Runs two chained requests: a token request for the user's account, used also as the group
     * id, and then, in its callback, one page of events. The next page is requested only when this
     * method is called again from the load-more row.
     */
    private void getEventList() {
        final WeakReference<DoorbellHistoryFragment> weakThis = new WeakReference<>(this);
        final DoorbellHistoryFragment f = DoorbellHistoryFragment.this;

        TcInputDataSaver input = ((MainScreen) getActivity()).getTcData();
        TcInputDataSaver tmpInput = new TcInputDataSaver();
        tmpInput.setUserAccount(input.getUserAccount());
        tmpInput.setGroupId(input.getUserAccount());

        TcDGGetToken getUserToken = new TcDGGetToken(jsonObject -> {
            // A token response without "message" ends the fetch and clears the loading state, and
            // no event list is requested.
            if (jsonObject.isNull("message")) {
                // A token response without "message" still clears the loading state, so the
                // load-more row can be tapped again to retry.
                f.handlerUI.post(() -> {
                    DoorbellHistoryFragment f0 = weakThis.get();
                    if (f0 == null || !f0.isAdded()) return;

                    f0.adapter.setIsLoading(false);
                    DialogManager.getInstance().dismissDialog();
                });
                return;
            }

            DoorbellHistoryFragment f1 = weakThis.get();
            if (f1 == null || !f1.isAdded()) return;

            try {
                // The token fills the C2C, EAC and SP token fields alike, and "timestamp" is used
                // as the expiry for all three.
                String token = jsonObject.getString("message");
                long timestamp = Long.parseLong(jsonObject.getString("timestamp"));

                f1.token = token;
                f1.doorbell.setToken(token);

                MainScreen activity1 = (MainScreen)f.getActivity();
                TcInputDataSaver currentInput = activity1.getTcData();

                TcInputDataSaver tmpInput2 = new TcInputDataSaver();
                tmpInput2.setC2CToken(token);
                tmpInput2.setC2cTokenExpire(timestamp);
                tmpInput2.setEacToken(token);
                tmpInput2.setEacTimestamp(timestamp);
                tmpInput2.setSpToken(token);
                tmpInput2.setSpTokenExpire(timestamp);
                tmpInput2.setUserAccount(currentInput.getUserAccount());
                tmpInput2.setGroupId(currentInput.getUserAccount());
                tmpInput2.setCamAccount(f1.doorbell.getVdbUid());

                ArrayList<DoorEvent> bufferEvents = new ArrayList<>();

                // Example: at 14:30:20 local time the seconds from start of day are 52200. The
                // start is then end - (52200 + 172800), which is 00:00:20 two days earlier, so the
                // window covers today and the two days before it. The seconds within the current
                // minute are not subtracted.
                if (f1.eventEndTime == 0) {
                    Date now = new Date();
                    f1.eventEndTime = now.getTime() / 1000;
                    f1.eventStartTime = f1.eventEndTime - (f.getSecondsFromStartOfDay(now) + 172800); // (24 * 60 * 60 * 2)
                }

                tmpInput2.setStartTime(f1.eventStartTime);
                tmpInput2.setEndTime(f1.eventEndTime);
                f1.eventPage++;
                tmpInput2.setLimit(EVENT_LIMIT);
                tmpInput2.setPage(f1.eventPage);

                TcStreamGetEventList getEventList = new TcStreamGetEventList(jsonObject1 -> {
                    DoorbellHistoryFragment f2 = weakThis.get();
                    if (f2 == null || !f2.isAdded()) return;

                    try {
                        // "event_cnt" is the total across all pages. selectedTab compares it with
                        // eventPage * EVENT_LIMIT.
                        if (!jsonObject1.isNull("event_cnt")) {
                            f2.eventCount = jsonObject1.getInt("event_cnt");
                        }
                        if (!jsonObject1.isNull("page_count")) {
                            jsonObject1.getInt("page_count");
                        }
                        // A response without "list" adds no events but still refreshes the list
                        // and clears the loading state.
                        if (!jsonObject1.isNull("list")) {
                            JSONArray jsonArray = jsonObject1.getJSONArray("list");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject json = jsonArray.getJSONObject(index);

                                DoorEvent item = new DoorEvent();
                                item.from(json);

                                bufferEvents.add(item);
                            }
                        }
                        // Events are parsed into bufferEvents on the callback's thread. They are
                        // only added to logEvents inside this main-thread post, so all changes to
                        // logEvents stay on one thread.
                        f2.handlerUI.post(() -> {
                            DoorbellHistoryFragment f3 = weakThis.get();
                            if (f3 == null || !f3.isAdded()) return;

                            f3.logEvents.addAll(bufferEvents);
                            if (!f3.logEvents.isEmpty()) {
                                // The header is shown once any event exists. Nothing here hides it
                                // again.
                                header.setVisibility(View.VISIBLE);
                            }

                            // The whole list is re-sorted after each page, with the newest first.
                            // Example: times 300, 100, 200 become 300, 200, 100.
                            Collections.sort(f3.logEvents, (a1, b1) -> Long.compare(b1.getEventTime(), a1.getEventTime()));

                            // updateList rebuilds the list, and with it the load-more row.
                            f3.updateList();
                            f3.adapter.setIsLoading(false);
                            DialogManager.getInstance().dismissDialog();
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        f2.handlerUI.post(() -> {
                            DoorbellHistoryFragment f3 = weakThis.get();
                            if (f3 == null || !f3.isAdded()) return;

                            f3.adapter.setIsLoading(false);
                            DialogManager.getInstance().dismissDialog();
                        });
                    }
                });
                getEventList.doExcute(tmpInput2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        getUserToken.doExcute(tmpInput);
    }

    /**
     * Any event type other than the two local ones triggers a request for that event's videos,
     * keyed by account, doorbell uid, token, session id and event time. The listener gets the
     * parsed entries, or an empty list when "list" is missing or parsing fails.
     */
    private void getVideoEvent(final DoorEvent doorEvent, final OnVideoEventListener onVideoEventListener) {
        // Types 0 and 1 are local snapshots and clips, without cloud videos
        if (doorEvent.getEventType() == DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN || doorEvent.getEventType() == DoorEvent.EVENT_TYPE_VIDEO_RECORDED) {
            if (onVideoEventListener != null) {
                onVideoEventListener.onVideoEvent(new ArrayList<>());
            }
        } else {
            TcInputDataSaver tmpInput = new TcInputDataSaver();
            tmpInput.setUserAccount(doorbell.getAccount());
            tmpInput.setCamAccount(doorbell.getVdbUid());
            tmpInput.setC2CToken(token);
            tmpInput.setSessionId(doorEvent.getSessionId());
            tmpInput.setEventTime(doorEvent.getEventTime());

            TcStreamGetEventVideoList getEventVideoList = new TcStreamGetEventVideoList(jsonObject1 -> {
                try {
                    ArrayList<DoorEventVideo> buffer = new ArrayList<>();
                    if (!jsonObject1.isNull("list")) {
                        JSONArray jsonArray = jsonObject1.getJSONArray("list");
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject json = jsonArray.getJSONObject(index);
                            DoorEventVideo item = new DoorEventVideo();
                            item.from(json);

                            buffer.add(item);
                        }
                    }

                    if (onVideoEventListener != null) {
                        onVideoEventListener.onVideoEvent(buffer);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (onVideoEventListener != null) {
                        onVideoEventListener.onVideoEvent(new ArrayList<>());
                    }
                }
            });
            getEventVideoList.doExcute(tmpInput);
        }
    }

    /**
     * Builds events from the doorbell's snapshot directory. Files ending in "mp4" become recorded
     * clips and all other files become snapshots, and only files modified since the start of the
     * previous day are kept.
     */
    private ArrayList<DoorEvent> getLocalEvents() {
        ArrayList<DoorEvent> items = new ArrayList<>();

        File outputDirectory = VideoEventManager.getDoorbellSnapshotsDir(getString(R.string.name_of_app), doorbell.getVdbUid());
        if (outputDirectory != null && outputDirectory.exists()) {
            ArrayList<File> inside = VideoEventManager.listRecursive(outputDirectory);

            Date now = new Date();
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(now.getTime());
            // The time zone offset is subtracted from now, and the same offset is added to each
            // event time below. Example with an offset of 3600000 ms: a file modified at
            // 1000000000 ms gets event time 1003600 s and video info timestamp 1000000 s.
            long currentTime = (now.getTime() - offset) / 1000;
            long todayStart = currentTime - (getSecondsFromStartOfDay(now) + 86400); // (24 * 60 * 60)

            for (File file : inside) {
                DoorEvent event = new DoorEvent();
                if (file.getName().endsWith("mp4")) {
                    // video clip
                    event.setEventType(DoorEvent.EVENT_TYPE_VIDEO_RECORDED);
                } else {
                    // snapshot
                    event.setEventType(DoorEvent.EVENT_TYPE_SNAPSHOT_TAKEN);
                }
                event.setEventTime((file.lastModified() + offset) / 1000);
                event.setCamAccount(doorbell.getVdbUid());
                event.setCamName(doorbell.getName());
                event.setTriggerAccount(doorbell.getAccount());
                event.setCamDomain(doorbell.getDomain());
                event.setVideoInfoTimestamp(file.lastModified() / 1000);

                ArrayList<String> urls = new ArrayList<>();
                urls.add(file.getAbsolutePath());

                event.setThumbUrls(urls);

                // The threshold is currentTime minus the seconds since local midnight minus one
                // day. A file older than that is skipped.
                if (file.lastModified() / 1000 >= todayStart) {
                    items.add(event);
                }
            }
        }

        return items;
    }

    /**
     * Downloads a URL into destFilePath and returns the file, or null when the URL is null, the
     * server answers with anything but 200, free space is smaller than the content length, or an
     * IOException occurs. The call blocks on network I/O, and Android rejects network access on
     * the main thread.
     */
    public static File getVideoFromUrl(File destFilePath, String urlAsString) {
        InputStream input = null;
        BufferedOutputStream output = null;
        HttpURLConnection connection = null;
        if (urlAsString == null) {
            return null;
        }

        String pathName = null;
        try {
            URL url = new URL(urlAsString);
            // The cache name is the URL path with every "/" removed. Example: path
            // "/clips/a1/v.mp4" gives "clipsa1v.mp4". The same URL path therefore maps to the same
            // file.
            pathName = url.getPath();
            pathName = pathName.replaceAll("/", "");
        } catch (MalformedURLException e) {
            if (LogDebug.isDebug())
                e.printStackTrace();
        }

        if (pathName == null) {
            // Used only when the URL cannot be parsed. The name is taken from the last "/" up to
            // any "?". Example: "a/b/clip.mp4?k=1" gives "clip.mp4".
            int lastSlash = urlAsString.lastIndexOf("/") + 1;

            int lastQuestionMark = urlAsString.lastIndexOf("?");
            pathName = urlAsString.substring(lastSlash,
                    (lastQuestionMark < 0) ? urlAsString.length()
                            : lastQuestionMark);

            String type = "";
            int endPos = pathName.lastIndexOf(".");
            if (endPos != -1) {
                type = pathName.substring(endPos);
                pathName = pathName.substring(0, endPos);
            }
            pathName += type;
        }

        if (!destFilePath.exists()) {
            destFilePath.mkdirs();
        }

        // check if file exists already
        File filePathName = new File(destFilePath, pathName);
        // A file at that name is returned without any network access. Partial downloads are
        // deleted in the IOException handler below, so a file found here is one that was written
        // earlier.
        if (filePathName.exists()) {
            return filePathName;
        }

        try {
            connection = (HttpURLConnection) new URL(urlAsString).openConnection();
            // Only the connect timeout is set, at 60 seconds. Reads use the connection's default
            // timeout.
            connection.setConnectTimeout(60 * 1000);
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Read the error body
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder str = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        str.append(line);
                    }
                    in.close();
                }
                connection.disconnect();

                return null;
            }
            input = new BufferedInputStream(connection.getInputStream(), 8192);

            // getContentLength returns -1 when the length is unknown, and the free-space check
            // then passes.
            long contentLength = connection.getContentLength();

            if (destFilePath.getFreeSpace() < contentLength) {
                //we don't have enough place
                try {
                    input.close();
                } catch (IOException ignored) {
                }
                connection.disconnect();
                return null;

            }
            byte data[] = new byte[8192];
            int count;
            // The download is written straight to the final name. If it fails with an IOException,
            // the file is deleted before null is returned.
            output = new BufferedOutputStream(new FileOutputStream(filePathName), 8192);
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();

        } catch (IOException e) {
            if (LogDebug.isDebug())
                e.printStackTrace();
            filePathName.delete();
            return null;

        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return filePathName;
    }

    /**
     * Returns the seconds since local midnight at minute resolution, using the default time zone.
     * Example: 14:30:45 is 870 minutes, which gives 52200.
     */
    private int getSecondsFromStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE) + (hour * 60);

        return (60 * min);
    }

    /**
     * Turns off the load-more flag of the last adapter item, but only when that item is marked as
     * last. Only that one row is redrawn.
     */
    private void hideLoadMore() {
        DoorEventItemViewModel last = adapter.getItem(adapter.getItemCount() - 1);
        if (last != null && last.isLast()) {
            last.setIslastEnabled(false);
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }
}
