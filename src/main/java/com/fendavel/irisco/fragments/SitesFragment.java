/*
 * Shows the user's sites as a searchable list, with the currently selected site split out into its
 * own row at the top, and runs the flows that log in to or switch to a site. onCreateView first
 * fills the list from the site array cached in RGSystem. onResume registers a broadcast receiver
 * and calls init, which reloads the sites from the cloud through loadSites and then refreshes the
 * adapter, the search bar and the current-site row. Picking a site calls switchSite, which checks
 * the billing state, may ask for a PIN, authenticates the site on an ICAPI background executor,
 * backs up and replaces the stored session, loads the site data and runs a completion on the UI
 * thread. Static fields hold the main-thread handler, the network listener and the auto-refresh
 * flag, so the static login helpers share that state across instances.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.OnFragmentInteractionListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.videodoorbell.media.DoorbellUtils;
import com.fendavel.irisco.adapters.SitesAdapter;
import com.fendavel.irisco.dialogs.DialogAddSite;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogMissingSites;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogRetrieveSite;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.dialogs.DialogUI;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoDahuaP2PNvr;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.CountryIndex;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.irisco.wuws.response.TimezoneIndex;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A fragment representing a list of Sites
 */
public class SitesFragment extends RiscoFragmentBase {

	/**
	 * Log tag for LogDebug calls from this class and its static helpers.
	 */
	public static final String TAG = "SitesFragment";
	/**
	 * Id of the view this fragment was inflated into. Every replace transaction started from this
	 * screen uses it as the target, and it is passed to SitesAdapter.
	 */
	private int mLayoutContainerId;
	private TextView mTextViewLabel;
	private LinearLayout mLinearLayoutListSites;
	private ImageButton mImageButtonBack;
	private ImageButton mImageButtonPlus;
	private RelativeLayout mRelativeLayoutSearch;
	private EditText mEditTextSearch;
	private ImageButton mImageButtonSearchClear;
	private RelativeLayout mRelativeLayoutCurrentSite;
	private TextView mTextViewCurrentSite;
	private ImageView mImageViewCurrentSite;
	private TextView mTextViewCurrentSiteLabel;
	private ImageView mImageViewCurrentSiteEdit;
	private TextView mTextViewAllSites;
	private ListView mListView;
	/**
	 * Only one notification dialog is kept: a new incoming notification dismisses the previous one
	 * before replacing it.
	 */
	private RiscoAlertDialog mAlertDialogNotification;
	private SitesAdapter mSitesAdapter;
	/**
	 * Static so the static shouldRefresh can post its completion through it. It is assigned again
	 * in each onCreateView with the no-argument Handler constructor, which binds it to the looper
	 * of the thread running onCreateView.
	 */
	private static Handler mHandlerMain;
	/**
	 * The currently selected site. getSites sets it when it takes that site out of the list, and
	 * sets it to null when no site id is stored. Back handling, logout and the notification
	 * receiver all branch on whether it is null.
	 */
	private Site mSite;
	/**
	 * Set by a list click and cleared 250 ms later, so taps that come closer together do not start
	 * several site switches.
	 */
	private volatile boolean mListViewClicked;
	/**
	 * Set by each new sitesFilter call so that a filter loop still running on the search executor
	 * stops early and drops its result.
	 */
	private volatile boolean mCancelSearch;
	/**
	 * Single-thread executor, so filter runs execute one at a time, in the order they were
	 * submitted.
	 */
	private ExecutorService mExecutorServiceSearch;
	/**
	 * Shut down by the logout task in unregisterPNTokenAndLogout, when it is set and not already
	 * shut down.
	 */
	private ExecutorService mExecutorServiceLogout;
	/**
	 * Created on the first logout that finds no site session id. It runs the push-token
	 * unregistration off the UI thread.
	 */
	private ExecutorService unregisterTokenExecutor;
	/**
	 * Points to the most recently constructed or created instance; every constructor and onCreate
	 * overwrite it.
	 */
	private static SitesFragment sitesFragment;
	/**
	 * Created once and then reused, so every login and switch registers the same listener object
	 * with the application.
	 */
	private static SitesFragmentNetworkMomitorListener networkListener;
	/**
	 * Written by switchSite before it stops the automatic status refresh. switchSitePinCode and
	 * switchSiteNoPinCode read it to restart the refresh after a failure.
	 */
	private static volatile boolean sAutoRefreshWasRunningBeforeSwitch;

	/**
	 * When true, init opens the retrieve-site flow instead of reloading the site list.
	 */
	private boolean shopuldRetriveSiteFlowOnCreate = false;
	/**
	 * Optional header title. It is saved under "label" in onSaveInstanceState and read back in
	 * onCreateView, so it survives recreation even though only the String constructor sets it.
	 */
	private String mLabel;

	/**
	 * Each constructor records this instance in the static sitesFragment field.
	 */
	public SitesFragment(boolean shopuldRetriveSiteFlowOnCreate) {
		super();
		this.shopuldRetriveSiteFlowOnCreate = shopuldRetriveSiteFlowOnCreate;
		sitesFragment = this;
	}

	public SitesFragment() {
		this(false);
		sitesFragment = this;
	}

	/**
	 * The label is kept until onCreateView applies it to the header.
	 */
	public SitesFragment(String label) {
		this(false);
		mLabel = label;
		sitesFragment = this;

	}

