/*
 * Shows the control panels handed in through setControlPanels and takes a tapped panel through
 * retrieving its site. Tapping a row closes the list and shows a loading dialog. On the ICAPI
 * executor it then authenticates the app user and asks for the sites tied to that panel's own
 * username and password. Back on the UI thread, one site is retrieved directly and several are
 * offered in a DialogSites chooser. A site that needs a PIN first collects one through
 * DialogPinCode and stores it on the ControlPanel, and a second background call then fetches the
 * site. On success it shows DialogSiteAdded, whose click deletes the panel from MultiPanel and
 * reports WHICH_SITE_RETRIEVED; a failed PIN request is counted toward locking the site. Weak
 * references to the activity and this dialog are checked at the asynchronous steps, so work stops
 * once either has been cleared.
 */
package com.fendavel.irisco.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.adapters.RetrieveSitesAdapter;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.GetAllForUnverifiedUser;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.MultiPanelManager;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dialog listing the missing sites and performing the related functions:
 * - add a site (open {@link DialogRetrieveSite} dialog)
 * - retrieve a listed site, then remove its old panel from MultiPanel
 */
public class DialogMissingSites extends DialogFragment
{
	/**
	 * Passed to mDialogFragmentCallback only after DialogSiteAdded is clicked and the panel has
	 * been deleted from MultiPanel.
	 */
	public static final int WHICH_SITE_RETRIEVED = 0;
	/**
	 * Set by the constructor and used to show the loading dialog and DialogRetrieveSite; retrieval
	 * wraps it in a weak reference.
	 */
	private FragmentActivity mActivity;
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private Button mButtonPositive;
	private ImageButton mButtonNegative;
	private ListView mListView;
	/**
	 * Must be set through setControlPanels before onCreateView runs, because the adapter and the
	 * item click both read it; a list position indexes it directly.
	 */
	private ArrayList<ControlPanel> mControlPanels;
	/**
	 * Optional; when null, a successful retrieval still deletes the panel but reports nothing.
	 */
	DialogFragmentCallback mDialogFragmentCallback;

	public DialogMissingSites(FragmentActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.dialog_missing_sites, container, false);

		//widgets
		mTextViewTitle = (TextView)root.findViewById(R.id.textViewTitleDialogMissingSites);
		mTextViewMessage = (TextView)root.findViewById(R.id.textViewMessageDialogMissingSites);
		mButtonPositive = (Button)root.findViewById(R.id.buttonPositiveDialogMissingSites);
		mButtonNegative = (ImageButton)root.findViewById(R.id.buttonXDialogMissingSites);
		mListView = (ListView)root.findViewById(R.id.listViewDialogMissingSites);

		// The positive-button listener holds the activity and this dialog only weakly, and returns
		// silently if either has been cleared.
		final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
		final WeakReference<DialogMissingSites> weakThis = new WeakReference<>(this);
		mButtonPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity fragmentActivity = (FragmentActivity)weakActivity.get();
				if(fragmentActivity == null)
					return;

				DialogMissingSites _this = weakThis.get();
				if(_this == null)
					return;

