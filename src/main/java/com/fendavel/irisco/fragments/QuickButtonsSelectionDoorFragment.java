/*
 * Builds a checkable, collapsible list of quick-button actions for one camera id and saves the
 * chosen set to the server. The actions cover whole-system and per-partition security commands,
 * utility outputs, and home-automation devices and presets. getQuickButtonsAll builds the list
 * tree from RGSystem and HAManager data, and it seeds mMapQuickButtonItems from the buttons
 * already stored in RGUser for mCameraId. Row clicks then add or remove QuickButtonItem objects in
 * that map, keyed by hashCode. Save puts the map's contents under the camera id in the RGUser map
 * and sends that whole map through ICAPI; on success the screen is popped, and otherwise the old
 * list is put back and an error dialog appears. Search text is filtered on a single-thread
 * executor, which prunes copied sections and posts the results through the main-thread handler.
 * Quick-button refreshing is switched off in onCreateView and onResume and switched back on in
 * onPause.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsSelectionListAdapter;
import com.fendavel.irisco.adapters.StickyHeadersQuickButtonsSelectionList;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.utils.QuickButtonUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.irisco.wuws.model.Partition;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UtilityOutput;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.AppSettingsSet;
import com.fendavel.iriscomodulelib.HAManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fragment tied to one camera id, given to the constructor or read back from saved state; the
 * lambdas registered in onCreateView share its fields.
 */
public class QuickButtonsSelectionDoorFragment extends Fragment {
    private static final String TAG = "QuickButtonsSelectionFragment";

    /**
     * The current selection, keyed by QuickButtonItem.hashCode(). Unticking a row removes the
     * entry whose key is the hash of a freshly built item, so the lookup only finds the earlier
     * entry when items with equal fields give equal hash codes.
     */
    private HashMap<Integer, QuickButtonItem> mMapQuickButtonItems;
    /**
     * A value of -1 means no camera id is set yet. The id is the key into RGUser's quick-button
     * map and is copied into every QuickButtonItem built here.
     */
    private int mCameraId = -1;
    private String mActionBarTitle;
    private ImageButton mButtonClose;
    private ImageView imageMenu;
    private ImageButton backButton;

    private RelativeLayout mRelativeLayoutHeader;
    private TextView mTextViewTopLabel;
    private Button mButtonSave;
    private EditText mEditTextSearch;
    ImageButton mImageButtonClear;
    ListView mListView;
    private RelativeLayout mLinearLayoutEmptyList;
    private TextView mTextViewEmptyList;
    /**
     * The full tree built by getQuickButtonsAll. An empty search restores it to the adapter, and a
     * non-empty search filters copies of its top-level entries instead of handing it over.
     */
    ArrayList<QuickButtonListItem> mArrayQuickButtonsAll;
    QuickButtonsSelectionListAdapter mListAdapter;
    StickyHeadersQuickButtonsSelectionList mStickyHeaders;

    /**
     * Runs search results and UI changes on the main looper, because the search runs on
     * mExecutorServiceSearch's single worker thread.
     */
    Handler mHandlerMain;
    ExecutorService mExecutorServiceSearch;
    /**
     * Written on the UI thread by afterTextChanged and read by the worker's loop; volatile makes a
     * new keystroke visible to a search that is already running.
     */
    volatile boolean mCancelSearch;

    /**
     * Used when the framework recreates the fragment. The camera id then stays -1 until
     * onCreateView reads the "cameraid" value saved by onSaveInstanceState.
     */
    public QuickButtonsSelectionDoorFragment() {

    }

    /**
     * Keeps the camera id only in the field, so onSaveInstanceState is what carries it across
     * recreation.
     */
    public QuickButtonsSelectionDoorFragment(int cameraID) {
        mCameraId = cameraID;
    }

    @Override
    public void onAttach(Activity activity) {
        // Turning on the options menu is what routes menu clicks to onOptionsItemSelected.
        super.onAttach(activity);

        setHasOptionsMenu(true);
    }

