/*
 * Collects the last registration details (password, first and last name, phone and a contact
 * address) and passes an updated enrollment to the register module's next step. onCreate reads the
 * invitation, the enrollment and the invitation identifier from the arguments. onCreateView builds
 * the form and both pickers, and onStart loads countries and prefills names and phone. Picking a
 * country starts a state request whose result refills the state picker on the UI thread. Text
 * watchers flag fields while typing, and Next runs full validation, copies the form into the
 * enrollment and bundles it for navigation.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import com.fendavel.irisco.wuws.response.StateIndex;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Screen to fill the final details.
 */

public class CompleteRegistrationUserFragment extends Fragment {

	public static final String TAG = "CompleteRegistrationUserFragment";
	/**
	 * The listeners and watchers below are inner classes that hold this fragment, so while they
	 * run the referent is still strongly reachable and get() returns it.
	 */
	final WeakReference<CompleteRegistrationUserFragment> mWeakThis = new WeakReference<>(this);
	/**
	 * Read from the arguments, then replaced in gatherUserData by the register module's
	 * enrollment, and passed on in the next bundle.
	 */
	private Enroll mEnrollToSubmit;
	/**
	 * Source for every prefill: city, address and zip in onCreateView, names and phone in onStart,
	 * country and state in loadCountries and loadStates, and the email used as the username.
	 */
	private UserInvitationInfo mUserInvatationInfo;
	/**
	 * Only carried from the incoming arguments to the outgoing bundle under the same key.
	 */
	private UserInvitationInfo mUserInstallerInvatationInfo;
	/**
	 * Row offering the site address; onResume hides it when the enrollment has no site location.
	 */
	private View mUseAddress;
	private String mInvitationIdentifier;
	private RegisterModule mRegisterModule;
	/**
	 * Country objects in the same order as the names in countries, so one picker position indexes
	 * both lists.
	 */
	private ArrayList<Country> mCountries;
	/**
	 * States from the last successful response; isValidData demands a state only when this holds
	 * more than two entries.
	 */
	private ArrayList<String> mStates;
	private EditText mEditTextPassWord;
	private EditText mEditTextPassWordConfirm;
	private EditText mEditTextName;
	private EditText mEditTextSurname;
	private EditText mEditTextPhone;
	private EditText mEditTextCity;
	private EditText mEditTextAddress;
	private EditText mEditTextZipCode;
	private CheckBox mCheckBoxAddress;
	private Button mButtonNext;
	private ImageButton mButtonBack;
	private ImageView mImageViewLoading;
	private TextView mUserFullAddress;
	private TextView textViewCountry;
	private TextView textViewState;
	/**
	 * Names shown by the country picker; loadCountries clears and refills this same list.
	 */
	private ArrayList<String> countries = new ArrayList<>();
	private MyOptionsPickerView countryPicker;
	/**
	 * Stays -1 until a country is picked or preselected; gatherUserData indexes mCountries with
	 * it, after isValidData has checked that the country text is no longer the placeholder.
	 */
	private int selectedCountryPosition = -1;
	/**
	 * Names shown by the state picker, kept alongside mStates.
	 */
	private ArrayList<String> states = new ArrayList<>();
	private MyOptionsPickerView statePicker;
	/**
	 * Set on a pick, but submission reads the state label's text instead of this index.
	 */
	private int selectedStatePosition = -1;

