/*
 * Shows the IP cameras of one NVR as a paged grid with a live tab and a playback tab, and lets the
 * user reorder the cells in a customize mode. After the view is built, onResume logs in to the NVR
 * through RiscoDahuaP2PNvr. Once connected, displayLiveGallery or displayPlaybackGallery loads the
 * cameras with getGalleryItems, pads them to whole pages, and hands them to a ViewPager adapter
 * and a page indicator. customizeStart and customizeEnd switch the header between its normal and
 * customize layouts and pass the item list to and from GalleryCustomize, and ending a customize
 * session always redraws the selected tab. mSelectedTabIndex, mCurrentPageIndex and mItemsPerPage
 * are shared by all these paths and carry the state across rotations, while the static
 * connectToNvr offers the same NVR connection, with a PIN step, to callers outside this fragment.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.GalleryCameraViewHolder;
import com.fendavel.irisco.adapters.GalleryLiveAdapter;
import com.fendavel.irisco.adapters.GalleryPlaybackAdapter;
import com.fendavel.irisco.adapters.PageIndicatorAdapter;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.OnPINCodeEnterListener;
import com.fendavel.irisco.model.GalleryItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.GalleryCustomize;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.IpCamera;
import com.fendavel.irisco.wuws.model.NVR;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The host activity must be a MainScreen: the menu button, customizeStart and customizeEnd cast
 * getActivity() to it without checking the type.
 */
public class GalleryFragment extends Fragment {

    /**
     * Bound to the main looper, so runnables posted from static code or callbacks, such as the
     * delayed reconnect after a PIN and the no-HDD dialog, run on the UI thread.
     */
    protected static Handler mainThread = new Handler(Looper.getMainLooper()) ;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView to restore the tab
     * and to find the NVR again by id.
     */
    private static final String NVR_ID = "nvrid";
    private static final String SELECTED_TAB_INDEX = "selectedtabindex";

    /**
     * Values stored in mSelectedTabIndex. Every redraw branch treats any value other than
     * SELECTED_TAB_LIVE as playback.
     */
    public static final int SELECTED_TAB_LIVE = 0;
    public static final int SELECTED_TAB_PLAYBACK = 1;

    /**
     * Resolved once in onCreateView. setSelectedTab paints the active tab with mColorSelectedTab
     * and sets the other tab's background to null. The tab and settings click handlers rely on
     * this and read a non-null background as "this tab is active".
     */
    private int mColorTextSelectedTab;
    private int mColorTextUnSelectedTab;
    private int mColorSelectedTab;

    private ImageButton mImageButtonMenu;
    private ImageButton mImageButtonCustomize;
    private ImageButton mImageButtonCustomizeAccept;
    private ImageButton mImageButtonSettings;

    private TextView mTextViewLive;
    private TextView mTextViewPlayback;

    /**
     * The inflated root. displaySettings uses its id as the container for the settings fragment,
     * and the no-HDD dialog receives it as its view.
     */
    private ViewGroup mView;

    /**
     * Replaced on every gallery redraw. The page listeners move its selection, and customizeStart
     * hands it to GalleryCustomize.
     */
    private PageIndicatorAdapter mPageIndicatorAdapter;

    private ViewPager mViewPagerGallery;
    private RecyclerView mRecyclerViewPages;

    private LinearLayout mLinearLayoutTabs;
    private LinearLayout mLinearLayoutMessage;
    private LinearLayout mLinearLayoutMessageLive;

    private TextView mTextViewCustomizeDescription;
    private TextView mTextViewEmpty;

    private RelativeLayout mRelativeLayoutHeader;

    private TextView mTextViewTopLabel;

    private ArrayList<GalleryItem> mGalleryItems;
    /**
     * Stays false when the site is null. It decides whether the settings button gets any size and
     * whether the visibility helpers touch that button.
     */
    private boolean mIsGrandMaster;

    /**
     * Active tab, saved with the instance state and used by every redraw to choose between the
     * live and playback paths.
     */
    private int mSelectedTabIndex;

    private GalleryCustomize mGalleryCustomize;

    /**
     * Overlay image whose width and height are copied from one grid cell after layout, in the
     * posted runnables of both display methods.
     */
    private ImageView mImageViewHover;
    private int mImageViewHoverWidth;
    private int mImageViewHoverHeight;

    /**
     * Tracks whether the user is customizing, separately from GalleryCustomize.isCustomizeMode().
     * onConfigurationChanged ends and redraws the session, then reads this flag to start customize
     * mode again on the new layout.
     */
    private AtomicBoolean mIsCustomize = new AtomicBoolean(false);

    private RiscoDahuaP2PNvr mRiscoDahuaP2PNvr;
    private NVR mNvr;

    /**
     * Cells per page: 6 in portrait and 4 in landscape. It is the divisor in the padding loops and
     * the page counts, so it must be non-zero before a gallery is drawn.
     */
    private int mItemsPerPage;
    /**
     * Page shown after a redraw. Tab clicks reset it to 0, and the page listeners update it as the
     * user swipes.
     */
    private int mCurrentPageIndex = 0;
    /**
     * Kept so the next display call can remove it before adding a new one. Without that, every
     * redraw would stack another listener on the same pager.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    private static boolean sShouldLogout = true;

    public static final int TIME_CHANGE_PAGE = 1000;
    public static final int TIME_CHANGE_PAGE_TIMEOUT = 2000;
    /**
     * Static, so it outlives a single redraw. It is reset in onCreateView and set when the no-HDD
     * dialog is answered, so the dialog appears at most once per created view unless the
     * "nohdddialog" preference already suppresses it.
     */
    private static boolean isNoHddWasOnceShouwn = false;

    public GalleryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Lets the no-HDD dialog show again once for this new view.
        isNoHddWasOnceShouwn = false;
        View contentView = inflater.inflate(R.layout.fragment_gallery, container, false);
        mView = (ViewGroup) contentView;

        mRelativeLayoutHeader = contentView.findViewById(R.id.relativeLayoutHeaderGalleryFragment);
        mImageButtonMenu = contentView.findViewById(R.id.imageButtonMenuGalleryFragment);
        mImageButtonCustomize = contentView.findViewById(R.id.imageButtonCustomizeGalleryFragment);
        mImageButtonSettings = contentView.findViewById(R.id.imageButtonSettingsGalleryFragment);
        mImageButtonCustomizeAccept = contentView.findViewById(R.id.imageButtonCustomizeAcceptGalleryFragment);
        mTextViewTopLabel = contentView.findViewById(R.id.textViewLabelGalleryFragment);
        mLinearLayoutTabs = contentView.findViewById(R.id.linearLayoutButtonsGalleryFragment);
        mTextViewCustomizeDescription = contentView.findViewById(R.id.textViewCustomizeDescriptionGalleryFragment);
        mTextViewEmpty = contentView.findViewById(R.id.textViewEmptyGalleryFragment);
        mViewPagerGallery = contentView.findViewById(R.id.viewPagerGalleryFragment);
        mRecyclerViewPages = contentView.findViewById(R.id.recyclerViewPagesGalleryFragment);
        mImageViewHover = contentView.findViewById(R.id.imageViewHoverGalleryFragment);
        mTextViewLive = contentView.findViewById(R.id.textViewLiveGalleryFragment);
        mTextViewPlayback = contentView.findViewById(R.id.textViewPlaybackGalleryFragment);
        mLinearLayoutMessage = contentView.findViewById(R.id.linearLayoutMessageFragmentGallery);
        mLinearLayoutMessageLive = contentView.findViewById(R.id.linearLayoutMessageFragmentGalleryView);

