/*
 * Collects the location details of a new site (name, country, state or province, city, address,
 * zip code and phone) as one step of a registration flow driven by RegisterModule. onCreate reads
 * the invitation and enrollment arguments, onCreateView builds the form and the two option
 * pickers, and onStart fills them from the module's cached countries and invitation data, in that
 * order, because loadCountries and fetchInvatationData both use the country picker. Choosing a
 * country starts a background state fetch whose result is applied on the UI thread only if no
 * newer fetch has started since. The Next button copies the form into the module's Enroll object
 * and passes it with the invitation data to RegisterModule.navNext.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ContactDetails;
import com.fendavel.irisco.wuws.model.Country;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class CompleteRegistrationSiteFragment extends Fragment {
	Typeface mTypeRegular,mtypeBold;
	ProgressBar progressBar;
	ImageView mImageViewLoading;
	/**
	 * Views that enableUI enables or disables together. The two option pickers are not in this
	 * list.
	 */
	ArrayList<View> uiInputList = new ArrayList<>();
	public static final String TAG = "CompleteRegistrationSiteFragment";
	
	RegisterModule mRegisterModule;
	
	private ImageButton mButtonBack;
	private Button mButtonNext;
	private EditText mEditTextSiteName;
	/**
	 * Kept parallel to countries by index. Position i in the country picker names
	 * mCountries.get(i), so the two lists must be rebuilt together, as loadCountries does.
	 */
	private ArrayList<Country> mCountries;
	/**
	 * States returned by the latest fetch. states holds the same names and is the list shown by
	 * statePicker; loadStates clears both and then refills both.
	 */
	private ArrayList<String> mStates;
	private MyOptionsPickerView countryPicker, statePicker;
	private EditText mEditTextCity;
	private EditText mEditTextAddress;
	private EditText mEditTextZipCode;
	private EditText mEditTextPhone;
	
	private UserInvitationInfo mUserInvitationInfo;
	private UserInvitationInfo mUserInstallerInvitationInfo;
	private String mInvitationIdentifier;
	private Country mUsrCountry = null;
	private Enroll mEnrollToSubmit;

	private TextView textViewCountry;
	private TextView textViewState;

	private ArrayList<String> countries = new ArrayList<>();
	private  ArrayList<String> states = new ArrayList<>(); 

	/**
	 * Lets the click listener and the invitation code reach the fragment without holding a strong
	 * reference to it.
	 */
	final WeakReference<CompleteRegistrationSiteFragment> mWeakThis = new WeakReference<>(this);
	private int selectedCountryPosition;
	private int selectedStatePosition;
	/**
	 * Raised by each loadStates call. A reply whose serial no longer matches is dropped. For
	 * example, picking country A (serial 1) and then B (serial 2) discards A's late reply, because
	 * 1 != 2.
	 */
	private int mStatesRequestSerial;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View fragmentView = inflater.inflate(R.layout.fragment_complete_register, container, false);
		
		mButtonBack = fragmentView.findViewById(R.id.imageButtonBack);
		progressBar = fragmentView.findViewById(R.id.progressBar);
		
		TextView mTextViewTitle = fragmentView.findViewById(R.id.textViewTitle);
		TextView mTextViewSubTitle = fragmentView.findViewById(R.id.textViewSubTitle);
		textViewCountry = fragmentView.findViewById(R.id.text_view_country);
		textViewState = fragmentView.findViewById(R.id.text_view_state);		
		
		mEditTextCity = fragmentView.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
		mEditTextAddress = fragmentView.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
		mEditTextZipCode = fragmentView.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
		mButtonNext = fragmentView.findViewById(R.id.buttonNextRegisterFlow);
		mImageViewLoading = fragmentView.findViewById(R.id.imageViewLoading);
		mEditTextSiteName = fragmentView.findViewById(R.id.editTextSiteNameNewSite);
		mEditTextPhone = fragmentView.findViewById(R.id.editTextPhoneNumberVerifyYourDetailsAddress);
		
		
		mEditTextPhone.setVisibility(View.VISIBLE);

		// Both state and country views are TextViews that open pickers, not EditTexts. They are
		// listed here so they are enabled and disabled with the typed fields.
		uiInputList.add(textViewState);
		uiInputList.add(mEditTextCity);
		uiInputList.add(mEditTextAddress);
		uiInputList.add(mEditTextZipCode);
		uiInputList.add(mEditTextSiteName);
		uiInputList.add(textViewCountry);
		uiInputList.add(mEditTextPhone);

		// getActivity() must be non-null here. This is true while onCreateView runs, since the
		// fragment is attached.
		mTypeRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		mtypeBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		
		mTextViewTitle.setTypeface(mtypeBold);
		mTextViewSubTitle.setTypeface(mtypeBold);
		
		textViewCountry.setTypeface(mTypeRegular);
		textViewState.setTypeface(mTypeRegular);
		
		mEditTextCity.setTypeface(mTypeRegular);
		mEditTextAddress.setTypeface(mTypeRegular);
		mEditTextZipCode.setTypeface(mTypeRegular);
		mButtonNext.setTypeface(mTypeRegular);

		hideActionBar();
		
		
		mCountries = new ArrayList<>();
		mStates = new ArrayList<>();
		// The pickers must exist before onStart, because loadCountries calls
		// countryPicker.setPicker when the fragment starts.
		countryPicker = new MyOptionsPickerView<>(getContext(), mTypeRegular);

		// countries is still empty here. loadCountries fills it in onStart and hands it to the
		// picker again.
		countryPicker.setPicker(countries);

		countryPicker.setTitle(getString(R.string.choose_country));
		countryPicker.setCyclic(false);
		countryPicker.setSelectOptions(0);
		countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int option2, int options3) {
				// options1 indexes both countries and mCountries. Passing true makes the state
				// fetch try to preselect the invitation's state once the new list arrives.
				selectedCountryPosition = options1;
				textViewCountry.setText(String.valueOf((Object) countries.get(selectedCountryPosition)));
				loadStates(mCountries.get(selectedCountryPosition).getId(), true);
			}
		});
		

		textViewCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryPicker.show();
			}
		});

		statePicker = new MyOptionsPickerView<>(getContext(), mTypeRegular);
		statePicker.setPicker(states);
		statePicker.setTitle(getString(R.string.choose_state));
		statePicker.setCyclic(false);
		statePicker.setSelectOptions(0);
		statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect(int options1, int i1, int i2) {
				// options1 indexes states, the list statePicker was last given.
				selectedStatePosition = options1;
				textViewState.setText(String.valueOf((Object) states.get(selectedStatePosition)));
			}
		});
		
		textViewState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statePicker.show();
			}
		});

		/* bind data if exist */
		if(mUserInvitationInfo != null)
		{
			// At this point mUserInvitationInfo can only come from the fragment arguments.
			// fetchInvatationData replaces it in onStart and fills these fields again.
			mEditTextCity.setText(mUserInvitationInfo.getCity());
			mEditTextAddress.setText(mUserInvitationInfo.getAddress());
			mEditTextZipCode.setText(mUserInvitationInfo.getZipCode());
		}
		
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// If the fragment has been collected, the click does nothing.
				CompleteRegistrationSiteFragment CompleteRegistrationSiteFragment = mWeakThis.get();
				if(CompleteRegistrationSiteFragment == null)
				{
					return;
				}
				CompleteRegistrationSiteFragment.getActivity().onBackPressed();
				
			}
		});
		
		// nextClickListener is a field initialised when the fragment is constructed, so it already
		// exists here.
		mButtonNext.setOnClickListener(nextClickListener);

		
		DesignController design = DesignController.getInstance(getActivity());
		// Custom styling is applied only for a non-default design controller. The default design
		// keeps the layout's own look and the colours set above.
		if((design != null) && (!(design instanceof DefaultDesignController))) {
			design.setScreenBackground(fragmentView);
			design.styleMainButton(mButtonNext);
			design.setGeneralTextColor(mTextViewTitle);
			design.setGeneralTextColor(mTextViewSubTitle);
			design.styleEditText(mEditTextCity);
			design.styleEditText(mEditTextAddress);
			design.styleEditText(mEditTextPhone);
			design.styleEditText(mEditTextZipCode);
			design.styleProgressBar(progressBar);
			design.styleProgressBar(mImageViewLoading);
		}
		
		
		return fragmentView;
	}

	private void hideActionBar() 
	{
		// Uses the platform ActionBar from Activity.getActionBar; a null bar is simply ignored.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() !=  null)
		{
			// These keys match the ones bundleRegisterData writes, so the same data can be handed
			// from step to step.
			mInvitationIdentifier = getArguments().getString("invitationIdentifier");
			mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
			mUserInvitationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
			mUserInstallerInvitationInfo = getArguments().getParcelable("INSTALLER_TAG");
		}
		
		mRegisterModule = RegisterModule.getInstance(getActivity());
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Countries are loaded first so that fetchInvatationData can find the invited country in
		// mCountries. This runs on every start, so the invitation values are written over the
		// fields again each time.
		loadCountries();

		fetchInstallerData();
		fetchInvatationData();
	}


	private void fetchInvatationData() {
		
		// Reads the owner invitation already held by RegisterModule; no network call is made here.
		UserInvitationInfo invation =  mRegisterModule.getInviteOwnerInfo();
		
		if(!ICAPI.isError(getActivity(), invation.getResponseState(),
				invation.getErrorText()))
		{
			// The fields are filled only when ICAPI.isError reports no error for the cached
			// response.
			mWeakThis.get().mUserInvitationInfo = invation;
			
			// Starts the asynchronous state fetch for the invited country. The state is selected
			// later, inside loadStates' UI callback.
			loadStates(mUserInvitationInfo.getCountryId(),true);
			
			if(mWeakThis.get().mEditTextSiteName != null)
			{
				mWeakThis.get().mEditTextSiteName.setText(mWeakThis.get().mUserInvitationInfo.getSiteName());
			}
			if(mWeakThis.get().mEditTextCity != null)
			{
				mWeakThis.get().mEditTextCity.setText(mWeakThis.get().mUserInvitationInfo.getCity());
			}
			if(mWeakThis.get().mEditTextAddress != null)
			{
				mWeakThis.get().mEditTextAddress.setText(mWeakThis.get().mUserInvitationInfo.getAddress());
			}
			if(mWeakThis.get().mEditTextZipCode != null)
			{
				mWeakThis.get().mEditTextZipCode.setText(mWeakThis.get().mUserInvitationInfo.getZipCode());
			}
			if(mWeakThis.get().mEditTextPhone != null)
			{
				mWeakThis.get().mEditTextPhone.setText(mWeakThis.get().mUserInvitationInfo.getPhone1());
			}
			
			// Linear search by country id. The first match sets mUsrCountry, the picker position
			// and the country label.
			mUsrCountry = null;
			if((mWeakThis.get().countryPicker != null) && (!mCountries.isEmpty()))
			{
				int cnt = mCountries.size();
				int index;
				
				for(index = 0; index < cnt; ++index)
				{
					if(mCountries.get(index).getId() == mUserInvitationInfo.getCountryId())
					{
						mUsrCountry = mCountries.get(index);
						break;
					}
				}
				countryPicker.setSelectOptions(index);

				if(mUsrCountry != null)
				{
					textViewCountry.setText(mUsrCountry.getName());
				}
			}
			DialogManager.getInstance().dismissDialogOnUiThread();
		}
		// The dialog is dismissed whether or not the invitation was usable.
		DialogManager.getInstance().dismissDialogOnUiThread();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		enableUI();
	}

	private void enableUI() {
		// Relies on the module returning a non-null owner invitation.
		Boolean isNewUser = mRegisterModule.getInviteOwnerInfo().isNewUser();

		// Existing users can edit the form in white text; new users see it disabled in gray.
		// EditText extends TextView, so both colour checks apply to every EditText.
		if (!isNewUser) {
			for (View v : uiInputList) {
				if (v != null) {
					v.setEnabled(true);

					if (v instanceof EditText) {
						((EditText) v).setTextColor(Color.WHITE);
					}

					if (v instanceof TextView) {
						((TextView) v).setTextColor(Color.WHITE);
					}
				}
			}

			return;
		} else {
			for (View v : uiInputList) {
				if (v != null) {
					v.setEnabled(false);

					if (v instanceof EditText) {
						((EditText) v).setTextColor(Color.GRAY);
					}

					if (v instanceof TextView) {
						((TextView) v).setTextColor(Color.GRAY);
					}
				}
			}
		}
	}

	/**
	 * Keeps the installer invitation only when the cached response has no error, so it can be
	 * forwarded by bundleRegisterData.
	 */
	private void fetchInstallerData()
	{
		UserInvitationInfo instInfo =  mRegisterModule.getInviteInstallerInfo();
		
		DialogManager.getInstance().dismissDialogOnUiThread();
		
		if(!ICAPI.isError(getActivity(), instInfo.getResponseState(),
				instInfo.getErrorText()))
		{
			mWeakThis.get().mUserInstallerInvitationInfo = instInfo;
		}
		DialogManager.getInstance().dismissDialogOnUiThread();
	}

	private void actionNext() {

		// gatherUserData must run first, because it replaces mEnrollToSubmit with the module's
		// instance, which the bundle then carries.
		gatherUserData();
		Bundle args = bundleRegisterData();

		mRegisterModule.navNext(TAG, args);
	}

	private Bundle bundleRegisterData() {

		Bundle args = new Bundle();
		
		args.putString("invitationIdentifier", mInvitationIdentifier);
		args.putParcelable(UserInvitationInfo.TAG, mUserInvitationInfo);
		args.putParcelable("INSTALLER_TAG", mUserInstallerInvitationInfo);
		args.putParcelable(Enroll.TAG,mEnrollToSubmit);

		return args;
	}

	/**
	 * Writes the form into the module's Enroll object, creating its siteLocationDetails on first
	 * use.
	 */
	private void gatherUserData()
	{
		mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();
		if(mEnrollToSubmit.siteLocationDetails == null)
		{
			mEnrollToSubmit.siteLocationDetails = new ContactDetails();
		}
		
		/*get country id */
		String countryName = textViewCountry.getText().toString();
		
		// The country id is found by case-insensitive name match against the label text. If no
		// name matches, setCountryId is not called and the id keeps any earlier value.
		for(Country country: mCountries){
			if(countryName.equalsIgnoreCase(country.getName())){
				mEnrollToSubmit.siteLocationDetails.setCountryId(country.getId());
				break;
			}
		}
		
		mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
		// When the state view still shows the R.string.state_province placeholder, an empty state
		// is stored instead of the placeholder text.
		if((textViewState != null)&&(!textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) )
		{
			mEnrollToSubmit.siteLocationDetails.setCountryState(textViewState.getText().toString());	
		}else {
			mEnrollToSubmit.siteLocationDetails.setCountryState("");
		}
		
		mEnrollToSubmit.siteLocationDetails.setCity(mEditTextCity.getText().toString());
		
		mEnrollToSubmit.siteLocationDetails.setAddress(mEditTextAddress.getText().toString());
		
		// A missing phone view is stored as an empty phone.
		if(mEditTextPhone != null)
		{
			mEnrollToSubmit.siteLocationDetails.setPhone(mEditTextPhone.getText().toString());
		}
		else
		{
			mEnrollToSubmit.siteLocationDetails.setPhone("");
		}
		
		mEnrollToSubmit.siteLocationDetails.setZipCode(mEditTextZipCode.getText().toString());
		
		mEnrollToSubmit.setSiteName(mEditTextSiteName.getText().toString());
	}
	
	
	private void fetchTimeZones()
	{
	}

	/**
	 * A null list from the module gives cnt = 0, so the picker is cleared to an empty list.
	 */
	private void loadCountries() {
		this.mCountries = mRegisterModule.getCountries();
		
		int cnt = (mCountries != null ? mCountries.size() : 0);

		countries.clear();
		for(int i = 0; i< cnt; ++i)
		{
			countries.add(mCountries.get(i).getName());
		}

		countryPicker.setPicker(countries);
		// Preselects the invitation's country in the picker; the label itself is set by
		// fetchInvatationData.
		if(mUserInvitationInfo != null)
		{
			int countryindex;
			for(countryindex = 0; countryindex < cnt; ++countryindex)
			{
				if(mCountries.get(countryindex).getId() == mUserInvitationInfo.getCountryId())
				{
					break;
				}
			}
			countryPicker.setSelectOptions(countryindex);
		}
		
		DialogManager.getInstance().dismissDialogOnUiThread();
	}
	
	private void loadStates(final int aCountryId,final boolean userSelected) 
	{
		// Both lists are emptied and pushed to the picker at once, so states from the previous
		// country cannot be picked while the fetch runs.
		mStates.clear();

		if(textViewState!=null) {
			states.clear();
			states.addAll(mStates);
			statePicker.setPicker(states);
		}


		final WeakReference<CompleteRegistrationSiteFragment> weakThis = new WeakReference<CompleteRegistrationSiteFragment>(this);
		// This serial is captured for the UI callback and compared against the field's current
		// value.
		final int requestSerial = ++mStatesRequestSerial;
		
		// The fetch runs off the UI thread. The lists, views and picker are updated on the UI
		// thread, and only for the latest request.
		ICAPI.execute(new Runnable() {
			@Override
			public void run() {
				CompleteRegistrationSiteFragment fragment = weakThis.get();
				if(fragment == null)
				{
					return;
				}
				
				final RGSystem aSys = RGSystem.getInstance();
				ICAPI iCapi = new ICAPI();
				// The blocking network call runs on ICAPI's executor, away from the UI thread.
				final StateIndex resp = iCapi.stateIndex(aSys.getElasURL(), aCountryId);
				// isError is given a null context, so the background thread only tests the
				// response here.
				final boolean statesLoaded = !ICAPI.isError(null, resp.getResponseState(), 
						resp.getErrorText());
				
				FragmentActivity activity = fragment.getActivity();
				if (activity == null) 
				{
					// If the activity is gone, the reply is dropped and the lists stay empty.
					return;
				}
				// Results are posted only while the fragment and its activity can still take a
				// response. Otherwise the lists and views are left as they are.
				if(ICAPI.canReturnResponseToFragment(weakThis.get())&&
						ICAPI.canReturnResponseToActivity())
				{
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							CompleteRegistrationSiteFragment fragment = weakThis.get();
							// Drops replies for fragments that are gone or for a fetch that a
							// newer loadStates call has superseded.
							if(fragment == null || requestSerial != fragment.mStatesRequestSerial)
							{
								return;
							}
							// On error nothing is added, so the empty lists lead to the state view
							// being disabled below.
							if(statesLoaded) {
								fragment.mStates.addAll(resp.getStates());
								fragment.states.addAll(resp.getStates());
							}
							
							/*select state on invitation*/
							if(userSelected && (mUserInvitationInfo != null))
							{
								// Matches the invitation's state after trimming and ignoring case,
								// so " Ontario " selects "ontario".
								boolean stateExistsInCountry = false;
								int index = 0;
								int statesCount = states.size();

								if(mUserInvitationInfo.getCountryState() != null) {
									for (int i = 0; i < statesCount; i++) {
										if (states.get(i).toLowerCase().trim().equalsIgnoreCase(mUserInvitationInfo.getCountryState().toLowerCase().trim())) {
											stateExistsInCountry = true;
											index = i;
											break;
										}
									}
								}
								if(stateExistsInCountry) {
                                    shouldEnableState(true);

                                    selectedStatePosition = index;
									int positionIndex = index;
									statePicker.setSelectOptions(positionIndex);
									fragment.textViewState.setText(mUserInvitationInfo.getCountryState());
								} else {
                                    // If the invited state is not in the list, the placeholder is
                                    // shown. The view stays usable only if the country has states.
                                    shouldEnableState(fragment.mStates.size() != 0);
                                    textViewState.setText(getResources().getString(R.string.state_province));
                                }
							}
							else
							{
								// Without invitation preselection, the state view is enabled only
								// when the country has states; otherwise it shows the placeholder.
								if(fragment.mStates.size() != 0)
									shouldEnableState(true);
								else {
                                    shouldEnableState(false);
                                    fragment.textViewState.setText(getString(R.string.state_province));
                                }

							}
							// Hands the refilled list to the picker so it shows the new states.
							statePicker.setPicker(states);

							DialogManager.getInstance().dismissDialogOnUiThread();
						}
					});
				}
			}
		});
	}

    private void shouldEnableState(boolean enable) {
        UserInfo userInfo = RGSystem.getInstance().getUserInfo();

        // The state view is enabled only when asked to be and the current user's email is
        // verified; in every other case it is disabled and gray, even if states exist.
        if (enable && (userInfo != null) && (userInfo.isEmailVerified())) {
            textViewState.setEnabled(true);
            textViewState.setTextColor(Color.WHITE);
        } else {
            textViewState.setEnabled(false);
            textViewState.setTextColor(Color.GRAY);
        }
    }
	
	/*final listener for next action*/
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Next does no validation here; the form is gathered as it stands and the module moves
			// on.
			actionNext();
		}
	};
}