	// Lifecycle//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sitesFragment = this;
		// The RGSystem singleton is requested early and the returned value is discarded.
		RGSystem.getInstance();

	}

	/**
	 * Runs on every onResume. It counts the panels stored on the device first. Then it either goes
	 * straight to retrieveSites, or shows a loading dialog and reloads the sites from the cloud.
	 * The completion rebuilds or refreshes the adapter, reapplies any search text, decides whether
	 * the search bar is needed, updates the current-site row, and offers retrieving sites while a
	 * preference flag is still unset.
	 */
	private void init() {
		FragmentActivity activity = getActivity();
		// Weak references let the completion, which loadSites posts to the UI thread, return
		// without touching a fragment or activity that is gone.
		final WeakReference<SitesFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
		MultiPanelManager pm = new MultiPanelManager(activity);
		ArrayList<ControlPanel> allPanels = pm.getAllPanels();
		// The panel count is captured now and read later in the completion to decide whether to
		// offer retrieving sites.
		int size = allPanels.size();

		if (shopuldRetriveSiteFlowOnCreate) {
			retrieveSites();
		} else {
			DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading));
			// The "all sites" header stays hidden until the reload finds at least one site.
			mTextViewAllSites.setVisibility(View.GONE);
			
			final SitesFragment sitefragment = this;
			loadSites(activity, new Runnable() {

				@Override
				public void run() {

					// The loading dialog is closed and the terms dialog requested before the weak
					// references are checked, so both happen even when the fragment has been
					// released.
					DialogManager.getInstance().dismissDialogLoading();
					MainScreen.termsAndConditionsDialog(activity);

					SitesFragment strongThis = weakThis.get();
					if (strongThis == null) {
						return;
					}

					FragmentActivity weakActivityStrong = weakActivity.get();
					if (weakActivityStrong == null) {
						return;
					}

					// getSites also refreshes mSite as a side effect; the current-site block below
					// relies on that.
					ArrayList<Site> listOfSites = strongThis.getSites();
					// Lowercased to match sitesFilter, which compares against lowercased site
					// names.
					String text = sitefragment.mEditTextSearch.getText().toString().toLowerCase();
					// With an existing adapter, a non-empty query is filtered again; otherwise the
					// full list replaces the adapter contents. Without an adapter, one is created
					// only when there are sites, so an empty result leaves the list without an
					// adapter.
					if (strongThis.mSitesAdapter != null) {
						if (!TextUtils.isEmpty(text)) {
							sitefragment.sitesFilter(text);
						} else {
							if (listOfSites.size() > 0) {
								sitefragment.mTextViewAllSites.setVisibility(View.VISIBLE);
							}
							strongThis.mSitesAdapter.setSites(listOfSites);
							strongThis.mSitesAdapter.notifyDataSetChanged();
							// The click listener is installed again each time the adapter is
							// refreshed or created.
							sitefragment.listItemClick();
						}
					} else {
						if (listOfSites.size() > 0) {
							sitefragment.mTextViewAllSites.setVisibility(View.VISIBLE);
							strongThis.mSitesAdapter = new SitesAdapter(weakActivityStrong, listOfSites, strongThis.mLayoutContainerId, true);
							strongThis.mListView.setAdapter(strongThis.mSitesAdapter);
							if (!TextUtils.isEmpty(text)) {
								sitefragment.sitesFilter(text);
							}
							sitefragment.listItemClick();
						}
					}
					
					// The search bar check is posted so it runs after layout, once row positions
					// are known. It applies only when there are sites and no active query, so an
					// active filter keeps the bar as it is.
					if (listOfSites.size() > 0 && TextUtils.isEmpty(text)) {
						strongThis.mListView.post(() -> {

							SitesFragment strongListViewThis = weakThis.get();
							if (strongListViewThis == null) {
								return;
							}

							int lastVisible = strongListViewThis.mListView.getLastVisiblePosition();

							int count = strongListViewThis.mSitesAdapter.getCount();

							// The bar shows when some rows are off screen. Example: 12 sites with
							// last visible position 8 gives 12 > 9, so the bar shows. If every row
							// fits, the bottom of the last row is compared with the list's bottom
							// edge instead.
							if (count > lastVisible + 1) {
								strongListViewThis.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
							} else {
								int pos = strongListViewThis.mListView.getFirstVisiblePosition();
								// getChildAt takes an index among the attached child views, so the
								// adapter position is shifted by the first visible position.
								// Example: last visible 4 and first visible 0 gives child 4.
								View v = strongListViewThis.mListView.getChildAt(lastVisible - pos);
								if (v != null) {
									// Bottom of the last row in the parent's coordinates. If it
									// reaches the list's bottom edge, the row is flush or cut off
									// and the bar is shown; otherwise it is hidden.
									int globalHeight = (int) v.getY() + v.getHeight() +(int) strongListViewThis.mListView.getY();
									int maxScreenHeight = (int) strongListViewThis.mListView.getY() + strongListViewThis.mListView.getHeight();
									if (globalHeight >= maxScreenHeight) {
										strongListViewThis.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
									} else {
										strongListViewThis.mRelativeLayoutSearch.setVisibility(View.GONE);
									}
								}
							}
						});
					}

					// Any exception while updating the current-site row is swallowed.
					try {
						if (sitefragment.mSite != null) {
							// The current site is handed to RiscoPay as the worked site before its
							// name is shown.
							RiscoPay.setWorkedSite(sitefragment.mSite);
							sitefragment.mTextViewCurrentSiteLabel.setText(sitefragment.mSite.getName());
							sitefragment.mTextViewCurrentSite.setVisibility(View.VISIBLE);
							sitefragment.mRelativeLayoutCurrentSite.setVisibility(View.VISIBLE);
						} else {
							sitefragment.mTextViewCurrentSite.setVisibility(View.GONE);
							sitefragment.mRelativeLayoutCurrentSite.setVisibility(View.GONE);
						}
					} catch (Exception e) {
					}

					
					// Offer retrieving sites once when panels are known
					RiscoApplication application = RiscoApplication.getCurrentInstance();
					// The offer is tracked by the "has_shown_retrievesites" boolean in the
					// "app_settings" preferences. It runs only while that flag is unset and at
					// least one panel is stored on the device, and the flag is written before the
					// dialog opens.
					if (application != null) {
						SharedPreferences preferences = application.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
						final String key = "has_shown_retrievesites";
						if (size > 0) {
							if (!preferences.getBoolean(key, false)) {
								// put a flag and show the dialog
								preferences.edit().putBoolean(key, true).apply();
								strongThis.retrieveSites();
							}
						}
					}
				}
			});

		}

	}

	/**
	 * The root view takes focus so that it receives key events, and its key listener routes back
	 * presses to onBackPressed.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SitesFragment strongThis = this;
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener((v, keyCode, event) -> {
			// An "ignore_back" argument consumes the first key event that arrives after it is set,
			// then clears itself by replacing the arguments with an empty bundle.
			if ((strongThis.getArguments() != null) && (strongThis.getArguments().getBoolean("ignore_back", false))) {
				strongThis.setArguments(new Bundle());
				return true;
			}
			// Only the release of the back key acts, so one press calls onBackPressed once.
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
				strongThis.onBackPressed();
				return true;
			} else {
				return false;
			}
		});
	}

	/**
	 * Finds the widgets, wires the listeners, shows the cached site list at once, and applies
	 * custom design colours when a non-default design controller is active. The cloud reload comes
	 * later, in init.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_sites, container, false);

		// Get container layout id
		mLayoutContainerId = container.getId();

		// Get wedgets
		mTextViewLabel = view.findViewById(R.id.textViewLabelSitesFragment);
		// The container's id is read before this point, so a null container would throw.
		mLinearLayoutListSites = view.findViewById(R.id.linearLayoutSitesFragment);
		mImageButtonBack = view.findViewById(R.id.imageButtonXSitesFragment);
		mImageButtonPlus = view.findViewById(R.id.imageButtonPlusSitesFragment);
		mRelativeLayoutSearch = view.findViewById(R.id.relativeLayoutSearchSitesFragment);
		mEditTextSearch = view.findViewById(R.id.editTextSitesFragment);
		mImageButtonSearchClear = view.findViewById(R.id.imageButtonClearSitesFragment);
		mRelativeLayoutCurrentSite = view.findViewById(R.id.relativeLayoutCurrentSiteSitesFragment);
		mTextViewCurrentSite = view.findViewById(R.id.textViewCurrentSiteSitesFragment);
		mImageViewCurrentSite = view.findViewById(R.id.imageViewIconSitesFragment);
		mTextViewCurrentSiteLabel = view.findViewById(R.id.textViewLabelCurrentSiteSitesFragment);
		mImageViewCurrentSiteEdit = view.findViewById(R.id.imageViewDiscloseSitesFragment);
		mTextViewAllSites = view.findViewById(R.id.textViewAllSitesSitesFragment);
		mListView = view.findViewById(R.id.listViewSitesFragment);

		// Reassigned on every view creation; all instances share the latest handler.
		mHandlerMain = new Handler();
		// The search executor is created once per instance and survives view recreation.
		if (mExecutorServiceSearch == null) {
			mExecutorServiceSearch = Executors.newSingleThreadExecutor();
		}

		// set onClickListeners
		final WeakReference<SitesFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		SitesFragment strongThis = this;

		// Hides the keyboard, then runs logoutFlow, which either logs out or goes back, depending
		// on whether a site session exists.
		mImageButtonBack.setOnClickListener(view12 -> {
			SitesFragment strongSitesFragment = weakThis.get();
			if (strongSitesFragment == null) {
				return;
			}
			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}
			// Hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(strongSitesFragment.mEditTextSearch.getWindowToken(), 0);
			}

			strongThis.logoutFlow(activity, strongSitesFragment);
		});

		// Users with a verified email get a choice dialog, and the others go straight to site
		// creation.
		mImageButtonPlus.setOnClickListener(view1 -> {

			SitesFragment strongSitesFragment = weakThis.get();
			if (strongSitesFragment == null) {
				return;
			}
			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}
			// Hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(strongSitesFragment.mEditTextSearch.getWindowToken(), 0);
			}

			// Go to Create Site Screen
			UserInfo userInfo = RGSystem.getInstance().getUserInfo();
			boolean mEmailVerified = false;
			if (userInfo != null) {
				mEmailVerified = userInfo.isEmailVerified();
			}

			if (mEmailVerified) {
				DialogAddSite dialogAddSite = new DialogAddSite();
				// The add-site dialog reports its choice with DialogFragment style constants:
				// STYLE_NORMAL opens site creation and STYLE_NO_TITLE starts the retrieve flow.
				dialogAddSite.setDialogFragmentCallback((DialogFragment dialog1, int which) -> {
					SitesFragment strongSitesFragment1 = weakThis.get();
					if (strongSitesFragment1 == null) {
						return;
					}
					dialog1.dismiss();
					if (which == DialogFragment.STYLE_NORMAL) {

						FragmentActivity activity1 = weakActivity.get();
						if (activity1 == null) {
							return;
						}
						CreateNewSiteFragment createNewSiteFragment = new CreateNewSiteFragment();
						// Added to the back stack, so back returns to this list.
						activity1.getSupportFragmentManager().beginTransaction().replace(strongThis.mLayoutContainerId, createNewSiteFragment).addToBackStack(null).commit();

					} else if (which == DialogFragment.STYLE_NO_TITLE) {
						strongSitesFragment1.retrieveSites();
					}
				});
				dialogAddSite.show(activity.getSupportFragmentManager(), null);
			} else {
				if (activity == null) {
					return;
				}
				// No transaction is started while the activity is finishing or being recreated for
				// a configuration change.
				if (activity.isFinishing() || activity.isChangingConfigurations()) {
					return;
				}
				CreateNewSiteFragment createNewSiteFragment = new CreateNewSiteFragment();
				activity.getSupportFragmentManager().beginTransaction().replace(strongThis.mLayoutContainerId, createNewSiteFragment).addToBackStack(null).commit();
			}

		});

		// Check if there is data restoration
		if (savedInstanceState != null) {
			mLabel = savedInstanceState.getString("label");
		}

		// Set Label
		if (mLabel != null) {
			mTextViewLabel.setText(mLabel);
		} 

		// Makes the current site the system site and opens the main screen directly, without going
		// through switchSite or a PIN check.
		mRelativeLayoutCurrentSite.setOnClickListener(view13 -> {
			RGSystem.getInstance().setSite(mSite);
			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}
			// Hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}
			strongThis.openMainScreen(activity);

		});

		// Opens the address editor for the current site; it does nothing when there is no current
		// site.
		mImageViewCurrentSiteEdit.setOnClickListener(view14 -> {

			SitesFragment strongSitesFragment = weakThis.get();
			if (strongSitesFragment == null) {
				return;
			}

			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}

			// Go to Site Address Screen
			Site site = strongSitesFragment.mSite;
			if (site == null) {
				return;
			}
			SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);
			activity.getSupportFragmentManager().beginTransaction().replace(strongThis.mLayoutContainerId, siteAddressFragment).addToBackStack(null).commit();

		});

		// Set Search listener
		mEditTextSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}


			// Every edit filters again; sitesFilter cancels a run still in progress.
			@Override
			public void afterTextChanged(Editable s) {
				SitesFragment strongSitesFragment = weakThis.get();
				if (strongSitesFragment == null) {
					return;
				}
				strongSitesFragment.sitesFilter(s.toString().toLowerCase());
			}
		});

		// An editor action only hides the keyboard and is reported as handled; filtering already
		// happens on each text change.
		mEditTextSearch.setOnEditorActionListener((v, actionId, event) -> {
			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return false;
			}
			// Hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
			}

			return true;
		});

		// Clear Search button listener
		mImageButtonSearchClear.setOnClickListener(view15 -> mEditTextSearch.setText(""));

		// Hidden first and shown again only when the cached array holds at least one site besides
		// the current one.
		mTextViewAllSites.setVisibility(View.GONE);

		// Set sites array in list view
		ArrayList<Site> listOfSites = getSites();
		// Shows the sites cached in RGSystem at once; init later replaces them with the list from
		// the cloud.
		if (listOfSites.size() > 0) {
			mTextViewAllSites.setVisibility(View.VISIBLE);
			mSitesAdapter = new SitesAdapter(getActivity(), listOfSites, mLayoutContainerId, true);

			mListView.setAdapter(mSitesAdapter);
			listItemClick();
			// Same search-bar rule as in init, applied after the first layout of the cached list.
			mListView.post(() -> {
				SitesFragment strongSitesFragment = weakThis.get();
				if (strongSitesFragment == null) {
					return;
				}

				int lastVisible = strongSitesFragment.mListView.getLastVisiblePosition();
				if (mSitesAdapter.getCount() > lastVisible + 1) {
					strongThis.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
				} else {
					int pos = strongSitesFragment.mListView.getFirstVisiblePosition();
					View v = strongSitesFragment.mListView.getChildAt(lastVisible - pos);
					if (v != null) {
						int globalHeight = (int) v.getY() + v.getHeight() + (int) strongSitesFragment.mListView.getY();
						int maxScreenHeight = (int) strongSitesFragment.mListView.getY() + strongSitesFragment.mListView.getHeight();
						if (globalHeight >= maxScreenHeight) {
							strongThis.mRelativeLayoutSearch.setVisibility(View.VISIBLE);
						} else {
							strongThis.mRelativeLayoutSearch.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		// mSite was just set by getSites above, so this row reflects the stored selection.
		if (mSite != null) {
			RiscoPay.setWorkedSite(mSite);
			// Set current Site and edit button
			mTextViewCurrentSiteLabel.setText(mSite.getName());
			mTextViewCurrentSite.setVisibility(View.VISIBLE);
			mRelativeLayoutCurrentSite.setVisibility(View.VISIBLE);
		} else {
			mTextViewCurrentSite.setVisibility(View.GONE);
			mRelativeLayoutCurrentSite.setVisibility(View.GONE);
		}

		// Set menu
		setHasOptionsMenu(true);

		// Set Text type faces
		Typeface typeFaceLato = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewCurrentSiteLabel.setTypeface(typeFaceLato);
		mTextViewAllSites.setTypeface(typeFaceLato);
		mTextViewCurrentSite.setTypeface(typeFaceLato);

		if (mSite != null) {
			// The icon resource is looked up by site id.
			mImageViewCurrentSite.setImageResource(CommonUtils.getInstance().getSiteIcon(mSite.getId()).getIconResource());
		}

		// Default green tint; a custom design may replace it below.
		mImageViewCurrentSite.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);

		// Design
		DesignController design = DesignController.getInstance(getActivity());
		// Custom colours are applied only when a design other than the default is active;
		// otherwise the layout's own look stays.
		if (design != null && !(design instanceof DefaultDesignController)) {
			// Header
			View layoutHeader = view.findViewById(R.id.relativeLayoutHeaderSitesFragment);
			DesignController.setColor((ViewGroup) layoutHeader, "navigationBarColor");
			// Layout
			design.setScreenBackground(mLinearLayoutListSites);
			// X button
			DesignController.setColor(mImageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
			DesignController.setColor(mImageButtonPlus.getDrawable(), "navigationBarIconColor", Color.WHITE);

			// Plus button back color
			DesignController.setStateListDrawable(mImageButtonPlus, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");
			DesignController.setStateListDrawable(mImageButtonBack, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");

			// Label color
			ComplexColor calor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
			if (calor != null) {
				mTextViewLabel.setTextColor(calor.getHexColor());
			}

			// White is also the fallback passed here. When "iconColor" resolves to white, the
			// current-site row keeps the green tints. Any other value makes the row use
			// "checkImageBackgroundColor" and gives the search field the tab colour.
			int initialColor = DesignController.getColor("iconColor", Color.WHITE);
			if (initialColor == Color.WHITE) {
				mImageViewCurrentSite.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);
				mTextViewCurrentSiteLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.green_70_209_129));
				mImageViewCurrentSiteEdit.setColorFilter(getColor(R.color.green_48_d7_85, getActivity().getTheme()), PorterDuff.Mode.SRC_IN);

			} else {
				int color = DesignController.getColor("checkImageBackgroundColor", Color.WHITE);
				mImageViewCurrentSite.setColorFilter(color);
				mTextViewCurrentSiteLabel.setTextColor(color);
				mImageViewCurrentSiteEdit.setColorFilter(color);

				design.setIconColor(mImageButtonSearchClear.getDrawable());
				mEditTextSearch.setBackgroundColor(DesignController.getColor("tabViewColor", Color.WHITE));
			}

		} 

		return view;
	}

	

	/**
	 * Installs the item click listener; each call replaces the previous one. A click is ignored
	 * during the 250 ms guard and for sites whose billing state blocks switching. Otherwise
	 * switchSite runs, and its completion opens the main screen.
	 */
	private void listItemClick() {
		final WeakReference<SitesFragment> weakThis = new WeakReference<>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		SitesFragment strongThis = this;
		mListView.setOnItemClickListener((parent, view, position, id) -> {

			SitesFragment strongSitesFragment = weakThis.get();
			if (strongSitesFragment == null) {
				return;
			}

			FragmentActivity activity = weakActivity.get();
			if (activity == null) {
				return;
			}

			// Guard against repeated taps, paired with the delayed reset below.
			if (strongSitesFragment.mListViewClicked) {
				return;
			}
			strongSitesFragment.mListViewClicked = true;
			// Hide keyboard
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(strongSitesFragment.mEditTextSearch.getWindowToken(), 0);
			}
			// Clears the guard after 250 ms, so taps closer together than that are ignored.
			strongSitesFragment.mListView.postDelayed(() -> {
				SitesFragment strongListViewThis = weakThis.get();
				if (strongListViewThis == null) {
					return;
				}
				strongListViewThis.mListViewClicked = false;
			}, 250);

			// Go to Main screen
			final Site site = (Site) strongSitesFragment.mSitesAdapter.getItem(position);

			LogDebug.i(TAG, "Click site detail " + site.toString());

			// A site with no billing details counts as status 0.
			int siteSubscriptionStatus = 0;
			SiteBillingDetails siteBillingDetails = site.getSiteBillingDetails();
			if (siteBillingDetails != null) {
				siteSubscriptionStatus = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();

			}

			// Ignored when the subscription tier is insufficient, or when the subscription has
			// expired and the user is the grand master.
			if (siteSubscriptionStatus == SubscriptionState.SubscriptionTierInsufficient.getKey() || (siteSubscriptionStatus == SubscriptionState.Expired.getKey() && site.isUserGrandMaster())) {
				return;
			}
			// The switch starts only while both the fragment and the activity can still receive
			// responses.
			if (ICAPI.canReturnResponseToFragment(strongSitesFragment) && ICAPI.canReturnResponseToActivity()) {

				// Every branch of this completion opens the main screen while responses can still
				// be delivered; the branches differ only in the conditions tested.
				switchSite(site, activity, () -> {

					FragmentActivity safeActivity = weakActivity.get();
					if (safeActivity == null) {
						return;
					}

					SitesFragment safeSiteFragment = weakThis.get();
					if (safeSiteFragment == null) {
						return;
					}

					// Nothing opens when the user info is missing.
					if (RGSystem.getInstance().getUserInfo() == null) {
						return;
					}

					if (!(RGSystem.getInstance().getUserInfo().isEmailVerified()) || !site.isSiteDetailsMissing()
					        || !site.isUserGrandMaster()) {
						if (ICAPI.canReturnResponseToFragment(safeSiteFragment) && ICAPI.canReturnResponseToActivity()) {

							strongThis.openMainScreen(safeActivity);
						} else {
							return;
						}
					} else {
						if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
							if (ICAPI.canReturnResponseToFragment(safeSiteFragment) && ICAPI.canReturnResponseToActivity()) {

								strongThis.openMainScreen(safeActivity);
							} else {
								return;
							}
						} else {
							if (ICAPI.canReturnResponseToFragment(safeSiteFragment) && ICAPI.canReturnResponseToActivity()) {
								strongThis.openMainScreen(safeActivity);
							} else {
								return;
							}
						}
					}

				}, null);

			}
		});
	}

	

	/**
	 * The home button is treated as back; any other item is reported as not handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}

	}

	/**
	 * With no site session id stored for the current user, the push token is unregistered and the
	 * user logged out. With a session, handleBackEvent chooses between logging out and returning
	 * to the current site.
	 */
	private void logoutFlow(FragmentActivity activity, SitesFragment strongThis) {
		final RGUser user = RGUser.getInstance();
		String sessionId = user.getICAPISessionId(user.getUserName());
		if (sessionId == null || sessionId.isEmpty()) {
			unregisterPNTokenAndLogout(activity, strongThis);
		} else {
			handleBackEvent(activity, strongThis);
		}
	}

	/**
	 * The server call and the logout run on a single-thread executor. The password removal and the
	 * navigation happen at once on the calling thread, without waiting for the background work.
	 */
	private void unregisterPNTokenAndLogout(FragmentActivity activity, SitesFragment strongThis) {

		if (unregisterTokenExecutor == null) {
			unregisterTokenExecutor = Executors.newSingleThreadExecutor();
		}

		try {
			unregisterTokenExecutor.execute(() -> {
				try {
					RGSystem system = RGSystem.getInstance();
					final RGUser user = RGUser.getInstance();
					// The push type defaults to GCM. A stored type that is not GCM (compared
					// ignoring case) is sent as the JPUSH ordinal.
					int pushType = RGUser.PushType.GCM.ordinal();
					if (user.getPushType() != null) {
						pushType = user.getPushType().equalsIgnoreCase(RGUser.PushType.GCM.value) ? RGUser.PushType.GCM.ordinal(): RGUser.PushType.JPUSH.ordinal();
					}

					ICAPI api = new ICAPI();
					api.notificationUnRegisterAll(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), pushType, user.getRegistrationIdForSending(), RiscoApplication.getCurrentInstance().getPackageName(), null, user.getLanguageCode());
					// System and user state are logged out only after the unregister call returns;
					// an exception skips them and is logged.
					RGSystem.getInstance().logout();
					RGUser.getInstance().logout();
					if (mExecutorServiceLogout != null && !mExecutorServiceLogout.isShutdown()) {
						mExecutorServiceLogout.shutdownNow();
					}

				} catch (Exception e) {
					// Ignore
					LogDebug.i(TAG, e + "");
				}
			});
		} catch (Exception e) {
			// Ignore
			LogDebug.i(TAG, e + "");
		}

		// From the launch activity, the login screen is started as a new task and the launch
		// activity finished. Elsewhere, while the fragment is attached, it logs out and goes back
		// when there is no current site, or simply goes back when there is one.
		RGUser.getInstance().removePassword();
		if (activity instanceof AppLaunchActivity) {
			Intent mainIntent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RiscoApplication.getCurrentInstance().startActivity(mainIntent);
			if (activity != null) {
				activity.runOnUiThread(() -> activity.finish());
			}
		} else if (activity != null && isAdded()) {
			activity.runOnUiThread(() -> {
				if (mSite == null) {
					removeSiteStrong(strongThis, activity);
				} else {
					strongThis.onBackPressed();
				}
			});
		} else {
			return;
		}
	}

	/**
	 * Called when a site session exists. The launch activity and the login activity log the user
	 * out. Otherwise, while attached, the current site is made the system site again before going
	 * back, or the user is logged out when there is no current site.
	 */
	private void handleBackEvent(FragmentActivity activity, SitesFragment strongThis) {
		if (activity instanceof AppLaunchActivity) {
			RGSystem.getInstance().logout();
			RGUser.getInstance().logout();
			RGUser.getInstance().removePassword();
			Intent mainIntent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RiscoApplication.getCurrentInstance().startActivity(mainIntent);
			if (activity != null) {
				activity.runOnUiThread(() -> activity.finish());
			}
		} else {
			if (activity instanceof LoginActivity) {
				RGSystem.getInstance().logout();
				RGUser.getInstance().logout();
				RGUser.getInstance().removePassword();
				// In the login activity with no current site, the login screen is restarted. With
				// a current site, the code continues below and goes back to it.
				if (mSite == null) {
					removeSite(activity);

					return;
				}
			}

			if (activity != null && isAdded()) {
				if (mSite == null) {
					removeSiteStrong(strongThis, activity);

				} else {
					// Reselects the current site so the screen behind this one finds it in
					// RGSystem.
					RGSystem.getInstance().setSite(mSite);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							strongThis.onBackPressed();
						}
					});
				}

			} else {
				return;
			}
		}

	}

	

	/**
	 * Starts two background jobs that page through the country and timezone indexes 500 rows at a
	 * time. Each stops at the first error, or once the collected count reaches the reported total.
	 * The collected rows stay local to each job.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Page through the country index
		ICAPI.executeAsync(() -> {
			ArrayList<Object> countries = new ArrayList<>();
			int limit = 500;
			int offset = 0;
			RGSystem system = RGSystem.getInstance();
			ICAPI api = new ICAPI(); 
			CountryIndex countryIndex = api.countryIndex(system.getElasURL(), limit, offset * limit);

			boolean error = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());
			// The loop ends on an error or when the collected count reaches getTotalRows. The
			// inner break saves one more request after the last page.
			while (!error && countryIndex.getTotalRows() > countries.size()) {
				countries.addAll(countryIndex.getArrayCountries());
				if (countryIndex.getTotalRows() <= countries.size()) {
					break;
				}

				offset++;
				// The second argument is offset * 500, so the n-th follow-up request starts at n *
				// 500, for example 500 and then 1000.
				countryIndex = api.countryIndex(system.getElasURL(), (offset + 1) * limit, offset * limit);
				error = ICAPI.isError(null, countryIndex.getResponseState(), countryIndex.getErrorText());
			}

		});
		
		// Page through the timezone index
		ICAPI.executeAsync(() -> {
			ArrayList<Object> timezones = new ArrayList<>();
			int limit = 500;
			int offset = 0;
			RGSystem system = RGSystem.getInstance();
			ICAPI api = new ICAPI();
			TimezoneIndex timezoneIndex = api.timezoneIndex(system.getElasURL(), limit, offset * limit);

			boolean error = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
			while (!error && timezoneIndex.getTotalRows() > timezones.size()) {
				timezones.addAll(timezoneIndex.getTimezones());
				if (timezoneIndex.getTotalRows() <= timezones.size()) {
					break;
				}

				offset++;
				timezoneIndex = api.timezoneIndex(system.getElasURL(), (offset + 1) * limit, offset * limit);
				error = ICAPI.isError(null, timezoneIndex.getResponseState(), timezoneIndex.getErrorText());
			}
			
		});

	}


	
	/**
	 * Without an activity, only the site-switch loading dialog is closed. Otherwise the receiver
	 * is registered (matched by the unregister in onPause), the title set, the action bar hidden
	 * and, on MainScreen, locked, and init reloads the sites.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		if (activity == null) {
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			return;
		}
		IntentFilter intentFilter = new IntentFilter("risco.multi.panel.message");
		// Listens for "risco.multi.panel.message" broadcasts while the fragment is resumed.
		getActivity().registerReceiver(notificationMessageReceiver, intentFilter);
		// Title
		getActivity().setTitle(R.string.sites);
		SharedState.setActionBarTitleStringResourceId(R.string.sites);
		// -1 clears the title stored for restoring after the menu closes.
		SharedState.setActionBarTitleStringResourceIdBeforeMenuOpen(-1);

		DialogManager.getInstance().dismissDialogOnUiThread();
		if (activity instanceof MainScreen) {
			((MainScreen) getActivity()).actionBarHide();
			((MainScreen) getActivity()).actionBarLock(true);
			((MainScreen) getActivity()).populateMenu();
		} else {
			// Disable ActionBar
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		// Runs on every resume, so returning to this screen always reloads the sites.
		init();
	}

	/**
	 * Undoes onResume: it unregisters the receiver, restores the drawer title, unlocks the sliding
	 * menu and closes the loading dialogs.
	 */
	@Override
	public void onPause() {
		super.onPause();

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		getActivity().unregisterReceiver(notificationMessageReceiver);
		activity.setTitle(R.string.nav_drawer_items);
		SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items);
		SharedState.setActionBarTitleStringResourceIdBeforeMenuOpen(-1);
		if (activity instanceof MainScreen) {
			MainScreen mainScreen = (MainScreen) activity;

			// Enable sliding menu
			mainScreen.actionBarLock(false);

		}
		DialogManager.getInstance().dismissSiteSwitchDialogLoading();
		DialogManager.getInstance().dismissDialogOnUiThread();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Save label
		outState.putString("label", mLabel);

		// The label is written before the superclass call stores the bundle.
		super.onSaveInstanceState(outState);
	}

	/**
	 * Delegates to RiscoPayNavigation.
	 */
	public void openMainScreen(FragmentActivity activity) {
		RiscoPayNavigation.getNavigation().openMainScreen(activity);
	}

	/**
	 * Chooses the container by activity type: MainScreen's frame (which also locks the sliding
	 * menu), the launch activity's root, or else the login root. commitAllowingStateLoss lets the
	 * transaction run even after state has been saved.
	 */
	public static void replace(final FragmentActivity activity, Fragment fragment) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		int res = 0;
		if (activity instanceof MainScreen) {
			// sliding menu
			((MainScreen) activity).actionBarLock(true);
			res = R.id.frame_container;
		} else if (activity instanceof AppLaunchActivity) {
			res = R.id.relativeLayoutAppLaunch;
		} else {
			LogDebug.i(TAG, " Activity " + activity.getClass().getSimpleName());
			res = R.id.relativeLayoutRootLogin;
		}

		fragmentManager.beginTransaction().replace(res, fragment)
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Backs up the system and user state and registers the shared network listener. The login and
	 * switch paths call it before changing sessions.
	 */
	private static void enableNetworkMonitoring() {
		RGSystem.getInstance().doBackup();
		RGUser.getInstance().doBackup();

		if (networkListener == null) {
			networkListener = new SitesFragmentNetworkMomitorListener();
		}
		RiscoApplication.getCurrentInstance().registerNetworkListener(networkListener);
	}

	/**
	 * Returns false when the billing state blocks a direct login, after handing the site to
	 * RiscoPay and opening the main screen through RiscoPayNavigation. For the grand master only
	 * Expired blocks; for other users Expired, OwnerHasToPay or SubscriptionTierInsufficient
	 * block. A null site, missing billing details or an exception all give true.
	 */
	public static boolean canLogin(Site site, FragmentActivity activity) {

		try {

			if (site != null && site.getSiteBillingDetails() != null && site.getSiteBillingDetails().getBasicAccess() != null) {

				int siteSubscriptionStatus = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();

				if (site.isUserGrandMaster()) {
					if (siteSubscriptionStatus == SubscriptionState.Expired.getKey()) {
						DialogManager.getInstance().dismissDialogLoading();
						RiscoPay.setWorkedSite(site);
						DialogManager.getInstance().dismissDialogLoading();
						RiscoPayNavigation.getNavigation().openMainScreen(activity);
						return false;
					}
				} else {
					if (siteSubscriptionStatus == SubscriptionState.Expired.getKey() || siteSubscriptionStatus == SubscriptionState.OwnerHasToPay.getKey() || siteSubscriptionStatus == SubscriptionState.SubscriptionTierInsufficient.getKey()) {
						DialogManager.getInstance().dismissDialogLoading();
						RiscoPay.setWorkedSite(site);
						DialogManager.getInstance().dismissDialogLoading();
						RiscoPayNavigation.getNavigation().openMainScreen(activity);
						return false;
					}
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Logs in to a site in one of three ways: reuse a site already loaded on MainScreen, ask for a
	 * PIN, or log in without one. Unlike switchSite, it has no 401 refresh and does not record the
	 * auto-refresh state.
	 */
	public static void loginSite(final Site site, final FragmentActivity activity, final Runnable completion, final DialogFragmentCallback sitePinFailedResponse) {

		if (!canLogin(site, activity)) {
			return;
		}

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

		RGUser user = RGUser.getInstance();
		// The stored site id is a string. A missing or non-numeric value leaves -1, which the
		// check below rejects.
		String sSelectedSite = user.getICAPISiteId(user.getUserName());
		int iSelectedSite = -1;
		if (sSelectedSite != null) {
			try {
				iSelectedSite = Integer.parseInt(sSelectedSite);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// enable network momitoring
		enableNetworkMonitoring();

		// On MainScreen, when the requested site is the stored one and the user can log in, there
		// are two cases. If RGSystem still holds it with a positive id, only the completion runs.
		// If not, state is backed up and the site data reloaded without a new authentication.
		if (activity instanceof MainScreen && iSelectedSite != -1 && site.getId() == iSelectedSite && user.canLogin()) {
			Site systemSite = RGSystem.getInstance().getSite();
			if (systemSite != null && systemSite.getId() > 0 && systemSite.getId() == iSelectedSite) {
				if (activity != null && completion != null) {
					activity.runOnUiThread(completion);
				}
				return;
			}

			RGSystem.getInstance().doBackup();
			RGUser.getInstance().doBackup();

			loadSiteData(weakActivity, iSelectedSite, completion);
		} else if (site.isRequirePin()) {
			DialogManager.getInstance().dismissDialog();
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));

			dialogPinCode.setDialogFragmentCallback((DialogFragment dialog, int which) -> {
				FragmentActivity weakActivityStrong = weakActivity.get();
				if (weakActivityStrong == null) {
					return;
				}
				if (which == DialogFragment.STYLE_NORMAL) {
					DialogPinCode dialogPinCodeStrong = (DialogPinCode) dialog;
					String pinCode = dialogPinCodeStrong.getPinCode();

					dialog.dismiss();

					// An empty code counts as a failed attempt, and the error dialog's button
					// starts loginSite again.
					if (pinCode.length() == 0) {
						DialogManager.getInstance().showErrorDialog(weakActivityStrong, weakActivityStrong.getString(R.string.wrong_pin), weakActivityStrong.getString(R.string.error), null, (dialogInterface, which1) -> {
							FragmentActivity weakActivityStrong2 = weakActivity.get();
							if (weakActivityStrong2 == null) {
								return;
							}
							loginSite(site, weakActivityStrong2, completion, sitePinFailedResponse);

						});
						DialogSiteLocked.addPinCodeAttempt(weakActivityStrong, site.getId());
					} else {

						// The site is set before the check so that the later steps see it.
						RGSystem.getInstance().setSite(site);
						DialogManager.getInstance().showLoadingDialogSiteSwitch((Activity) weakActivity.get(), null);
						// checkPinCode already runs on the ICAPI async executor; this second task
						// only waits on its Future so the wait stays off the UI thread.
						Future<SiteLogin> futureCheckPinCode = checkPinCode(pinCode, String.valueOf(site.getId()));
						ICAPI.executeAsync(() -> {
							try {
								SiteLogin retval = futureCheckPinCode.get();

								FragmentActivity weakActivityStrong2 = weakActivity.get();
								if (weakActivityStrong2 == null) {
									return;
								}

								weakActivityStrong2.runOnUiThread(() -> {
									FragmentActivity weakActivityStrong3 = weakActivity.get();
									if (weakActivityStrong3 == null) {
										return;
									}

									int subscriptionState;
									SiteBillingDetails siteBillingDetails = retval.getSiteBillingDetails();
									// A PIN response without billing details is treated as
									// OwnerHasToPay.
									if (siteBillingDetails == null) {
										subscriptionState = SubscriptionState.OwnerHasToPay.getKey();
									} else {
										subscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
									}

									// Expired or OwnerHasToPay leads to subscription handling
									// instead of the login. On MainScreen, the multi-panel
									// interaction fires when checkSubscription returns true;
									// elsewhere doThisLatter runs.
									if (subscriptionState == SubscriptionState.Expired.getKey() || subscriptionState == SubscriptionState.OwnerHasToPay.getKey()) {
										DialogManager.getInstance().dismissDialogLoading();

										weakActivityStrong2.runOnUiThread(() -> {
											if (activity instanceof MainScreen) {
												if (RiscoPayNavigation.getNavigation().checkSubscription(activity)) {
													((MainScreen) activity).onFragmentInteraction("multi_panel_interaction");
												}
											} else {
												if (RiscoPayNavigation.getNavigation().checkSubscription(activity)) {
													RiscoPayNavigation.getNavigation().doThisLatter(activity, null);
												}
											}
										});

									} else {

										// Any other state clears the attempt counter, and the full
										// PIN login follows.
										DialogSiteLocked.clearPinCodeAttempts(weakActivityStrong3, site.getId());

										loginSitePinCode(weakActivityStrong3, pinCode, site.getId(), completion, sitePinFailedResponse);
									}
								});

							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						});

					}

				} else if (DialogFragment.STYLE_NO_TITLE == which) {
					// A cancel goes to the caller's callback when one was given; otherwise the
					// dialog just closes.
					if (sitePinFailedResponse != null) {
						sitePinFailedResponse.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// The dialog is not shown once the fragment manager has saved state, because showing
			// it then would throw.
			if (fragmentManager.isStateSaved()) {
				return;
			}
			dialogPinCode.show(fragmentManager, null);

		} else {
			// Sites without a PIN log in directly.
			loginSiteNoPinCode(activity, site, completion);
		}
	}

	/**
	 * Runs refreshOnPurchaseUpdate on the ICAPI executor and posts the completion to the main
	 * handler even when the refresh throws, so the caller always resumes.
	 */
	private static void shouldRefresh(final Site site, Runnable completionOnMainThread) {

		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			try {

				RGSystem system = RGSystem.getInstance();
				ICAPI api = new ICAPI();

				LogDebug.i(TAG, "workedSite 2 " + site);

				system.refreshOnPurchaseUpdate(api);
			} catch (Exception ex) {
				LogDebug.i(TAG, "Exception in Get Site List " + ex);
			}

			mHandlerMain.post(completionOnMainThread);

		});

	}

	/**
	 * Switches the app to another site. It checks billing, refreshes a site whose last error was
	 * 401, records and stops auto refresh, then takes one of three routes: reuse the loaded site,
	 * ask for a PIN, or switch without one.
	 */
	public static void switchSite(final Site site, final FragmentActivity activity, final Runnable completion, final DialogFragmentCallback sitePinFailedResponse) {

		if (!canLogin(site, activity)) {
			return;
		}

		// A site whose last error is 401 is refreshed first. Then the stored copy has its error
		// reset to 0 and switchSite runs again with it, so the retry does not come back to this
		// branch.
		if (site.getLastErrorCode() == 401) {
			shouldRefresh(site, () -> {
				Site storedSite = RGSystem.getInstance().getSite("" + site.getId());
				storedSite.setLastError(0);
				DialogManager.getInstance().dismissDialogLoading();
				switchSite(storedSite, activity, completion, sitePinFailedResponse);
			});

			return;
		}

		// Records whether the automatic status refresh was running, then stops it for the switch.
		// The PIN and no-PIN switch paths restart it from this flag after a failure.
		sAutoRefreshWasRunningBeforeSwitch = RGSystem.getInstance().isAutoRefreshRunning();
		RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

		RGUser user = RGUser.getInstance();
		String sSelectedSite = user.getICAPISiteId(user.getUserName());
		int iSelectedSite = -1;
		if (sSelectedSite != null) {
			try {
				iSelectedSite = Integer.parseInt(sSelectedSite);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		// enable network momitoring
		enableNetworkMonitoring();

		// Same reuse check as in loginSite: a site already loaded on MainScreen only runs the
		// completion.
		if (activity instanceof MainScreen && iSelectedSite != -1 && site.getId() == iSelectedSite && user.canLogin()) {
			Site systemSite = RGSystem.getInstance().getSite();
			if (systemSite != null && systemSite.getId() > 0 && systemSite.getId() == iSelectedSite) {
				if (activity != null && completion != null) {
					activity.runOnUiThread(completion);
				}
				return;
			}

			RGSystem.getInstance().doBackup();
			RGUser.getInstance().doBackup();

			loadSiteData(weakActivity, iSelectedSite, completion);
		} else if (site.isRequirePin()) {
			DialogManager.getInstance().dismissDialog();
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));

			dialogPinCode.setDialogFragmentCallback((DialogFragment dialog, int which) -> {
				FragmentActivity weakActivityStrong = weakActivity.get();
				if (weakActivityStrong == null) {
					return;
				}
				if (which == DialogFragment.STYLE_NORMAL) {
					DialogPinCode dialogPinCodeStrong = (DialogPinCode) dialog;
					String pinCode = dialogPinCodeStrong.getPinCode();

					dialog.dismiss();

					// An empty code counts as an attempt, and the error dialog's button starts
					// switchSite again.
					if (pinCode.length() == 0) {
						DialogManager.getInstance().showErrorDialog(weakActivityStrong, weakActivityStrong.getString(R.string.wrong_pin), weakActivityStrong.getString(R.string.error), null, (dialogInterface, which1) -> {
							FragmentActivity weakActivityStrong2 = weakActivity.get();
							if (weakActivityStrong2 == null) {
								return;
							}
							switchSite(site, weakActivityStrong2, completion, sitePinFailedResponse);

						});
						DialogSiteLocked.addPinCodeAttempt(weakActivityStrong, site.getId());
					} else {
						DialogManager.getInstance().showLoadingDialogSiteSwitch((Activity) weakActivity.get(), null);

						// The site is set before the PIN check so that later steps see it.
						RGSystem.getInstance().setSite(site);
						Future<SiteLogin> futureCheckPinCode = checkPinCode(pinCode, String.valueOf(site.getId()));
						ICAPI.executeAsync(() -> {
							try {
								SiteLogin retval = futureCheckPinCode.get();

								FragmentActivity weakActivityStrong2 = weakActivity.get();
								if (weakActivityStrong2 == null) {
									return;
								}

								weakActivityStrong2.runOnUiThread(() -> {
									FragmentActivity weakActivityStrong3 = weakActivity.get();
									if (weakActivityStrong3 == null) {
										return;
									}

									// Counts as expired only with both a response state and
									// billing details, a positive status other than 200, and a
									// result of 403. Example: status 402 with result 403 is
									// expired; status 200 with result 403 is not.
									boolean expired = false;

									SiteBillingDetails siteBillingDetails = retval.getSiteBillingDetails();
									if (retval.getResponseState() != null && siteBillingDetails != null) {
										int statusCode = retval.getResponseState().getStatus();
										int resultCode = retval.getResponseState().getResult();
										if (statusCode > 0) {
											if (statusCode != 200) {
												if (resultCode == 403) {
													expired = true;
												}
											}
										}
									}

									// An expired site clears the PIN attempts and opens the
									// subscription dialog with the response.
									if (expired) {
										DialogManager.getInstance().dismissDialogLoading();
										DialogSiteLocked.clearPinCodeAttempts(weakActivityStrong3, site.getId());
										weakActivityStrong3.runOnUiThread(() -> {
											RiscoPayNavigation.getNavigation().callSubscriptionDialog(retval, weakActivityStrong3);
										});

									} else {

										// isError shows any error with a retry that runs
										// switchSite again. With no error, the attempts are
										// cleared and switchSitePinCode finishes the switch. On an
										// error, an attempt is counted and the loading dialog
										// closed.
										if (!ICAPI.isError(weakActivityStrong3, retval.getResponseState(), ICAPI.getErrors(retval.getResponseState()), false, (dialog1, which1) -> {
											FragmentActivity weakActivityStrong4 = weakActivity.get();
											if (weakActivityStrong4 == null) {
												return;
											}
											switchSite(site, weakActivityStrong4, completion, sitePinFailedResponse);
										})) {
											DialogSiteLocked.clearPinCodeAttempts(weakActivityStrong3, site.getId());
											switchSitePinCode(weakActivityStrong3, pinCode, site.getId(), completion, sitePinFailedResponse);
										} else {
											DialogManager.getInstance().dismissSiteSwitchDialogLoading();
											DialogSiteLocked.addPinCodeAttempt(weakActivityStrong3, site.getId());
										}

									}
								});

							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						});
					}

				} else if (DialogFragment.STYLE_NO_TITLE == which) {
					if (sitePinFailedResponse != null) {
						sitePinFailedResponse.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (fragmentManager.isStateSaved()) {
				return;
			}
			dialogPinCode.show(fragmentManager, null);

		} else {
			switchSiteNoPinCode(activity, site, completion);
		}
	}

	/**
	 * Runs on the caller's background thread and loads the site data synchronously. If the
	 * activity is gone or the load fails, it resets firstAuthenticationSiteCall, restores the
	 * backed-up user and system state, restarts auto refresh if it was running, and closes the
	 * dialogs. On success it logs in the NVR and the doorbells on this same thread, then runs the
	 * completion on the UI thread before closing the dialogs.
	 */
	private static void loadSiteDetailsSyncronized(final WeakReference<FragmentActivity> weakActivity, final int iSite, final boolean isAutoRefreshRunning, final Runnable completion) {

		Activity activity = weakActivity.get();
		if (activity == null) {
			// The activity is gone, so the switch is abandoned and the state from before it is
			// restored.
			if (isAutoRefreshRunning) {
				RGSystem.getInstance().startAutoStatusRefresh();
			}
			ICAPI.firstAuthenticationSiteCall = true;
			RGUser.getInstance().doRestore();
			RGSystem.getInstance().doRestore();
			DialogManager.getInstance().dismissDialog();
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			return;
		}

		RGSystem system = RGSystem.getInstance();
		boolean bResult = system.loadSiteData(activity, iSite, true);

		if (!bResult) {
			ICAPI.firstAuthenticationSiteCall = true;
			RGUser.getInstance().doRestore();
			RGSystem.getInstance().doRestore();
			if (DialogManager.getInstance().isAlertDialog()) {
				DialogManager.getInstance().dismissDialogOnUiThread();
			}

			if (isAutoRefreshRunning) {
				RGSystem.getInstance().startAutoStatusRefresh();
			}
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			return;
		}

		// Runs before the completion, so the completion waits for these logins.
		RiscoDahuaP2PNvr.getInstance().login();
		DoorbellUtils.login(DoorbellUtils.getDoorbells(activity));

		if (completion != null) {
			activity.runOnUiThread(() -> {
				completion.run();
				DialogManager.getInstance().dismissDialog();
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			});
		}

	}

	/**
	 * Same as loadSiteDetailsSyncronized, except that it uses loadSiteDataOnSwitch and logs in the
	 * NVR and doorbells on a separate thread, so the completion does not wait for them.
	 */
	private static void switchSiteDetailsSyncronized(final WeakReference<FragmentActivity> weakActivity, final int iSite, final boolean isAutoRefreshRunning, final Runnable completion) {

		Activity activity = weakActivity.get();
		if (activity == null) {
			if (isAutoRefreshRunning) {
				RGSystem.getInstance().startAutoStatusRefresh();
			}
			ICAPI.firstAuthenticationSiteCall = true;
			RGUser.getInstance().doRestore();
			RGSystem.getInstance().doRestore();
			DialogManager.getInstance().dismissDialog();
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			return;
		}

		RGSystem system = RGSystem.getInstance();
		boolean bResult = system.loadSiteDataOnSwitch(activity, iSite, true);

		if (!bResult) {
			ICAPI.firstAuthenticationSiteCall = true;
			RGUser.getInstance().doRestore();
			RGSystem.getInstance().doRestore();
			if (DialogManager.getInstance().isAlertDialog()) {
				DialogManager.getInstance().dismissDialogOnUiThread();
			}

			if (isAutoRefreshRunning) {
				RGSystem.getInstance().startAutoStatusRefresh();
			}
			DialogManager.getInstance().dismissSiteSwitchDialogLoading();
			return;
		}

		// The camera logins run in parallel with the completion posted below.
		new Thread("NVR_LOGIN") {
			@Override
			public void run() {
				RiscoDahuaP2PNvr.getInstance().login();
				DoorbellUtils.login(DoorbellUtils.getDoorbells(activity));
			}
		}.start();

		if (completion != null) {
			activity.runOnUiThread(() -> {
				completion.run();

				DialogManager.getInstance().dismissDialog();
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();

			});
		}

	}

	/**
	 * Overload that does not restart automatic refresh on failure.
	 */
	private static void loadSiteData(final WeakReference<FragmentActivity> weakActivity, final int iSite, final Runnable completionOnMainThread) {
		loadSiteData(weakActivity, iSite, false, completionOnMainThread);
	}

	/**
	 * Reloads data for a site that is already authenticated, on the ICAPI executor. On failure it
	 * restores the backups, restarts auto refresh only when asked, and closes the dialog. It
	 * neither resets firstAuthenticationSiteCall nor logs in the cameras.
	 */
	private static void loadSiteData(final WeakReference<FragmentActivity> weakActivity, final int iSite, final boolean isStartAutoRefresh, final Runnable completionOnMainThread) {

		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			Activity activity = weakActivity.get();
			if (activity == null) {
				if (isStartAutoRefresh) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				DialogManager.getInstance().dismissDialog();
				return;
			}

			boolean bResult = RGSystem.getInstance().loadSiteData(activity, iSite, true);
			if (!bResult) {
				RGUser.getInstance().doRestore();
				RGSystem.getInstance().doRestore();
				if (DialogManager.getInstance().isAlertDialog()) {
					DialogManager.getInstance().dismissDialogOnUiThread();
				}

				if (isStartAutoRefresh) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				DialogManager.getInstance().dismissDialog();
				return;
			}

			if (completionOnMainThread != null) {
				activity.runOnUiThread(() -> {
					completionOnMainThread.run();
					DialogManager.getInstance().dismissDialog();
				});
			}
		});
	}

	/**
	 * back button listener
	 */
	private void onBackPressed() {

		// Hides the keyboard, then chooses by activity type: an interaction listener either
		// returns to the multi-panel view or logs out, the launch activity runs logoutFlow, and
		// any other activity logs out or hands the press back to itself.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		// Hide keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
		}

		// Go back
		// If site not defined - logout and close the application, else - return to the main screen
		if (activity instanceof OnFragmentInteractionListener) {
			// Returning needs both mSite and RGSystem's site. If either is missing, the user is
			// logged out and the login screen started.
			if (mSite == null || RGSystem.getInstance().getSite() == null) {
				removeSite(activity);

			} else {
				((OnFragmentInteractionListener) activity).onFragmentInteraction("multi_panel_interaction");
			}

		} else if (activity instanceof AppLaunchActivity) {
			logoutFlow(activity, this);
		} else {
			// Other activities log out when a site is missing, but the activity handles the back
			// navigation itself.
			if (mSite == null || RGSystem.getInstance().getSite() == null) {

				removeSiteBack(activity);

			} else {
				activity.onBackPressed();
			}
		}

	}

	/**
	 * Logs out and lets the activity handle back.
	 */
	private void removeSiteBack(FragmentActivity activity) {
		RGSystem.getInstance().logout();
		RGUser.getInstance().logout();
		RGUser.getInstance().removePassword();
		activity.onBackPressed();

	}

	/**
	 * Logs out, then runs this fragment's back handling on the UI thread.
	 */
	private void removeSiteStrong(final SitesFragment strongThis, final FragmentActivity activity) {
		RGSystem.getInstance().logout();
		RGUser.getInstance().logout();
		RGUser.getInstance().removePassword();
		if (activity != null) {
			activity.runOnUiThread(() -> strongThis.onBackPressed());
		}

	}

	/**
	 * Logs out, starts the login screen as a new task and finishes the current activity on its UI
	 * thread.
	 */
	private void removeSite(FragmentActivity activity) {
		RGSystem.getInstance().logout();
		RGUser.getInstance().logout();
		RGUser.getInstance().removePassword();
		Intent mainIntent = new Intent(RiscoApplication.getCurrentInstance(), LoginActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RiscoApplication.getCurrentInstance().startActivity(mainIntent);
		if (activity != null) {
			activity.runOnUiThread(() -> {
				activity.finish();
			});
		}
	}

	/**
	 * Authenticates and fetches all sites on the ICAPI executor. The completion then runs on the
	 * UI thread, whether or not authentication succeeded, unless the activity can no longer
	 * receive responses.
	 */
	private static void loadSites(final FragmentActivity activity, Runnable completion) {

		WeakReference<FragmentActivity> weakReference = new WeakReference<>(activity);
		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			FragmentActivity safeActivity = weakReference.get();
				if (safeActivity == null) {
					DialogManager.getInstance().dismissDialogLoading();
					return;
				}
				
					RGSystem system = RGSystem.getInstance();
					RGUser user = RGUser.getInstance();

					ICAPI api = new ICAPI();
					// Authenticate API
					boolean result = api.authenticateApi(safeActivity, user.getUserName(), user.getPassword());
					if (result) {
						// authenticated
						SiteGetAll sites = api.siteGetAll(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()));
						ArrayList<Site> arrayOfSites = sites.getSites();
						try {

							// The cached array is replaced only when the request succeeded and the
							// new list is at least as long. Example: 5 cached and 4 returned keeps
							// the 5; 5 cached and 6 returned takes the 6.
							if (sites.getResponseState().getStatus() != -1 && sites.getResponseState().getResult() != Result.Error) {
								// sites request was successful
								if (RGSystem.getInstance().getArraySites() == null) {
									system.setArraySites(arrayOfSites);
								} else if (RGSystem.getInstance().getArraySites().size() <= arrayOfSites.size()) {
									system.setArraySites(arrayOfSites);
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					DialogManager.getInstance().dismissDialogLoading();
					if (completion != null) {
						// The completion is dropped when the activity can no longer receive
						// responses.
						if (!ICAPI.canReturnResponseToActivity()) {
							return;
						}
						safeActivity.runOnUiThread(completion);
					}

			

		});

	}

	/**
	 * With no panels stored on the device, the generic retrieve dialog is shown. With panels and a
	 * verified email, the panels go to the missing-sites dialog. With panels but no verified
	 * email, nothing is shown.
	 */
	private void retrieveSites() {

		FragmentActivity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Both the fragment and the activity must still be able to receive responses, here and
		// again just before each dialog is shown.
		if (!ICAPI.canReturnResponseToFragment(this) || !ICAPI.canReturnResponseToActivity()) {
			return;
		}

		MultiPanelManager pm = new MultiPanelManager(getActivity());
		ArrayList<ControlPanel> allPanels = pm.getAllPanels();

		if (allPanels == null || allPanels.isEmpty()) {
			DialogRetrieveSite dialogRetrieveSite = new DialogRetrieveSite(getActivity());
			if (!ICAPI.canReturnResponseToFragment(this) || !ICAPI.canReturnResponseToActivity()) {
				return;
			}
			dialogRetrieveSite.show(getActivity().getSupportFragmentManager(), null);
		} else {
			UserInfo userInfo = RGSystem.getInstance().getUserInfo();
			boolean mEmailVerified = false;
			if (userInfo != null) {
				mEmailVerified = userInfo.isEmailVerified();
			}

			if (mEmailVerified) {
				DialogMissingSites dialogMissingSites = new DialogMissingSites(getActivity());
				// The dialog lists the panels stored on the device.
				dialogMissingSites.setControlPanels(allPanels);
				final WeakReference<SitesFragment> weakThis = new WeakReference<SitesFragment>(this);

				dialogMissingSites.setDialogFragmentCallback((DialogFragment dialog, int which) -> {

					SitesFragment strongSitesFragment = weakThis.get();
					if (strongSitesFragment == null) {
						return;
					}
					// The sites are reloaded from the cloud, so the retrieved one is listed, and the
					// dialog is shown again.
					strongSitesFragment.refreshSites();
					// This code forces retrieve site dialog popup
					strongSitesFragment.retrieveSites();
				});

				// show control panels grid view
				if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
					return;
				}

				dialogMissingSites.show(getActivity().getSupportFragmentManager(), null);

			}

		}
	}

	/**
	 * Authenticates the user and then the site with the PIN on the ICAPI executor, after shutting
	 * down and restarting that executor. On success it backs up and clears the current site
	 * session, stores the new site id, PIN, session id and expiry, and loads the site. Any failure
	 * closes the loading dialog and restarts automatic refresh if it had been running.
	 */
	public static void loginSitePinCode(final FragmentActivity activity, final String pinCode, final int iSite, final Runnable completion, final DialogFragmentCallback sitePinFailedResponse) {

		// enable network momitoring
		enableNetworkMonitoring();

		// Read here rather than from the flag switchSite writes, since this path does not go
		// through switchSite.
		final boolean autoRefreshWasRunning = RGSystem.getInstance().isAutoRefreshRunning();

		if (autoRefreshWasRunning) {
			RGSystem.getInstance().stopAutoStatusRefresh();
		}

		DialogManager.getInstance().showLoadingDialogSiteSwitch(activity, null);
		ICAPI.executeShutdownNow();
		ICAPI.executeRestart();

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);

		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			FragmentActivity safeActivity = weakActivity.get();
			if (safeActivity == null) {
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				if (autoRefreshWasRunning) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				return;
			}

			ICAPI api = new ICAPI();

			boolean status = api.authenticateApi(safeActivity, RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword());
			if (!status) {
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				if (autoRefreshWasRunning) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				return;
			}

			// The server's button code reaches the callback only when the callback is a
			// MainScreen.SwitchSitePinDialogCallback; any other callback always gets
			// STYLE_NO_TITLE.
			DialogInterfaceImpl iDialogInterface = new DialogInterfaceImpl(sitePinFailedResponse, (sitePinFailedResponse instanceof MainScreen.SwitchSitePinDialogCallback));
			SiteLogin resultSiteLogin = api.authenticateSite(activity, RGUser.getInstance().getUserName(), String.valueOf(iSite), pinCode, iDialogInterface);
			if (resultSiteLogin == null) {
				// error
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				if (autoRefreshWasRunning) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				// A failed site login counts a PIN attempt, and success clears the attempts.
				DialogSiteLocked.addPinCodeAttempt(safeActivity, iSite);
				return;
			} else {
				DialogSiteLocked.clearPinCodeAttempts(safeActivity, iSite);
			}

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			if (activity instanceof MainScreen && user.getPlainRegistrationId() != null && user.getICAPISiteId(user.getUserName()) != null) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(safeActivity);
				String notificationFilename = preferences.getString("prefnotificationsoundfile", null);

				String pushType = user.getPushType();
				if (pushType == null) {
					pushType = RGUser.PushType.GCM.value;
				}
				boolean isGCM = pushType.equalsIgnoreCase(RGUser.PushType.GCM.value);

			}

			// backup current site data
			system.doBackup();
			// The backups come before logoutSite, so a failed load can restore them.
			user.doBackup();

			// do current logout - clear all current credentials
			system.logoutSite();
			user.logoutSite();

			// set new credentials
			user.setICAPISiteId(String.valueOf(iSite), RGUser.getInstance().getUserName());
			system.setPinCode(pinCode);
			system.resetPINCodeEnterTime();
			// The session id and expiry come from the site login response.
			user.setICAPISessionId(resultSiteLogin.getSessionId(), RGUser.getInstance().getUserName());
			user.setICAPISessionIdExpiresAt(resultSiteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

			// The auto-refresh flag is passed down so a failed load can restart the refresh.
			loadSiteDetailsSyncronized(weakActivity, iSite, autoRefreshWasRunning, completion);
		});
	}

	/**
	 * Follows loginSitePinCode but authenticates only the site, not the user first. It also stops
	 * the alarm, clears the system cache on logout, restores the auto-refresh state recorded by
	 * switchSite, and loads the site through the switch loader.
	 */
	public static void switchSitePinCode(final FragmentActivity activity, final String pinCode, final int iSite, final Runnable completion, final DialogFragmentCallback sitePinFailedResponse) {

		// enable network momitoring
		enableNetworkMonitoring();

		// Read from the flag switchSite stored. A call that did not come through switchSite gets
		// the value recorded by the last switch.
		final boolean autoRefreshWasRunning = sAutoRefreshWasRunningBeforeSwitch;

		if (autoRefreshWasRunning) {
			RGSystem.getInstance().stopAutoStatusRefresh();
		}

		DialogManager.getInstance().showLoadingDialogSiteSwitch(activity, null);
		ICAPI.executeShutdownNow();
		ICAPI.executeRestart();

		// The alarm is stopped before the new site's session is set up.
		RiscoApplication.getCurrentInstance().stopAlarm();

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

		// Do work in background / non UI thread
		ICAPI.executeAsync(() -> {
			FragmentActivity safeActivity = weakActivity.get();
			if (safeActivity == null) {
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				if (autoRefreshWasRunning) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				return;
			}

			ICAPI api = new ICAPI();

			DialogInterfaceImpl iDialogInterface = new DialogInterfaceImpl(sitePinFailedResponse, (sitePinFailedResponse instanceof MainScreen.SwitchSitePinDialogCallback));
			SiteLogin resultSiteLogin = api.authenticateSite(activity, RGUser.getInstance().getUserName(), String.valueOf(iSite), pinCode, iDialogInterface);
			if (resultSiteLogin == null) {
				// error
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				if (autoRefreshWasRunning) {
					RGSystem.getInstance().startAutoStatusRefresh();
				}
				DialogSiteLocked.addPinCodeAttempt(safeActivity, iSite);
				return;
			} else {
				DialogSiteLocked.clearPinCodeAttempts(safeActivity, iSite);
			}

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();

			// backup current site data
			system.doBackup();
			user.doBackup();

			// do current logout - clear all current credentials
			system.logoutSite();
			// The cache is cleared between the site logouts, so no data from the previous site
			// stays once the new one loads.
			system.clearCache();
			user.logoutSite();

			// set new credentials
			user.setICAPISiteId(String.valueOf(iSite), RGUser.getInstance().getUserName());
			system.setPinCode(pinCode);
			system.resetPINCodeEnterTime();
			user.setICAPISessionId(resultSiteLogin.getSessionId(), RGUser.getInstance().getUserName());
			user.setICAPISessionIdExpiresAt(resultSiteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

			// The wrapper runs only after a successful load. It always updates the PIN entry time,
			// and resets RiscoPay's non-optimal state only when a caller completion exists.
			switchSiteDetailsSyncronized(weakActivity, iSite, autoRefreshWasRunning, () -> {
				RGSystem.getInstance().updatePINCodeEnterTime();
				if (completion != null) {
					RiscoPayNavigation.getNavigation().resetNonOptimal();
					completion.run();
				}
			});
		});

	}

	/**
	 * Sets the site first. Expired or OwnerHasToPay run the completion at once, without
	 * authenticating. Otherwise it authenticates the user and then the site without a PIN on the
	 * ICAPI executor, swaps in the new session, and loads the site, passing false so auto refresh
	 * is not restarted on failure.
	 */
	private static void loginSiteNoPinCode(final FragmentActivity activity, Site site, Runnable completion) {

		final int iSite = site.getId();
		RGSystem.getInstance().setSite(site);

		if (site.getSiteBillingDetails() != null) {
			int subscriptionState = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
			if (subscriptionState == SubscriptionState.Expired.getKey() || subscriptionState == SubscriptionState.OwnerHasToPay.getKey()) {
				DialogManager.getInstance().dismissDialogLoading();
				activity.runOnUiThread(() -> {
					completion.run();
				});

				return;
			}
		}

		// enable network momitoring
		enableNetworkMonitoring();

		DialogManager.getInstance().showLoadingDialog(activity, null);

		// Refresh is stopped before the executor restart, so no status request runs during the
		// login.
		RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

		ICAPI.executeShutdownNow();
		ICAPI.executeRestart();


		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);

		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			FragmentActivity safeActivity = weakActivity.get();
			if (safeActivity == null) {
				return;
			}

			ICAPI api = new ICAPI();
			RGUser user = RGUser.getInstance();
			boolean status = api.authenticateApi(safeActivity, user.getUserName(), user.getPassword());
			if (!status) {
				return;
			}

			SiteLogin resultSiteLogin = api.authenticateSite(safeActivity, user.getUserName(), String.valueOf(iSite), null, null);
			// A null site login means authentication failed, and both loading dialogs are closed.
			if (resultSiteLogin == null) {
				// do safe UI thread operation
				DialogManager.getInstance().dismissDialogLoading();
				DialogManager.getInstance().dismissSiteSwitchDialogLoading();
				return;
			}

			RGSystem system = RGSystem.getInstance();

			system.doBackup();
			user.doBackup();

			system.logoutSite();
			user.logoutSite();

			user.setICAPISiteId(String.valueOf(iSite), RGUser.getInstance().getUserName());
			user.setICAPISessionId(resultSiteLogin.getSessionId(), RGUser.getInstance().getUserName());
			user.setICAPISessionIdExpiresAt(resultSiteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

			// Loads the site and runs the completion on the UI thread on success.
			loadSiteDetailsSyncronized(weakActivity, iSite, false, completion);
		});
	}

	/**
	 * Sets the site, and resets RiscoPay's non-optimal state when billing details exist. Expired
	 * or OwnerHasToPay open the main screen through RiscoPayNavigation instead of logging in.
	 * Otherwise it follows loginSiteNoPinCode using the switch loader.
	 */
	private static void switchSiteNoPinCode(final FragmentActivity activity, Site site, Runnable completion) {

		final int iSite = site.getId();
		RGSystem.getInstance().setSite(site);

		if (site.getSiteBillingDetails() != null) {
			int subscriptionState = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
			RiscoPayNavigation.getNavigation().resetNonOptimal();
			if (subscriptionState == SubscriptionState.Expired.getKey() || subscriptionState == SubscriptionState.OwnerHasToPay.getKey()) {
				DialogManager.getInstance().dismissDialogLoading();
				activity.runOnUiThread(() -> {
					DialogManager.getInstance().dismissDialogLoading();
					RiscoPayNavigation.getNavigation().openMainScreen(activity);
				});

				return;
			}
		}

		// enable network momitoring
		enableNetworkMonitoring();

		DialogManager.getInstance().showLoadingDialog(activity, null);

		// Authentication failures below restart auto refresh from this recorded flag. A failed
		// data load does not, because false is passed to the loader.
		final boolean autoRefreshWasRunning = sAutoRefreshWasRunningBeforeSwitch;
		RGSystem.getInstance().getSystemRefreshManager().stopAutoStatusRefresh();

		ICAPI.executeShutdownNow();
		ICAPI.executeRestart();


		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);

		// Do work in background / non UI thread
		ICAPI.execute(() -> {
			FragmentActivity safeActivity = weakActivity.get();
			if (safeActivity == null) {
				return;
			}

			ICAPI api = new ICAPI();
			RGUser user = RGUser.getInstance();
			boolean status = api.authenticateApi(safeActivity, user.getUserName(), user.getPassword());
			if (!status) {
				onSwitchSiteNoPinCodeFailed(autoRefreshWasRunning);
				return;
			}

			SiteLogin resultSiteLogin = api.authenticateSite(safeActivity, user.getUserName(), String.valueOf(iSite), null, null);
			if (resultSiteLogin == null) {
				onSwitchSiteNoPinCodeFailed(autoRefreshWasRunning);
				return;
			}

			RGSystem system = RGSystem.getInstance();

			if (activity instanceof MainScreen && user.getPlainRegistrationId() != null && user.getICAPISiteId(user.getUserName()) != null) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(safeActivity);
				String notificationFilename = preferences.getString("prefnotificationsoundfile", null);

				String pushType = user.getPushType();

				if (pushType == null) {
					pushType = RGUser.PushType.GCM.value;
				}
				boolean isGCM = pushType.equalsIgnoreCase(RGUser.PushType.GCM.value);

			}

			system.doBackup();
			user.doBackup();

			system.logoutSite();
			user.logoutSite();

			user.setICAPISiteId(String.valueOf(iSite), RGUser.getInstance().getUserName());
			user.setICAPISessionId(resultSiteLogin.getSessionId(), RGUser.getInstance().getUserName());
			user.setICAPISessionIdExpiresAt(resultSiteLogin.getExpiresAt(), RGUser.getInstance().getUserName());

			switchSiteDetailsSyncronized(weakActivity, iSite, false, completion);

		});
	}

	/**
	 * Closes the loading dialog and restarts refresh if it was running before the switch.
	 */
	private static void onSwitchSiteNoPinCodeFailed(final boolean autoRefreshWasRunning) {
		DialogManager.getInstance().dismissDialogLoading();
		if (autoRefreshWasRunning) {
			RGSystem.getInstance().startAutoStatusRefresh();
		}
	}

	/**
	 * Binds the list to the current adapter and creates one from getSites only when none exists,
	 * so an existing adapter keeps its present contents.
	 */
	public void updateList() {
		mTextViewAllSites.setVisibility(View.GONE);
		ArrayList<Site> listOfSites = getSites();
		if (listOfSites.size() > 0) {
			mTextViewAllSites.setVisibility(View.VISIBLE);
		}
		if (mSitesAdapter == null) {
			mSitesAdapter = new SitesAdapter(getActivity(), listOfSites, mLayoutContainerId, true);
		}
		mListView.setAdapter(mSitesAdapter);
	}

	/**
	 * Shows a loading dialog, reloads the sites from the cloud, then updates the existing adapter
	 * or creates one and shows the header when sites exist.
	 */
	public void refreshSites() {
		FragmentActivity activity = getActivity();
		// Loading
		DialogManager.getInstance().showLoadingDialog(activity, getString(R.string.loading));

		final WeakReference<SitesFragment> weakThis = new WeakReference<SitesFragment>(this);
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);

		if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
			return;
		}

		SitesFragment strongThis = this;
		loadSites(activity, () -> {
			SitesFragment strongSitesFragment = weakThis.get();
			if (strongSitesFragment == null) {
				return;
			}

			FragmentActivity weakActivityStrong = weakActivity.get();
			if (weakActivityStrong == null) {
				return;
			}

			ArrayList<Site> listOfSites = strongSitesFragment.getSites();

			// Checked again on the UI thread, since the fragment may have stopped taking responses
			// during the reload.
			if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
				return;
			}

			if (strongSitesFragment.mSitesAdapter != null) {
				strongSitesFragment.mSitesAdapter.setSites(listOfSites);
				strongSitesFragment.mSitesAdapter.notifyDataSetChanged();
			} else {
				strongSitesFragment.mSitesAdapter = new SitesAdapter(weakActivityStrong, listOfSites, strongSitesFragment.mLayoutContainerId, true);
				strongSitesFragment.mListView.setAdapter(strongSitesFragment.mSitesAdapter);
			}
			if (listOfSites.size() > 0) {
				strongThis.mTextViewAllSites.setVisibility(View.VISIBLE);
			}
			DialogManager.getInstance().dismissDialog();

		});
	}

	/**
	 * Copies RGSystem's site array, moves the site whose id matches the stored site id into mSite,
	 * and returns the rest sorted by name. Example: stored id "7" with sites 7 Home, 3 Shop and 9
	 * Barn gives mSite Home and the list [Barn, Shop]. If the stored id matches nothing, mSite
	 * keeps its previous value.
	 */
	private ArrayList<Site> getSites() {
		String sSelectedSite = null;

		final RGUser user = RGUser.getInstance();
		if (user != null) {
			sSelectedSite = user.getICAPISiteId(user.getUserName());
		}

		ArrayList<Site> arraySites = RGSystem.getInstance().getArraySites();

		// A copy, so removing the selected site leaves RGSystem's array unchanged.
		ArrayList<Site> listOfSites = arraySites != null ? new ArrayList(arraySites) : new ArrayList<>();
		
		// The currently selected site is taken out of the list and kept as mSite
		if (sSelectedSite != null) {
			for (int i = 0; i < listOfSites.size(); i++) {
				if (String.valueOf(listOfSites.get(i).getId()).equalsIgnoreCase(sSelectedSite)) {
					mSite = listOfSites.remove(i);
					break;
				}
			}
		} else {
			mSite = null;
		}
		// compareTo is case-sensitive, so names starting with upper-case letters sort before
		// lower-case ones.
		Collections.sort(listOfSites, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
		return listOfSites;
	}

	/**
	 * Filters the site list by name in the background
	 */
	private void sitesFilter(final String text) {

		// Filters on the search executor and posts the result to the main handler; the list is
		// captured on the calling thread before the hand-off. An empty query restores the full
		// list and hides the clear button, and a query shows the matches and the clear button.
		// Results are applied only when getSites returns sites, and then mSitesAdapter is expected
		// to exist.
		if (getSites().size() > 0) {
			mTextViewAllSites.setVisibility(View.VISIBLE);
		} else {
			mTextViewAllSites.setVisibility(View.GONE);
		}

		// Cancel previous search
		mCancelSearch = true;

		final SitesFragment strongThis = this;
		final ArrayList<Site> listOfSites2 = getSites();
		mExecutorServiceSearch.execute(() -> {
			// An empty query skips the loop and posts the full, freshly sorted list.
			if (TextUtils.isEmpty(text)) {
				mHandlerMain.post(() -> {

					ArrayList<Site> listOfSites = strongThis.getSites();

					if (listOfSites.size() > 0) {
						strongThis.mSitesAdapter.setSites(strongThis.getSites());
						strongThis.mSitesAdapter.notifyDataSetChanged();

						strongThis.mImageButtonSearchClear.setVisibility(View.GONE);
					}
				});
				return;
			}

			ArrayList<Site> listOfSites1 = new ArrayList<Site>();

			strongThis.mCancelSearch = false;
			for (int i = 0, len = listOfSites2.size(); i < len; i++) {
				// A cancelled run neither finishes the loop nor posts its partial list.
				if (strongThis.mCancelSearch) {
					break;
				}
				Site site = listOfSites2.get(i);
				// Substring match on the lowercased name. Example: "ho" matches "Home" and "Shop
				// House" but not "Barn".
				if (site.getName().toLowerCase().contains(text)) {
					listOfSites1.add(site);
				}
			}

			if (strongThis.mCancelSearch) {
				return;
			}

			mHandlerMain.post(() -> {

				ArrayList<Site> listOfSites = strongThis.getSites();

				if (listOfSites.size() > 0) {
					strongThis.mSitesAdapter.setSites(listOfSites1);
					strongThis.mSitesAdapter.notifyDataSetChanged();

					strongThis.mImageButtonSearchClear.setVisibility(View.VISIBLE);
				}
			});
		});

	}

	/**
	 * Handle incoming notification
	 */
	private BroadcastReceiver notificationMessageReceiver = new BroadcastReceiver() {

		// Reacts only while no site is selected; with a current site the broadcast is ignored
		// here.
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (RGSystem.getInstance() != null) {
				if (mSite == null) {
					handleIncomingNotification();
				}
			}
		}

	};

	/**
	 * Reads the pending message and site id from RGSystem and stops if either is empty or the site
	 * is unknown. It replaces any open notification dialog and logs in to the notified site when
	 * the positive button is pressed.
	 */
	private void handleIncomingNotification() {

		// enable network momitoring
		enableNetworkMonitoring();

		RGSystem system = RGSystem.getInstance();
		String message = system.getPendingMessage();
		system.getPendingPanel();
		String sPendingSiteId = system.getPendingSiteId();
		// Any nonzero priority counts as a priority event.
		boolean priorityEvent = system.getPendingEventPriority() != 0;

		if (message == null || message.length() <= 0) {
			return;
		}
		if (sPendingSiteId == null || sPendingSiteId.length() <= 0) {
			return;
		}

		Site site = system.getSite(sPendingSiteId);

		getString(R.string.alarm).toLowerCase();

		if (site == null) {
			return;
		}

		// Set the notification dialog
		String text = getString(R.string.multi_panel_message_new, message, site.getName());

		// Only one notification dialog is shown at a time.
		if (mAlertDialogNotification != null) {
			mAlertDialogNotification.dismiss();
		}

		// Priority events get a titled dialog with a Yes button; others get a message-only dialog.
		if (priorityEvent) {
			String sYes = getString(R.string.yes);

			String title = getString(R.string.multi_panel_title, site.getName());

			mAlertDialogNotification = new RiscoAlertDialog(getActivity(), title, text, sYes, true);

		} else {
			mAlertDialogNotification = new RiscoAlertDialog(getActivity(), text);
		}

		final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());

		mAlertDialogNotification.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {

			@Override
			public void onPositiveButtonPressed() {

				FragmentActivity strongActivity = weakActivity.get();
				// Acts only while the activity exists and is not finishing. It closes every dialog
				// before starting the login.
				if (strongActivity != null && !strongActivity.isFinishing()) {
					mAlertDialogNotification.dismiss();

					MainScreen.dismissAllDialogs(strongActivity.getSupportFragmentManager());

					doSiteLogin(site, weakActivity);
				}
				return;
			}

			@Override
			public void onNegativeButtonPressed() {

			}

		});
		mAlertDialogNotification.show();

	}

	/**
	 * Resets firstAuthenticationSiteCall, then logs in through loginSite. Success opens the main
	 * screen, and PIN failures go to SwitchSitePinDialogCallback, which can offer a retry.
	 */
	private void doSiteLogin(Site site, final WeakReference<FragmentActivity> weakActivity) {
		FragmentActivity activity = weakActivity.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		ICAPI.firstAuthenticationSiteCall = true;

		final SitesFragment strongThis = this;
		loginSite(site, activity, () -> {

			FragmentActivity strongActivity = weakActivity.get();
			if (strongActivity == null) {
				return;
			}

			strongThis.openMainScreen(strongActivity);
		}, new SwitchSitePinDialogCallback(site, weakActivity));
	}

	/**
	 * Wraps user authentication and siteLogin in a FutureTask, queues it on the ICAPI async
	 * executor and returns it at once; callers block on get from another background task. If user
	 * authentication fails, the Future gives a SiteLogin marked Result.Error without contacting
	 * the site.
	 */
	private static Future<SiteLogin> checkPinCode(final String sPinCode, final String site) {

		FutureTask<SiteLogin> retval = new FutureTask<>(() -> {

			RGSystem system = RGSystem.getInstance();
			RGUser user = RGUser.getInstance();


			ICAPI api = new ICAPI();

			boolean status = api.authenticateApi(null, user.getUserName(), user.getPassword());
			if (!status) {
				SiteLogin error = new SiteLogin();
				error.setResult(Result.Error);
				return error;
			}

			return api.siteLogin(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), site, sPinCode, user.getLanguageCode(), 0);

		});

		ICAPI.executeAsync(retval);

		return retval;
	}

	/**
	 * Dialog response classes
	 */
	public class SwitchSitePinDialogCallback implements MainScreen.SwitchSitePinDialogCallback {

		/**
		 * Inner, non-static class, so getString and doSiteLogin come from the enclosing fragment.
		 */
		private Site site;
		private WeakReference<FragmentActivity> weakActivity;

		SwitchSitePinDialogCallback(Site site, final WeakReference<FragmentActivity> weakActivity) {
			this.site = site;
			this.weakActivity = weakActivity;
		}

		@Override
		public void onClick(DialogFragment dialog, int which) {
			// Only button code 2 is handled; every other code is ignored.
			if (which != 2) {
				return;
			}
			FragmentActivity safeActivity = weakActivity.get();
			if (safeActivity == null || safeActivity.isFinishing()) {
				return;
			}
			if (which == 2) {
				// Shows an invalid-PIN error with a retry; its positive button runs doSiteLogin
				// again for the same site.
				DialogManager.getInstance().showErrorDialogWithCancel(safeActivity, getString(R.string.invalid_pincode), getString(R.string.general_error), getString(R.string.try_again), null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogUI.BUTTON_POSITIVE) {

							doSiteLogin(site, weakActivity);
						}
					}
				});

			}

		}

	}

	/**
	 * Turns a DialogInterface click into a DialogFragmentCallback call with a null dialog. The raw
	 * button code is passed on only when forwardInvalidCodeEvent is set; otherwise the callback
	 * gets STYLE_NO_TITLE, the code the PIN flows treat as cancel.
	 */
	public static class DialogInterfaceImpl implements DialogInterface.OnClickListener {

		private boolean forwardInvalidCodeEvent;
		private DialogFragmentCallback aPinCodeCallback;

		DialogInterfaceImpl(DialogFragmentCallback aPinCodeCallback, boolean forwardInvalidCodeEvent) {
			this.forwardInvalidCodeEvent = forwardInvalidCodeEvent;
			this.aPinCodeCallback = aPinCodeCallback;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			if (aPinCodeCallback != null) {
				if (forwardInvalidCodeEvent) {
					aPinCodeCallback.onClick(null, i);
				} else {
					aPinCodeCallback.onClick(null, DialogFragment.STYLE_NO_TITLE);
				}
			}
		}

		/**
		 * True when raw button codes are passed on.
		 */
		public boolean isRetryEnabled() {
			return forwardInvalidCodeEvent;

		}
	}

	/**
	 * When the network drops, both first-authentication flags on ICAPI are set and NewtworkIsUp is
	 * cleared; when it comes back, only the flag is set again.
	 */
	private static class SitesFragmentNetworkMomitorListener implements RiscoApplication.NetworkMomitorListener {

		private static volatile boolean NewtworkIsUp = true;

		@Override
		public void didNetworkDown() {
			ICAPI.firstAuthenticationCall = true;
			ICAPI.firstAuthenticationSiteCall = true;

			NewtworkIsUp = false;
		}

		@Override
		public void didNetworkUp() {

			NewtworkIsUp = true;

		}

	}

}
