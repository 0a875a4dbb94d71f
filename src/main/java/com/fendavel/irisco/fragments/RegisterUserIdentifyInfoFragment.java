/*
 * Collects a new user's registration details (email, password and confirmation, first name,
 * surname, phone) and checks each field as it is typed, then checks them all again when Next is
 * pressed. When the arguments carry an invitation identifier, onStart loads the invitation in a
 * runnable passed to ICAPI.execute and prefills the fields, and the invited email is then accepted
 * without a server check. Other emails that pass the local pattern go to a check-email request,
 * and its result is kept in isEmailExit, a flag shared by the email watcher, the Next handler and
 * validateData. navNext copies the fields into the register module's enrollment object and
 * advances the flow only when validateData counts no errors.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogInfoPassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ContactDetails;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterUserIdentifyInfoFragment extends Fragment implements BackPressedHandler {

	public static final String TAG = RegisterUserIdentifyInfoFragment.class.getSimpleName();
	private ImageButton mButtonBack;
	/**
	 * Read from the "invitationIdentifier" argument in onCreate. When it is non-null, the back
	 * button is hidden, onBackPressed returns true and onStart loads the invitation.
	 */
	private String mInvitationIdentifier;
	/**
	 * Set on the UI thread once the invitation loads. While it is non-null, an email equal to the
	 * invited one is accepted without a server check, and fillUIData copies its values into the
	 * fields.
	 */
	UserInvitationInfo mUserInvitationInfo;
	EditText mEditTextEmail;
	private TextView mTextViewTitle;
	private TextView mTextViewSubTitle;
	private EditText mEditTextPassWord;
	/**
	 * Becomes true when the server rejects the email, and false after a 200 reply or when the
	 * invited email is typed. Background runnables write it and UI code reads it, which is why it
	 * is atomic. validateData counts a true value as an error, so Next stays blocked until a later
	 * check clears the flag.
	 */
	AtomicBoolean isEmailExit = new AtomicBoolean(false);

	/**
	 * This field and mEditTextPassWordConfirm1 are shown, and made non-focusable, only when the
	 * host package name equals the one compared in onCreateView. Otherwise they are GONE.
	 */
	private EditText mEditTextPassWord1;
	private ImageButton mImageButtonPassword;
	/**
	 * Each toggle button decides which way to switch by comparing its current drawable with this
	 * instance using equals. Both buttons must therefore start with this exact drawable, as
	 * onCreateView sets them.
	 */
	private Drawable mDrawablePasswordHidden;
	private Drawable mDrawablePasswordShown;
	private EditText mEditTextPassWordConfirm1;
	private ImageButton mImageButtonPasswordConfirm;
	private EditText mEditTextPassWordConfirm;
	private EditText mEditTextName;
	private EditText mEditTextSurname;
	private EditText mEditTextPhone;
	private Button mButtonNext;
	private ImageButton mImageButtonInfoPassword;
	private RegisterModule mRegisterModule;
	private View mRootView;
	private ProgressBar mProgressBar;
	private ImageView mImageViewLoading;

	/**
	 * Errors are cleared while the text changes. The final decision for the field is made in
	 * afterTextChanged.
	 */
	private TextWatcher emailTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextEmail.setError(null);
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextEmail.setError(null);
		}

		@Override
		public void afterTextChanged(final Editable s) {
			final String email = mEditTextEmail.getText().toString();
			String errorMessage = null;

			// This returns only when the text is shorter than 4 characters and also has no '@',
			// which clears the error. For example "ab" returns here with no error shown, while
			// "abcd" carries on and is rejected by the email pattern.
			if (email.length() < 4 && email.indexOf("@") == -1) {
				mEditTextEmail.setError(errorMessage);
				return;
			}

			// With an invitation, an address equal to the invited email (ignoring case) is
			// accepted without any check. A null invited email also skips the checks. In both
			// cases an earlier rejection is forgotten and the error is cleared at the end.
			if (mUserInvitationInfo != null) {
				if (mUserInvitationInfo.getEmail() != null && (!mUserInvitationInfo.getEmail().
						equalsIgnoreCase(mEditTextEmail.getText().toString()))) {
					// The local pattern runs first. The server is asked only when the pattern
					// passes, so malformed input never reaches the network.
					if (!isEmailValid(email)) {
						errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
					}

					if (errorMessage == null) {
						// The fragment and its activity are resolved now, before the runnable is
						// built, so the runnable keeps both for the whole request. Without an
						// activity the request is not made.
						final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();

						if (registerUserIdentifyInfoFragment == null) {
							return;
						}

						final FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();

						if (activity == null) {
							return;
						}

						ICAPI.execute(
								new Runnable() {
									@Override
									public void run() {
										RGSystem rgSystem = RGSystem.getInstance();
										ICAPI icapi = new ICAPI();

										// When this returns false the request is abandoned before
										// it is sent, and isEmailExit keeps its old value.
										if (!ICAPI.canReturnResponseToActivity()) {
											return;
										}

										ResponseJson responseJson = icapi.registerCheckEmail(rgSystem.getElasURL(), email);

										// A 200 reply clears the flag. A 422 reply whose error
										// code is present and is not "37", or any response that
										// ICAPI.isError reports, shows an error dialog, sets the
										// flag and marks the field on the UI thread. Any other
										// reply, such as a 422 with code "37", leaves the flag as
										// it was.
										if (responseJson.getStatus() == 200) {
											isEmailExit.set(false);
										} else if (responseJson.getStatus() == 422
												&& responseJson.getErrorTextCodeID() != null
												&& !responseJson.getErrorTextCodeID().equals("37")) {
											if (!ICAPI.canReturnResponseToActivity()) {
												return;
											}
											registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
											isEmailExit.set(true);
											if (isEmailExit.get()){
												mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
													}
												});
											}
										} else if (ICAPI.isError(registerUserIdentifyInfoFragment.getActivity(), responseJson.getResponseState(),
												ICAPI.getErrors(responseJson.getResponseState()))) {
											if (!ICAPI.canReturnResponseToActivity()) {
												return;
											}
											registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
											isEmailExit.set(true);
											if (isEmailExit.get()){
												mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
													}
												});
											}
										}
									}
								}
						);
					}
				} else {
					isEmailExit.set(false);
				}
			} else {
				if (!isEmailValid(email)) {
					errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
				}

				if (errorMessage == null) {
					final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();

					if (registerUserIdentifyInfoFragment == null) {
						return;
					}

					final FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();

					if (activity == null) {
						return;
					}

					ICAPI.execute(
							new Runnable() {
								@Override
								public void run() {
									RGSystem rgSystem = RGSystem.getInstance();
									ICAPI icapi = new ICAPI();

									if (!ICAPI.canReturnResponseToActivity()) {
										return;
									}

									ResponseJson responseJson = icapi.registerCheckEmail(rgSystem.getElasURL(), email);

									if (responseJson.getStatus() == 200) {
										isEmailExit.set(false);
									} else if (responseJson.getStatus() == 422
											&& responseJson.getErrorTextCodeID() != null
											&& !responseJson.getErrorTextCodeID().equals("37")) {
										registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
										isEmailExit.set(true);
										if (isEmailExit.get()){
											// In this branch the fragment is null-checked before
											// its activity is used to post the field error.
											final RegisterUserIdentifyInfoFragment fragment = mWeakThis.get();
											if (fragment != null) {
												fragment.getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
													}
												});
											}
										}
									} else if (ICAPI.isError(registerUserIdentifyInfoFragment.getActivity(), responseJson.getResponseState(),
											ICAPI.getErrors(responseJson.getResponseState()))) {
										registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
										isEmailExit.set(true);
										if (isEmailExit.get()){
											mWeakThis.get().getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
												}
											});
										}
									}
								}
							}
					);
				}
			}

			// This reflects only the local check: the invalid-address message, or null to clear. A
			// rejection from the server is applied separately, later, through runOnUiThread.
			mEditTextEmail.setError(errorMessage);
		}
	};

	/**
	 * The lookaheads require at least one lowercase letter, one uppercase letter, one digit and
	 * one of @$!%*?&#. The character class allows only letters, digits and those symbols, with a
	 * length of 8 or more. For example "Abcdef1!" matches, "Abcdef1~" fails because of '~', and
	 * "Abcde1!" fails because it has only 7 characters. The pattern is compiled again on every
	 * call.
	 */
	public static boolean validatePassword(String passwordhere){
		boolean pattern = false;
		Pattern PASSWORD_PATTERNS = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[@$!%*?&#])[A-Za-z\\d@$!%*?&#]{8,}$");
		if(PASSWORD_PATTERNS.matcher(passwordhere).matches()){
			pattern=true;
		}
		return pattern;
	}

	/**
	 * Checks the text of the given field against validatePassword and sets or clears the error on
	 * mEditTextPassWord. Returns true when there is no error.
	 */
	private boolean validateUserInputPassword(final EditText editText) {
		String errorMessage = null;

		if (!validatePassword(editText.getText().toString())) {
			errorMessage = mWeakThis.get().getResources().getString(R.string.password_validation);
		}

		mEditTextPassWord.setError(errorMessage);


		return errorMessage == null ? true : false;
	}

	private TextWatcher passwordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPassWord.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The password info button is shown only while the password passes the rules, and is
			// hidden while it fails.
			if (!validateUserInputPassword(mEditTextPassWord)) {
				mImageButtonInfoPassword.setVisibility(View.GONE);
			} else {
				mImageButtonInfoPassword.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Runs only when the confirmation field is edited. If the password is changed afterwards, the
	 * confirmation is compared again only in validateData.
	 */
	private TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPassWordConfirm.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String password = mEditTextPassWord.getText().toString();
			String confirmPassword = mEditTextPassWordConfirm.getText().toString();

			// The comparison is exact and case-sensitive, so "abc" against "Abc" shows the
			// mismatch message.
			if (!isConfirmPasswordValid(password, confirmPassword)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.password_match_error);
			}

			mEditTextPassWordConfirm.setError(errorMessage);
		}
	};

	private TextWatcher firstNameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextName.setError(null, null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextName.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String firstName = mEditTextName.getText().toString();

			// The name must be 1 to 64 characters long, so clearing the field shows the error at
			// once.
			if (!isValidName(firstName)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}
			mEditTextName.setError(errorMessage);
		}
	};

	private TextWatcher lastNameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextSurname.setError(null, null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextSurname.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String lastName = mEditTextSurname.getText().toString();

			if (!isValidName(lastName)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
			}

			mEditTextSurname.setError(errorMessage);
		}
	};

	private TextWatcher phoneTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mEditTextPhone.setError(null, null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mEditTextPhone.setError(null, null);
		}

		@Override
		public void afterTextChanged(Editable s) {
			String errorMessage = null;
			String phone = mEditTextPhone.getText().toString();

			// The phone is checked with isValidName, which passes lengths from 1 to 64 characters.
			if (!isValidName(phone)) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_24_characters);
			}

			mEditTextPhone.setError(errorMessage);
		}
	};

	/**
	 * Handles the Next button. The email decides whether a server check must pass before navNext
	 * runs, and navNext still runs every field check through validateData.
	 */
	private View.OnClickListener nextAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = mWeakThis.get();
			if (registerUserIdentifyInfoFragment == null) {
				return;
			}

			final FragmentActivity activity = registerUserIdentifyInfoFragment.getActivity();

			if (activity == null) {
				return;
			}
			if (registerUserIdentifyInfoFragment.mEditTextEmail != null) {
				final String userEmail = registerUserIdentifyInfoFragment.mEditTextEmail.getText().toString();
				String errorMessage = null;
				// The server check runs only when an invitation exists and the typed email differs
				// from the invited one, ignoring case. Without an invitation, or with the invited
				// email, navNext is called directly and relies on the flag left by the email
				// watcher.
				if (isEmailValid(userEmail)) {
					if (mUserInvitationInfo != null && (!userEmail.
							equalsIgnoreCase(mUserInvitationInfo.getEmail()))) {
						ICAPI.execute(new Runnable() {
							@Override
							public void run() {
								RGSystem rgSystem = RGSystem.getInstance();
								ICAPI icapi = new ICAPI();
								ResponseJson responseJson = icapi.registerCheckEmail(rgSystem.getElasURL(), userEmail);
								if (!ICAPI.canReturnResponseToActivity()) {
									return;
								}
								// Navigation happens only on a 200 reply, and it is posted to the
								// activity's UI thread. A rejection shows a dialog and sets the
								// flag but does not navigate.
								if (responseJson.getStatus() == 200) {
									isEmailExit.set(false);
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											navNext();
										}
									});
								} else if (responseJson.getStatus() == 422
										&& responseJson.getErrorTextCodeID() != null
										&& !responseJson.getErrorTextCodeID().equals("37")) {
									registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
									isEmailExit.set(true);

								} else if (ICAPI.isError(activity, responseJson.getResponseState(), responseJson.getErrorText())) {
									registerUserIdentifyInfoFragment.showErrorToUser(activity, responseJson);
									isEmailExit.set(true);

								}
							}
						});

					} else {
						navNext();
					}
				} else {
					errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
				}
				// This reads the flag at click time, so it reflects an earlier check rather than
				// the request just started. When the flag is set, its message replaces the
				// invalid-address message.
				errorMessage = (isEmailExit.get()) ? mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again) : errorMessage;
				mWeakThis.get().mEditTextEmail.setError(errorMessage);
			}
			// Any dialog showing is dismissed once the click is handled, whichever branch was
			// taken.
			DialogManager.getInstance().dismissDialogOnUiThread();
		}
	};


	/**
	 * Passes the back action to the activity's onBackPressed, as long as the weak reference still
	 * resolves.
	 */
	private View.OnClickListener actionBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final RegisterUserIdentifyInfoFragment registeruserActivationCodeFragment = mWeakThis.get();
			if (registeruserActivationCodeFragment == null) {
				return;
			}
			registeruserActivationCodeFragment.getActivity().onBackPressed();
		}
	};


	/**
	 * Shows the response's error text in an error dialog from DialogManager. Nothing is shown when
	 * the activity is null.
	 */
	final void showErrorToUser(final FragmentActivity activity, final ResponseJson responseJson) {
		if (activity == null) {
			return;
		}

		DialogManager.getInstance().showErrorDialog(
				activity,
				responseJson.getErrorText(),
				null);
	}

	/**
	 * The enrollment is filled in and the module advances, under this fragment's name as the key,
	 * only when every field passes.
	 */
	private void navNext() {
		if (validateData()) {
			gatherUserData();
			mRegisterModule.navNext("RegisterUserIdentifyInfoFragment", null);
		}
	}

	/**
	 * Checks every field, rather than stopping at the first failure, so all problems are marked at
	 * once. Returns true only when the count stays 0. For example, an invalid email while the flag
	 * is set counts 2 errors and shows the flag's message on the email field.
	 */
	private boolean validateData() {

		int errors = 0;
		String errorMessage = null;

		if (mEditTextEmail != null) {
			if (!isEmailValid(mEditTextEmail.getText().toString())) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.invalid_email_address);
				mEditTextEmail.setError(errorMessage);
				errors++;
			}
		}

		if (isEmailExit.get()){
			mEditTextEmail.setError(mWeakThis.get().getResources().getString(R.string.invalid_entry_try_again));
			errors++;
		}

		// The confirmation is compared only when the password itself passes, so at most one
		// password error is counted.
		if (mEditTextPassWord != null) {
			if (!validateUserInputPassword(mEditTextPassWord)) {
				errors++;
			}
			else if (mEditTextPassWordConfirm != null) {
				if (!isConfirmPasswordValid(mEditTextPassWord.getText().toString(), mEditTextPassWordConfirm.getText().toString())) {
					errorMessage = mWeakThis.get().getResources().getString(R.string.password_match_error);
					mEditTextPassWordConfirm.setError(errorMessage);
					errors++;
				}
			}
		}

		if (mEditTextName != null) {
			errorMessage = null;
			if (!isValidName(mEditTextName.getText().toString())) {
				// The message joins the minimum and maximum strings with ", ", although the rule
				// is the single 1 to 64 length range from isValidName.
				errorMessage = mWeakThis.get().getResources().getString(R.string.minimum_of_1_character) + ", " + mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
				errors++;

			}

			mEditTextName.setError(errorMessage);
		}

		if (mEditTextSurname != null) {
			errorMessage = null;
			if (!isValidName(mEditTextSurname.getText().toString())) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.minimum_of_1_character) + ", " + mWeakThis.get().getResources().getString(R.string.maximum_of_64_characters);
				errors++;
			}

			mEditTextSurname.setError(errorMessage);
		}

		if (mEditTextPhone != null) {
			errorMessage = null;
			if (!isValidName(mEditTextPhone.getText().toString())) {
				errorMessage = mWeakThis.get().getResources().getString(R.string.maximum_of_24_characters);
				errors++;
			}
			mEditTextPhone.setError(errorMessage);
		}

		return errors == 0 ? true : false;
	}

	/**
	 * Writes into the enrollment object held by the register module and does nothing when it is
	 * null. The name is the first name and surname joined by one space, so "Ana" and "Lopez"
	 * become "Ana Lopez". The language comes from RGUser, and the app id is a fixed string.
	 */
	private void gatherUserData() {
		Enroll enroll = mRegisterModule.getEnrollToSubmit();

		if (enroll != null) {
			enroll.setUseranme(mEditTextEmail.getText().toString());
			enroll.setName(mEditTextName.getText().toString() + " " + mEditTextSurname.getText().toString());
			enroll.setPassword(mEditTextPassWord.getText().toString());
			enroll.setLangId(RGUser.getInstance().getLanguageCode());
			enroll.setAppId("eu-risco");

			// The contact details are created when none exist yet; the phone is written each time,
			// so an edited phone replaces the earlier one.
			if (enroll.userContactDetails == null) {
				enroll.userContactDetails = new ContactDetails();
			}
			enroll.userContactDetails.setPhone(mEditTextPhone.getText().toString());
		}
	}

	/**
	 * A weak reference to this fragment, used by the watchers and listeners. Those only read it
	 * when they are invoked, after construction, so declaring it after them in the file is fine.
	 */
	final WeakReference<RegisterUserIdentifyInfoFragment> mWeakThis = new WeakReference<>(this);

	/**
	 * Dismisses any dialog still showing when the fragment is created, provided DialogManager
	 * returns an instance.
	 */
	public RegisterUserIdentifyInfoFragment() {
		if(DialogManager.getInstance() != null){
			DialogManager.getInstance().dismissDialogOnUiThread();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mInvitationIdentifier = getArguments().getString("invitationIdentifier");
		}
		// The register module is looked up through the activity and used later by navNext and
		// gatherUserData.
		mRegisterModule = RegisterModule.getInstance(getActivity());
	}

	/**
	 * Inflates the layout, finds the views, applies fonts and the theme, and only then attaches
	 * the watchers and click listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_register_user_identity_info, container, false);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBarVerifyYourDetails);
		mTextViewTitle = (TextView) mRootView.findViewById(R.id.textViewTitleVerifyYourDetails);
		mTextViewSubTitle = (TextView) mRootView.findViewById(R.id.textViewSubTitleVerifyYourDetails);
		mButtonBack = (ImageButton) mRootView.findViewById(R.id.imageButtonBack);
		mButtonBack.setOnClickListener(actionBack);

		// In the invitation flow the back button is made invisible, which matches onBackPressed
		// returning true.
		if(mInvitationIdentifier != null){
			mButtonBack.setVisibility(View.INVISIBLE);
		}

		mEditTextEmail = (EditText) mRootView.findViewById(R.id.editTextEmailVerifyYourDetails);

		mEditTextPassWord = (EditText) mRootView.findViewById(R.id.editTextPassWordVerifyYourDetails);
		mImageButtonPassword = (ImageButton) mRootView.findViewById(R.id.imageButtonPasswordRegisterUserIdentify);
		mImageButtonInfoPassword = (ImageButton) mRootView.findViewById(R.id.imageButtonInfoPasswordRegisterUserIdentify);

		mEditTextPassWordConfirm = (EditText) mRootView.findViewById(R.id.editTextPassWordConfirmVerifyYourDetails);
		mImageButtonPasswordConfirm = (ImageButton) mRootView.findViewById(R.id.imageButtonPasswordConfirmRegisterUserIdentify);
		//For Home Guard
		mEditTextPassWordConfirm1 = (EditText) mRootView.findViewById(R.id.editTextPassWordConfirmVerifyYourDetails1);
		mEditTextPassWord1 = (EditText) mRootView.findViewById(R.id.editTextPassWordVerifyYourDetails1);
		// Compares the host package name with a fixed value to choose whether the two extra
		// password fields are shown.
		if (getActivity().getPackageName().equals("com.homeguardapp")) {
			mEditTextPassWordConfirm1.setVisibility(View.VISIBLE);
			mEditTextPassWord1.setVisibility(View.VISIBLE);
			mEditTextPassWord1.setFocusable(false);
			mEditTextPassWord1.setFocusableInTouchMode(false);
			mEditTextPassWordConfirm1.setFocusable(false);
			mEditTextPassWordConfirm1.setFocusableInTouchMode(false);
		} else {
			mEditTextPassWordConfirm1.setVisibility(View.GONE);
			mEditTextPassWord1.setVisibility(View.GONE);
		}
		mEditTextName = (EditText) mRootView.findViewById(R.id.editTextNameVerifyYourDetails);
		mEditTextSurname = (EditText) mRootView.findViewById(R.id.editTextSurNameVerifyYourDetails);
		mEditTextPhone = (EditText) mRootView.findViewById(R.id.editTextPhoneVerifyYourDetails);
		mButtonNext = (Button) mRootView.findViewById(R.id.buttonNextRegisterFlow);
		mImageViewLoading = (ImageView) mRootView.findViewById(R.id.imageViewLoading);
		// Both icons are loaded with the activity's theme. applyTheme may later tint the shown
		// icon.
		mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, getActivity().getTheme());
		mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, getActivity().getTheme());

		hideActionBar();

		applyDesign();

		mEditTextEmail.addTextChangedListener(emailTextWatcher);
		mEditTextPassWord.addTextChangedListener(passwordTextWatcher);
		mEditTextPassWordConfirm.addTextChangedListener(confirmPasswordTextWatcher);
		// Both toggles start on the hidden icon, which the equals comparisons in the listeners
		// depend on.
		mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
		mImageButtonPasswordConfirm.setImageDrawable(mDrawablePasswordHidden);

		// The listeners hold only weak references, so they stop doing work once the activity or
		// fragment is gone.
		final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
		final WeakReference<RegisterUserIdentifyInfoFragment> weakThis = new WeakReference<>(this);

		mImageButtonInfoPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentActivity activity = weakActivity.get();

				if (activity == null) {
					return;
				}

				DialogInfoPassword dfrag = new DialogInfoPassword();
				dfrag.show(activity.getSupportFragmentManager(), null);
			}
		});

		// When the hidden icon is showing, this switches to the shown icon, removes the
		// transformation and uses the visible-password input type. Otherwise it restores the
		// hidden icon and the plain password type, and setInputType with a password variation
		// brings the masking back. The field is restyled before the new input type is set, and the
		// cursor is moved to the end of the text.
		mImageButtonPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentActivity activity = weakActivity.get();

				if (activity == null) {
					return;
				}

				final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = weakThis.get();

				if (registerUserIdentifyInfoFragment == null) {
					return;
				}

				boolean isFontBig = false;

				if (registerUserIdentifyInfoFragment.mImageButtonPassword.getDrawable().equals(registerUserIdentifyInfoFragment.mDrawablePasswordHidden)) {
					isFontBig = true;
					registerUserIdentifyInfoFragment.mImageButtonPassword.setImageDrawable(registerUserIdentifyInfoFragment.mDrawablePasswordShown);
					registerUserIdentifyInfoFragment.mEditTextPassWord.setTransformationMethod(null);
				} else {
					registerUserIdentifyInfoFragment.mImageButtonPassword.setImageDrawable(registerUserIdentifyInfoFragment.mDrawablePasswordHidden);
				}

				int txtStyle = (isFontBig) ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
				DesignController designController = DesignController.getInstance(activity);

				if (designController != null && !(designController instanceof DefaultDesignController)) {
					designController.styleEditText(registerUserIdentifyInfoFragment.mEditTextPassWord);
				}

				registerUserIdentifyInfoFragment.mEditTextPassWord.setInputType(InputType.TYPE_CLASS_TEXT | txtStyle);
				registerUserIdentifyInfoFragment.mEditTextPassWord.setSelection(registerUserIdentifyInfoFragment.mEditTextPassWord.getText().length());
			}
		});

		// This works like the password toggle, but on the confirmation field and its own button.
		mImageButtonPasswordConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentActivity activity = weakActivity.get();

				if (activity == null) {
					return;
				}

				final RegisterUserIdentifyInfoFragment registerUserIdentifyInfoFragment = weakThis.get();

				if (registerUserIdentifyInfoFragment == null) {
					return;
				}

				boolean isFontBig = false;

				if (registerUserIdentifyInfoFragment.mImageButtonPasswordConfirm.getDrawable().equals(registerUserIdentifyInfoFragment.mDrawablePasswordHidden)) {
					isFontBig = true;
					registerUserIdentifyInfoFragment.mImageButtonPasswordConfirm.setImageDrawable(registerUserIdentifyInfoFragment.mDrawablePasswordShown);
					registerUserIdentifyInfoFragment.mEditTextPassWordConfirm.setTransformationMethod(null);
				} else {
					registerUserIdentifyInfoFragment.mImageButtonPasswordConfirm.setImageDrawable(registerUserIdentifyInfoFragment.mDrawablePasswordHidden);
				}

				int txtStyle = (isFontBig) ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
				DesignController designController = DesignController.getInstance(activity);

				if (designController != null && !(designController instanceof DefaultDesignController)) {
					designController.styleEditText(registerUserIdentifyInfoFragment.mEditTextPassWordConfirm);
				}

				registerUserIdentifyInfoFragment.mEditTextPassWordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | txtStyle);
				registerUserIdentifyInfoFragment.mEditTextPassWordConfirm.setSelection(registerUserIdentifyInfoFragment.mEditTextPassWordConfirm.getText().length());
			}
		});


		// The name, surname and phone watchers and the Next listener are attached after the views
		// are styled.
		mEditTextName.addTextChangedListener(firstNameTextWatcher);
		mEditTextSurname.addTextChangedListener(lastNameTextWatcher);
		mEditTextPhone.addTextChangedListener(phoneTextWatcher);
		mButtonNext.setOnClickListener(nextAction);

		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start until the invitation is loaded. Once it is, coming back to the
		// fragment keeps what the user typed in name, surname, phone and email.
		if (mInvitationIdentifier != null && mUserInvitationInfo == null) {
			final ICAPI icapi = new ICAPI();
			ICAPI.execute(new Runnable() {
				@Override
				public void run() {
					final RGSystem rgSystem = RGSystem.getInstance();
					// The fragment and activity are read through mWeakThis inside the runnable.
					// The loading dialog is shown only when both the activity and the identifier
					// are present.
					final FragmentActivity activity = mWeakThis.get().getActivity();
					final String invitationIdentifier = mWeakThis.get().mInvitationIdentifier;
					boolean areArgumentsValid = activity != null &&
							invitationIdentifier != null;

					if (areArgumentsValid) {
						if (!ICAPI.canReturnResponseToActivity()) {
							return;
						}
						DialogManager.getInstance().showLoadingDialog(activity, activity.getString(R.string.loading), mWeakThis.get().mImageViewLoading);
						final UserInvitationInfo responseJson = icapi.userInvatationInfoPOST(rgSystem.getElasURL(), invitationIdentifier
						);

						// On success the invitation is stored and the fields are filled on the UI
						// thread, then the dialog is dismissed. On an error the loading dialog is
						// dismissed and an error dialog shows the response's text.
						if (!ICAPI.isError(activity, responseJson.getResponseState(), responseJson.getErrorText())) {
							if (!ICAPI.canReturnResponseToActivity()) {
								return;
							}
							activity.runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											mWeakThis.get().mUserInvitationInfo = responseJson;
											fillUIData();
											DialogManager.getInstance().dismissDialogOnUiThread();
										}
									}
							);
						} else {
							DialogManager.getInstance().dismissDialogOnUiThread();
							DialogManager.getInstance().showErrorDialog(activity, responseJson.getErrorText(), null);
						}
					}
				}
			});
		}
	}

	/**
	 * Fonts are applied before the theme.
	 */
	private void applyDesign() {
		applyTypeFace();
		applyTheme();
	}

	/**
	 * Restyling happens only when the design controller exists and is not the default one. The
	 * shown-password icon is tinted with the "mainButtonColor" color, with -1 passed as the
	 * fallback.
	 */
	private void applyTheme() {
		DesignController designController = DesignController.getInstance(getActivity());

		if (designController != null && !(designController instanceof DefaultDesignController)) {
			designController.setScreenBackground(mRootView);
			designController.styleMainButton(mButtonNext);
			designController.setGeneralTextColor(mTextViewTitle);
			designController.setGeneralTextColor(mTextViewSubTitle);
			designController.styleEditText(mEditTextEmail);
			designController.styleEditText(mEditTextPassWord);
			designController.styleEditText(mEditTextPassWordConfirm);
			designController.styleEditText(mEditTextPassWord1);
			designController.styleEditText(mEditTextPassWordConfirm1);
			designController.setImageColor(mImageButtonInfoPassword);
			designController.styleEditText(mEditTextName);
			designController.styleEditText(mEditTextSurname);
			designController.styleEditText(mEditTextPhone);
			designController.styleProgressBar(mProgressBar, "mainButtonColor");
			designController.styleProgressBar(mImageViewLoading);
			int mainButtonColor = DesignController.getColor("mainButtonColor", -1);

			mDrawablePasswordShown.setColorFilter(mainButtonColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Titles use the bold typeface. Fields and the Next button use the regular one.
	 */
	private void applyTypeFace() {
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewSubTitle.setTypeface(typefaceLatoBold);
		mEditTextName.setTypeface(typefaceLatoRegular);
		mEditTextSurname.setTypeface(typefaceLatoRegular);
		mEditTextPhone.setTypeface(typefaceLatoRegular);
		mEditTextEmail.setTypeface(typefaceLatoRegular);
		mEditTextPassWord.setTypeface(typefaceLatoRegular);
		mEditTextPassWordConfirm.setTypeface(typefaceLatoRegular);
		mButtonNext.setTypeface(typefaceLatoRegular);
	}

	/**
	 * Uses the framework ActionBar from the activity and does nothing when there is none.
	 */
	private void hideActionBar() {
		ActionBar actionBar = getActivity().getActionBar();

		if (actionBar != null) {
			actionBar.hide();

		}
	}

	/**
	 * The name is split on single spaces and only the first two parts are used. "Ana Maria Lopez"
	 * fills "Ana" and "Maria" and drops "Lopez", while "Ana" fills only the first name. Setting
	 * the email fires the email watcher, and since the text matches the invited email, the flag is
	 * cleared without a request.
	 */
	private void fillUIData() {
		if (mUserInvitationInfo != null) {
			String[] arrayForName = mUserInvitationInfo.getName().split(" ");

			if (arrayForName.length > 1) {
				mEditTextName.setText(arrayForName[0]);
				mEditTextSurname.setText(arrayForName[1]);
			} else {
				mEditTextName.setText(mUserInvitationInfo.getName());
			}
			mEditTextPhone.setText(mUserInvitationInfo.getPhone1());
			mEditTextEmail.setText(mUserInvitationInfo.getEmail());
		}
	}


	/**
	 * Returns true when an invitation identifier is present, and false otherwise.
	 */
	@Override
	public boolean onBackPressed() {
		if(mInvitationIdentifier == null){
			return false;
		}
		return true;
	}

	final boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private boolean isPasswordToShort(String password) {
		return password.length() < 8;
	}

	private boolean isPasswordContatins1LowerCase(String password) {
		Pattern pattern = Pattern.compile(".*[a-z]");
		Matcher matcher = pattern.matcher(password);

		return matcher.find();
	}

	private boolean isPasswordContatins1UpperCase(String password) {
		Pattern pattern = Pattern.compile(".*[A-Z]");
		Matcher matcher = pattern.matcher(password);

		return matcher.find();
	}

	private boolean isPasswordContatins1Digit(String password) {
		Pattern pattern = Pattern.compile(".*[0-9]");
		Matcher matcher = pattern.matcher(password);

		return matcher.find();
	}

	private boolean isPasswordContatins1SpecialCharcter(String password) {
		Pattern pattern = Pattern.compile(".[!@#\\$%\\^&]");
		Matcher matcher = pattern.matcher(password);

		return matcher.find();
	}

	private boolean isPasswordValid(String password) {
		boolean symbolNumber = false;
		if (password != null && password.matches("[A-Za-z0-9\\W]+")) {
			if ((password.matches(".*\\d.*") && !password.matches("[0-9]+")) && password.length() >= 6) {
				symbolNumber = true;
			}
		}

		return symbolNumber;
	}

	private boolean isConfirmPasswordValid(String password, String confirmPassword) {
		// A null confirmation never matches. Otherwise the comparison is exact and case-sensitive.
		return confirmPassword != null && confirmPassword.equals(password);
	}

	private boolean isValidPhoneNumber(String text) {
		return (text.length() >= 2 && text.length() <= 20);
	}

	/**
	 * Counts UTF-16 chars, so 64 characters pass, while 0 or 65 fail.
	 */
	private boolean isValidName(String text) {
		return (text.length() >= 1 && text.length() <= 64);
	}
}
