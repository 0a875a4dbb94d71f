/*
 * Builds a selectable tree of quick-button candidates for the key held in mCameraId, lets the user
 * tick entries and filter by text, and saves the selection back through ICAPI. getQuickButtonsAll
 * reads the user's saved buttons from RGUser, turns the system's security options, utility
 * outputs, home-automation devices and presets into headers with child rows, marks rows that are
 * already saved, and seeds mMapQuickButtonItems. Row clicks add or remove QuickButtonItem objects
 * in that map, keyed by hashCode(). The search box sends filtering work to a single background
 * thread, which posts results to the main thread. Save checks the count, writes the map into
 * RGUser's per-key map, sends it, and puts the old list back if the call fails. Quick-button
 * refreshing in RGSystem is turned off while the screen is shown and turned back on in onPause.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.PanicManager;
import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.QuickButtonsSelectionListAdapter;
import com.fendavel.irisco.adapters.StickyHeadersQuickButtonsSelectionList;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.model.QuickButtonItem;
import com.fendavel.irisco.model.QuickButtonItemV2;
import com.fendavel.irisco.model.QuickButtonListItem;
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
import com.fendavel.iriscomodulelib.smarthome.v2.HAManagerV2;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuickButtonsSelectionFragment extends Fragment
{
	/**
	 * Tag string for this class; nothing else in this class reads it.
	 */
	private static final String TAG = QuickButtonsSelectionFragment.class.getSimpleName();

	/**
	 * Key into RGUser.getQuickButtonItems() that picks the list being edited; -1 means none has
	 * been set yet.
	 */
	private int                                        mCameraId;
	private ImageButton                                mButtonClose;
	private Button                                     mButtonSave;
	private RelativeLayout                             mLinearLayoutEmptyList;
	private TextView                                   mTextViewEmptyList;
	private String                                     mActionBarTitle;
	private EditText                                   mEditTextSearch;
	private ImageButton                                mImageButtonClear;
	private ListView                                   mListView;
	private QuickButtonsSelectionListAdapter           mListAdapter;
	/**
	 * Tree shown when no search is active: top-level headers whose child lists hold sub headers or
	 * selectable rows.
	 */
	private ArrayList<QuickButtonListItem>             mArrayQuickButtonsAll;
	/**
	 * Current selection, keyed by each item's hashCode(); save sends these values, and the count
	 * check counts them.
	 */
	private HashMap<Integer, QuickButtonItem>          mMapQuickButtonItems;
	/**
	 * Number of data rows in the full tree, as QuickButtonListItem.getDataCount reports it.
	 */
	private int                                        mCountQuickButtonsAll;
	private StickyHeadersQuickButtonsSelectionList     mStickyHeaders;
	/**
	 * Single worker thread, so search tasks run one at a time in the order they were typed.
	 */
	private ExecutorService                            mExecutorServiceSearch;
	/**
	 * Written on the UI thread and in search tasks, read by the running filter loop on the worker
	 * thread; volatile makes a new keystroke's write visible to that loop.
	 */
	private volatile boolean                           mCancelSearch;
	/**
	 * Handler bound to the main looper, used to apply search results to views from the worker
	 * thread.
	 */
	private Handler                                    mHandlerMain;

	/**
	 * Leaves mCameraId at -1 so onCreateView knows to read the key from the saved state bundle.
	 */
	public QuickButtonsSelectionFragment()
	{
		this.mCameraId = -1;
	}

	/**
	 * Sets the key directly; onSaveInstanceState stores it, so a later rebuild through the
	 * no-argument constructor can restore it.
	 */
	public QuickButtonsSelectionFragment(int cameraId)
	{
		this.mCameraId = cameraId;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Turns on options-menu callbacks so onOptionsItemSelected is called; it treats every item
		// as back.
		setHasOptionsMenu(true);
	}

	/**
	 * Restores the key, disables quick-button refreshing, binds and styles the views, builds the
	 * list and its sticky headers, and attaches every listener; getQuickButtonsAll must run after
	 * mMapQuickButtonItems is created, because it fills that map.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		// The bundle is read only when no key was passed in, so a key given to the constructor
		// always wins over saved state.
		if (mCameraId < 0)
		{
			if (savedInstanceState != null)
			{
				mCameraId = savedInstanceState.getInt("cameraid", -1);
			}
		}

		// Stays off until onPause turns it back on; onResume sets it again after each pause.
		RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_quickbuttons_selection, container, false);

		mButtonClose = (ImageButton) view.findViewById(R.id.buttonCloseQuickButtonsSelectionFragment);
		mButtonSave = (Button) view.findViewById(R.id.buttonSaveQuickButtonsSelectionFragment);
		mEditTextSearch = (EditText) view.findViewById(R.id.editTextQuickButtonsSelectionFragment);
		mImageButtonClear = (ImageButton) view.findViewById(R.id.imageButtonClearQuickButtonsSelectionFragment);
		mListView = (ListView) view.findViewById(R.id.listViewQuickButtonsSelectionFragment);
		mLinearLayoutEmptyList = (RelativeLayout) view.findViewById(R.id.linearLayoutEmptyListQuickButtonsSelectionFragment);
		mTextViewEmptyList = (TextView) view.findViewById(R.id.textViewEmptyListQuickButtonsSelectionFragment);

        RelativeLayout relativeLayoutHeader = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeaderQuickButtonsSelectionFragment);
        RelativeLayout relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearchQuickButtonsSelectionFragment);

        DesignController design = DesignController.getInstance(getActivity());
        // The default design keeps the layout's own colours; only other designs recolour the
        // header, backgrounds, icons and search field.
        if(design != null && !(design instanceof DefaultDesignController))
        {
            TextView title = (TextView) view.findViewById(R.id.textViewTitleQuickButtonsSelectionFragment);
            design.setScreenBackground(view);
            design.setScreenBackground(mLinearLayoutEmptyList);
            design.setTableSectionHeaderBackgroundColor(relativeLayoutSearch);

            DesignController.setColor(relativeLayoutHeader, "navigationBarColor");
            DesignController.setColor(mButtonClose.getDrawable(), "navigationBarIconColor", Color.WHITE);

            ComplexColor iconColor = RGColorMap.getInstance().getColor("navigationBarIconColor");
            ComplexColor titleColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            // Each colour lookup may return null; a missing colour leaves that view as it was.
            if(iconColor != null)
            {
                mButtonSave.setTextColor(iconColor.getHexColor());
            }
            if(titleColor != null)
            {
                title.setTextColor(titleColor.getHexColor());
            }

            // A background with no constant state cannot be cloned, so the custom focused and
            // unfocused look is skipped.
            if(mEditTextSearch.getBackground().getConstantState() != null)
            {
                ComplexColor textFieldColor = RGColorMap.getInstance().getColor("textFieldBoarderColor");
                ComplexColor tableSectionHeaderColor = RGColorMap.getInstance().getColor("tableSectionHeaderColor");

                // clone the inital background
                Drawable normalDrawable = mEditTextSearch.getBackground().getConstantState().newDrawable();
                Drawable focusDrawable = getContext().getResources().getDrawable(R.drawable.newdesigntheme_textfield_default_holo_light);

                if (textFieldColor != null)
                {
                    //outlined border color
                    focusDrawable.setColorFilter(textFieldColor.getHexColor(), PorterDuff.Mode.SRC_IN);
                }
                if (tableSectionHeaderColor != null)
                {
                    //fill color
                    normalDrawable.setColorFilter(tableSectionHeaderColor.getHexColor(), PorterDuff.Mode.SRC_IN);
                }

                // The state list is built only when both colours exist, so the field never ends up
                // with one tinted state and one plain one.
                if (textFieldColor != null && tableSectionHeaderColor != null)
                {
                    // assign drawable to EditText background
                    StateListDrawable states = new StateListDrawable();
                    // StateListDrawable uses the first entry that matches, so the focused entry
                    // comes first and the empty state set last acts as the fallback.
                    states.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
                    states.addState(new int[]{-android.R.attr.state_focused}, normalDrawable);
                    states.addState(new int[]{}, normalDrawable);

                    mEditTextSearch.setBackground(states);
                }
            }

            DesignController.setColor(mTextViewEmptyList.getBackground(), "menuScreenBackgroundColor", Color.WHITE);
        }

		// Created before any listener is attached, because the search task posts through it.
		mHandlerMain = new Handler(Looper.getMainLooper());

		mExecutorServiceSearch = Executors.newSingleThreadExecutor();

		mMapQuickButtonItems = new HashMap<>();

		// Click handlers and the save task reach the fragment and activity through these
		// references and stop when either has been cleared.
		final WeakReference<QuickButtonsSelectionFragment> weakFragmentRef = new WeakReference<QuickButtonsSelectionFragment>(this);
		final WeakReference<Activity> weakActivityRef = new WeakReference<Activity>(getActivity());

		// Close hides the keyboard and the action bar, then pops this screen through the
		// activity's back handling without saving; the cast assumes the host is MainScreen.
		mButtonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Activity activity = weakActivityRef.get();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                    }

                    ((MainScreen) activity).actionBarHide();
                    activity.onBackPressed();
                }
			}
		});

		// Save has two phases: on the UI thread it checks the count and shows the loading dialog;
		// on an ICAPI thread it updates the shared map, authenticates, sends, and on success
		// closes the screen or on failure restores the old list and shows an error.
		mButtonSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final QuickButtonsSelectionFragment fragment = weakFragmentRef.get();
				if (fragment == null)
				{
					return;
				}

				// More than nine selected items stops the save with an error dialog before any
				// network work starts.
				if (!fragment.isItemsCountValid())
				{
					DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.max_quickButton_Error), getString(R.string.error));
					return;
				}

				fragment.loadingShow();
				ICAPI.execute(new Runnable()
				{
					@Override
					public void run()
					{
						final QuickButtonsSelectionFragment fragment = weakFragmentRef.get();
						if (fragment == null)
						{
							return;
						}

						// This map is changed in place: the entry for this key is swapped for the
						// new selection, and on failure the backup is put back.
						HashMap<Integer, ArrayList<QuickButtonItem>> mapAllQuickButtonsOld = RGUser.getInstance().getQuickButtonItems();
						// Backup of the saved list for this key; it may be null if the key had no
						// entry.
						ArrayList<QuickButtonItem> arrayQuickButtonsRemoved = mapAllQuickButtonsOld.get(fragment.mCameraId); // as backup and restore

						ArrayList<QuickButtonItem> arrayQuickButtonsAdded = quickButtonsToArray(fragment.mMapQuickButtonItems);

						// The whole per-key map is sent below, so the entries for other keys go
						// out unchanged next to this one.
						mapAllQuickButtonsOld.put(fragment.mCameraId, arrayQuickButtonsAdded);

						ICAPI icapi = new ICAPI();

						AppSettingsSet appSettingsSet;
						final RGSystem rgSystem = RGSystem.getInstance();
						final RGUser rgUser = RGUser.getInstance();

						// Each ICAPI.canReturnResponseTo check guards the next step; if any of
						// them fails, the task returns with no further UI work.
						if (!ICAPI.canReturnResponseToFragment(fragment) || !ICAPI.canReturnResponseToActivity())
						{
							return;
						}
						if (!icapi.authenticate(weakActivityRef.get(), rgUser.getUserName(), rgUser.getPassword()))
						{
							return;
						}

						// Sends every key's list in one call, using the token type and token
						// stored for the current user name.
						appSettingsSet = icapi.appSettingsSetQuickButtons(rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()),
								rgUser.getAuthorizationToken(rgUser.getUserName()), mapAllQuickButtonsOld);

						if (!ICAPI.canReturnResponseToFragment(fragment) || !ICAPI.canReturnResponseToActivity())
						{
							return;
						}

						final Activity activity = getActivity();

						// Only ASNoError counts as success; any other result leads to the
						// restore-and-error path below.
						if (appSettingsSet.getResult() == Result.ASNoError)
						{
							if (activity == null)
							{
								return;
							}

							// Views and dialogs may only be touched on the UI thread, so the
							// loading dialog is hidden and the screen is closed from a posted
							// runnable.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Activity activity = weakActivityRef.get();
									if (activity == null)
									{
										return;
									}
									QuickButtonsSelectionFragment fragment = weakFragmentRef.get();
									if (fragment == null)
									{
										return;
									}

									fragment.loadingHide();

									InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
									if (imm != null)
									{
										imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
									}

									((MainScreen) activity).actionBarHide();
									activity.onBackPressed();

								}
							});

							return;
						}

						// On failure the backup goes back under the same key, so RGUser's map
						// matches what was stored before the save.
						mapAllQuickButtonsOld.put(fragment.mCameraId, arrayQuickButtonsRemoved);

						if (activity == null)
						{
							return;
						}
						if (!ICAPI.canReturnResponseToFragment(fragment) || !ICAPI.canReturnResponseToActivity())
						{
							return;
						}

						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (activity == null)
								{
									return;
								}
								QuickButtonsSelectionFragment fragment = weakFragmentRef.get();
								if (fragment == null)
								{
									return;
								}
								if (!ICAPI.canReturnResponseToFragment(fragment) || !ICAPI.canReturnResponseToActivity())
								{
									return;
								}
								fragment.loadingHide();

								String errorTitle = activity.getString(R.string.error);
								String errorMessage = activity.getString(R.string.connection_error);

								// The generic connection error is kept unless the host is
								// MainScreen and reports no connection; then the no-network title
								// and message are used.
								if (activity instanceof MainScreen)
								{
									if (!((MainScreen) activity).isConnected())
									{
										errorTitle = activity.getResources().getString(R.string.no_network_error);
										errorMessage = activity.getResources().getString(R.string.no_network);
									}
								}
								DialogManager.getInstance().showErrorDialog(activity, errorTitle, errorMessage);
							}
						});
					}
				});
			}
		});

		// getQuickButtonsAll also rebuilds mMapQuickButtonItems, so the selection map and the tree
		// are filled together here.
		mArrayQuickButtonsAll = getQuickButtonsAll();
		mListAdapter = new QuickButtonsSelectionListAdapter(getActivity(), mArrayQuickButtonsAll);
		mListView.setAdapter(mListAdapter);

		mCountQuickButtonsAll = QuickButtonListItem.getDataCount(mArrayQuickButtonsAll);

		// setting up sticky headers
		mStickyHeaders = new StickyHeadersQuickButtonsSelectionList();
		// Sticky headers need the view, list and adapter, so they are set up only after the
		// adapter is attached.
		mStickyHeaders.setupSticky(view, mListView, mListAdapter);

		mEditTextSearch.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			// Every change cancels any filter still running and queues a new task with the
			// lower-cased term; the last task queued decides what the list shows.
			@Override
			public void afterTextChanged(Editable s)
			{
				final String searchTerm = s.toString().toLowerCase();
				mCancelSearch = true;
				mExecutorServiceSearch.execute(new Runnable()
				{

					@Override
					public void run()
					{
						// An empty term, which the clear button also produces, restores the full
						// tree and hides the clear button; this path leaves mCancelSearch as it
						// is.
						if (TextUtils.isEmpty(searchTerm))
						{
							mHandlerMain.post(new Runnable()
							{
								@Override
								public void run()
								{
									mListAdapter.setArrayData(mArrayQuickButtonsAll);
									mImageButtonClear.setVisibility(View.GONE);
								}
							});
							return;
						}

						final ArrayList<QuickButtonListItem> arrayData = new ArrayList<QuickButtonListItem>();

						int i, count = mArrayQuickButtonsAll.size();

						// Cleared only when this task starts, so a keystroke that arrives while
						// this loop runs sets it to true and stops the loop.
						mCancelSearch = false;

						// Walks only the top level; each header is copied before filtering so that
						// matches are cut from the copy.
						for (i = 0; i < count && !mCancelSearch; i++)
						{
							QuickButtonListItem itemQuickButtonListLevel1 = mArrayQuickButtonsAll.get(i);
							QuickButtonListItem itemQuickButtonListLevel1Copy = new QuickButtonListItem(itemQuickButtonListLevel1);
							// view type 2 is a selectable button, the others are headers
							if (itemQuickButtonListLevel1Copy.getViewType() == QuickButtonListItem.kViewTypeItem)
							{
								// Top-level rows that are selectable themselves are left out of
								// search results entirely.
								continue;
							}
							filterItems(searchTerm, itemQuickButtonListLevel1Copy);
							filterItemsEmpty(itemQuickButtonListLevel1Copy);
							// A top-level header is kept only if it still has children after both
							// filter passes.
							if (itemQuickButtonListLevel1Copy.getArrayItems().size() > 0)
							{
								arrayData.add(itemQuickButtonListLevel1Copy);
							}
						}

						// A cancelled loop posts nothing, so a partial result never replaces the
						// list.
						if (mCancelSearch)
						{
							return;
						}

						mHandlerMain.post(new Runnable()
						{
							@Override
							public void run()
							{
								mListAdapter.setArrayData(arrayData);
								mImageButtonClear.setVisibility(View.VISIBLE);
								// With no matches the list is empty, so the floating sticky header
								// is hidden to avoid a stale section title.
								if (arrayData.size() == 0)
								{
									mStickyHeaders.hideHeader();
								}
							}
						});
					}
				});
			}
		});

		// Hides the keyboard for any editor action and returns true to mark the action handled.
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				Activity activity = weakActivityRef.get();
				if (activity == null)
				{
					return false;
				}
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
				}
				return true;
			}
		});

		mImageButtonClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through the TextWatcher like typing does: an empty term restores the full
				// list and hides this button.
				mEditTextSearch.setText("");
			}
		});

		// Header rows toggle expansion; other rows toggle their check mark and add or remove a
		// matching QuickButtonItem in mMapQuickButtonItems.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				final Activity activity = weakActivityRef.get();
				if (activity == null)
				{
					return;
				}
				QuickButtonListItem item = (QuickButtonListItem) mListAdapter.getItem(position);
				int viewType = item.getViewType();
				// view types 0 and 1 are headers that expand or collapse
				if (viewType == QuickButtonListItem.kViewTypeHeader1 || viewType == QuickButtonListItem.kViewTypeHeader2)
				{
					item.setIsExpanded(!item.getIsExpanded());
				}
				else
				{
					// The tick is flipped first, so the branch below acts on the new state.
					item.setIsChecked(!item.getIsChecked());

					if (item.getIsChecked())
					{
						QuickButtonItem quickButtonItem;
						// The V2 item class is used when the home-automation manager is
						// HAManagerV2; getQuickButtonsAll makes the same choice, so both paths
						// build the same kind of item.
						if (RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
						{
							quickButtonItem = new QuickButtonItemV2(activity, item.getActionType(), item.getLabel(), mCameraId, item.getPartitionId(),
									item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
						}
						else
						{
							quickButtonItem = new QuickButtonItem(activity, item.getActionType(), item.getLabel(), mCameraId, item.getPartitionId(),
									item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
						}
						quickButtonItem.setIconId(item.getIconId());
						// Put and remove use hashCode() as the key, so unticking removes the entry
						// only when an item rebuilt from the same row fields yields the same hash
						// as the one added.
						mMapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
					}
					else
					{
						QuickButtonItem quickButtonItem;
						if (RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
						{
							quickButtonItem = new QuickButtonItemV2(activity, item.getActionType(), item.getLabel(), mCameraId, item.getPartitionId(),
									item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
						}
						else
						{
							quickButtonItem = new QuickButtonItem(activity, item.getActionType(), item.getLabel(), mCameraId, item.getPartitionId(),
									item.getUtilityOutputDeviceId(), item.getHaDeviceUid(), item.getRuleUid());
						}
						quickButtonItem.setIconId(item.getIconId());
						// Builds a fresh item from the same row fields as the tick path, only to
						// get its hash for the removal.
						mMapQuickButtonItems.remove(quickButtonItem.hashCode());
					}
				}

				mListAdapter.notifyDataSetChanged();

				// scrolling up the list so selected item would be visible on the screen
				if (item.getIsExpanded())
				{
					// Scrolls when the row is one of the last two visible; for example, with last
					// visible position 10, a click at 9 (9 > 8) moves row 9 to the top.
					int lastPosition = mListView.getLastVisiblePosition();
					if (position > (lastPosition - 2))
					{
						mListView.setSelection(position);
					}
				}

				// refresh the sticky header once the list has been laid out again
				mListView.postDelayed(new Runnable()
				{
					// A 16 ms delay lets the list lay out after notifyDataSetChanged, so the first
					// visible position is up to date when it is read.
					@Override
					public void run()
					{
						mStickyHeaders.notifyDataSetChanged(mListView.getFirstVisiblePosition());
					}
				}, 16L);
			}

		});

		return view;
	}

	/**
	 * Turns refreshing off again after a pause, then shows either the empty message or the list
	 * with the action bar hidden and locked.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(true);

		// No top-level section means nothing can be offered; the current action bar title is saved
		// so onPause can restore it, and a screen title is set.
		if (mArrayQuickButtonsAll.size() == 0)
		{
			mListView.setVisibility(View.GONE);
			mLinearLayoutEmptyList.setVisibility(View.VISIBLE);
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null)
			{
				mActionBarTitle = actionBar.getTitle().toString();
			}
			getActivity().setTitle(getString(R.string.add_quick_buttons).toUpperCase(Locale.getDefault()));
		}
		else
		{
			boolean isDrawerOpen = ((MainScreen) getActivity()).isDrawerOpen();
			// The action bar is left as it is while the drawer is open.
			if(!isDrawerOpen)
			{
				((MainScreen) getActivity()).actionBarHide();
				((MainScreen) getActivity()).actionBarLock(true);
			}
			mListView.setVisibility(View.VISIBLE);
			mLinearLayoutEmptyList.setVisibility(View.GONE);
		}
	}

	/**
	 * Undoes onResume: hides the keyboard, turns refreshing back on, restores the saved title if
	 * there is one, and unlocks and hides the action bar; the casts assume the host is MainScreen.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Activity activity = getActivity();
		if (activity != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
		}
		RGSystem.getInstance().getSystemRefreshManager().setRefreshingQuickButtonsDisabled(false);

		if (mActionBarTitle != null)
		{
			getActivity().setTitle(mActionBarTitle);
		}
		((MainScreen) getActivity()).actionBarLock(false);
		((MainScreen) getActivity()).actionBarHide();
	}

	/**
	 * The flag stops a running filter loop at its next check, and shutdownNow drops queued search
	 * tasks, so no search result is posted after the view is gone.
	 */
	@Override
	public void onDestroyView()
	{
		mCancelSearch = true;
		mExecutorServiceSearch.shutdownNow();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreateView only when the fragment was built with no key.
		outState.putInt("cameraid", mCameraId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Treats any options item, the home button included, as back without saving.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		getActivity().onBackPressed();
		return true;
	}

	/**
	 * Returns the top-level sections in this order: security (only if the control panel status
	 * exists, or panic alone when panic is enabled), utility outputs, then home automation. Each
	 * candidate row is ticked when a saved item for this key has the same action type and the same
	 * partition, output device or rule id; home-automation devices are matched by device uid
	 * alone. After building the tree it refills mMapQuickButtonItems from the saved items.
	 */
	private ArrayList<QuickButtonListItem> getQuickButtonsAll()
	{
		// A key with no saved list is treated as an empty list, so every row starts unticked.
		ArrayList<QuickButtonItem> arrayQuickButtons = RGUser.getInstance().getQuickButtonItems().get(mCameraId);
		if(arrayQuickButtons == null)
		{
			arrayQuickButtons = new ArrayList<QuickButtonItem>();
		}
		int countQuickButtonItems = arrayQuickButtons.size();

		FragmentActivity activity = getActivity();
		ArrayList<QuickButtonListItem> arrayQuickButtonsAll = new ArrayList<QuickButtonListItem>();

		// view types: 0 = top level header, 1 = sub header, 2 = selectable button
		if (RGSystem.getInstance().getControlPanelStatus() != null)
		{
			// SECURITY
			QuickButtonListItem itemParentSecurity = new QuickButtonListItem(getString(R.string.nav_drawer_items), QuickButtonListItem.kViewTypeHeader1,
					R.drawable.quickbuttons_security, QuickButtonItem.ICON_ID_SECURITY);
			// Child order is panic (when enabled), the system arm and disarm rows, perimeter arm
			// (when allowed), then three rows for each partition.
			ArrayList<QuickButtonListItem> arrayChildSecurity = new ArrayList<QuickButtonListItem>();

			QuickButtonListItem itemPanic = null;
            if(PanicManager.isPanicEnabled())
            {
                itemPanic = new QuickButtonListItem(getString(R.string.panic_button), QuickButtonListItem.kViewTypeItem, R.drawable.panic_icon, QuickButtonItem.ICON_ID_PANIC);
                itemPanic.setActionType(QuickButtonItem.ACTION_TYPE_PANIC);
                for (int i = 0; i < countQuickButtonItems; i++)
                {
                    QuickButtonItem quickButtonItem = arrayQuickButtons.get(i);
                    if (quickButtonItem.getActionType() == itemPanic.getActionType())
                    {
                        itemPanic.setIsChecked(true);
                    }
                }
                arrayChildSecurity.add(itemPanic);
            }

			QuickButtonListItem itemFullSystemArm = new QuickButtonListItem(getString(R.string.full_system_arm), QuickButtonListItem.kViewTypeItem,
					R.drawable.quickbuttons_redlock, QuickButtonItem.ICON_ID_ARMED);
			QuickButtonListItem itemAllSystemDisarm = new QuickButtonListItem(getString(R.string.all_system_disarmed), QuickButtonListItem.kViewTypeItem,
					R.drawable.quickbuttons_greenlock, QuickButtonItem.ICON_ID_DISARMED);
			QuickButtonListItem itemPartialArm = new QuickButtonListItem(getString(R.string.partial_arm), QuickButtonListItem.kViewTypeItem,
					R.drawable.quickbuttons_yellowlock, QuickButtonItem.ICON_ID_PARTIALARMED);

			itemFullSystemArm.setActionType(QuickButtonItem.ACTION_TYPE_FULL_ARM);
			itemAllSystemDisarm.setActionType(QuickButtonItem.ACTION_TYPE_FULL_DISARM);
			itemPartialArm.setActionType(QuickButtonItem.ACTION_TYPE_PARTIAL_ARM);

			// Stays null when perimeter arming is not possible; every later use checks for null.
			QuickButtonListItem itemPerimeterArm = null;
			if (RGSystem.getInstance().canPerformPerimeterArm())
			{
				itemPerimeterArm = new QuickButtonListItem(getString(R.string.perimeter_arm), QuickButtonListItem.kViewTypeItem,
						R.drawable.quickbuttons_bluelock, QuickButtonItem.ICON_ID_PERIMETERARMED);
				itemPerimeterArm.setActionType(QuickButtonItem.ACTION_TYPE_PERIMETER_ARM);
			}

			for (int i = 0; i < countQuickButtonItems; i++)
			{
				QuickButtonItem quickButtonItem = arrayQuickButtons.get(i);
				if (quickButtonItem.getActionType() == itemFullSystemArm.getActionType())
				{
					itemFullSystemArm.setIsChecked(true);
				}
				if (quickButtonItem.getActionType() == itemAllSystemDisarm.getActionType())
				{
					itemAllSystemDisarm.setIsChecked(true);
				}
				if (quickButtonItem.getActionType() == itemPartialArm.getActionType())
				{
					itemPartialArm.setIsChecked(true);
				}
				if (itemPerimeterArm != null)
				{
					if (quickButtonItem.getActionType() == itemPerimeterArm.getActionType())
					{
						itemPerimeterArm.setIsChecked(true);
					}
				}
			}

			// Add System items
			arrayChildSecurity.add(itemFullSystemArm);
			arrayChildSecurity.add(itemAllSystemDisarm);
			arrayChildSecurity.add(itemPartialArm);
			if (itemPerimeterArm != null)
			{
				arrayChildSecurity.add(itemPerimeterArm);
			}

			// Add Partition items
			ArrayList<Partition> arrayPartition = RGSystem.getInstance().getArrayPartitions();
			// A null partition list counts as zero partitions, which skips the per-partition rows.
			int countPartitions;

			if (arrayPartition != null)
			{
				countPartitions = arrayPartition.size();
			}
			else
			{
				countPartitions = 0;
			}

			for (int i = 0; i < countPartitions; i++)
			{
				Partition partition = arrayPartition.get(i);
				String partitionName = RGSystem.getInstance().getPartitionName(partition.getId());

				// Partition rows share action types across partitions, so the partition id set
				// below is what tells them apart when they are matched.
				QuickButtonListItem itemPartitionFullArm = new QuickButtonListItem(partitionName + " " + getString(R.string.arm),
						QuickButtonListItem.kViewTypeItem, R.drawable.quickbuttons_redlock, QuickButtonItem.ICON_ID_ARMED);
				QuickButtonListItem itemPartitionAllDisarm = new QuickButtonListItem(partitionName + " " + getString(R.string.disarm),
						QuickButtonListItem.kViewTypeItem, R.drawable.quickbuttons_greenlock, QuickButtonItem.ICON_ID_DISARMED);
				QuickButtonListItem itemPartitionPartialArm = new QuickButtonListItem(partitionName + " " + getString(R.string.partial_arm),
						QuickButtonListItem.kViewTypeItem, R.drawable.quickbuttons_yellowlock, QuickButtonItem.ICON_ID_PARTIALARMED);

				itemPartitionFullArm.setPartitionId(partition.getId());
				itemPartitionFullArm.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_ARM);

				itemPartitionAllDisarm.setPartitionId(partition.getId());
				itemPartitionAllDisarm.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_DISARM);

				itemPartitionPartialArm.setPartitionId(partition.getId());
				itemPartitionPartialArm.setActionType(QuickButtonItem.ACTION_TYPE_PARTITION_PARTIAL_ARM);

				for (int j = 0; j < countQuickButtonItems; j++)
				{
					QuickButtonItem quickButtonItem = arrayQuickButtons.get(j);

					if (quickButtonItem.getPartitionId() == itemPartitionFullArm.getPartitionId())
					{
						if (quickButtonItem.getActionType() == itemPartitionFullArm.getActionType())
						{
							itemPartitionFullArm.setIsChecked(true);
						}
					}
					if (quickButtonItem.getPartitionId() == itemPartitionAllDisarm.getPartitionId())
					{
						if (quickButtonItem.getActionType() == itemPartitionAllDisarm.getActionType())
						{
							itemPartitionAllDisarm.setIsChecked(true);
						}
					}
					if (quickButtonItem.getPartitionId() == itemPartitionPartialArm.getPartitionId())
					{
						if (quickButtonItem.getActionType() == itemPartitionPartialArm.getActionType())
						{
							itemPartitionPartialArm.setIsChecked(true);
						}
					}

				}

				// Add partition items to arrayChildSecurity
				arrayChildSecurity.add(itemPartitionFullArm);
				arrayChildSecurity.add(itemPartitionAllDisarm);
				arrayChildSecurity.add(itemPartitionPartialArm);
			}

			itemParentSecurity.setArrayItems(arrayChildSecurity);
			arrayQuickButtonsAll.add(itemParentSecurity);
		}
		else
		{
			// without a control panel status only the panic button is offered
            if(PanicManager.isPanicEnabled())
            {
                // Same header and panic row as in the branch above, with no arm, disarm or
                // partition rows.
                ArrayList<QuickButtonListItem> arrayChildSecurity = new ArrayList<QuickButtonListItem>();

                QuickButtonListItem itemParentSecurity = new QuickButtonListItem(getString(R.string.nav_drawer_items), QuickButtonListItem.kViewTypeHeader1,
                        R.drawable.quickbuttons_security, QuickButtonItem.ICON_ID_SECURITY);

                QuickButtonListItem itemPanic = new QuickButtonListItem(getString(R.string.panic_button), QuickButtonListItem.kViewTypeItem,
                        R.drawable.panic_icon, QuickButtonItem.ICON_ID_PANIC);
                itemPanic.setActionType(QuickButtonItem.ACTION_TYPE_PANIC);
                for (int i = 0; i < countQuickButtonItems; i++)
                {
                    QuickButtonItem quickButtonItem = arrayQuickButtons.get(i);

                    if (quickButtonItem.getActionType() == itemPanic.getActionType())
                    {
                        itemPanic.setIsChecked(true);
                    }
                }
                arrayChildSecurity.add(itemPanic);
                itemParentSecurity.setArrayItems(arrayChildSecurity);
                arrayQuickButtonsAll.add(itemParentSecurity);
            }
        }

		// UTILITY OUTPUTS
		ArrayList<UtilityOutput> arrayUtilityOutput;
		// The section is added only when the output list is non-null and non-empty.
		arrayUtilityOutput = RGSystem.getInstance().getArrayUtilityOutput();
		if (arrayUtilityOutput != null)
		{
			if (arrayUtilityOutput.size() > 0)
			{
				QuickButtonListItem itemParentUtilityOutputs = new QuickButtonListItem(getString(R.string.utility_outputs), QuickButtonListItem.kViewTypeHeader1,
						R.drawable.quickbuttons_uo, QuickButtonItem.ICON_ID_UTILITY_OUTPUT);
				ArrayList<QuickButtonListItem> arrayChildUtilityOutputs = new ArrayList<QuickButtonListItem>();

				int countUtilityOutput = arrayUtilityOutput.size();
				for (int i = 0; i < countUtilityOutput; i++)
				{
					UtilityOutput utilityOutput = arrayUtilityOutput.get(i);
					QuickButtonListItem itemUtilityOutput = new QuickButtonListItem(utilityOutput.getDeviceName(), QuickButtonListItem.kViewTypeItem,
							R.drawable.quickbuttons_uo, QuickButtonItem.ICON_ID_UTILITY_OUTPUT);
					itemUtilityOutput.setUtilityOutputDeviceId(utilityOutput.getDeviceID());
					// Device types 3, 1 and 0 get the toggle action; any other type gets the plain
					// output action.
					if (utilityOutput.getDeviceType() == 3 || utilityOutput.getDeviceType() == 1
							|| utilityOutput.getDeviceType() == 0)
					{
						itemUtilityOutput.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT_TOGGLE);
					}
					else
					{
						itemUtilityOutput.setActionType(QuickButtonItem.ACTION_TYPE_UTILITY_OUTPUT);
					}

					for (int j = 0; j < countQuickButtonItems; j++)
					{
						QuickButtonItem quickButtonItem = arrayQuickButtons.get(j);
						// A saved item ticks this row only if both the device id and the action
						// type match.
						if (quickButtonItem.getUtilityOutputDeviceId() == itemUtilityOutput.getUtilityOutputDeviceId())
						{
							if (quickButtonItem.getActionType() == itemUtilityOutput.getActionType())
							{
								itemUtilityOutput.setIsChecked(true);
							}
						}
					}

					arrayChildUtilityOutputs.add(itemUtilityOutput);
				}
				itemParentUtilityOutputs.setArrayItems(arrayChildUtilityOutputs);
				arrayQuickButtonsAll.add(itemParentUtilityOutputs);
			}
		}

		// HOME AUTOMATION
		HAManager haManager = RGSystem.getInstance().getHaManager();

		// Home automation appears only when the manager exists and reports at least one device;
		// the Devices sub header is always added inside it.
		if (haManager != null && haManager.getDevices() != null && haManager.getDevices().size() > 0)
		{
			QuickButtonListItem itemParentHomeAutomation = new QuickButtonListItem(getString(R.string.home_automation), QuickButtonListItem.kViewTypeHeader1,
					R.drawable.quickbuttons_smarthome, QuickButtonItem.ICON_ID_HA);
			ArrayList<QuickButtonListItem> arrayChildHomeAutomation = new ArrayList<QuickButtonListItem>();

			// DEVICES
			QuickButtonListItem itemParentDevices = new QuickButtonListItem("    " + getString(R.string.devices).toUpperCase(), QuickButtonListItem.kViewTypeHeader2,
					R.drawable.quickbuttons_devices, QuickButtonItem.ICON_ID_HA_DEVICE);
			ArrayList<QuickButtonListItem> arrayChildDevices = new ArrayList<QuickButtonListItem>();


			ArrayList<RiscoProtoBuffer.Device> arrayDevices = haManager.getDevices();
			if (arrayDevices == null) {
				arrayDevices = new ArrayList<>();
			}

			int countDevices = arrayDevices.size();

			for (int i = 0; i < countDevices; i++)
			{
				RiscoProtoBuffer.Device device = arrayDevices.get(i);

				// allowDevice can skip a device before a row is made for it; decorateQuickButton
				// then sets the action type and icon from the type string.
				String deviceTypeStr = haManager.getDeviceTypeStr(device);
				if (!allowDevice(device, deviceTypeStr))
				{
					continue;
				}

				QuickButtonListItem itemDevice = new QuickButtonListItem(device.getName(), QuickButtonListItem.kViewTypeItem,
						R.drawable.quickbuttons_devices, QuickButtonItem.ICON_ID_HA_DEVICE);

				itemDevice.setHaDeviceUid(device.getUid());

				decorateQuickButton(deviceTypeStr, itemDevice, device);

				for (int j = 0; j < countQuickButtonItems; j++)
				{
					QuickButtonItem quickButtonItem = arrayQuickButtons.get(j);
					{
						// Matched by device uid only, so any saved item with this uid ticks the
						// row, whatever its action type.
						if (quickButtonItem.getHaDeviceUid() == itemDevice.getHaDeviceUid())
						{
							itemDevice.setIsChecked(true);
						}
					}
				}

				// Add devices to arrayChildDevices
				arrayChildDevices.add(itemDevice);
			}
			itemParentDevices.setArrayItems(arrayChildDevices);

			arrayChildHomeAutomation.add(itemParentDevices);

			// PRESETS
			ArrayList<RiscoProtoBuffer.Rule> rules = haManager.getRules();
			// Presets are offered only when rules exist, a site is known and the site reports the
			// user as grand master.
			Site site = RGSystem.getInstance().getSite();
			if (rules != null && rules.size() > 0 && site != null && site.isUserGrandMaster())
			{
				QuickButtonListItem itemParentPresets = new QuickButtonListItem("    " + getString(R.string.presets), QuickButtonListItem.kViewTypeHeader2,
						R.drawable.quickbuttons_rules, QuickButtonItem.ICON_ID_HA_RULE);
				ArrayList<QuickButtonListItem> arrayChildPresets = new ArrayList<QuickButtonListItem>();

				int countRules = rules.size();

				for (int i = 0; i < countRules; i++)
				{
					RiscoProtoBuffer.Rule rule = rules.get(i);
					RiscoProtoBuffer.Rule.Builder builder = RiscoProtoBuffer.Rule.newBuilder(rule);

					// only manual rules without schedules or events can be quick buttons
					if ((builder.getScheduleList() != null && builder.getScheduleList().size() > 0) || (builder.getEventList() != null && builder.getEventList().size() > 0)
							|| !builder.getIsManually())
					{
						// Rules with any schedule or event, or that are not marked manual, are
						// skipped.
						continue;
					}

					QuickButtonListItem qbItemRule = new QuickButtonListItem(rule.getName(), QuickButtonListItem.kViewTypeItem,
							R.drawable.quickbuttons_rule, QuickButtonItem.ICON_ID_HA_RULE);

					qbItemRule.setActionType(QuickButtonItem.ACTION_TYPE_HA_RULE);
					qbItemRule.setRuleUid(rule.getUid());

					for (int j = 0; j < countQuickButtonItems; j++)
					{
						QuickButtonItem quickButtonItem = arrayQuickButtons.get(j);

						if (quickButtonItem.getRuleUid() == qbItemRule.getRuleUid())
						{
							if (quickButtonItem.getActionType() == qbItemRule.getActionType())
							{
								qbItemRule.setIsChecked(true);
							}
						}
					}

					// Add items to arrayChildPresets
					arrayChildPresets.add(qbItemRule);
				}

				// The Presets sub header is added only if at least one rule passed the check, so
				// search never sees an empty presets header from here.
				if (arrayChildPresets.size() > 0)
				{
					itemParentPresets.setArrayItems(arrayChildPresets);
					arrayChildHomeAutomation.add(itemParentPresets);
				}
			}
			itemParentHomeAutomation.setArrayItems(arrayChildHomeAutomation);
			arrayQuickButtonsAll.add(itemParentHomeAutomation);
		}

		// For each saved item, one copy is put into the map for each ticked row anywhere in the
		// tree; copies with equal hashCode() replace one another, and when no row is ticked that
		// saved item is not added.
		for (int i = 0; i < countQuickButtonItems; i++)
		{
			QuickButtonItem quickButtonItem = arrayQuickButtons.get(i);

			int countAll = QuickButtonListItem.getDataCount(arrayQuickButtonsAll);
			for (int j = 0; j < countAll; j++)
			{
				QuickButtonListItem listItem = (QuickButtonListItem) QuickButtonListItem.getData(j, arrayQuickButtonsAll);
				if (listItem.getIsChecked())
				{
					QuickButtonItem quickButtonItemBackup;
					if (RGSystem.getInstance().getHaManager() instanceof HAManagerV2)
					{
						// The copy gets mCameraId as its key, along with the saved item's action
						// type, label and ids, and the same V2 choice as the click handler.
						quickButtonItemBackup = new QuickButtonItemV2(activity, quickButtonItem.getActionType(), quickButtonItem.getLabel(), mCameraId, quickButtonItem.getPartitionId(),
								quickButtonItem.getUtilityOutputDeviceId(), quickButtonItem.getHaDeviceUid(), quickButtonItem.getRuleUid());
					}
					else
					{
						quickButtonItemBackup = new QuickButtonItem(activity, quickButtonItem.getActionType(), quickButtonItem.getLabel(), mCameraId, quickButtonItem.getPartitionId(),
								quickButtonItem.getUtilityOutputDeviceId(), quickButtonItem.getHaDeviceUid(), quickButtonItem.getRuleUid());
					}
					quickButtonItemBackup.setIconId(quickButtonItem.getIconId());
					mMapQuickButtonItems.put(quickButtonItemBackup.hashCode(), quickButtonItemBackup);
				}
			}
		}


		// The map is rebuilt from the list QuickButtonUtils.filter returns for its values,
		// re-keyed by hashCode().
		mMapQuickButtonItems = quickButtonsToMap(QuickButtonUtils.filter(null, quickButtonsToArray(mMapQuickButtonItems)));

		return arrayQuickButtonsAll;
	}

	/**
	 * Lists the map's non-null values in the map's iteration order, which is not the order of
	 * selection; this size is what the count check and save use.
	 */
	private ArrayList<QuickButtonItem> quickButtonsToArray(HashMap<Integer, QuickButtonItem> mapQuickButtonItems)
	{
		ArrayList<QuickButtonItem> arrayQuickButtonItems = new ArrayList<QuickButtonItem>();

		for (Integer id : mapQuickButtonItems.keySet())
		{
			QuickButtonItem quickButtonItem = mapQuickButtonItems.get(id);
			if (quickButtonItem != null)
			{
				arrayQuickButtonItems.add(quickButtonItem);
			}
		}

		return arrayQuickButtonItems;
	}

	/**
	 * Keys each non-null item by hashCode(); a later item with an equal hash replaces an earlier
	 * one, so the map can hold fewer entries than the list.
	 */
	private HashMap<Integer, QuickButtonItem> quickButtonsToMap(ArrayList<QuickButtonItem> arrayQuickButtonItems)
	{
		HashMap<Integer, QuickButtonItem> mapQuickButtonItems = new HashMap<Integer, QuickButtonItem>();

		int i, count = arrayQuickButtonItems.size();
		for (i = 0; i < count; i++)
		{
			QuickButtonItem quickButtonItem = arrayQuickButtonItems.get(i);
			if (quickButtonItem != null)
			{
				mapQuickButtonItems.put(quickButtonItem.hashCode(), quickButtonItem);
			}
		}

		return mapQuickButtonItems;
	}

	/**
	 * @return true if selected quick buttons count is <= max quick buttons count, and false otherwise.
	 */
	private boolean isItemsCountValid()
	{
		// Nine is the cap: 9 selected passes, 10 fails and blocks the save.
		if (quickButtonsToArray(mMapQuickButtonItems).size() <= 9)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	private void loadingShow()
	{
		DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
	}

	private void loadingHide()
	{
		// Dismisses through the UI-thread helper, so it is safe to call from the posted success
		// and failure runnables.
		DialogManager.getInstance().dismissDialogOnUiThread();
	}

	public int getCameraId()
	{
		return mCameraId;
	}

	/**
	 * Only changes the key; the tree and selection built in onCreateView are not rebuilt.
	 */
	public void setCameraid(int mCameraId)
	{
		this.mCameraId = mCameraId;
	}

    //---------------------------------------------
    // Search utilities
    //---------------------------------------------

	private void filterItems(String searchTerm, QuickButtonListItem itemQuickButtonListLevel1)
	{
		// Removes selectable rows whose lower-cased label does not contain the lower-cased term,
		// and recurses into nested headers while leaving the headers in place.
		ArrayList<QuickButtonListItem> arrayItemsLevel1 = itemQuickButtonListLevel1.getArrayItems();
		int j, countLevel1 = arrayItemsLevel1.size();

		for (j = 0; j < countLevel1; j++)
		{
			QuickButtonListItem itemQuickButtonListLevel2 = arrayItemsLevel1.get(j);
			if (itemQuickButtonListLevel2.getViewType() != QuickButtonListItem.kViewTypeItem)
			{
				filterItems(searchTerm, itemQuickButtonListLevel2);
				continue;
			}
			// After a removal the next row shifts into index j, so both j and the count drop by
			// one; for [A, B, C] with B removed at j=1, C moves to index 1 and the loop checks
			// index 1 again.
			if (!itemQuickButtonListLevel2.getLabel().toLowerCase().contains(searchTerm))
			{
				arrayItemsLevel1.remove(j);
				countLevel1--;
				j--;
				continue;
			}
		}
	}

	private void filterItemsEmpty(QuickButtonListItem itemQuickButtonListLevel1)
	{
		// Removes nested headers that have no children left after filterItems, using the same
		// index adjustment after each removal.
		ArrayList<QuickButtonListItem> arrayItemsLevel1 = itemQuickButtonListLevel1.getArrayItems();
		int j, countLevel1 = arrayItemsLevel1.size();

		for (j = 0; j < countLevel1; j++)
		{
			QuickButtonListItem itemQuickButtonListLevel2 = arrayItemsLevel1.get(j);
			if (itemQuickButtonListLevel2.getViewType() != QuickButtonListItem.kViewTypeItem)
			{
				// Emptiness is checked before the recursive call, so a header is removed only if
				// its own list is already empty at that point.
				if (itemQuickButtonListLevel2.getArrayItems().size() == 0)
				{
					arrayItemsLevel1.remove(j);
					countLevel1--;
					j--;
				}
				filterItemsEmpty(itemQuickButtonListLevel2);
			}
		}
	}

    //---------------------------------------------
    // Quick button decoration utilities
    //---------------------------------------------

	protected void decorateQuickButton(@NonNull String deviceTypeStr, QuickButtonListItem itemDevice, RiscoProtoBuffer.Device device)
	{
		// Sets the action type and icon from the device type string; unknown types keep the icon
		// and no action type from the constructor.
		switch (deviceTypeStr)
		{
		case "BINARY_SWITCH":
			itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BINARY_SWITCH);
			itemDevice.setIconResourceId(R.drawable.quickbuttons_light);
			break;
		case "MULTILEVEL_SWITCH":
			itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_MULTILEVEL_SWITCH);
			itemDevice.setIconResourceId(R.drawable.quickbuttons_light);
			break;
		case "BOILER":
			itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_BOILER);
			itemDevice.setIconResourceId(R.drawable.quickbuttons_boiler);
			break;
		case "SHUTTER":
			itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_SHUTTER);
			itemDevice.setIconResourceId(R.drawable.quickbuttons_rollershutter);
			break;
		case "GENERIC_TYPE_ENTRY_CONTROL":
			// Only keypad door locks and barrier add-ons get an action type; other entry-control
			// devices get the lock icon only.
			String specificTypeStr = HAManager.getDeviceTypeStrSpecific(device);
			if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_KEYPAD_DOOR_LOCK"))
			{
				itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_DOOR_LOCK);
				itemDevice.setIconResourceId(R.drawable.quickbuttons_door_lock);
			}
			else if (specificTypeStr.equalsIgnoreCase("SPECIFIC_TYPE_SECURE_BARRIER_ADDON"))
			{
				itemDevice.setActionType(QuickButtonItem.ACTION_TYPE_HA_DEVICE_GARAGE_DOOR);
				itemDevice.setIconResourceId(R.drawable.quickbuttons_door_lock);
			}
			else
			{
				itemDevice.setIconResourceId(R.drawable.quickbuttons_door_lock);
			}

			break;
		default:
			break;
		}
	}

	protected boolean allowDevice(@NonNull RiscoProtoBuffer.Device device, @NonNull String type)
	{
		// Thermostats are never offered as quick buttons; any other type string is allowed.
		if ("THERMOSTAT".equals(type))
		{
			return false;
		}

		return true;
	}
}