				// Dismissing first means the list and DialogRetrieveSite are never on screen
				// together.
				_this.dismiss();
				new DialogRetrieveSite(mActivity).show(fragmentActivity.getSupportFragmentManager(), null);
				return;
			}
		});

		mButtonNegative.setOnClickListener((view) -> DialogMissingSites.this.dismiss());

		RetrieveSitesAdapter m_RetrieveSitesAdapter = new RetrieveSitesAdapter(getActivity(), mControlPanels);
		mListView.setAdapter(m_RetrieveSitesAdapter);
		DialogMissingSites _thisFinal = this;
		// The row position picks the same index in mControlPanels. The list is dismissed before
		// retrieval starts; retrieval reaches the activity only through a new weak reference, so
		// it carries on after the dismissal.
		mListView.setOnItemClickListener((parent, view, position, id) ->
		{
			_thisFinal.dismiss();
			ControlPanel controlPanel = _thisFinal.mControlPanels.get(position);
			_thisFinal.retrieveSite(new WeakReference<FragmentActivity>(_thisFinal.mActivity), controlPanel);
		});
		TextView empty = root.findViewById(R.id.emptyListViewMessage);
		// Shown instead of the list when mControlPanels has no entries.
		mListView.setEmptyView(empty);

		//required to prevent dismissing dialog if user clicks outside its boundaries
		setCancelable(false);

		//fonts
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewMessage.setTypeface(typefaceLatoRegular);
		mButtonPositive.setTypeface(typefaceLatoRegular);

		//reskin
		DesignController dc = DesignController.getInstance(getActivity());
		// Only a non-default design controller restyles the views; the default one leaves the
		// layout's own styling.
		if(!(dc instanceof DefaultDesignController))
		{
			dc.setScreenBackground(root);
			dc.setGeneralTextColor(mTextViewTitle);
			dc.setGeneralTextColor(mTextViewMessage);					
			dc.styleMainButton(mButtonPositive);
		}

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		// Hides the window title and makes the window background transparent, so only the inflated
		// layout's background shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback)
	{
		mDialogFragmentCallback = dialogFragmentCallback;
	}

	public void setControlPanels(ArrayList<ControlPanel> controlPanels)
	{
		mControlPanels = controlPanels;
	}

	/**
	 * First retrieval stage. It shows the loading dialog on the calling thread, looks up the sites
	 * for the panel's credentials in the background, then hands the response to handleResponse on
	 * the UI thread, where the loading dialog is dismissed.
	 */
	private void retrieveSite(final WeakReference<FragmentActivity> weakActivity, final ControlPanel aControlPanel)
	{
		final Activity activity = weakActivity.get();
		if(activity == null)
			return;

		{
			DialogManager.getInstance().showLoadingDialog(mActivity, null);
		}
		final WeakReference<DialogMissingSites> weakThis = new WeakReference<DialogMissingSites>(this);
		// ICAPI.execute takes the network work off the UI thread; the result comes back through
		// runOnUiThread.
		ICAPI.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final FragmentActivity activity = weakActivity.get();
				if(activity == null)
					return;

				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();
				ICAPI iCAPI = new ICAPI();
				// canReturnResponseToActivity is checked before the request, after it and again on
				// the UI thread; a false result at any check drops the response.
				if(!ICAPI.canReturnResponseToActivity())
					return;

				// The token type and token read next come from RGUser for the app user, so
				// authentication has to run first.
				if(!iCAPI.authenticateApi(activity, rgUser.getUserName(), rgUser.getPassword()))
					return;

				// The panel's own username and password select which sites are returned, not the
				// app user's.
				final GetAllForUnverifiedUser getAllForUnverifiedUser = iCAPI.getAllForUnverifiedUser(
						rgSystem.getElasURL(),
						rgUser.getAuthorizationTokenType(rgUser.getUserName()),
						rgUser.getAuthorizationToken(rgUser.getUserName()),
						aControlPanel.getUsername(),
						aControlPanel.getPassword());
				if(!ICAPI.canReturnResponseToActivity())
					return;

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity activityTemp = weakActivity.get();
						if(activityTemp == null)
							return;

						DialogMissingSites _this = weakThis.get();
						if(_this == null)
							return;

						if(!ICAPI.canReturnResponseToActivity())
							return;

						{
							DialogManager.getInstance().dismissDialog();
						}

						// By this point the loading dialog is gone, so any dialog handleResponse
						// opens is shown on its own.
						_this.handleResponse(weakActivity, getAllForUnverifiedUser, aControlPanel);
					}
				});
			}
		});
	}

	/**
	 * Runs on the UI thread and stops if ICAPI.isError flags the response state. The site count
	 * picks the path: 1 goes to handleSelectedSite, 3 opens DialogSites, and 0 does nothing more.
	 */
	private void handleResponse(final WeakReference<FragmentActivity> weakActivity, final GetAllForUnverifiedUser aGetAllForUnverifiedUser, final ControlPanel mControlPanel)
	{
		FragmentActivity activity = weakActivity.get();
		if(activity == null)
			return;

		if(ICAPI.isError(activity, aGetAllForUnverifiedUser.getResponseState()))
			return;

		final WeakReference<DialogMissingSites> weakThis = new WeakReference<DialogMissingSites>(this);
		int numSites = aGetAllForUnverifiedUser.getSites().size();

		FragmentManager fm = activity.getSupportFragmentManager();
		//if only one site, just retrieve it
		if(numSites == 1)
		{
			Site site = aGetAllForUnverifiedUser.getSites().get(0);
			handleSelectedSite(weakActivity, site, mControlPanel);
		}
		//if more than one site, enable the user to choose which site to retrieve
		else if(numSites > 1)
		{
			final DialogSites dialogSites = new DialogSites(aGetAllForUnverifiedUser.getSites());
			final DialogMissingSites _this = this;
			// The tapped position indexes the same getSites() list given to DialogSites, so the
			// chosen row maps to the matching Site.
			dialogSites.registerItemListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					dialogSites.dismiss();

					Site site = aGetAllForUnverifiedUser.getSites().get(position);
					_this.handleSelectedSite(weakActivity, site, mControlPanel);
				}
			});
			dialogSites.show(fm, null);
		}
	}

	/**
	 * Decides whether a PIN must be collected before the second retrieval stage; in both cases the
	 * Site and ControlPanel pass through unchanged.
	 */
	private void handleSelectedSite(final WeakReference<FragmentActivity> weakActivity, final Site aSite, final ControlPanel mControlPanel)
	{
		FragmentActivity activity = weakActivity.get();
		if(activity == null)
			return;

		final WeakReference<DialogMissingSites> weakThis = new WeakReference<DialogMissingSites>(this);
		//if PIN code required, ask for it before retrieving the site
		if(aSite.isRequirePin())
		{
			// The PIN dialog is keyed by the site id as a string, the same string used for the
			// PIN-attempt bookkeeping in retrieveSite.
			DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(aSite.getId()));
			dialogPinCode.setDialogFragmentCallback(new DialogFragmentCallback()
			{
				@Override
				public void onClick(DialogFragment dialogFragment, int which)
				{
					// Only the positive button is handled here; any other value leaves
					// DialogPinCode to close itself.
					if(which == DialogPinCode.WHICH_POSITIVE)
					{
						DialogMissingSites _this = weakThis.get();
						if(_this == null)
							return;

						DialogPinCode dialogPinCode = (DialogPinCode)dialogFragment;
						String pinCode = dialogPinCode.getPinCode();
						// The PIN is stored on the shared ControlPanel object, and
						// getSiteForUnverifiedUser later reads it back through getPincode.
						mControlPanel.setPincode(pinCode);
						dialogPinCode.dismiss();
						_this.retrieveSite(weakActivity, aSite, mControlPanel);
						return;
					}
				}
			});
			dialogPinCode.show(activity.getSupportFragmentManager(), null);
			return;
		}
		//else retrieve site
		else
		{
			// With no PIN required, the request still sends whatever getPincode currently holds on
			// the panel.
			retrieveSite(weakActivity, aSite, mControlPanel);
			return;
		}
	}

	/**
	 * Second retrieval stage. It fetches the chosen site in the background with the panel's
	 * credentials, site id and PIN, then on the UI thread dismisses the loading dialog and this
	 * dialog before acting on the result.
	 */
	private void retrieveSite(final WeakReference<FragmentActivity> weakActivity, final Site aSite, final ControlPanel aControlPanel)
	{
		FragmentActivity activity = weakActivity.get();
		if(activity == null)
			return;

		// Computed once and reused for the request and for clearing, counting and checking PIN
		// attempts.
		final String siteId = String.valueOf(aSite.getId());
		{
			DialogManager.getInstance().showLoadingDialog(activity, null);
		}
		final WeakReference<DialogMissingSites> weakThis = new WeakReference<DialogMissingSites>(this);
		ICAPI.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final FragmentActivity activity = weakActivity.get();
				if(activity == null)
					return;

				DialogMissingSites _this = weakThis.get();
				if(_this == null)
					return;

				RGSystem rgSystem = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();
				ICAPI iCAPI = new ICAPI();
				if(!ICAPI.canReturnResponseToActivity())
					return;

				if(!iCAPI.authenticateApi(activity, rgUser.getUserName(), rgUser.getPassword()))
					return;

				final ResponseJson responseJson = iCAPI.getSiteForUnverifiedUser(
						rgSystem.getElasURL(),
						rgUser.getAuthorizationTokenType(rgUser.getUserName()),
						rgUser.getAuthorizationToken(rgUser.getUserName()),
						aControlPanel.getUsername(),
						aControlPanel.getPassword(),
						siteId,
						aControlPanel.getPincode());
				if(!ICAPI.canReturnResponseToActivity())
					return;

				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity activityTemp = weakActivity.get();
						if(activityTemp == null)
							return;
						FragmentActivity activity = (FragmentActivity)activityTemp;

						DialogMissingSites _this = weakThis.get();
						if(_this == null)
							return;

						{
							DialogManager.getInstance().dismissDialog();
						}
						// This dialog is closed whatever the response, so a failed attempt leaves
						// only ICAPI's error handling or the lock check on screen.
						_this.dismiss();

						// Passing null gives isError no activity to use, so here it serves only as
						// an error test on the response state.
						if(!ICAPI.isError(null, responseJson.getResponseState()))
						{
							//clear PIN code attempts count for this site (if any)
							DialogSiteLocked.clearPinCodeAttempts(activity, siteId);

							DialogSiteAdded dialogSiteAdded = new DialogSiteAdded();
							dialogSiteAdded.setDialogFragmentCallback(new DialogFragmentCallback()
							{
								@Override
								public void onClick(DialogFragment dialogFragment, int which)
								{
									//remove the existing panel from MultiPanel and notify the caller
									FragmentActivity activity = weakActivity.get();
									if(activity == null)
										return;

									// The old panel is deleted by its username only once
									// DialogSiteAdded is clicked, not when the site is fetched.
									MultiPanelManager multiPanelManager = new MultiPanelManager(activity);
									multiPanelManager.deletePanelForUser(aControlPanel.getUsername());
									if(!ICAPI.canReturnResponseToActivity())
										return;

									dialogFragment.dismiss();

									DialogMissingSites _this = weakThis.get();
									if(_this == null)
										return;

									// The callback gets this dialog itself together with
									// WHICH_SITE_RETRIEVED.
									if(_this.mDialogFragmentCallback != null)
										_this.mDialogFragmentCallback.onClick(_this, WHICH_SITE_RETRIEVED);
								}
							});

							FragmentManager fm = activity.getSupportFragmentManager();
							if(!ICAPI.canReturnResponseToActivity())
								return;

							dialogSiteAdded.show(fm, null);							
						}
						else
						{
							// Failed attempts are counted only for sites that require a PIN; an
							// error on any other site ends here.
							if(aSite.isRequirePin())
							{
								//count a failed PIN code attempt for this site
								DialogSiteLocked.addPinCodeAttempt(activity, siteId);

								//check if site is locked after PIN code attempt
								if(DialogSiteLocked.isSiteLocked(activity, siteId))
								{
									_this.dismiss();
								}
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Any pause closes the dialog, so it is not there when the activity resumes.
		dismiss();
	}

}