        // Tab colors resolved against the activity theme. getActivity() must be non-null during
        // onCreateView.
        mColorSelectedTab = ResourcesCompat.getColor(getResources(), R.color.dark_42_52_63, getActivity().getTheme());
        mColorTextSelectedTab = ResourcesCompat.getColor(getResources(), R.color.white, getActivity().getTheme());
        mColorTextUnSelectedTab = ResourcesCompat.getColor(getResources(), R.color.white_128_opacity, getActivity().getTheme());

        // Only a non-default design controller restyles the screen. The default design keeps the
        // colors and drawables from the layout.
        DesignController designController = DesignController.getInstance(getActivity());
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(contentView);
            designController.setActionBarBackgroundGallery(mRelativeLayoutHeader);
            designController.setActionBarHamburgerIconColor(R.drawable.icon_rearange);
            designController.setActionBarHamburgerIconColor(R.drawable.ic_drawer);
            designController.setActionBarHamburgerIconColor(R.drawable.button_x);
            designController.setGeneralTextColor(mTextViewTopLabel);
            designController.setActionBarHamburgerIconColor(R.drawable.checked);
            // A "navigationBarTitleFontColor" entry in the color map, when present, overrides the
            // label color that setGeneralTextColor set just before.
            ComplexColor groundColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if(groundColor != null)
                mTextViewTopLabel.setTextColor(groundColor.getHexColor());
            designController.setScreenBackground(mTextViewCustomizeDescription);
        }

        // Without a site, mIsGrandMaster keeps its default of false and the settings button is
        // collapsed below.
        if(RGSystem.getInstance().getSite() != null){
            mIsGrandMaster = RGSystem.getInstance().getSite().isUserGrandMaster();
        }
        // The button is shrunk to 0x0 instead of being hidden. Later setVisibility(VISIBLE) calls
        // in the display methods and in customizeEnd therefore still leave it without size, so
        // only grand masters ever see it.
        if(!mIsGrandMaster){
            mImageButtonSettings.getLayoutParams().width = 0;
            mImageButtonSettings.getLayoutParams().height = 0;
            mImageButtonSettings.invalidate();
        }

        // The listeners hold only weak references, so a pending click cannot keep a destroyed
        // fragment or activity alive. Each handler returns early when its reference has been
        // cleared.
        WeakReference<GalleryFragment> weakReferenceThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(getActivity());

        // Opens or closes the drawer and releases any orientation lock. customizeStart and
        // customizeEnd later replace this listener with their own.
        mImageButtonMenu.setOnClickListener(v -> {

            FragmentActivity activity = weakReferenceActivity.get();
            if (activity == null) {
                return;
            }

            ((MainScreen)activity).toggleDrawer();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        });

        // The flag is set before customize mode starts so that a rotation during customizing
        // restores the mode. Portrait is forced for the whole session.
        mImageButtonCustomize.setOnClickListener(v -> {

            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            mIsCustomize.set(true);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            galleryFragment.customizeStart();
        });

        // Does nothing while playback is the active tab, which is when mTextViewPlayback has a
        // background. displaySettings then needs mNvr to be non-null.
        mImageButtonSettings.setOnClickListener(v -> {

            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            FragmentActivity activity = weakReferenceActivity.get();
            if (activity == null) {
                return;
            }

            if(galleryFragment.mTextViewPlayback.getBackground() != null)// playback is selected
                return;

            galleryFragment.displaySettings(activity);
        });

        mImageButtonCustomizeAccept.setOnClickListener(v -> {

            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            mIsCustomize.set(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            galleryFragment.customizeEnd(true);
        });

        // A click on the tab that is already active is ignored. Switching tabs always opens the
        // new tab on its first page.
        mTextViewLive.setOnClickListener(v -> {
            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            if(galleryFragment.mTextViewLive.getBackground() != null)
                return;

            mCurrentPageIndex = 0;
            galleryFragment.displayLiveGallery(weakReferenceThis, weakReferenceActivity);
        });

        // Same rule as the live tab: ignore a click on the active tab, otherwise start from page
        // 0.
        mTextViewPlayback.setOnClickListener(v -> {
            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            if(galleryFragment.mTextViewPlayback.getBackground() != null)
                return;

            mCurrentPageIndex = 0;
            galleryFragment.displayPlaybackGallery(weakReferenceThis, weakReferenceActivity);
        });

        // Portrait shows 6 cells per page and landscape 4. The value is set here, updated on
        // configuration changes, and passed to GalleryCustomize.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mItemsPerPage = 6;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mItemsPerPage = 4;
        }

        // Built with the page size known at creation, before any gallery is drawn.
        mGalleryCustomize = new GalleryCustomize(getActivity(), this, contentView, getChildFragmentManager(), mItemsPerPage);

        // The root must hold focus in touch mode, otherwise the key listener below never receives
        // the back key.
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.setOnKeyListener((v, keyCode, event) -> {

            // Only the key-up of back is consumed and forwarded to the activity's onBackPressed.
            // It is reported as handled even when the activity is gone. Every other key returns
            // false so it keeps its normal handling.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                FragmentActivity activity = weakReferenceActivity.get();
                if (activity == null) {
                    return true;
                }

                activity.onBackPressed();
                return true;
            }

            return false;
        });

        // On recreation the tab index is restored and the NVR is looked up by the saved id.
        // Bundle.getInt returns 0 when the key is absent, and when no id matches, mNvr keeps
        // whatever value it already had.
        if(savedInstanceState != null){
            mSelectedTabIndex = savedInstanceState.getInt(SELECTED_TAB_INDEX);

            int nvrId = savedInstanceState.getInt(NVR_ID);
            // Site details are assumed to be loaded when restoring. Null NVR entries are skipped.
            ArrayList<NVR> nvrs = RGSystem.getInstance().getSiteDetails().getNVRs();
            if(nvrs != null) {
                for (int i = 0, j = nvrs.size(); i < j; ++i) {
                    NVR nvr = nvrs.get(i);
                    if(nvr == null)
                        continue;

                    if(nvr.getId() == nvrId){
                        mNvr = nvr;
                        break;
                    }
                }
            }
        }

        if(mNvr != null) {
            mTextViewTopLabel.setText(mNvr.getName());
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Clears any orientation lock left by customize mode or by onPause.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Inside MainScreen the action bar is hidden and locked only while this fragment is the
        // visible one. Any other activity just hides its platform action bar.
        if(activity instanceof MainScreen) {
            if(((MainScreen) getActivity()).getVisibleFragment() instanceof GalleryFragment) {
                ((MainScreen) getActivity()).actionBarHide();
                ((MainScreen) getActivity()).actionBarLock(true);
            }
        } else {
            ActionBar actionBar = activity.getActionBar();
            if(actionBar != null) {
                actionBar.hide();
            }
        }

        // Login defaults to true. It is turned off when the site lists no NVRs, or when the first
        // listed NVR is not mNvr. For example, first NVR id 3 with mNvr id 5 gives no login. If
        // the site details themselves are null, the default stays and login depends only on mNvr.
        boolean login = true;
        if(RGSystem.getInstance().getSiteDetails() != null) {
            ArrayList<NVR> NVRs = RGSystem.getInstance().getSiteDetails().getNVRs();
            if (NVRs != null && !NVRs.isEmpty()) {

                if (NVRs.get(0) != null) {
                    int NVRID = NVRs.get(0).getId();
                    if (mNvr != null && mNvr.getId() != NVRID) {
                        login = false;
                    }
                }
            } else {
                login = false;
            }
        }

        if(login && mNvr != null) {
            loginNvr();
        }

        // Once the label is laid out, its layout height is pinned to the measured height. The
        // header therefore keeps its size when customizeStart and customizeEnd change the label
        // text.
        mTextViewTopLabel.post(new Runnable() {
            @Override
            public void run() {
                ((RelativeLayout.LayoutParams) mTextViewTopLabel.getLayoutParams()).height = mTextViewTopLabel.getHeight();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        if(activity instanceof MainScreen) {
            // Leaving the screen inside MainScreen locks portrait and releases the action-bar lock
            // taken in onResume.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((MainScreen) getActivity()).actionBarLock(false);
        }

        // The flag is cleared before ending, so a paused customize session is discarded unsaved
        // and is not restored later. customizeEnd returns at once when no session is active.
        mIsCustomize.set(false);
        customizeEnd(false);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(SELECTED_TAB_INDEX, mSelectedTabIndex);
        // The NVR id is the only thing used to find the NVR after recreation.
        if (mNvr != null)
            outState.putInt(NVR_ID, mNvr.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The page size is updated first because every redraw below divides by it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mItemsPerPage = 6;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mItemsPerPage = 4;
        }

        // During a customize session the session is ended without saving. customizeEnd itself
        // redraws the gallery with the new page size, so this branch only fixes the header and
        // tabs and returns early.
        if(mGalleryCustomize.isCustomizeMode()) {

            customizeEnd(false);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mRelativeLayoutHeader.setVisibility(View.GONE);
                mLinearLayoutTabs.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                mLinearLayoutTabs.setVisibility(View.VISIBLE);
            }

            return;
        }

        // Landscape hides the header and the tab row so the grid can use the whole screen.
        // Portrait shows them again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRelativeLayoutHeader.setVisibility(View.GONE);
            mLinearLayoutTabs.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRelativeLayoutHeader.setVisibility(View.VISIBLE);
            mLinearLayoutTabs.setVisibility(View.VISIBLE);
        }

        // Page numbers change with the page size, so a customize session that is about to be
        // restored starts from the first page.
        if (mIsCustomize.get()) {
            mCurrentPageIndex = 0;
        }

        // The no-HDD dialog is closed on rotation. displayPlaybackGallery may show it again on the
        // new layout.
        if (dialog != null)
            dialog.dismiss();

        WeakReference<GalleryFragment> weakReferenceThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(getActivity());

        if (mSelectedTabIndex == SELECTED_TAB_LIVE) {
            displayLiveGallery(weakReferenceThis, weakReferenceActivity);
        } else {
            displayPlaybackGallery(weakReferenceThis, weakReferenceActivity);
        }

        // Restarts customize mode on the freshly drawn pager when the user was customizing before
        // the rotation.
        if (mIsCustomize.get()) {

            GalleryFragment galleryFragment = weakReferenceThis.get();
            if (galleryFragment == null) {
                return;
            }

            mIsCustomize.set(true);
            galleryFragment.customizeStart();
        }
    }

    /**
     * Contract for the per-page fragments created by the gallery adapters. getPosition is the page
     * index that findLiveFragment and findPlaybackFragment match against, and getItem returns one
     * cell's layout.
     */
    public interface  GalleryContentFragment {

        void refreshItems();
        void refreshItem(int index);
        void customizeStart();
        void customizeEnd();
        void setItemsAll(ArrayList<GalleryItem> items, int index, int itemCount);
        GalleryCameraViewHolder getGalleryCameraViewHolder(int index);
        ArrayList<GalleryItem> getItems();
        RelativeLayout getItem(int index);
        int getPosition();
    }

    /**
     * Adds a cancel notice to the connection callback, because connectToNvr may stop at the PIN
     * dialog.
     */
    public interface RiscoNvrConnectionListener extends RiscoDahuaP2PNvr.Callback {
        void onPinCodeCancel();
    }

    /**
     * Connects nvr, then reports to callback on the UI thread. It either logs in at once or first
     * asks for the site PIN and then calls itself again.
     */
    public static void connectToNvr(FragmentActivity context, NVR nvr, RiscoNvrConnectionListener callback) {

        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(context);

        // Since && binds tighter than ||, the direct path is taken when the NVR already has an API
        // that is loading or not logged in, or when no PIN is required. Otherwise the PIN dialog
        // is shown.
        if(nvr.getAPI() != null && (nvr.getAPI().isLoading() || !nvr.getAPI().isLoggedIn())
                || !RGSystem.getInstance().shouldEnterPinCode()) {

            // An API that is already logged in is reused. A missing or logged-out API is replaced
            // by the shared RiscoDahuaP2PNvr instance, which is then bound to this NVR.
            RiscoDahuaP2PNvr nvrDahuaP2PNvrNoPoP = nvr.getAPI();
            if(nvrDahuaP2PNvrNoPoP == null || nvrDahuaP2PNvrNoPoP.isLoggedIn() == false) {
                nvrDahuaP2PNvrNoPoP = RiscoDahuaP2PNvr.getInstance();
            }
            nvrDahuaP2PNvrNoPoP.setNvr(nvr);
            nvr.setAPI(nvrDahuaP2PNvrNoPoP);

            RiscoDahuaP2PNvr finalNvrDahuaP2PNvrNoPoP = nvrDahuaP2PNvrNoPoP;
            // Results go to callback through runOnUiThread. When the activity has been collected,
            // the result is dropped without calling callback.
            nvrDahuaP2PNvrNoPoP.addCallback(new RiscoDahuaP2PNvr.Callback() {

                @Override
                public void onConnected(RiscoDahuaP2PNvr dahuaNvr) {

                    Activity activity = weakReferenceActivity.get();
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            nvr.setAPI(finalNvrDahuaP2PNvrNoPoP);

                            callback.onConnected(finalNvrDahuaP2PNvrNoPoP);
                        }
                    });
                }

                @Override
                public void onFailed() {

                    // The loading dialog is dismissed before the activity check, so a failure
                    // always closes the dialog shown after a correct PIN.
                    DialogManager.getInstance().dismissDialog();

                    Activity activity = weakReferenceActivity.get();
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed();
                        }
                    });
                }

            });

            nvrDahuaP2PNvrNoPoP.login();
        } else {
            // The PIN dialog is keyed by the current site's id as a string.
            DialogPinCode pinCodeDialog = DialogPinCode.newINSTANCE(String.valueOf(RGSystem.getInstance().getSite().getId()));
            pinCodeDialog.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
                @Override
                public void onCorrectPINCodeEntered() {

                    FragmentActivity activity = weakReferenceActivity.get();
                    if (activity == null) {
                        return;
                    }

                    // After a correct PIN, a loading dialog is shown and connectToNvr runs again
                    // 500 ms later on mainThread. That second call evaluates the branch condition
                    // anew.
                    activity.runOnUiThread(() -> {
                        DialogManager.getInstance().showLoadingDialog(context, context.getString(R.string.loading));
                        mainThread.postDelayed(() -> {
                            connectToNvr(context, nvr, callback);
                        }, 500);
                    });
                }

                @Override
                public void onPINCodeCancel() {

                    Activity activity = weakReferenceActivity.get();
                    if (activity == null) {
                        return;
                    }

                    // A cancelled PIN is forwarded as onPinCodeCancel, and no connection is
                    // attempted.
                    activity.runOnUiThread(() -> {
                        callback.onPinCodeCancel();
                    });
                }
            });

            pinCodeDialog.show(context.getSupportFragmentManager(), null);
        }
    }

    /**
     * Brings mNvr to a logged-in state and then draws the selected tab. Callers must ensure mNvr
     * is non-null, as onResume does.
     */
    private void loginNvr() {

        mRiscoDahuaP2PNvr = mNvr.getAPI();

        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(getActivity());
        WeakReference<GalleryFragment> weakReferenceThis = new WeakReference<>(this);

        // Fast path: with a logged-in API the gallery is drawn at once, without a loading dialog.
        if(mRiscoDahuaP2PNvr != null && mRiscoDahuaP2PNvr.isLoggedIn() == true) {

            displayEmptyView(this, false);

            if (mSelectedTabIndex == SELECTED_TAB_LIVE) {
                displayLiveGallery(weakReferenceThis, weakReferenceActivity);
            } else {
                displayPlaybackGallery(weakReferenceThis, weakReferenceActivity);
            }

            return;
        }

        // This dialog stays up until onConnected or onFailed dismisses it, or until a display
        // method dismisses it on one of its exit paths.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        // A missing or logged-out API is replaced by the shared instance before it is bound to
        // mNvr and registered for callbacks.
        if(mRiscoDahuaP2PNvr == null || mRiscoDahuaP2PNvr.isLoggedIn() != true)
            mRiscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();

        mRiscoDahuaP2PNvr.setNvr(mNvr);

        mRiscoDahuaP2PNvr.addCallback(new RiscoDahuaP2PNvr.Callback() {

            @Override
            public void onConnected(RiscoDahuaP2PNvr dahuaNvr) {

                FragmentActivity activity = weakReferenceActivity.get();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GalleryFragment galleryFragment = weakReferenceThis.get();
                        if (galleryFragment == null) {
                            return;
                        }

                        // The loading dialog is closed on the UI thread before the gallery is
                        // drawn for the tab that was active when login began.
                        DialogManager.getInstance().dismissDialog();

                        displayEmptyView(galleryFragment, false);

                        if (mSelectedTabIndex == SELECTED_TAB_LIVE) {
                            displayLiveGallery(weakReferenceThis, weakReferenceActivity);
                        } else {
                            displayPlaybackGallery(weakReferenceThis, weakReferenceActivity);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {

				// Dismissed at once on the calling thread, and again on the UI thread before the
				// error dialog is shown.
				DialogManager.getInstance().dismissDialog();

                FragmentActivity activity = weakReferenceActivity.get();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        FragmentActivity activity = weakReferenceActivity.get();
                        if (activity == null) {
                            return;
                        }

                        GalleryFragment galleryFragment = weakReferenceThis.get();
                        if (galleryFragment == null) {
                            return;
                        }

                        DialogManager.getInstance().dismissDialog();

						// The positive button runs loginNvr again, which repeats the whole flow,
						// loading dialog included. Any other button only closes the error dialog
						// and leaves the screen empty.
						DialogManager.getInstance()
								.showErrorDialogWithCancel(activity,
										activity.getString(R.string.connection_to_nvr_failed),
										activity.getString(R.string.error),
										activity.getString(R.string.try_again), null,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												if (which == DialogUI.BUTTON_POSITIVE) {

													GalleryFragment galleryFragment = weakReferenceThis.get();
													if (galleryFragment == null) {
														return;
													}

													galleryFragment.loginNvr();

												} else {

													FragmentActivity activity = weakReferenceActivity.get();
													if (activity == null) {
														return;
													}

													dialog.dismiss();
												}
											}
										});
                    }
                });
            }
        });

        mRiscoDahuaP2PNvr.login();
    }

    /**
     * Only the selected tab gets a background, and the other tab's background is set to null. Tab
     * clicks and the settings click depend on that null check. A custom design may then restyle
     * the selected tab.
     */
    private void setSelectedTab(int tabIndex){

        DesignController designController = DesignController.getInstance(getActivity());

        if (tabIndex == SELECTED_TAB_LIVE) {

            mTextViewLive.setBackgroundColor(mColorSelectedTab);
            mTextViewLive.setTextColor(mColorTextSelectedTab);

            mTextViewPlayback.setBackground(null);
            mTextViewPlayback.setTextColor(mColorTextUnSelectedTab);
            if(designController != null && !(designController instanceof DefaultDesignController)){
                designController.setTabViewBackgroundColor(mTextViewLive);
            }
        } else {

            mTextViewLive.setBackground(null);
            mTextViewLive.setTextColor(mColorTextUnSelectedTab);

            mTextViewPlayback.setBackgroundColor(mColorSelectedTab);
            mTextViewPlayback.setTextColor(mColorTextSelectedTab);
            if(designController != null && !(designController instanceof DefaultDesignController)){
                designController.setTabViewBackgroundColor(mTextViewPlayback);
            }
        }
    }

    /**
     * true hides the tabs and shows the empty text, and false does the reverse. The settings
     * button is touched only for grand masters, and the customize button stays visible in both
     * cases.
     */
    private void displayEmptyView(GalleryFragment galleryFragment, boolean shouldDisplay) {

        if(shouldDisplay){

            if(mIsGrandMaster){
                galleryFragment.mImageButtonSettings.setVisibility(View.INVISIBLE);
            }
            galleryFragment.mLinearLayoutTabs.setVisibility(View.GONE);
            galleryFragment.mTextViewEmpty.setVisibility(View.VISIBLE);
            galleryFragment.mImageButtonCustomize.setVisibility(View.VISIBLE);
            galleryFragment.mImageButtonCustomizeAccept.setVisibility(View.GONE);

        } else {
            if(mIsGrandMaster){
                galleryFragment.mImageButtonSettings.setVisibility(View.VISIBLE);
            }
            galleryFragment.mLinearLayoutTabs.setVisibility(View.VISIBLE);
            galleryFragment.mTextViewEmpty.setVisibility(View.GONE);
            galleryFragment.mImageButtonCustomize.setVisibility(View.VISIBLE);
            galleryFragment.mImageButtonCustomizeAccept.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the settings list for this NVR on top of the gallery, in the root view's container. The
     * back stack entry lets the back key remove it.
     */
    private void displaySettings(FragmentActivity activity) {

        FragmentManager manager = activity.getSupportFragmentManager();

        MenuListFragment fragment = new MenuListFragment(mNvr.getId());

        manager.beginTransaction()
                .add(mView.getId(), fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Draws the live tab: it loads and pads the items, builds the adapter and the page listener,
     * sizes the hover image, and builds the page indicator. Every early exit dismisses the shared
     * loading dialog, because this method is often the last step after a login that showed it.
     */
    private void displayLiveGallery(WeakReference<GalleryFragment> weakReferenceThis, WeakReference<FragmentActivity> weakReferenceActivity) {

        FragmentActivity activity = weakReferenceActivity.get();
        if (activity == null) {
            DialogManager.getInstance().dismissDialog();
            return;
        }

        GalleryFragment galleryFragment = weakReferenceThis.get();
        if (galleryFragment == null || !galleryFragment.isAdded()) {
            DialogManager.getInstance().dismissDialog();
            return;
        }

        // Resets the controls that the empty case below or the playback tab may have hidden.
        if(mIsGrandMaster)
            galleryFragment.mImageButtonSettings.setVisibility(View.VISIBLE);
        galleryFragment.mImageButtonCustomize.setVisibility(View.VISIBLE);
        galleryFragment.mLinearLayoutMessageLive.setVisibility(View.GONE);
        galleryFragment.mLinearLayoutMessage.setVisibility(View.GONE);
        galleryFragment.mRecyclerViewPages.setVisibility(View.VISIBLE);
        // Any customize session is ended without saving before the grid is rebuilt.
        if(mGalleryCustomize.isCustomizeMode())
            customizeEnd(false);

        mSelectedTabIndex = SELECTED_TAB_LIVE;
        galleryFragment.setSelectedTab(mSelectedTabIndex);

        // Without an NVR the list stays empty and the "no cameras" branch below is taken.
        mGalleryItems = new ArrayList<>();
        if(mNvr != null)
            mGalleryItems = getGalleryItems(activity, mNvr.getId());

        // No cameras: the live message is shown, the indicator and action buttons are hidden, and
        // the method returns with the pager unchanged.
        if(mGalleryItems.size() == 0){

            galleryFragment.mLinearLayoutMessageLive.setVisibility(View.VISIBLE);
            galleryFragment.mRecyclerViewPages.setVisibility(View.GONE);
            galleryFragment.mImageButtonCustomize.setVisibility(View.INVISIBLE);
            galleryFragment.mImageButtonSettings.setVisibility(View.INVISIBLE);
            galleryFragment.mLinearLayoutMessage.setVisibility(View.GONE);
            DialogManager.getInstance().dismissDialog();
            return;
        }


        // Pad with empty items so that the last page is full
        int pages = (int) Math.ceil((float) mGalleryItems.size() / (float) mItemsPerPage);
        // Example: 7 cameras with 6 per page gives pages = ceil(7/6) = 2, while 7/6 = 1. Items are
        // added until the size is 12, where 12/6 = 2, so five "Empty" items are appended. With
        // exactly 12 items nothing is added.
        while (pages != mGalleryItems.size() / mItemsPerPage) {

            GalleryItem galleryItem = new GalleryItem();
            galleryItem.label = "Empty";
            mGalleryItems.add(galleryItem);
        }

        GalleryLiveAdapter galleryLiveAdapter = new GalleryLiveAdapter(galleryFragment.getChildFragmentManager());
        galleryLiveAdapter.setItems(mGalleryItems);
        galleryLiveAdapter.setItemsPerPage(mItemsPerPage);

        galleryFragment.mViewPagerGallery.setAdapter(galleryLiveAdapter);
        // The limit is set to the page count minus one, so the pager keeps every page's fragment
        // alive, and findLiveFragment can then find any page by position. For example, 3 pages
        // give a limit of 2. ViewPager's minimum of 1 is used for a single page.
        int offscreenPageLimit = 1;
        if (galleryLiveAdapter.getCount() > 1) {
            offscreenPageLimit = galleryLiveAdapter.getCount() - 1;
        }

        galleryFragment.mViewPagerGallery.setOffscreenPageLimit(offscreenPageLimit);
        // Reopens the remembered page. Tab switches have already set it to 0.
        galleryFragment.mViewPagerGallery.setCurrentItem(mCurrentPageIndex);
        // The previous tab's listener is removed so that only one listener reacts to page changes.
        if (galleryFragment.mOnPageChangeListener != null)
            galleryFragment.mViewPagerGallery.removeOnPageChangeListener(galleryFragment.mOnPageChangeListener);
        galleryFragment.mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                GalleryFragment galleryFragment = weakReferenceThis.get();
                if (galleryFragment == null || !galleryFragment.isAdded()) {
                    return;
                }

                // Stores the new page and moves the indicator dot. notifyDataSetChanged redraws
                // the dots.
                galleryFragment.mCurrentPageIndex = position;
                galleryFragment.mPageIndicatorAdapter.selectPage(position);
                galleryFragment.mPageIndicatorAdapter.notifyDataSetChanged();

                // While customizing, customize mode is started on the fragment of the newly shown
                // page as well.
                if(galleryFragment.mGalleryCustomize.isCustomizeMode()){

                    GalleryContentFragment content = null;
                    if (galleryFragment.getSelectedTabIndex() == SELECTED_TAB_LIVE) {
                        content = findLiveFragment(galleryFragment.getChildFragmentManager(), mViewPagerGallery.getCurrentItem());
                    } else {
                        content = findPlaybackFragment(galleryFragment.getChildFragmentManager(), mViewPagerGallery.getCurrentItem());
                    }

                    if(content != null)
                        content.customizeStart();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        galleryFragment.mViewPagerGallery.addOnPageChangeListener(galleryFragment.mOnPageChangeListener);

        // Runs after the pager's layout pass. The nested post on the cell waits for that cell's
        // own layout, so its width and height are measured values when they are copied to the
        // hover image.
        galleryFragment.mViewPagerGallery.post(new Runnable() {

            @Override
            public void run() {

                GalleryFragment galleryFragment = weakReferenceThis.get();
                if (galleryFragment == null || !galleryFragment.isAdded()) {
                    DialogManager.getInstance().dismissDialog();
                    return;
                }

                GalleryContentFragment content = null;
                // The adapter is checked again because the user may have switched to playback
                // before this runnable ran. In that case no live fragment is looked up.
                GalleryLiveAdapter galleryLiveAdapter = ((galleryFragment.mViewPagerGallery.getAdapter() instanceof GalleryLiveAdapter) ? (GalleryLiveAdapter)galleryFragment.mViewPagerGallery.getAdapter() : null);
                if(galleryLiveAdapter != null) {
                    content = findLiveFragment(galleryFragment.getChildFragmentManager(), galleryFragment.mViewPagerGallery.getCurrentItem());
                }

                RelativeLayout relativeLayout = null;
                if (content != null) {
                    // The cell at index 1 of the current page serves as the size reference.
                    relativeLayout = content.getItem(1);
                }

                if (relativeLayout != null) {

                    relativeLayout.post(new Runnable() {

                        @Override
                        public void run() {

                            GalleryFragment galleryFragment = weakReferenceThis.get();
                            if (galleryFragment == null) {
                                DialogManager.getInstance().dismissDialog();
                                return;
                            }

                            // The measurement is skipped when the fragment is detached or ICAPI
                            // reports that it can no longer take results. The loading dialog is
                            // still closed.
                            if(!galleryFragment.isAdded() || !ICAPI.canReturnResponseToFragment(galleryFragment)) {
                                DialogManager.getInstance().dismissDialog();
                                return;
                            }

                            GalleryContentFragment content = findLiveFragment(galleryFragment.getChildFragmentManager(), galleryFragment.mViewPagerGallery.getCurrentItem());
                            if (content != null) {
                                RelativeLayout relativeLayout = content.getItem(1);
                                mImageViewHoverWidth = relativeLayout.getWidth();
                                mImageViewHoverHeight = relativeLayout.getHeight();
                                mImageViewHover.getLayoutParams().width = mImageViewHoverWidth;
                                mImageViewHover.getLayoutParams().height = mImageViewHoverHeight;
                            }

                            // Closing the loading dialog here means it stays up until the grid is
                            // laid out and measured.
                            DialogManager.getInstance().dismissDialog();
                        }
                    });

                } else {
                    DialogManager.getInstance().dismissDialog();
                }
            }
        });

        // After padding, the size is a multiple of the page size, so this equals size /
        // mItemsPerPage. For example, 12 items with 6 per page give 2 indicator dots.
        int pagesCount = (int) Math.ceil((float) mGalleryItems.size() / (float) mItemsPerPage);
        boolean[] pageIndicatorStates = new boolean[pagesCount];
        for (int i = 1, j = pageIndicatorStates.length; i < j; ++i) {
            pageIndicatorStates[i] = false;
        }

        int selectedPage = galleryFragment.mViewPagerGallery.getCurrentItem();
        galleryFragment.mPageIndicatorAdapter = new PageIndicatorAdapter(activity, pageIndicatorStates);
        galleryFragment.mPageIndicatorAdapter.selectPage(selectedPage);
        galleryFragment.mRecyclerViewPages.setAdapter(galleryFragment.mPageIndicatorAdapter);
    }

    /**
     * The single no-HDD dialog. It is created the first time it is needed, reused afterwards, and
     * dismissed in onConfigurationChanged.
     */
    AlertDialog dialog = null;
    private void displayPlaybackGallery(WeakReference<GalleryFragment> weakReferenceThis, WeakReference<FragmentActivity> weakReferenceActivity) {

        FragmentActivity activity = weakReferenceActivity.get();
        if (activity == null) {
            DialogManager.getInstance().dismissDialog();
            return;
        }

        GalleryFragment galleryFragment = weakReferenceThis.get();
        if (galleryFragment == null || !galleryFragment.isAdded()) {
            DialogManager.getInstance().dismissDialog();
            return;
        }

        // customizeEnd(false) returns at once when no customize session is active.
        galleryFragment.mSelectedTabIndex = SELECTED_TAB_PLAYBACK;
        galleryFragment.setSelectedTab(mSelectedTabIndex);
        customizeEnd(false);

        // This first load only decides the "no cameras" case. The list is built again further
        // down.
        mGalleryItems = new ArrayList<>();
        if(mNvr != null)
            mGalleryItems = getGalleryItems(activity, mNvr.getId());

        galleryFragment.mLinearLayoutMessageLive.setVisibility(View.GONE);

        // The disk count is read from the shared RiscoDahuaP2PNvr instance.
        RiscoDahuaP2PNvr riscoDahuaP2PNvr = RiscoDahuaP2PNvr.getInstance();

        if (mGalleryItems.size() == 0) {

            galleryFragment.mLinearLayoutMessageLive.setVisibility(View.VISIBLE);
            galleryFragment.mRecyclerViewPages.setVisibility(View.GONE);
            galleryFragment.mImageButtonCustomize.setVisibility(View.INVISIBLE);
            galleryFragment.mImageButtonSettings.setVisibility(View.INVISIBLE);
            galleryFragment.mLinearLayoutMessage.setVisibility(View.GONE);
            DialogManager.getInstance().dismissDialog();
            return;
        }

        // With no disks, the no-HDD dialog is shown unless this view already showed it or the
        // "nohdddialog" preference is true. The playback message then replaces the indicator and
        // the action buttons.
        if (riscoDahuaP2PNvr.getDisksCount() == 0) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

            if(!(isNoHddWasOnceShouwn || sp.getBoolean("nohdddialog", false))) {
                // Posted to mainThread so the dialog opens after the current layout work. It is
                // built only when the field is still null.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog == null){
                            dialog = DialogUI.dialogNoHdd(activity, mView, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Answering the dialog sets the static flag, so later redraws
                                    // of this view, such as rotations or tab switches, skip it.
                                    isNoHddWasOnceShouwn = true;
                                }
                            });
                        }
                        dialog.show();
                    }
                });
            }
            ImageView imageViewMessage = (ImageView) galleryFragment.mLinearLayoutMessage.findViewById(R.id.imageViewMessageFragmentGallery);
            TextView textViewMessage = (TextView) galleryFragment.mLinearLayoutMessage.findViewById(R.id.textViewMessageFragmentGallery);

            DesignController designController = DesignController.getInstance(activity);
            if(!(designController instanceof DefaultDesignController)) {
                designController.setIconColor(imageViewMessage.getDrawable());
                designController.setScreenBackground(galleryFragment.mLinearLayoutMessage);
            }
            textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(activity.getAssets()));

            galleryFragment.mLinearLayoutMessage.setVisibility(View.VISIBLE);
            galleryFragment.mRecyclerViewPages.setVisibility(View.GONE);
            galleryFragment.mImageButtonCustomize.setVisibility(View.INVISIBLE);
            galleryFragment.mImageButtonSettings.setVisibility(View.INVISIBLE);
        }

        // Cameras are loaded again only when disks exist. Otherwise the list stays empty: pages =
        // 0 and 0 / 6 = 0, so no padding is added, the adapter gets no items, and the indicator
        // array has length 0.
        mGalleryItems = new ArrayList<>();
        if(mNvr != null && riscoDahuaP2PNvr.getDisksCount() > 0)
            mGalleryItems = getGalleryItems(activity, mNvr.getId());

        // Pad with empty items so that the last page is full
        int pages = (int) Math.ceil((float) mGalleryItems.size() / (float) mItemsPerPage);
        // Same padding as the live tab. For example, 4 cameras in landscape with 4 per page need
        // none, while 5 get three "Empty" items.
        while (pages != mGalleryItems.size() / mItemsPerPage) {

            GalleryItem galleryItem = new GalleryItem();
            galleryItem.label = "Empty";
            mGalleryItems.add(galleryItem);
        }

        GalleryPlaybackAdapter galleryPlaybackAdapter = new GalleryPlaybackAdapter(galleryFragment.getChildFragmentManager());
        galleryPlaybackAdapter.setItems(mGalleryItems);
        galleryPlaybackAdapter.setItemsPerPage(mItemsPerPage);

        galleryFragment.mViewPagerGallery.setAdapter(galleryPlaybackAdapter);
        int offscreenPageLimit = 1;
        if (galleryPlaybackAdapter.getCount() > 1) {
            offscreenPageLimit = galleryPlaybackAdapter.getCount() - 1;
        }

        galleryFragment.mViewPagerGallery.setOffscreenPageLimit(offscreenPageLimit);
        galleryFragment.mViewPagerGallery.setCurrentItem(mCurrentPageIndex);
        if (galleryFragment.mOnPageChangeListener != null)
            galleryFragment.mViewPagerGallery.removeOnPageChangeListener(galleryFragment.mOnPageChangeListener);
        galleryFragment.mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // A zero pixel offset means the pager rests exactly on position. That moment is
                // used here instead of onPageSelected to store the page and move the indicator.
                if(positionOffsetPixels !=0)
                    return;

                GalleryFragment galleryFragment = weakReferenceThis.get();
                if (galleryFragment == null) {
                    // Fragment has been removed, not onscreen
                    return;
                }

                mCurrentPageIndex = position;
                galleryFragment.mPageIndicatorAdapter.selectPage(position);
                galleryFragment.mPageIndicatorAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        galleryFragment.mViewPagerGallery.addOnPageChangeListener(galleryFragment.mOnPageChangeListener);

        // Same two-step layout wait as the live tab, this time measuring cell 1 of the current
        // playback page.
        galleryFragment.mViewPagerGallery.post(new Runnable() {
            @Override
            public void run() {

                GalleryFragment galleryFragment = weakReferenceThis.get();
                if (galleryFragment == null || !galleryFragment.isAdded()) {
                    // Fragment has been removed, not onscreen
                    DialogManager.getInstance().dismissDialog();
                    return;
                }

                GalleryPlaybackFragment galleryPlaybackFragment = null;
                GalleryPlaybackAdapter galleryPlaybackAdapter = ((mViewPagerGallery.getAdapter() instanceof GalleryPlaybackAdapter) ? ((GalleryPlaybackAdapter) mViewPagerGallery.getAdapter()) : null);
                if (galleryPlaybackAdapter != null) {
                    galleryPlaybackFragment = findPlaybackFragment(galleryFragment.getChildFragmentManager(), mViewPagerGallery.getCurrentItem());
                }

                RelativeLayout relativeLayout = null;
                if (galleryPlaybackFragment != null) {
                    relativeLayout = galleryPlaybackFragment.getItem(1);
                }

                if (relativeLayout != null) {

                    relativeLayout.post(new Runnable() {

                        @Override
                        public void run() {

                            GalleryFragment galleryFragment = weakReferenceThis.get();
                            if (galleryFragment == null) {
                                return;
                            }

                            // The measurement is skipped when the fragment is detached or can no
                            // longer take results, and the loading dialog is closed.
                            if(!galleryFragment.isAdded() || !ICAPI.canReturnResponseToFragment(galleryFragment)) {
                                DialogManager.getInstance().dismissDialog();
                                return;
                            }

                            GalleryPlaybackFragment galleryPlaybackFragment = findPlaybackFragment(galleryFragment.getChildFragmentManager(), mViewPagerGallery.getCurrentItem());
                            if (galleryPlaybackFragment != null) {
                                RelativeLayout relativeLayout = galleryPlaybackFragment.getItem(1);
                                mImageViewHoverWidth = relativeLayout.getWidth();
                                mImageViewHoverHeight = relativeLayout.getHeight();
                                mImageViewHover.getLayoutParams().width = mImageViewHoverWidth;
                                mImageViewHover.getLayoutParams().height = mImageViewHoverHeight;
                            }

                            DialogManager.getInstance().dismissDialog();
                        }
                    });

                } else {
                    DialogManager.getInstance().dismissDialog();
                }
            }
        });

        // The page count is built the same way as on the live tab. It is 0 when the list is empty,
        // which gives an empty indicator.
        int pagesCount = (int) Math.ceil((float) mGalleryItems.size() / (float) mItemsPerPage);
        boolean[] pageIndicatorStates = new boolean[pagesCount];
        for (int i = 1, j = pageIndicatorStates.length; i < j; ++i) {
            pageIndicatorStates[i] = false;
        }

        int selectedPage = galleryFragment.mViewPagerGallery.getCurrentItem();
        try {
            galleryFragment.mPageIndicatorAdapter = new PageIndicatorAdapter(activity, pageIndicatorStates);
            galleryFragment.mPageIndicatorAdapter.selectPage(selectedPage);
            galleryFragment.mRecyclerViewPages.setAdapter(galleryFragment.mPageIndicatorAdapter);
        }catch (Exception e){}

    }

    /**
     * Reorders galleryItems by the camera-id order stored for this NVR, when one exists. Example:
     * stored [5, -1, 3] with cameras 3, 5 and 8 gives [camera 5, Empty, camera 3, camera 8]. Ids
     * with no matching camera are skipped.
     */
    private static ArrayList<GalleryItem> orderItems(Context context, int nvrId, ArrayList<GalleryItem> galleryItems){

        String result = DataStorageManager.getFromSharedPreferences(context, "nvrcameraorder" + nvrId);
        if(result != null) {

            ArrayList<GalleryItem> ordered = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(result);
                for(int i = 0, j = jsonArray.length(); i < j; ++i){

                    int cameraId = jsonArray.getInt(i);
                    // -1 marks an empty slot. A new "Empty" item is added and one empty item, if
                    // any, is removed from the input. Input built by getGalleryItems holds only
                    // cameras, so that removal finds nothing there.
                    if(cameraId != -1) {

                        for (int k = 0; k < galleryItems.size(); ++k) {

                            GalleryItem galleryItem = galleryItems.get(k);
                            // isEmpty is checked before getIpCamera. The first camera whose id
                            // matches moves from the input to the ordered list.
                            if (!galleryItem.isEmpty() && galleryItem.getIpCamera().getId() == cameraId){
                                ordered.add(galleryItem);
                                galleryItems.remove(k);
                                break;
                            }
                        }
                    } else {

                        GalleryItem empty = new GalleryItem();
                        empty.label = "Empty";
                        ordered.add(empty);
                        for (int k = 0; k < galleryItems.size(); ++k){
                            if(galleryItems.get(k).isEmpty()) {
                                galleryItems.remove(k);
                                break;
                            }
                        }
                    }
                }

                // Cameras not named in the stored order stay in their original order and go after
                // the ordered ones.
                ordered.addAll(galleryItems);
            } catch (JSONException e) {
                // Unparsable stored data makes the method return the input list instead of the
                // ordered one.
                if(LogDebug.isDebug())
                    e.printStackTrace();
                return galleryItems;
            }

            return ordered;
        }

        return galleryItems;
    }

    /**
     * Collects every camera assigned to nvrId, labelled with the camera name, then applies the
     * stored order. The camera list is expected to hold no null entries. A null list gives an
     * empty result.
     */
    public static ArrayList<GalleryItem> getGalleryItems(FragmentActivity context, int nvrId){

        ArrayList<GalleryItem> galleryItems = new ArrayList<>();

        ArrayList<IpCamera> ipCameras = RGSystem.getInstance().getArrayIpCameras();
        if(ipCameras != null){
            for(IpCamera ipCamera : ipCameras){

                if(ipCamera.getNvrId() == nvrId) {
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.setIpCamera(ipCamera);
                    galleryItem.label = ipCamera.getName();
                    galleryItems.add(galleryItem);
                }
            }
        }

        return orderItems(context, nvrId, galleryItems);
    }

    /**
     * Enters customize mode on the current grid. It does nothing without items or without an
     * activity.
     */
    public void customizeStart() {

        if(mGalleryItems == null || mGalleryItems.size() == 0)
            return;

        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen == null) {
            return;
        }

        // Pauses the cells of the current live page. On the playback tab no live fragment matches,
        // so nothing is paused.
        GalleryLiveFragment fragment = findLiveFragment(getChildFragmentManager(), mViewPagerGallery.getCurrentItem());
        if (fragment != null) {
            fragment.pauseItems();
        }

        // Blocks the drawer swipe so that dragging cells does not open the drawer.
        mainScreen.shouldLockDrawerSwipe(true);

        mImageButtonMenu.setImageDrawable(getResources().getDrawable(R.drawable.button_x));
        mImageButtonCustomize.setVisibility(View.GONE);
        if(mIsGrandMaster)
            mImageButtonSettings.setVisibility(View.GONE);
        mImageButtonCustomizeAccept.setVisibility(View.VISIBLE);
        mTextViewTopLabel.setText(getString(R.string.customize_gallery));
        // The label is re-anchored to the accept button, because the customize button it was
        // anchored to is now gone.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextViewTopLabel.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.addRule(RelativeLayout.START_OF, R.id.imageButtonCustomizeAcceptGalleryFragment);

        mLinearLayoutTabs.setVisibility(View.INVISIBLE);
        mTextViewCustomizeDescription.setVisibility(View.VISIBLE);

        DesignController designController = DesignController.getInstance(getActivity());
        if(designController != null && !(designController instanceof DefaultDesignController)){
            designController.setActionBarHamburgerIconColor(R.drawable.button_x);
        }

        WeakReference<GalleryFragment> weakReferenceThis = new WeakReference<>(this);

        // While customizing, the menu button becomes a cancel button: it ends the session without
        // saving and releases the orientation lock.
        mImageButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                GalleryFragment galleryFragment = weakReferenceThis.get();
                if (galleryFragment == null) {
                    return;
                }

                customizeEnd(false);
                mIsCustomize.set(false);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });

        // GalleryCustomize takes over the item list and the indicator for the drag-and-drop
        // session.
        mGalleryCustomize.customizeStart(mGalleryItems, mPageIndicatorAdapter);
    }

    /**
     * Leaves customize mode, restores the normal header, and redraws the selected tab. save is
     * passed on to GalleryCustomize.customizeEnd.
     */
    public void customizeEnd(boolean save) {

        // Without an active session the call is a no-op. onPause, tab redraws and rotations call
        // this unconditionally.
        if(!mGalleryCustomize.isCustomizeMode())
            return;

        MainScreen mainScreen = (MainScreen) getActivity();
        if (mainScreen == null) {
            return;
        }

        mainScreen.shouldLockDrawerSwipe(false);

        mImageButtonMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_drawer));
        mImageButtonCustomize.setVisibility(View.VISIBLE);
        if(mIsGrandMaster)
            mImageButtonSettings.setVisibility(View.VISIBLE);
        mImageButtonCustomizeAccept.setVisibility(View.GONE);
        if(mNvr != null)
            mTextViewTopLabel.setText(mNvr.getName());
        // The label is anchored to the customize button again, now that it is visible.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextViewTopLabel.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.addRule(RelativeLayout.START_OF, R.id.imageButtonCustomizeGalleryFragment);

        mTextViewCustomizeDescription.setVisibility(View.GONE);
        mLinearLayoutTabs.setVisibility(View.VISIBLE);

        WeakReference<GalleryFragment> weakReferenceThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(getActivity());

        // The menu button toggles the drawer again, replacing the cancel listener set by
        // customizeStart.
        mImageButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentActivity activity = weakReferenceActivity.get();
                if (activity == null) {
                    return;
                }

                ((MainScreen) activity).toggleDrawer();
            }
        });

        // The display methods below rebuild mGalleryItems with getGalleryItems, so the grid shown
        // afterwards follows the order stored under the NVR's preference key.
        mGalleryItems = mGalleryCustomize.customizeEnd(save);

        if(mSelectedTabIndex == SELECTED_TAB_LIVE){
            displayLiveGallery(weakReferenceThis, weakReferenceActivity);
        } else {
            displayPlaybackGallery(weakReferenceThis, weakReferenceActivity);
        }
    }

    /**
     * Returns the live page fragment whose getPosition equals position, or null when that page has
     * no fragment in the child manager yet.
     */
    public static GalleryLiveFragment findLiveFragment(FragmentManager fragmentManager, int position) {

        for (Fragment fragment : fragmentManager.getFragments()) {

            if (!(fragment instanceof GalleryLiveFragment)) {
                continue;
            }

            GalleryLiveFragment liveFragment = (GalleryLiveFragment) fragment;
            if (position == liveFragment.getPosition()) {
                return liveFragment;
            }
        }
        return null;
    }

    /**
     * Same lookup as findLiveFragment, for playback page fragments.
     */
    public static GalleryPlaybackFragment findPlaybackFragment(FragmentManager fragmentManager, int position) {

        for (Fragment fragment : fragmentManager.getFragments()) {

            if (!(fragment instanceof GalleryPlaybackFragment)) {
                continue;
            }

            GalleryPlaybackFragment playbackFragment = (GalleryPlaybackFragment) fragment;
            if (position == playbackFragment.getPosition()) {
                return playbackFragment;
            }
        }

        return null;
    }

    public int getSelectedTabIndex() {

        return mSelectedTabIndex;
    }

    /**
     * nvr must be non-null. The label is updated only once the view exists; before that,
     * onCreateView sets the label from mNvr.
     */
    public void setNvr(NVR nvr) {
        mNvr = nvr;
        if(mTextViewTopLabel != null)
            mTextViewTopLabel.setText(mNvr.getName());
    }

    public static void setShouldLogout(boolean shouldLogout){
        sShouldLogout = shouldLogout;
    }
}