    /**
     * Restores the camera id, styles the header and search field, builds the list, and registers
     * all click, save and search listeners. mMapQuickButtonItems is created before
     * getQuickButtonsAll runs, because that method fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A positive id from the constructor wins; saved state is read only while the id is still
        // negative.
        if (mCameraId < 0 && savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt("cameraid", -1);
        }

        // Stops quick-button refreshes while this screen edits the selection; onPause turns them
        // back on.
        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

        View viewRoot = inflater.inflate(R.layout.fragment_quickbuttons_selection, container, false);

        mButtonClose = viewRoot.findViewById(R.id.buttonCloseQuickButtonsSelectionFragment);
        imageMenu = viewRoot.findViewById(R.id.image_menu);
        mRelativeLayoutHeader = viewRoot.findViewById(R.id.relativeLayoutHeader);
        mTextViewTopLabel = viewRoot.findViewById(R.id.textViewTitleVideoDoorBell);

        backButton = viewRoot.findViewById(R.id.imageButtonBackPlayerFragment);

        mButtonSave = viewRoot.findViewById(R.id.buttonSaveQuickButtonsSelectionFragment);
        mEditTextSearch = viewRoot.findViewById(R.id.editTextQuickButtonsSelectionFragment);
        mImageButtonClear = viewRoot.findViewById(R.id.imageButtonClearQuickButtonsSelectionFragment);
        mListView = viewRoot.findViewById(R.id.listViewQuickButtonsSelectionFragment);
        mLinearLayoutEmptyList = viewRoot.findViewById(R.id.linearLayoutEmptyListQuickButtonsSelectionFragment);
        mTextViewEmptyList = viewRoot.findViewById(R.id.textViewEmptyListQuickButtonsSelectionFragment);

        RelativeLayout relativeLayoutHeader = viewRoot.findViewById(R.id.relativeLayoutHeaderQuickButtonsSelectionFragment);
        RelativeLayout relativeLayoutSearch = viewRoot.findViewById(R.id.relativeLayoutSearchQuickButtonsSelectionFragment);


        DesignController designController = DesignController.getInstance(getActivity());
        // Themed colours and backgrounds are applied only for a non-default design controller;
        // with the default one the inflated layout is left as it is.
        if(designController != null && !(designController instanceof DefaultDesignController)){
            TextView textViewTitle = viewRoot.findViewById(R.id.textViewTitleQuickButtonsSelectionFragment);

            //set background
            designController.setScreenBackground(viewRoot);
            designController.setScreenBackground(mLinearLayoutEmptyList);
            designController.setTableSectionHeaderBackgroundColor(relativeLayoutSearch);

            //set colors
            DesignController.setColor(relativeLayoutHeader, "navigationBarColor");
            DesignController.setColor(mButtonClose.getDrawable(), "navigationBarIconColor", Color.WHITE);

            // Read once so the same colours can tint the Save text and the title; a missing entry
            // comes back as null, and each use checks for that.
            ComplexColor complexColorNavBarIcon = RGColorMap.getInstance().getColor("navigationBarIconColor");
            ComplexColor complexColorNavBarTitleFont = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");


            designController.setActionBarBackgroundGallery(mRelativeLayoutHeader);

            designController.setGeneralTextColor(mTextViewTopLabel);
            ComplexColor colorText = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            // The navigation-bar font colour overrides the general text colour set just above,
            // when that map entry exists.
            if (colorText != null) {
                mTextViewTopLabel.setTextColor(colorText.getHexColor());
            }


            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            // The logo size is looked up first so that small logos can be used at their own size;
            // a null size leaves the menu image untouched.
            Size size = storedImageFetcher.getImageSize("navigation_bar_logo");

            if (size != null) {
                // A logo within 260 by 100 is shown as stored. A larger one, for example 300 by
                // 80, fails the width test and is requested at 181 by 61 instead.
                if (size.getWidth() <= 260 && size.getHeight() <= 100) {
                    Drawable draw = storedImageFetcher.getImage("navigation_bar_logo");
                    // When the stored image cannot be loaded, the design controller's
                    // huaweiWorkAroundSmallLogo supplies a drawable, and it is passed the null
                    // result.
                    if (draw == null)
                        draw = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", draw);

                    imageMenu.setBackground(draw);
                } else {
                    Drawable draw = storedImageFetcher.getImage("navigation_bar_logo", new Size(181, 61));
                    if (draw == null)
                        draw = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", draw);

                    imageMenu.setBackground(draw);
                }
            }

            DesignController.setColor(backButton.getDrawable(), "navigationBarIconColor", Color.WHITE);

            if (complexColorNavBarIcon != null)
                mButtonSave.setTextColor(complexColorNavBarIcon.getHexColor());
            if (complexColorNavBarTitleFont != null)
                textViewTitle.setTextColor(complexColorNavBarTitleFont.getHexColor());


            // The search field gets a state list: a border-tinted drawable when focused and a
            // header-tinted copy of its current background otherwise.
            Drawable.ConstantState constantState = mEditTextSearch.getBackground().getConstantState();
            if (constantState != null) {
                ComplexColor complexColorBoarder = RGColorMap.getInstance().getColor("textFieldBoarderColor");
                ComplexColor complexColorHeader = RGColorMap.getInstance().getColor("tableSectionHeaderColor");


                // newDrawable gives a separate instance, so the header tint is applied to that
                // copy and is not set on the existing background object.
                Drawable normal = mEditTextSearch.getBackground().getConstantState().newDrawable();
                Drawable focused = getContext().getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);

                if (complexColorBoarder != null)
                    focused.setColorFilter(complexColorBoarder.getHexColor(), PorterDuff.Mode.SRC_IN);
                if (complexColorHeader != null)
                    normal.setColorFilter(complexColorHeader.getHexColor(), PorterDuff.Mode.SRC_IN);

                // The tints are applied to each drawable whenever their colour exists, but the
                // state list is installed only when both colours are present.
                if (complexColorBoarder != null && complexColorHeader != null) {
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focused);
                    stateListDrawable.addState(new int[]{-android.R.attr.state_focused}, normal);
                    // An empty state set matches any state, so it acts as the fallback after the
                    // focused and unfocused entries.
                    stateListDrawable.addState(new int[]{}, normal);//all
                    mEditTextSearch.setBackground(stateListDrawable);
                }
            }

            DesignController.setColor(mTextViewEmptyList.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
        }

        // Each view gets its own handler and single-thread executor, and onDestroyView shuts the
        // executor down.
        mHandlerMain = new Handler(Looper.getMainLooper());
        mExecutorServiceSearch = Executors.newSingleThreadExecutor();
        mMapQuickButtonItems = new HashMap<>();
        // The listeners and background work reach the fragment and activity through weak
        // references and stop when either has been collected.
        final WeakReference<QuickButtonsSelectionDoorFragment> fragmentWeakReference = new WeakReference<>(this);
        final WeakReference<Activity> backgroundActivityWeakReference = new WeakReference<>(getActivity());

        // Back hides the keyboard first, so it does not stay open over the previous screen, then
        // hides the main action bar and performs a normal back press.
        backButton.setOnClickListener(view -> {
            Activity activity = backgroundActivityWeakReference.get();
            if (activity == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }


            if (getActivity() instanceof MainScreen) {
                (((MainScreen) activity)).actionBarHide();
            }

            activity.onBackPressed();
        });

        // The close button runs the same steps as the back button.
        mButtonClose.setOnClickListener(view -> {
            Activity activity = backgroundActivityWeakReference.get();
            if (activity == null) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }

            
            if (getActivity() instanceof MainScreen) {
                (((MainScreen) activity)).actionBarHide();
            }


            activity.onBackPressed();
        });

        mButtonSave.setOnClickListener(v -> {
            QuickButtonsSelectionDoorFragment fragment1 = fragmentWeakReference.get();
            if (fragment1 == null) {
                return;
            }

            // More than nine selected buttons are refused with an error dialog before any network
            // work starts.
            if (!fragment1.isItemsCountValid()) {
                DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.max_quickButton_Error), getString(R.string.error));
                return;
            } else {
                // This loading dialog is dismissed by a fixed one-second timer, whether or not the
                // save below has finished.
                DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
                Runnable runnable = () -> DialogManager.getInstance().dismissDialogLoading();

                mHandlerMain.postDelayed(runnable, 1000);
            }


            // The save work reaches the UI only through runOnUiThread, and it checks the weak
            // references again after each slow step.
            ICAPI.execute(() -> {
                QuickButtonsSelectionDoorFragment quickButtonsSelectionDoorFragment =
                        fragmentWeakReference.get();
                if (quickButtonsSelectionDoorFragment == null) {
                    return;
                }

                // The camera's previous list is kept before its entry is replaced with the current
                // selection, so the failure branch can undo the change.
                HashMap<Integer, ArrayList<QuickButtonItem>> mapQuickButtunsAll =
                        RGUser.getInstance().getQuickButtonItems();
                ArrayList<QuickButtonItem> arrayQuickButtonsOld =
                        mapQuickButtunsAll.get(quickButtonsSelectionDoorFragment.mCameraId);
                // The list order follows the HashMap's iteration order, not the order in which
                // rows were ticked.
                ArrayList<QuickButtonItem> arrayQuickButtonsNew = quickButtonsToArray(quickButtonsSelectionDoorFragment.mMapQuickButtonItems);
                mapQuickButtunsAll.put(quickButtonsSelectionDoorFragment.mCameraId, arrayQuickButtonsNew);


                ICAPI icapi = new ICAPI();
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                // Nothing more is done once the fragment or activity can no longer take a
                // response, and the map change made above is then left in place.
                if (!ICAPI.canReturnResponseToFragment(fragmentWeakReference.get()) ||
                        !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // The request needs a fresh authentication with the stored user name and password.
                // On failure the method returns quietly, and the map keeps the new list.
                if (!icapi.authenticate(backgroundActivityWeakReference.get(), rgUser.getUserName(), rgUser.getPassword())) {
                    return;
                }

                // The token type and token are looked up per user name after authentication and
                // passed with the request.
                String authorizationTokenType = rgUser.getAuthorizationTokenType(rgUser.getUserName());
                String authorizationToken = rgUser.getAuthorizationToken(rgUser.getUserName());

                // The whole map, with the lists of all cameras, is sent; the server copy for every
                // camera is replaced, not only this one.
                AppSettingsSet response =
                        icapi.appSettingsSetQuickButtons(rgSystem.getElasURL(), authorizationTokenType, authorizationToken, mapQuickButtunsAll);

                if (!ICAPI.canReturnResponseToFragment(fragmentWeakReference.get()) ||
                        !ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                Activity activity = getActivity();
                // On ASNoError the screen closes the same way the back button does, after the weak
                // references are checked again on the UI thread.
                if (response.getResult() == Result.ASNoError) {
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        Activity activity1 = backgroundActivityWeakReference.get();
                        if (activity1 == null) {
                            return;
                        }
                        QuickButtonsSelectionDoorFragment quickButtonsSelectionFragment =
                                fragmentWeakReference.get();
                        if (quickButtonsSelectionFragment == null) {
                            return;
                        }

                        InputMethodManager imm = (InputMethodManager) activity1.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                        }

                        if (getActivity() instanceof MainScreen) {
                            (((MainScreen) activity1)).actionBarHide();
                        }


                        activity1.onBackPressed();
                    });
                } else {
                    // On a non-zero result, the camera's entry is put back to the list held before
                    // the save. If the camera had no list before, the entry is removed.
                    if (arrayQuickButtonsOld != null) {
                        mapQuickButtunsAll.put(quickButtonsSelectionDoorFragment.mCameraId,
                                arrayQuickButtonsOld);
                    } else {
                        mapQuickButtunsAll.remove(quickButtonsSelectionDoorFragment.mCameraId);
                    }

                    if (activity == null) {
                        return;
                    }
                    // The failure dialog is shown only if the fragment and activity can still take
                    // a response, and this is checked again on the UI thread.
                    if (!ICAPI.canReturnResponseToFragment(fragmentWeakReference.get()) ||
                            !ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (activity == null) {
                            return;
                        }
                        QuickButtonsSelectionDoorFragment quickButtonsSelectionDoorFragment1 =
                                fragmentWeakReference.get();
                        if (quickButtonsSelectionDoorFragment1 == null) {
                            return;
                        }
                        if (!ICAPI.canReturnResponseToFragment(fragmentWeakReference.get()) ||
                                !ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        // The generic connection error becomes a no-network error when MainScreen
                        // reports that it is not connected.
                        String title = activity.getString(R.string.error);
                        String message = activity.getString(R.string.connection_error);
                        if (activity instanceof MainScreen) {
                            if (!((MainScreen) activity).isConnected()) {
                                title = activity.getResources().getString(R.string.no_network_error);
                                message = activity.getResources().getString(R.string.no_network);
                            }
                        }

                        DialogManager.getInstance().showErrorDialog(activity, title, message);
                    });
                }
            });
        });

        // Building the list also fills mMapQuickButtonItems from the buttons already saved for
        // this camera.
        mArrayQuickButtonsAll = getQuickButtonsAll();
        mListAdapter = new QuickButtonsSelectionListAdapter(getActivity(), mArrayQuickButtonsAll);
        mListView.setAdapter(mListAdapter);
        QuickButtonListItem.getDataCount(mArrayQuickButtonsAll);
        mStickyHeaders = new StickyHeadersQuickButtonsSelectionList();
        // Sticky section headers are attached to the same list and adapter and are refreshed after
        // taps and after searches.
        mStickyHeaders.setupSticky(viewRoot, mListView, mListAdapter);

        // Only afterTextChanged does any work; each change queues one search task.
        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Both the query and each label are lowercased, so matching ignores case.
                final String textLowerCase = s.toString().toLowerCase();
                // Setting the flag before queueing makes a search that is still looping stop at
                // its next check, so the newest text is handled next.
                mCancelSearch = true;
                // The executor has a single thread, so tasks run one at a time in order and a new
                // search starts only after the previous one returns.
                mExecutorServiceSearch.execute(() -> {
                    // An empty query shows the full tree again and hides the clear button, without
                    // running any filter.
                    if (TextUtils.isEmpty(textLowerCase)) {
                        mHandlerMain.post(() -> {
                            mListAdapter.setArrayData(mArrayQuickButtonsAll);
                            mImageButtonClear.setVisibility(View.GONE);
                        });
                        return;
                    }

                    ArrayList<QuickButtonListItem> arrayQuickButtonsAllNew = new ArrayList<>();
                    int count = mArrayQuickButtonsAll.size();
                    // Reset for this run; a later keystroke sets it true again and ends this loop.
                    mCancelSearch = false;
                    for (int i = 0; i < count; i++) {
                        if (mCancelSearch) {
                            break;
                        }

                        QuickButtonListItem quickButtonListItem = mArrayQuickButtonsAll.get(i);
                        // The filters remove entries from the list the copy's getArrayItems
                        // returns, so the filtering is done on a copy built by the copy
                        // constructor.
                        QuickButtonListItem quickButtonListItemNew =
                                new QuickButtonListItem(quickButtonListItem);

                        // view type 2 is a plain item; only sections are filtered
                        int viewType = quickButtonListItemNew.getViewType();
                        if (viewType == QuickButtonListItem.kViewTypeItem) {
                            // As a result, top-level plain items never appear in search results;
                            // only sections are kept.
                            continue;
                        }

                        // Leaves are pruned first, then sub-sections left without children are
                        // dropped. For example, with query "kit", a sub-header holding "Kitchen
                        // light" and "Garage" keeps only "Kitchen light", so it survives, and the
                        // section is added.
                        filterItems(textLowerCase, quickButtonListItemNew);
                        filterItemsEmpty(quickButtonListItemNew);

                        if (quickButtonListItemNew.getArrayItems().size() > 0) {
                            arrayQuickButtonsAllNew.add(quickButtonListItemNew);
                        }
                    }

                    // A cancelled run posts nothing, so it cannot overwrite the results of a newer
                    // query.
                    if (mCancelSearch) {
                        return;
                    }

                    mHandlerMain.post(() -> {
                        mListAdapter.setArrayData(arrayQuickButtonsAllNew);
                        mImageButtonClear.setVisibility(View.VISIBLE);
                        // With no matches, the sticky header is hidden so it does not show a
                        // section that is no longer listed.
                        if (arrayQuickButtonsAllNew.size() == 0) {
                            mStickyHeaders.hideHeader();
                        }
                    });
                });
            }
        });

        // Any editor action just closes the keyboard, and returning true marks the action as
        // handled.
        mEditTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            Activity activity1 = backgroundActivityWeakReference.get();
            if (activity1 == null) {
                return false;
            }

            InputMethodManager imm = (InputMethodManager) activity1.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }

            return true;
        });

        // Clearing the text triggers afterTextChanged with an empty string, and that restores the
        // full list.
        mImageButtonClear.setOnClickListener(v -> mEditTextSearch.setText(""));

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            Activity activity1 = backgroundActivityWeakReference.get();
            if (activity1 == null) {
                return;
            }

            QuickButtonListItem quickButtonListItem =
                    (QuickButtonListItem) mListAdapter.getItem(position);

            // view types 0 and 1 are section and sub-section headers
            int viewType = quickButtonListItem.getViewType();
            // Tapping a header toggles whether it is expanded; tapping any other row toggles its
            // check mark and updates the selection map to match.
            boolean shouldSkipCheck = viewType == QuickButtonListItem.kViewTypeHeader1 ||
                    viewType == QuickButtonListItem.kViewTypeHeader2;
            if (shouldSkipCheck) {
                quickButtonListItem.setIsExpanded(!quickButtonListItem.getIsExpanded());
            } else {
                quickButtonListItem.setIsChecked(!quickButtonListItem.getIsChecked());
                boolean isChecked = quickButtonListItem.getIsChecked();
                if (isChecked) {
                    // A ticked row becomes a QuickButtonItem for this camera, carrying whichever
                    // id field the row set (partition, utility output, device uid or rule uid) and
                    // the row's icon id.
                    QuickButtonItem quickButtonItem =
                            new QuickButtonItem(activity1, quickButtonListItem.getActionType(),
                                    quickButtonListItem.getLabel(), mCameraId,
                                    quickButtonListItem.getPartitionId(),
                                    quickButtonListItem.getUtilityOutputDeviceId(),
                                    quickButtonListItem.getHaDeviceUid(),
                                    quickButtonListItem.getRuleUid());

                    quickButtonItem.setIconId(quickButtonListItem.getIconId());
                    mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
                } else {
                    // An equal item is built only to work out its key; the entry stored when the
                    // row was ticked is removed by that hash.
                    QuickButtonItem quickButtonItem = new QuickButtonItem(activity1,
                            quickButtonListItem.getActionType(), quickButtonListItem.getLabel(),
                            mCameraId, quickButtonListItem.getPartitionId(),
                            quickButtonListItem.getUtilityOutputDeviceId(),
                            quickButtonListItem.getHaDeviceUid(),
                            quickButtonListItem.getRuleUid());

                    quickButtonItem.setIconId(quickButtonListItem.getIconId());
                    mMapQuickButtonItems.remove(quickButtonItem.hashCode());
                }
            }

            mListAdapter.notifyDataSetChanged();
            // When the tapped row is expanded and sits in the last two visible positions, the list
            // scrolls to it so its children come into view. For example, if the last visible
            // position is 10, tapping position 9 gives 9 > 8 and selects it.
            if (quickButtonListItem.getIsExpanded()) {
                if (position > (mListView.getLastVisiblePosition() - 2)) {
                    mListView.setSelection(position);
                }
            }

            // The 16 ms delay lets the list handle notifyDataSetChanged before the sticky header
            // reads the first visible position.
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStickyHeaders.notifyDataSetChanged(mListView.getFirstVisiblePosition());
                }
            }, 16);
        });

        return viewRoot;
    }

    /**
     * Turns quick-button refreshing off again, because onPause turns it on, then chooses between
     * the empty view and the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

                // An empty tree shows the empty layout and the header, and locks the main action
                // bar hidden.
                if (mArrayQuickButtonsAll.size() == 0) {
                    mListView.setVisibility(View.GONE);
                    mLinearLayoutEmptyList.setVisibility(View.VISIBLE);
                    if (getActivity() instanceof MainScreen) {
                        ((MainScreen) getActivity()).actionBarHide();
                        ((MainScreen) getActivity()).actionBarLock(true);
                    }
                    mRelativeLayoutHeader.setVisibility(View.VISIBLE);
                } else {
                    // With items present, the action bar is hidden and locked only while the
                    // navigation drawer is closed.
                    if (getActivity() instanceof MainScreen) {
                        boolean isDrawerIsOpen = ((MainScreen) getActivity()).isDrawerOpen();
                        if (!isDrawerIsOpen) {
                            ((MainScreen) getActivity()).actionBarHide();
                            ((MainScreen) getActivity()).actionBarLock(true);
                        }
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mLinearLayoutEmptyList.setVisibility(View.GONE);
                }
    }

    /**
     * Undoes what onResume set: closes the keyboard, turns quick-button refreshing back on, and
     * unlocks and hides the main action bar.
     */
    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
            }
        }

        RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);
        // The activity title is restored only when a title was stored in mActionBarTitle.
        if (mActionBarTitle != null) {
            getActivity().setTitle(mActionBarTitle);
        }

        if (getActivity() instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarLock(false);
            ((MainScreen) getActivity()).actionBarHide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdown refuses new tasks but lets a search that is already queued finish and post to
        // the handler.
        mExecutorServiceSearch.shutdown();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreateView reads back when the id is still negative.
        outState.putInt("cameraid", mCameraId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every options item, such as the home arrow, acts as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        getActivity().onBackPressed();
        return true;
    }

    /**
     * Builds the top-level sections: security when the control panel status exists, utility
     * outputs when any exist, and home automation when devices exist. Each leaf is ticked when a
     * saved button for this camera matches its action type and, where one applies, its id. At the
     * end it rebuilds mMapQuickButtonItems.
     */
    private ArrayList<QuickButtonListItem> getQuickButtonsAll() {
        final ArrayList<QuickButtonItem> quickButtonsSelected =
                RGUser.getInstance().getQuickButtonItems().get(mCameraId);
        ArrayList<QuickButtonItem> quickButtonsSelected1 = quickButtonsSelected;
        // A camera with no saved list is treated as having an empty one, so every row starts
        // unticked.
        if (quickButtonsSelected1 == null) {
            quickButtonsSelected1 = new ArrayList<>();
        }
        final ArrayList<QuickButtonItem> quickButtonsSelected2 = quickButtonsSelected1;

        int quickButtonsSelectedSize = quickButtonsSelected2.size();
        Activity activity = getActivity();
        ArrayList<QuickButtonListItem> arrayQuickButtonsAll = new ArrayList<>();
        if (RGSystem.getInstance().getControlPanelStatus() != null) {
            QuickButtonListItem quickButtonListItemAll = new QuickButtonListItem(
                    getString(R.string.nav_drawer_items), QuickButtonListItem.kViewTypeHeader1,
                    R.drawable.quickbuttons_security,
                    QuickButtonItem.ICON_ID_SECURITY);

            ArrayList<QuickButtonListItem> arrayPartition1L1Items = new ArrayList<>();
            // The whole-system items carry no partition id, and they are matched on action type
            // alone.
            QuickButtonListItem quickButtonListItemArmAll = new QuickButtonListItem(
                    getString(R.string.full_system_arm), QuickButtonListItem.kViewTypeItem,
                    R.drawable.quickbuttons_redlock,
                    QuickButtonItem.ICON_ID_ARMED);

            QuickButtonListItem quickButtonListItemDisarmAll =
                    new QuickButtonListItem(getString(R.string.all_system_disarmed),
                            QuickButtonListItem.kViewTypeItem,
                            R.drawable.quickbuttons_greenlock,
                            QuickButtonItem.ICON_ID_DISARMED);
            QuickButtonListItem quickButtonListItemPartialArmAll =
                    new QuickButtonListItem(getString(R.string.partial_arm),
                            QuickButtonListItem.kViewTypeItem,
                            R.drawable.quickbuttons_yellowlock,
                            QuickButtonItem.ICON_ID_PARTIALARMED);
            quickButtonListItemArmAll.setActionType(QuickButtonItem.ACTION_TYPE_FULL_ARM);
            quickButtonListItemDisarmAll.setActionType(QuickButtonItem.ACTION_TYPE_FULL_DISARM);
            quickButtonListItemPartialArmAll.setActionType(QuickButtonItem.ACTION_TYPE_PARTIAL_ARM);

            QuickButtonListItem quickButtonListItemPerimeterArm;
            // The perimeter item exists only when the system reports that it can perform perimeter
            // arm, and it is null otherwise; the loops below check for that.
            if (RGSystem.getInstance().canPerformPerimeterArm()) {
                quickButtonListItemPerimeterArm =
                        new QuickButtonListItem(getString(R.string.perimeter_arm),
                                QuickButtonListItem.kViewTypeItem,
                                R.drawable.quickbuttons_bluelock,
                                QuickButtonItem.ICON_ID_PERIMETERARMED);
                quickButtonListItemPerimeterArm.setActionType(QuickButtonItem.ACTION_TYPE_PERIMETER_ARM);
            } else {
                quickButtonListItemPerimeterArm = null;
            }

            for (int i = 0; i < quickButtonsSelectedSize; i++) {
                QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i);
                if (quickButtonItem.getActionType() == quickButtonListItemArmAll.getActionType()) {
                    quickButtonListItemArmAll.setIsChecked(true);
                }

                if (quickButtonItem.getActionType() == quickButtonListItemDisarmAll.getActionType()) {
                    quickButtonListItemDisarmAll.setIsChecked(true);
                }

                if (quickButtonItem.getActionType() == quickButtonListItemPartialArmAll.getActionType()) {
                    quickButtonListItemPartialArmAll.setIsChecked(true);
                }

                if (quickButtonListItemPerimeterArm != null
                        && quickButtonItem.getActionType() == quickButtonListItemPerimeterArm.getActionType()) {
                    quickButtonListItemPerimeterArm.setIsChecked(true);
                }
            }


            arrayPartition1L1Items.add(quickButtonListItemArmAll);
            arrayPartition1L1Items.add(quickButtonListItemDisarmAll);
            arrayPartition1L1Items.add(quickButtonListItemPartialArmAll);
            if (quickButtonListItemPerimeterArm != null) {
                arrayPartition1L1Items.add(quickButtonListItemPerimeterArm);
            }

            ArrayList<Partition> arrayPartitions = RGSystem.getInstance().getArrayPartitions();
            int partitionsCount = arrayPartitions != null ? arrayPartitions.size() : 0;
            for (int i = 0; i < partitionsCount; i++) {
                Partition partition = arrayPartitions.get(i);
                String partitionName = RGSystem.getInstance().getPartitionName(partition.getId());

                // Each partition adds three rows, labelled with the partition name, a space and
                // the action word, and they are matched on partition id together with action type.
                quickButtonListItemArmAll = new QuickButtonListItem(partitionName + " " + getString(R.string.arm),
                        QuickButtonListItem.kViewTypeItem, R.drawable.quickbuttons_redlock,
                        QuickButtonItem.ICON_ID_ARMED);

                quickButtonListItemDisarmAll =
                        new QuickButtonListItem(partitionName + " " + getString(R.string.disarm),
                                QuickButtonListItem.kViewTypeItem,
                                R.drawable.quickbuttons_greenlock,
                                QuickButtonItem.ICON_ID_DISARMED);

                quickButtonListItemPartialArmAll =
                        new QuickButtonListItem(partitionName + " " + getString(R.string.partial_arm),
                                QuickButtonListItem.kViewTypeItem,
                                R.drawable.quickbuttons_yellowlock,
                                QuickButtonItem.ICON_ID_PARTIALARMED);

                quickButtonListItemArmAll.setPartitionId(partition.getId());
                quickButtonListItemArmAll.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_ARM);

                quickButtonListItemDisarmAll.setPartitionId(partition.getId());
                quickButtonListItemDisarmAll.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_DISARM);

                quickButtonListItemPartialArmAll.setPartitionId(partition.getId());
                quickButtonListItemPartialArmAll.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM);

                for (int i2 = 0; i2 < quickButtonsSelectedSize; i2++) {
                    QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i2);
                    if (quickButtonItem.getPartitionId() == quickButtonListItemArmAll.getPartitionId()
                            && quickButtonItem.getActionType() == quickButtonListItemArmAll.getActionType()) {
                        quickButtonListItemArmAll.setIsChecked(true);
                    }

                    if (quickButtonItem.getPartitionId() == quickButtonListItemDisarmAll.getPartitionId()
                            && quickButtonItem.getActionType() == quickButtonListItemDisarmAll.getActionType()) {
                        quickButtonListItemDisarmAll.setIsChecked(true);
                    }

                    if (quickButtonItem.getPartitionId() == quickButtonListItemPartialArmAll.getPartitionId()
                            && quickButtonItem.getActionType() == quickButtonListItemPartialArmAll.getActionType()) {
                        quickButtonListItemPartialArmAll.setIsChecked(true);
                    }
                }

                arrayPartition1L1Items.add(quickButtonListItemArmAll);
                arrayPartition1L1Items.add(quickButtonListItemDisarmAll);
                arrayPartition1L1Items.add(quickButtonListItemPartialArmAll);
            }

            quickButtonListItemAll.setArrayItems(arrayPartition1L1Items);
            arrayQuickButtonsAll.add(quickButtonListItemAll);
        }

        ArrayList<UtilityOutput> arrayUtilityOutputs = RGSystem.getInstance().getArrayUtilityOutput();
        if (arrayUtilityOutputs != null && arrayUtilityOutputs.size() > 0) {
            // Each utility output becomes one row, ticked when a saved button has the same device
            // id and the same action type.
            QuickButtonListItem quickButtonListItemAll = new QuickButtonListItem(
                    getString(R.string.utility_outputs), QuickButtonListItem.kViewTypeHeader1,
                    R.drawable.quickbuttons_uo, QuickButtonItem.ICON_ID_UTILITY_OUTPUT);

            ArrayList<QuickButtonListItem> arrayPartitionsL1Items
                    = new ArrayList<>();
            int utilityOutputsSize = arrayUtilityOutputs.size();
            for (int i = 0; i < utilityOutputsSize; i++) {
                UtilityOutput utilityOutput = arrayUtilityOutputs.get(i);
                QuickButtonListItem quickButtonListItemArmAll = new QuickButtonListItem(
                        utilityOutput.getDeviceName(), QuickButtonListItem.kViewTypeItem,
                        R.drawable.quickbuttons_uo,
                        QuickButtonItem.ICON_ID_UTILITY_OUTPUT);

                quickButtonListItemArmAll.setUtilityOutputDeviceId(utilityOutput.getDeviceID());
                // Device types 3, 1 and 0 get the toggle action and other types the plain one.
                // Since the action type is compared when ticking, a saved button with the other
                // action type leaves the row unticked.
                if (utilityOutput.getDeviceType() == 3
                        || utilityOutput.getDeviceType() == 1
                        || utilityOutput.getDeviceType() == 0) {
                    quickButtonListItemArmAll.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT_TOGGLE);
                } else {
                    quickButtonListItemArmAll.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT);
                }

                for (int i2 = 0; i2 < quickButtonsSelectedSize; i2++) {
                    QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i2);
                    if (quickButtonItem.getUtilityOutputDeviceId() == quickButtonListItemArmAll.getUtilityOutputDeviceId()
                            && quickButtonItem.getActionType() == quickButtonListItemArmAll.getActionType()) {
                        quickButtonListItemArmAll.setIsChecked(true);
                    }
                }

                arrayPartitionsL1Items.add(quickButtonListItemArmAll);
            }

            quickButtonListItemAll.setArrayItems(arrayPartitionsL1Items);
            arrayQuickButtonsAll.add(quickButtonListItemAll);
        }

        HAManager haManager = RGSystem.getInstance().getHaManager();
        if (haManager != null) {
            ArrayList<RiscoProtoBuffer.Device> arrayDevices = haManager.getDevices();
            if (arrayDevices != null && arrayDevices.size() > 0) {
                QuickButtonListItem quickButtonListItemAll = new QuickButtonListItem(
                        getString(R.string.home_automation), QuickButtonListItem.kViewTypeHeader1,
                        R.drawable.quickbuttons_smarthome,
                        QuickButtonItem.ICON_ID_HA);

                ArrayList<QuickButtonListItem> arrayHomeAutomationL2Items = new ArrayList<>();
                // The four leading spaces and the upper-case text set this sub-header apart from
                // top-level sections in the list.
                QuickButtonListItem quickButtonListItemDevicesL2 =
                        new QuickButtonListItem("    " + getString(R.string.devices).toUpperCase(),
                                QuickButtonListItem.kViewTypeHeader2,
                                R.drawable.quickbuttons_devices,
                                QuickButtonItem.ICON_ID_HA_DEVICE);

                ArrayList<QuickButtonListItem> arrayDevicesL3Items = new ArrayList<>();
                // The device list is read again and treated as empty when null, so the loop below
                // always has a list.
                arrayDevices = haManager.getDevices();
                if (arrayDevices == null) {
                    arrayDevices = new ArrayList<>();
                }

                int count = arrayDevices.size();
                for (int i = 0; i < count; i++) {
                    RiscoProtoBuffer.Device device = arrayDevices.get(i);
                    String deviceType = haManager.getDeviceTypeStr(device);
                    // Thermostat devices get no row.
                    if (deviceType.equals("THERMOSTAT")) {
                        continue;
                    }

                    QuickButtonListItem qblItem = new QuickButtonListItem(device.getName(),
                            QuickButtonListItem.kViewTypeItem,
                            R.drawable.quickbuttons_devices,
                            QuickButtonItem.ICON_ID_HA_DEVICE);

                    qblItem.setHaDeviceUid(device.getUid());
                    // Types not listed here keep the action type and icon the constructor gave. An
                    // entry-control device of another specific type gets only the door-lock icon.
                    switch (deviceType) {
                        case "BINARY_SWITCH":
                            qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH);
                            qblItem.setIconResourceId(R.drawable.quickbuttons_light);
                            break;
                        case "MULTILEVEL_SWITCH":
                            qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH);
                            qblItem.setIconResourceId(R.drawable.quickbuttons_light);
                            break;
                        case "BOILER":
                            qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER);
                            qblItem.setIconResourceId(R.drawable.quickbuttons_boiler);
                            break;
                        case "SHUTTER":
                            qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER);
                            qblItem.setIconResourceId(R.drawable.quickbuttons_rollershutter);
                            break;
                        case "GENERIC_TYPE_ENTRY_CONTROL": {
                            String deviceTypeSpecific = HAManager.getDeviceTypeStrSpecific(device);
                            if (deviceTypeSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK")) {
                                qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK);
                                qblItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                            } else if (deviceTypeSpecific.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON")) {
                                qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR);
                                qblItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                            } else {
                                qblItem.setIconResourceId(R.drawable.quickbuttons_door_lock);
                            }
                        }
                        break;
                    }

                    for (int i3 = 0; i3 < quickButtonsSelectedSize; i3++) {
                        QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i3);
                        // Device rows are ticked when a saved button has the same device uid and
                        // action type.
                        if (quickButtonItem.getHaDeviceUid() == qblItem.getHaDeviceUid()
                                && quickButtonItem.getActionType() == qblItem.getActionType()) {
                            qblItem.setIsChecked(true);
                        }
                    }
                    arrayDevicesL3Items.add(qblItem);
                }

                quickButtonListItemDevicesL2.setArrayItems(arrayDevicesL3Items);
                // The devices sub-header is added even if every device was a thermostat and its
                // list is empty.
                arrayHomeAutomationL2Items.add(quickButtonListItemDevicesL2);

                ArrayList<RiscoProtoBuffer.Rule> arrayRules = haManager.getRules();
                Site site = RGSystem.getInstance().getSite();

                // Presets are offered only when rules exist, a site is known and the site reports
                // its user as grand master.
                if (arrayRules != null && arrayRules.size() > 0 && site != null && site.isUserGrandMaster()) {
                    QuickButtonListItem quickButtonListItemRulesL2 =
                            new QuickButtonListItem("    " + getString(R.string.presets),
                                    QuickButtonListItem.kViewTypeHeader2,
                                    R.drawable.quickbuttons_rules,
                                    QuickButtonItem.ICON_ID_HA_RULE);

                    ArrayList<QuickButtonListItem> arrayRulesL3Items = new ArrayList<>();
                    int rulesCount = arrayRules.size();
                    for (int i = 0; i < rulesCount; i++) {
                        RiscoProtoBuffer.Rule rule = arrayRules.get(i);
                        RiscoProtoBuffer.Rule.Builder ruleBuilder = RiscoProtoBuffer.Rule.newBuilder(rule);
                        // && binds tighter than ||, so the rule counts as having events when
                        // either its schedule list or its event list is non-empty.
                        boolean hasEvents = ruleBuilder.getScheduleList() != null && ruleBuilder.getScheduleList().size() > 0
                                || ruleBuilder.getEventList() != null && ruleBuilder.getEventList().size() > 0;
                        // Only manual rules with no schedules and no events become rows; any other
                        // rule is left out.
                        if (!hasEvents && ruleBuilder.getIsManually()) {
                            QuickButtonListItem qblItem = new QuickButtonListItem(rule.getName(),
                                    QuickButtonListItem.kViewTypeItem,
                                    R.drawable.quickbuttons_rule,
                                    QuickButtonItem.ICON_ID_HA_RULE);

                            qblItem.setActionType(QuickButtonItem.ACTION_TYPE_HA_RULE);
                            qblItem.setRuleUid(rule.getUid());

                            for (int i2 = 0; i2 < quickButtonsSelectedSize; i2++) {
                                QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i2);
                                if (quickButtonItem.getRuleUid() == qblItem.getRuleUid()
                                        && quickButtonItem.getActionType() == qblItem.getActionType()) {
                                    qblItem.setIsChecked(true);
                                }
                            }
                            arrayRulesL3Items.add(qblItem);
                        }
                    }
                    // The presets sub-header is added only when at least one rule qualified.
                    if (arrayRulesL3Items.size() > 0) {
                        quickButtonListItemRulesL2.setArrayItems(arrayRulesL3Items);
                        arrayHomeAutomationL2Items.add(quickButtonListItemRulesL2);
                    }
                }

                quickButtonListItemAll.setArrayItems(arrayHomeAutomationL2Items);
                arrayQuickButtonsAll.add(quickButtonListItemAll);
            }
        }

        // For each saved button, the rows up to getDataCount are walked. Each checked row found
        // puts a copy of that saved button, not of the row, into the map, and repeated puts with
        // the same hash replace one another.
        for (int i = 0; i < quickButtonsSelectedSize; i++) {
            QuickButtonItem quickButtonItem = quickButtonsSelected2.get(i);
            int all = QuickButtonListItem.getDataCount(arrayQuickButtonsAll);
            for (int i2 = 0; i2 < all; i2++) {
                QuickButtonListItem quickButtonListItem = (QuickButtonListItem) QuickButtonListItem.getData(i2, arrayQuickButtonsAll);
                boolean isChecked = quickButtonListItem.getIsChecked();
                if (isChecked) {
                    QuickButtonItem quickButtonItem2 = new QuickButtonItem(activity,
                            quickButtonItem.getActionType(), quickButtonItem.getLabel(),
                            mCameraId, quickButtonItem.getPartitionId(),
                            quickButtonItem.getUtilityOutputDeviceId(),
                            quickButtonItem.getHaDeviceUid(),
                            quickButtonItem.getRuleUid());

                    quickButtonItem2.setIconId(quickButtonItem.getIconId());
                    mMapQuickButtonItems.put(quickButtonItem2.hashCode(), quickButtonItem2);
                }
            }
        }

        // The selection is passed through QuickButtonUtils.filter with a null first argument and
        // then keyed by hash again, so the map holds only what that filter returns.
        ArrayList<QuickButtonItem> quickButtonsSelected3 =
                QuickButtonUtils.filter(null, quickButtonsToArray(mMapQuickButtonItems));
        mMapQuickButtonItems = quickButtonsToMap(quickButtonsSelected3);

        return arrayQuickButtonsAll;
    }

    /**
     * Map values are collected in key-set order, and null values are skipped.
     */
    private ArrayList<QuickButtonItem> quickButtonsToArray(HashMap<Integer, QuickButtonItem> mapQuickButtonItems) {
        ArrayList<QuickButtonItem> arrayQuickButtonItems = new ArrayList<>();
        Set<Integer> keys = mapQuickButtonItems.keySet();
        for (Integer key : keys) {
            QuickButtonItem buttonItem = mapQuickButtonItems.get(key);
            if (buttonItem != null) {
                arrayQuickButtonItems.add(buttonItem);
            }
        }

        return arrayQuickButtonItems;
    }

    /**
     * Items are keyed by hashCode, so a later item with the same hash replaces an earlier one and
     * the map can end up smaller than the list.
     */
    private HashMap<Integer, QuickButtonItem> quickButtonsToMap(ArrayList<QuickButtonItem> arrayQuickButtonItems) {
        HashMap<Integer, QuickButtonItem> mapQuickButtonsItems = new HashMap<>();
        int size = arrayQuickButtonItems.size();
        for (int i = 0; i < size; i++) {
            QuickButtonItem buttonItem = arrayQuickButtonItems.get(i);
            if (buttonItem != null) {
                mapQuickButtonsItems.put(buttonItem.hashCode(), buttonItem);
            }
        }

        return mapQuickButtonsItems;
    }


    /**
     * Nine is the most allowed; ten selected entries make this false, and Save then shows the
     * error dialog.
     */
    private boolean isItemsCountValid() {
        int count = quickButtonsToArray(mMapQuickButtonItems).size();
        return count <= 9;
    }

    /**
     * Shows DialogManager's loading dialog with the loading text.
     */
    private void loadingShow() {
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
    }

    /**
     * Closes the dialog through DialogManager's UI-thread dismiss.
     */
    private void loadingHide() {
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Only changes the field; a list that is already built and the selection map keep the old
     * camera's data.
     */
    public void setCameraid(int cameraid) {
        this.mCameraId = cameraid;
    }

    /**
     * Removes, in place, every leaf under this item whose lowercased label does not contain the
     * query, and recurses into header children. After a removal, i and count both go down by one
     * so the next element, which shifted into slot i, is not skipped. For example, with A, B, C
     * and B removed at i=1, i goes back to 0 and the loop then reads C at index 1.
     */
    final void filterItems(String textLowerCase, QuickButtonListItem quickButtonListItemNew) {
        ArrayList<QuickButtonListItem> arrayItems = quickButtonListItemNew.getArrayItems();
        int count = arrayItems.size();
        for (int i = 0; i < count; i++) {
            QuickButtonListItem listItemItem = arrayItems.get(i);
            int viewTypeIem = listItemItem.getViewType();
            if (viewTypeIem == QuickButtonListItem.kViewTypeItem) {
                String label = listItemItem.getLabel().toLowerCase();
                if (!label.contains(textLowerCase)) {
                    arrayItems.remove(i);
                    count--;
                    i--;
                }
                continue;
            } else {
                filterItems(textLowerCase, listItemItem);
            }
        }
    }

    /**
     * Removes, in place, header children that have no sub-items and recurses into the rest; leaves
     * are left alone. Each child is checked for emptiness before recursing into it, so the test
     * sees its list as filterItems left it, using the same index step-back after a removal.
     */
    final void filterItemsEmpty(QuickButtonListItem quickButtonListItemNew) {
        ArrayList<QuickButtonListItem> arrayItems = quickButtonListItemNew.getArrayItems();
        int count = arrayItems.size();
        for (int i = 0; i < count; i++) {
            QuickButtonListItem listItemItem = arrayItems.get(i);
            int viewTypeIem = listItemItem.getViewType();
            if (viewTypeIem == QuickButtonListItem.kViewTypeItem) {
                continue;
            } else {
                int subItemsCount = listItemItem.getArrayItems().size();
                if (subItemsCount == 0) {
                    arrayItems.remove(i);
                    count--;
                    i--;
                }
                filterItemsEmpty(listItemItem);
            }
        }
    }
}