	@Nullable
	@Override
	public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_complete_register_user_address, container, false);
		mButtonBack = (ImageButton) view.findViewById(R.id.imageButtonBackVerifyYourDetailsAddress);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarVerifyYourDetailsAddress);
		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleVerifyYourDetailsAddress);
		TextView textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitleVerifyYourDetailsAddress);
		mUseAddress = view.findViewById(R.id.useAddress);
		mEditTextPassWord = (EditText) view.findViewById(R.id.editTextPassWordVerifyYourDetails);
		mEditTextPassWordConfirm = (EditText) view.findViewById(R.id.editTextPassWordConfirmVerifyYourDetails);
		mEditTextName = (EditText) view.findViewById(R.id.editTextNameVerifyYourDetails);
		mEditTextSurname = (EditText) view.findViewById(R.id.editTextSurNameVerifyYourDetails);
		mEditTextPhone = (EditText) view.findViewById(R.id.editTextPhoneVerifyYourDetails);
		textViewCountry = (TextView) view.findViewById(R.id.text_view_country);
		textViewState = (TextView) view.findViewById(R.id.text_view_state);

		// Needs textViewState, which is assigned just above. The state field starts disabled and
		// grey until loadStates finds states.
		shouldEnableState(false);

		mEditTextCity = (EditText) view.findViewById(R.id.editTextCityVerifyYourDetailsAddress);
		mEditTextAddress = (EditText) view.findViewById(R.id.editTextAddressVerifyYourDetailsAddress);
		mEditTextZipCode = (EditText) view.findViewById(R.id.editTextZipCodeVerifyYourDetailsAddress);
		mButtonNext = (Button) view.findViewById(R.id.buttonNextRegisterFlow);
		mImageViewLoading = (ImageView) view.findViewById(R.id.imageViewLoading);
		// getActivity() must be non-null here; both fonts come from the activity's assets.
		Typeface tf = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface tfBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		textViewTitle.setTypeface(tfBold);
		textViewSubTitle.setTypeface(tfBold);
		textViewCountry.setTypeface(tf);
		textViewState.setTypeface(tf);
		mEditTextCity.setTypeface(tf);
		mEditTextAddress.setTypeface(tf);
		mEditTextZipCode.setTypeface(tf);
		mButtonNext.setTypeface(tf);
		mEditTextName.setTypeface(tf);
		mEditTextSurname.setTypeface(tf);
		mEditTextPassWord.setTypeface(tf);
		mEditTextPassWordConfirm.setTypeface(tf);

		hideActionBar();

		// Start empty: loadCountries in onStart replaces mCountries, and the state response fills
		// mStates.
		mCountries = new ArrayList<>();
		mStates = new ArrayList<>();

		ArrayList<String> countriesList = new ArrayList<>();
		for (int i = 0; i < mCountries.size(); i++) {
			countriesList.add(mCountries.get(i).getName());
		}

		// Bound to the countries list; loadCountries fills that list later and calls setPicker
		// again.
		countryPicker = new MyOptionsPickerView(getContext(), tf);
		countryPicker.setPicker(countries);
		countryPicker.setTitle(getString(R.string.choose_country));
		countryPicker.setCyclic(false);
		countryPicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect (int options1, int option2, int options3) {
				// options1 indexes both countries and mCountries. For example, picking position 2
				// shows countries[2] and loads states for mCountries[2].getId().
				selectedCountryPosition = options1;
				textViewCountry.setText(countries.get(selectedCountryPosition));
				loadStates(mCountries.get(selectedCountryPosition).getId());
			}
		});

		textViewCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				countryPicker.show();
			}
		});

		statePicker = new MyOptionsPickerView(getContext(), tf);
		statePicker.setPicker(states);
		statePicker.setTitle(getString(R.string.choose_state));
		statePicker.setCyclic(false);
		statePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener() {
			@Override
			public void onOptionsSelect (int options1, int option2, int options3) {
				// Only the label changes; gatherUserData later reads this text as the state.
				selectedStatePosition = options1;
				textViewState.setText(states.get(selectedStatePosition));
			}
		});

		// While shouldEnableState(false) keeps the view disabled, taps don't reach this listener.
		textViewState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				statePicker.show();
			}
		});

		mCheckBoxAddress = (CheckBox) view.findViewById(R.id.checkBoxIsTriggered);
		// Unchecked means the address fields are shown, and isValidData checks them.
		mCheckBoxAddress.setChecked(false);
		TextView textViewCheckBox = (TextView) view.findViewById(R.id.textViewCheckBox);
		mUserFullAddress = (TextView) view.findViewById(R.id.textViewNewSiteUserFulAddress);
		// onCreate has already run, so the invitation is available for the address prefill.
		if (mUserInvatationInfo != null) {

			mEditTextCity.setText(mUserInvatationInfo.getCity());
			mEditTextAddress.setText(mUserInvatationInfo.getAddress());
			mEditTextZipCode.setText(mUserInvatationInfo.getZipCode());
		}

		// The watchers are attached before onStart's fillUserDetails, so its setText calls already
		// run the name and phone length checks.
		mEditTextPassWord.addTextChangedListener(passwordTextWatcher);
		mEditTextPassWordConfirm.addTextChangedListener(confirmPasswordTextWatcher);
		mEditTextName.addTextChangedListener(firstNameTextWatcher);
		mEditTextSurname.addTextChangedListener(lastNameTextWatcher);
		mEditTextPhone.addTextChangedListener(phoneTextWatcher);

		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				// The back button defers to the activity's own back handling.
				final CompleteRegistrationUserFragment fragment = mWeakThis.get();
				if (fragment == null)
					return;

				fragment.getActivity().onBackPressed();
			}
		});

		mButtonNext.setOnClickListener(nextClickListener);

		mCheckBoxAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
				// Checking swaps the address inputs for the site address text. Unchecking brings
				// the inputs back.
				setVisibiltyofUserAddress(isChecked);

				if (isChecked) {
					fillFullAddress();
				}
			}
		});
		//Design Controller
		DesignController designController = DesignController.getInstance(getActivity());
		// Only a non-default controller restyles the screen; the default one leaves the layout's
		// styling as it is.
		if (designController != null) {
			if (!(designController instanceof DefaultDesignController)) {
				designController.setScreenBackground(view);
				designController.styleMainButton(mButtonNext);
				designController.setGeneralTextColor(textViewTitle);
				designController.setGeneralTextColor(textViewSubTitle);

				designController.styleEditText(mEditTextCity);
				designController.styleEditText(mEditTextAddress);
				designController.styleEditText(mEditTextZipCode);

				designController.styleProgressBar(progressBar);
				designController.styleProgressBar(mImageViewLoading);
				designController.styleCheckBox(mCheckBoxAddress);
			}
		}

		return view;
	}

	/**
	 * Enabled state is shown in white text, disabled in grey.
	 */
	private void shouldEnableState (boolean isEnable) {
		if (isEnable) {
			textViewState.setEnabled(true);
			textViewState.setTextColor(Color.WHITE);
		} else {
			textViewState.setEnabled(false);
			textViewState.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Builds "address, city" from the site location, for example "1 Main St" and "Springfield"
	 * give "1 Main St, Springfield". It does nothing when there is no enrollment or site location.
	 */
	private void fillFullAddress () {

		if (mEnrollToSubmit == null)
			return;

		if (mEnrollToSubmit.getSiteLocationDetails() == null)
			return;

		String userFulAddress = mEnrollToSubmit.getSiteLocationDetails().getAddress() + ", " + mEnrollToSubmit.getSiteLocationDetails().getCity();
		mUserFullAddress.setText(userFulAddress);
	}

	/**
	 * Runs on every onStart, so each start writes the invitation's name and phone back into these
	 * fields over what was typed.
	 */
	private void fillUserDetails () {
		if (mUserInvatationInfo != null) {
			if (mUserInvatationInfo.getName() != null) {
				String delims = " ";
				// Splits on single spaces. Every part after the first becomes the surname, joined
				// by single spaces. For example, "Ann Marie Smith" gives "Ann" and "Marie
				// Smith".
				String[] name = mUserInvatationInfo.getName().split(delims);
				// A one-part name goes wholly into the first name field and the surname field is
				// left unchanged.
				if (name.length == 1) {
					if (mEditTextName != null) {
						mEditTextName.setText(mUserInvatationInfo.getName());
					}
				} else if (name.length > 1) {
					if (mEditTextName != null) {
						mEditTextName.setText(name[0]);
					}
					if (mEditTextSurname != null) {
						String lastName = "";
						for (int i = 1; i < name.length; i++) {
							lastName += (i > 1 ? " " : "") + name[i];
						}
						mEditTextSurname.setText(lastName);
					}
				}
			}

			if (mEditTextPhone != null)
				mEditTextPhone.setText(mUserInvatationInfo.getPhone1());


		}
	}

	/**
	 * INVISIBLE keeps each view's space in the layout, so switching modes doesn't shift the rest
	 * of the form.
	 */
	private void setVisibiltyofUserAddress (boolean visibleState) {
		if (visibleState) {
			mUserFullAddress.setVisibility(View.VISIBLE);
			textViewCountry.setVisibility(View.INVISIBLE);
			textViewState.setVisibility(View.INVISIBLE);
			mEditTextCity.setVisibility(View.INVISIBLE);
			mEditTextAddress.setVisibility(View.INVISIBLE);
			mEditTextZipCode.setVisibility(View.INVISIBLE);
		} else {
			mUserFullAddress.setVisibility(View.INVISIBLE);
			textViewCountry.setVisibility(View.VISIBLE);
			textViewState.setVisibility(View.VISIBLE);
			mEditTextCity.setVisibility(View.VISIBLE);
			mEditTextAddress.setVisibility(View.VISIBLE);
			mEditTextZipCode.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume () {
		super.onResume();

		// The "use address" row is shown only when the enrollment has a site location.
		if (mEnrollToSubmit != null && mEnrollToSubmit.getSiteLocationDetails() != null) {

			String userFulAddress = mEnrollToSubmit.getSiteLocationDetails().getAddress() + ", " + mEnrollToSubmit.getSiteLocationDetails().getCity();
			if (userFulAddress.length() < 2) {
				mUseAddress.setVisibility(View.GONE);
			} else {
				mUseAddress.setVisibility(View.VISIBLE);
			}
		} else {
			mUseAddress.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the platform ActionBar, and only hides it when the activity has one.
	 */
	private void hideActionBar () {
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/**
	 * Full match against Android's built-in email address pattern.
	 */
	private boolean isEmailValid (String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True under six characters, for example "Ab1!x" (5) is too short and "Ab1!xy" (6) is not.
	 */
	private boolean isPasswordToShort (String password) {


		if (password.length() < 6) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * find() with ".*[a-z]" succeeds when any lowercase letter appears anywhere, for example
	 * "ABC1d".
	 */
	private boolean isPasswordContatins1LowerCase (String password) {


		final Pattern PASSWORD_PATTERN =
				Pattern.compile(".*[a-z]");
		return PASSWORD_PATTERN.matcher(password).find();
	}

	private boolean isPasswordContatins1UpperCase (String password) {

		final Pattern PASSWORD_PATTERN =
				Pattern.compile(".*[A-Z]");
		return PASSWORD_PATTERN.matcher(password).find();
	}

	private boolean isPasswordContatins1Digit (String password) {

		final Pattern PASSWORD_PATTERN =
				Pattern.compile(".*[0-9]");
		return PASSWORD_PATTERN.matcher(password).find();
	}

	/**
	 * Only ! @ # $ % ^ & count, so "Abcdef1*" fails while "Abcdef1!" passes.
	 */
	private boolean isPasswordContatins1SpecialCharcter (String password) {

		final Pattern PASSWORD_PATTERN =
				Pattern.compile(".*[!@#\\$%\\^&]");
		return PASSWORD_PATTERN.matcher(password).find();
	}

	/**
	 * Needs letters, digits or non-word characters only, at least one digit, not all digits, and a
	 * length of six or more. "abc123" passes, "123456" fails, and "abc_12" fails because the
	 * underscore matches neither class.
	 */
	private boolean isPasswordValid (String password) {
		return password != null && password.matches("[A-Za-z0-9\\W]+") && password.matches(".*\\d.*") && !password.matches("[0-9]+") && password.length() >= 6;
	}

	private boolean isConfirmPasswordValid (String password, String confirmPassword) {
		// A null confirmation is never valid. Otherwise the check is an exact, case-sensitive
		// comparison.
		return confirmPassword != null && confirmPassword.equals(password);
	}

	private boolean isValidPhoneNumber (String phoneNumber) {
		// Up to 20 characters are accepted. Content isn't checked.
		return phoneNumber.length() <= 20;
	}

	private boolean isValidName (String strName) {
		return (strName.length() <= 64);
	}

	/**
	 * The first failing check, in the order below 4, below 6, digit, lower, upper, special, sets
	 * the one shared message. A password passing all of them, for example "Abcdef1!", gets a null
	 * error, which clears the field. Text is read from the given field and the result is written
	 * to the password field, and both callers pass that field.
	 */
	private void validateUserInputPassword (EditText editText) {
		String password = editText.getText().toString();
		String error = null;
		if (password.length() < 4) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		} else if (isPasswordToShort(password)) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		} else if (!isPasswordContatins1Digit(password)) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		} else if (!isPasswordContatins1LowerCase(password)) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		} else if (!isPasswordContatins1UpperCase(password)) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		} else if (!isPasswordContatins1SpecialCharcter(password)) {
			error = mWeakThis.get().getResources().getString(R.string.password_validation);
		}

		mEditTextPassWord.setError(error);
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View v) {
			// actionNext is reached only after full validation. gatherUserData then validates once
			// more.
			if (isValidData()) {
				actionNext();
			}
		}
	};

	private TextWatcher passwordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			// The error is cleared during edits, then set again from the finished text in
			// afterTextChanged.
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void afterTextChanged (Editable s) {
			validateUserInputPassword(mEditTextPassWord);
		}
	};

	private TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void afterTextChanged (Editable s) {
			// Runs only when the confirmation field changes. isValidData compares the two fields
			// again when Next is pressed.
			String password = mEditTextPassWord.getText().toString();
			String confirmPassword = mEditTextPassWordConfirm.getText().toString();

			String error = null;

			if (!isConfirmPasswordValid(password, confirmPassword)) {
				error = mWeakThis.get().getResources().getString(R.string.password_match_error);
			}
			mEditTextPassWordConfirm.setError(error);
		}
	};

	private TextWatcher firstNameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			mEditTextName.setError(null, null);
		}

		@Override
		public void afterTextChanged (Editable s) {
			String firstName = mEditTextName.getText().toString();
			String error = null;
			// Flags names longer than 64 characters. A valid length passes a null error, which
			// clears any earlier one.
			if (!isValidName(firstName)) {
				error = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}

			mEditTextName.setError(error);
		}
	};

	private TextWatcher lastNameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			mEditTextSurname.setError(null, null);
		}

		@Override
		public void afterTextChanged (Editable s) {
			String lastName = mEditTextSurname.getText().toString();
			String error = null;
			// Same 64-character limit as the first name.
			if (!isValidName(lastName)) {
				error = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
				mEditTextSurname.setError(error);
			}

			mEditTextSurname.setError(error);
		}
	};

	private TextWatcher phoneTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {
			mEditTextPhone.setError(null, null);
		}

		@Override
		public void afterTextChanged (Editable s) {
			String phoneNumber = mEditTextPhone.getText().toString();
			String error = null;
			// Flags numbers longer than 20 characters, using the limit from isValidPhoneNumber.
			if (!isValidPhoneNumber(phoneNumber)) {
				error = mWeakThis.get().getResources().getString(R.string.maximum_of_24_characters);
			}

			mEditTextPhone.setError(error);
		}
	};

	@Override
	public void onCreate (@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These keys match the ones bundleRegisterData writes, so the next screen receives the
		// same four values.
		if (getArguments() != null) {
			mInvitationIdentifier = getArguments().getString("invitationIdentifier");
			mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
			mUserInvatationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
			mUserInstallerInvatationInfo = getArguments().getParcelable("INSTALLER_TAG");
		}
		mRegisterModule = RegisterModule.getInstance(getActivity());
	}

	@Override
	public void onStart () {
		super.onStart();

		// Countries are loaded before user details. Both need the views and pickers that
		// onCreateView created.
		loadCountries();
		fillUserDetails();
	}

	private void actionNext () {
		// The enrollment is gathered before bundling, so the bundle carries the updated
		// enrollment. The loading dialog is closed after navNext returns.
		DialogManager.getInstance().showLoadingDialog(getActivity(), getActivity().getString(R.string.loading), mImageViewLoading);
		gatherUserData();

		Bundle bundle = bundleRegisterData();
		mRegisterModule.navNext(TAG, bundle);

		DialogManager.getInstance().dismissDialogOnUiThread();
	}

	private Bundle bundleRegisterData () {
		Bundle bundle = new Bundle();
		bundle.putString("invitationIdentifier", mInvitationIdentifier);
		bundle.putParcelable(UserInvitationInfo.TAG, mUserInvatationInfo);
		bundle.putParcelable("INSTALLER_TAG", mUserInstallerInvatationInfo);
		bundle.putParcelable(Enroll.TAG, mEnrollToSubmit);
		return bundle;
	}

	private void gatherUserData () {
		// Revalidates, so a direct call can't copy an invalid form.
		if (!isValidData())
			return;

		mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();

		// Gives the register module's enrollment a contact details object before the fields are
		// set on it.
		if (mEnrollToSubmit.userContactDetails == null) {
			mEnrollToSubmit.userContactDetails = new ContactDetails();
		}

		// First and last names are joined with one space, for example "Ann" and "Smith" give "Ann
		// Smith". The username comes from the invitation email, so an invitation is needed here.
		mEnrollToSubmit.setName(mEditTextName.getText().toString() + " " + mEditTextSurname.getText().toString());
		mEnrollToSubmit.setUseranme(mUserInvatationInfo.getEmail());
		mEnrollToSubmit.setPassword(mEditTextPassWord.getText().toString());

		if (!mCheckBoxAddress.isChecked()) {

			// The country id comes from mCountries at the picked position, which lines up with the
			// label shown.
			mEnrollToSubmit.userContactDetails.setCountryId(mCountries.get(selectedCountryPosition).getId());

			mEnrollToSubmit.userContactDetails.setAddress(mEditTextAddress.getText().toString());

			// No state is sent while the placeholder text is shown
			if (textViewState != null && !textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
				mEnrollToSubmit.userContactDetails.setCountryState(textViewState.getText().toString());
			} else {
				mEnrollToSubmit.userContactDetails.setCountryState("");
			}
			mEnrollToSubmit.userContactDetails.setCity(mEditTextCity.getText().toString());
			mEnrollToSubmit.userContactDetails.setAddress(mEditTextAddress.getText().toString());
			mEnrollToSubmit.userContactDetails.setZipCode(mEditTextZipCode.getText().toString());
			mEnrollToSubmit.userContactDetails.setPhone(mEditTextPhone.getText().toString());
		} else {
			// The user's contact details become the same object as the site location details, so
			// the phone set next applies to both.
			ContactDetails siteLocationContactDetails = mEnrollToSubmit.siteLocationDetails;
			mEnrollToSubmit.userContactDetails = siteLocationContactDetails;
			if (siteLocationContactDetails != null) {
				siteLocationContactDetails.setPhone(mEditTextPhone.getText().toString());
			}
		}
	}

	private boolean isValidData () {
		// Failures are counted instead of returning early, so every invalid field shows its error
		// on the same press of Next.
		boolean isValid = false;
		int validation = 0;


		if (mEditTextPassWord.getText().toString().isEmpty()) {
			validation++;
			mEditTextPassWord.setError(getString(R.string.password_validation));
		} else {
			// The result is read back from the field's error, which validateUserInputPassword
			// leaves null when the password passes.
			validateUserInputPassword(mEditTextPassWord);
			if (mEditTextPassWord.getError() != null) {
				validation++;
			}
		}

		if (mEditTextPassWordConfirm.getText().toString().isEmpty()) {
			validation++;
			mEditTextPassWordConfirm.setError(getString(R.string.password_validation));
		} else if (!isConfirmPasswordValid(mEditTextPassWord.getText().toString(), mEditTextPassWordConfirm.getText().toString())) {
			validation++;
			mEditTextPassWordConfirm.setError(getString(R.string.password_match_error));
		}

		if (mEditTextName.getText().toString().isEmpty()) {
			validation++;
			mEditTextName.setError(getString(R.string.enter_first_name));
		}

		if (mEditTextSurname.getText().toString().isEmpty()) {
			validation++;
			mEditTextSurname.setError(getString(R.string.enter_last_name));
		}

		if (mEditTextPhone.getText().toString().isEmpty()) {
			validation++;
			mEditTextPhone.setError(getString(R.string.enter_last_name));
		}

		// Country, state, city, address and zip are required only when the site address isn't
		// being reused.
		if (!mCheckBoxAddress.isChecked()) {

			// The label still showing the placeholder means no country was chosen. Country and
			// state problems appear as a dialog, one at a time.
			if (textViewCountry.getText().toString().equalsIgnoreCase(getString(R.string.country))) {
				validation++;
				DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.please_chose_country), null);
			} else if (mStates.size() > 2 && textViewState.getText().toString().equalsIgnoreCase(getString(R.string.state_province))) {
				validation++;
				DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.please_chose_state), null);
			}

			if (mEditTextCity.getText().toString().isEmpty()) {
				validation++;
				mEditTextCity.setError(getString(R.string.empty_city));
			}

			if (mEditTextAddress.getText().toString().isEmpty()) {
				validation++;
				mEditTextAddress.setError(getString(R.string.empty_address));
			}

			if (mEditTextZipCode.getText().toString().isEmpty()) {
				validation++;
				mEditTextZipCode.setError(getString(R.string.empty_zipcode));
			}
		}

		if (validation == 0) {
			isValid = true;
		}

		return isValid;
	}

	private void loadCountries () {

		if (mRegisterModule != null) {

			// A null list from the module gives zero names. The loading dialog opens and closes
			// within this call.
			mCountries = mRegisterModule.getCountries();
			DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
			int countriesSize = 0;

			if (mCountries != null) {
				countriesSize = mCountries.size();
			}

			boolean canSetSpinnerDefault = false;
			countries.clear();

			for (int i = 0; i < countriesSize; i++) {
				countries.add(mCountries.get(i).getName());
			}

			// Preselection, the picker refresh and loading states happen only when there is an
			// invitation. Without one, states load when the user picks a country.
			if (mUserInvatationInfo != null) {

				int selectedIndex = 0;

				for (int i = 0; i < mCountries.size(); i++) {
					// Select the country from the invitation by default.
					if (mCountries.get(i).getId() == mUserInvatationInfo.getCountryId()) {
						canSetSpinnerDefault = true;
						selectedIndex = i;
						break;
					}
				}
				countryPicker.setPicker(countries);

				// With no match the country label shows the placeholder, which isValidData treats
				// as no choice.
				if (canSetSpinnerDefault) {
					selectedCountryPosition = selectedIndex;
					countryPicker.setSelectOptions(selectedCountryPosition);
					textViewCountry.setText(countries.get(selectedCountryPosition));
				} else {
					textViewCountry.setText(getResources().getString(R.string.country));
				}

				// States are requested for the invitation's country even when that country wasn't
				// found in the list.
				loadStates(mUserInvatationInfo.getCountryId());
			}
			DialogManager.getInstance().dismissDialog();
		}
	}

	private void loadStates (final int aCountryId) {

		// Both lists are emptied and the field disabled before the request, so the previous
		// country's states can't be picked while the new ones load.
		mStates.clear();

		if (textViewState != null) {
			states.clear();
			states.addAll(mStates);
			shouldEnableState(false);
			statePicker.setPicker(states);
		}

		final WeakReference<CompleteRegistrationUserFragment> weakThis = new WeakReference<>(CompleteRegistrationUserFragment.this);
		DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
		// The request goes through ICAPI.execute and its result is posted with runOnUiThread. The
		// weak reference lets both runnables stop once the fragment is gone.
		ICAPI.execute(new Runnable() {
			@Override
			public void run () {
				final CompleteRegistrationUserFragment fragment = weakThis.get();
				if (fragment == null)
					return;

				final RGSystem system = RGSystem.getInstance();
				ICAPI api = new ICAPI();
				// Both availability checks run before the request and again after it, because the
				// screen can go away while the request is in progress.
				if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
					return;
				}

				final StateIndex stateIndex = api.stateIndex(system.getElasURL(), aCountryId);

				// On error the lists stay empty from the clearing at the top, so the field ends up
				// disabled and showing the placeholder.
				final boolean isErrorWhileLoading = ICAPI.isError(null, stateIndex.getResponseState(), stateIndex.getErrorText());

				final FragmentActivity activity = fragment.getActivity();
				// A detached fragment has no activity to post the result to, so nothing more is
				// done.
				if (activity == null)
					return;

				if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity()) {
					return;
				}

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run () {
						final CompleteRegistrationUserFragment fragment = weakThis.get();
						if (fragment == null)
							return;

						if (!isErrorWhileLoading) {
							// Fills the list the state picker shows and the list that validation
							// reads on the UI thread, with this response's states only.
							fragment.states.clear();
							fragment.states.addAll(stateIndex.getStates());
							fragment.mStates.clear();
							fragment.mStates.addAll(stateIndex.getStates());
						}

						// Set the state from the invitation if it is in the list
						if (mUserInvatationInfo != null) {
							boolean canSetSpinnerDefault = false;
							int selectedIndex = 0;
							for (int i = 0; i < mStates.size(); i++) {
								if (mStates.get(i).equals(mUserInvatationInfo.getCountryState())) {
									canSetSpinnerDefault = true;
									selectedIndex = i;
									break;
								}
							}
							// If there is an invitation, its state is selected when found in the
							// loaded list. Without a match the placeholder is shown, and the field
							// is enabled when any states were loaded.
							if (canSetSpinnerDefault) {
								shouldEnableState(true);
								selectedStatePosition = selectedIndex;
								statePicker.setSelectOptions(selectedStatePosition);
								textViewState.setText(states.get(selectedStatePosition));
							} else {
								shouldEnableState(fragment.mStates.size() != 0);
								textViewState.setText(getResources()
										.getString(R.string.state_province));
							}
						} else if (fragment.mStates.size() != 0) {
							shouldEnableState(true);
						} else {
							shouldEnableState(false);
							fragment.textViewState.setText(
									getString(R.string.state_province));
						}
						// The picker is set again after the refill so that it shows the new
						// states. Then the loading dialog opened at the start of loadStates is
						// dismissed.
						statePicker.setPicker(states);
						DialogManager.getInstance().dismissDialog();
					}
				});

			}
		});
	}
}
