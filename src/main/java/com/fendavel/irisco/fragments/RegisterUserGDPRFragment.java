/*
 * Runs the privacy-consent step of registration. The user answers yes or no to marketing contact
 * and must tick the read-the-terms box; the choice is then written into the enrolment and the flow
 * moves on. onCreate reads the invitation id, enrolment, invitation info and user info from the
 * arguments. onCreateView builds the views, applies optional brand styling and turns
 * marker-delimited parts of three strings into coloured link spans. The Next button runs
 * isDataEnteredValid and then userRegistration, which passes the same four values on to
 * RegisterModule.navNext. The helpers that post to the server run inside ICAPI.execute and reach
 * the fragment only through a weak reference.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.model.LocationPerson;
import com.fendavel.irisco.wuws.model.LocationUser;
import com.fendavel.irisco.wuws.model.PersonInfoViewModel;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

public class RegisterUserGDPRFragment extends Fragment {
    public final static String TAG = "RegisterUserGDPRFragment";
    private Button buttonNextGDPR;
    private ImageView mImageViewLoading;
    private ImageButton mButtonBack;
    private View mRootView;
    private String mInvitationIdentifier;
    private RadioButton yesGDPRRadioButton, noGDPRRadioButton;
    /**
     * Starts as the enrolment from the arguments. gatherUserData replaces it with the register
     * module's enrolment before the marketing flag is written and the bundle is built.
     */
    private Enroll mEnrollToSubmit;
    private UserInvitationInfo mUserInvitationInfo;
    private RegisterModule mRegisterModule;

    private RiscoAlertDialog registrationEnswerDialog;
    private UserInfo userData;
    /**
     * The positive button dismisses the stored dialog and nulls the field; the negative button is
     * ignored.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();
            registrationEnswerDialog = null;
        }

        @Override
        public void onNegativeButtonPressed() {
        }
    };

    /**
     * Lets the back handler and the background runnables return early once the fragment has been
     * garbage-collected, instead of holding it alive.
     */
    final WeakReference<RegisterUserGDPRFragment> mWeakThis = new WeakReference<>(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys read here must match those written in bundleRegisterData so the values travel
        // unchanged to the next step. Without arguments, all four fields stay null.
        if (getArguments() != null) {
            mInvitationIdentifier = getArguments().getString("invitationIdentifier");
            mEnrollToSubmit = getArguments().getParcelable(Enroll.TAG);
            mUserInvitationInfo = getArguments().getParcelable(UserInvitationInfo.TAG);
            userData = getArguments().getParcelable("USER_INFO_PARCABLE");
        }
        // Closes any dialog left open by the previous step before this screen appears.
        if (DialogManager.getInstance() != null) {
            DialogManager.getInstance().dismissDialogOnUiThread();
        }

        // This module both supplies the enrolment in gatherUserData and performs the navigation in
        // userRegistration.
        mRegisterModule = RegisterModule.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_register_gdpr, container, false);
        mButtonBack = (ImageButton) mRootView.findViewById(R.id.imageButtonBackGDPR);
        mImageViewLoading = mRootView.findViewById(R.id.imageViewLoadingGDPR);
        ProgressBar mProgressBar = mRootView.findViewById(R.id.progressBarGDPR);
        TextView seeOurPrivacyPolicyInstructionTextView = mRootView.findViewById(R.id.see_our_privacy_policy_text_view);
        TextView yourGDPRRegistrationTextView = mRootView.findViewById(R.id.read_instruction_part1);
        TextView atAnyTimeYouTextView = mRootView.findViewById(R.id.textViewAtAnyTimeYouWill);
        CheckBox readInstructionCheckBox = mRootView.findViewById(R.id.check_box_read_instruction_part0);

        yesGDPRRadioButton = (RadioButton) mRootView.findViewById(R.id.radio_button_yes);
        noGDPRRadioButton = (RadioButton) mRootView.findViewById(R.id.radio_button_no);
        // Each radio button gets its own listener instance, but both run the same check, enabling
        // Next whenever either one is checked.
        yesGDPRRadioButton.setOnCheckedChangeListener(new ChangeListenerImpl());
        noGDPRRadioButton.setOnCheckedChangeListener(new ChangeListenerImpl());
        buttonNextGDPR = (Button) mRootView.findViewById(R.id.buttonNextGDPR);
        // Next starts enabled even with no choice made, so a missing choice is reported by the
        // click handler rather than blocked.
        toggleButtonUI(true);
        buttonNextGDPR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDataEnteredValid()) {
                    userRegistration();
                } else {
                    // isDataEnteredValid returns false silently when no radio button is checked,
                    // so that error is shown here. An unticked checkbox has already shown its own
                    // dialog inside isDataEnteredValid.
                    if (!yesGDPRRadioButton.isChecked() && !noGDPRRadioButton.isChecked()) {
                        DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.please_select_one_radio_button), getString(R.string.alerts));
                    }
                }
            }
        });

        // The default link colour, replaced by the brand icon colour when a custom design
        // controller is active.
        int color = ResourcesCompat.getColor(getResources(), R.color.blue_81_164_207, getActivity().getTheme());
        DesignController designController = DesignController.getInstance(getActivity());
        // With the default controller, the layout's own colours and styles are kept and only the
        // default link colour is used.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            color = DesignController.getColor("iconColor", color);

            designController.setScreenBackground(mRootView);
            designController.styleMainButton(buttonNextGDPR);
            designController.setGeneralTextColor(seeOurPrivacyPolicyInstructionTextView);
            designController.setGeneralTextColor(yourGDPRRegistrationTextView);
            designController.setGeneralTextColor(atAnyTimeYouTextView);
            designController.styleProgressBar(mProgressBar, "mainButtonColor");
            designController.styleProgressBar(mImageViewLoading);

            designController.styleCheckBox(readInstructionCheckBox);

            ComplexColor colorFragment = RGColorMap.getInstance().getColor("checkImageBackgroundColor");

            if(colorFragment != null)
            {
                // A single-state list that tints both radio buttons with the brand check colour.
                // When the colour map has no such entry, the tint is cleared instead.
                int states[][] = {{android.R.attr.state_enabled}};
                int colors[] = {colorFragment.getHexColor()};
                ColorStateList colorStateList = new ColorStateList(states, colors);

                yesGDPRRadioButton.setButtonTintList(colorStateList);
                noGDPRRadioButton.setButtonTintList(colorStateList);
            }
            else
            {
                yesGDPRRadioButton.setButtonTintList(null);
                noGDPRRadioButton.setButtonTintList(null);
            }
        }

        // Held weakly so the mail link does not keep the activity alive after it is gone.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(getActivity());
        String linkHtmlPrivacyPolicy = getString(R.string.privacy_policy_web_site_link);
        String linkHtmlTermsConditions = getString(R.string.terms_and_conditions_web_site_link);
        final String strEmail = getString(R.string.email_riscodpo);
        String seeOurPrivacyPolicy = getString(R.string.see_our_privacy_policy);
        // Each marker's position is taken before that marker is removed. For example, in "See
        // <ct>policy</ct>." the start is 4; after removing the opening tag the end marker sits at
        // 10, so the span covers "policy" in the final "See policy.".
        int spanSeeOurPrivacyPolicyTagStart = seeOurPrivacyPolicy.indexOf("<ct>");
        seeOurPrivacyPolicy = seeOurPrivacyPolicy.replaceFirst("<ct>", "");
        int spanSeeOurPrivacyPolicyTagEnd = seeOurPrivacyPolicy.indexOf("</ct>");
        seeOurPrivacyPolicy = seeOurPrivacyPolicy.replaceFirst("</ct>", "");

            SpannableStringBuilder spannableStringBuilderSeeOurPrivacyPolicy = new SpannableStringBuilder(seeOurPrivacyPolicy);

        // A missing marker (-1) or one at index 0 skips the link, but the text itself is still
        // shown.
        if (spanSeeOurPrivacyPolicyTagStart > 0 && spanSeeOurPrivacyPolicyTagEnd > spanSeeOurPrivacyPolicyTagStart) {
            // Any failure while adding the spans is swallowed, leaving the text without a link or
            // colour.
            try {
                spannableStringBuilderSeeOurPrivacyPolicy.setSpan(
                        new URLSpan(linkHtmlPrivacyPolicy),
                        spanSeeOurPrivacyPolicyTagStart,
                        spanSeeOurPrivacyPolicyTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                spannableStringBuilderSeeOurPrivacyPolicy.setSpan(
                        new ForegroundColorSpan(color),
                        spanSeeOurPrivacyPolicyTagStart,
                        spanSeeOurPrivacyPolicyTagEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } catch (Exception ex) {
            }
        }

        seeOurPrivacyPolicyInstructionTextView.setText(spannableStringBuilderSeeOurPrivacyPolicy);
        // Without this movement method, the URL span would be drawn but not respond to taps.
        seeOurPrivacyPolicyInstructionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        String atAnyTime = getString(R.string.at_any_time);

        int spanAtAnyTimeTagStart = atAnyTime.indexOf("<ct>");
        atAnyTime = atAnyTime.replaceFirst("<ct>", "");
        int spanAtAnyTimeTagEnd = atAnyTime.indexOf("</ct>");
        atAnyTime = atAnyTime.replaceFirst("</ct>", "");

        // Uses the same marker rule as above; when it fails, the text is set plain with no mail
        // link.
        if (spanAtAnyTimeTagStart > 0 && spanAtAnyTimeTagEnd > spanAtAnyTimeTagStart) {

            SpannableStringBuilder spannableStringBuilderAtAnyTime = new SpannableStringBuilder(atAnyTime);

            // Tapping the marked text opens a mail composer addressed to the privacy contact
            spannableStringBuilderAtAnyTime.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            // If the activity is already gone when the text is tapped, nothing
                            // happens.
                            FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("mailto:?to=" + strEmail));
                            activity.startActivity(intent);
                        }
                    },
                    spanAtAnyTimeTagStart,
                    spanAtAnyTimeTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            spannableStringBuilderAtAnyTime.setSpan(
                    new ForegroundColorSpan(color),
                    spanAtAnyTimeTagStart,
                    spanAtAnyTimeTagEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            atAnyTimeYouTextView.setText(spannableStringBuilderAtAnyTime);
            atAnyTimeYouTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // The markers have been stripped, so only the plain wording is shown.
            atAnyTimeYouTextView.setText(atAnyTime);
        }

        // The string carries two marker pairs, terms first and privacy second. Each pair is
        // located after the earlier tags were removed, so all four indices are already in
        // final-text positions. For example, "Read <ct>T</ct> and <ct>P</ct>" gives T at 5–6 and P
        // at 11–12 in "Read T and P".
        String iHaveCarefullyRead = getString(R.string.i_have_carefully_read);
        int spanIHaveTermsAndConTagStart = iHaveCarefullyRead.indexOf("<ct>");
        iHaveCarefullyRead = iHaveCarefullyRead.replaceFirst("<ct>", "");
        int spanIHaveTermsAndConTagEnd = iHaveCarefullyRead.indexOf("</ct>");
        iHaveCarefullyRead = iHaveCarefullyRead.replaceFirst("</ct>", "");

        int spanIHavePrivacyTagStart = iHaveCarefullyRead.indexOf("<ct>");
        iHaveCarefullyRead = iHaveCarefullyRead.replaceFirst("<ct>", "");
        int spanIHavePrivacyTagEnd = iHaveCarefullyRead.indexOf("</ct>");
        iHaveCarefullyRead = iHaveCarefullyRead.replaceFirst("</ct>", "");

        // Unlike the two strings above, no index check is made here. If a marker pair is missing,
        // setSpan throws and the catch swallows it, which also skips hiding the action bar and
        // setting the typefaces below.
        try
        {
            SpannableStringBuilder spannableStringBuilderIHaveCarefullyRead = new SpannableStringBuilder(iHaveCarefullyRead);
            spannableStringBuilderIHaveCarefullyRead.setSpan(
                    new URLSpan(linkHtmlTermsConditions),
                    spanIHaveTermsAndConTagStart,
                    spanIHaveTermsAndConTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            spannableStringBuilderIHaveCarefullyRead.setSpan(
                    new URLSpan(linkHtmlPrivacyPolicy),
                    spanIHavePrivacyTagStart,
                    spanIHavePrivacyTagEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            spannableStringBuilderIHaveCarefullyRead.setSpan(
                    new ForegroundColorSpan(color),
                    spanIHaveTermsAndConTagStart,
                    spanIHaveTermsAndConTagEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            spannableStringBuilderIHaveCarefullyRead.setSpan(
                    new ForegroundColorSpan(color),
                    spanIHavePrivacyTagStart,
                    spanIHavePrivacyTagEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            yourGDPRRegistrationTextView.setText(spannableStringBuilderIHaveCarefullyRead);

            yourGDPRRegistrationTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Uses the platform action bar; nothing happens when the activity has none.
            hideActionBar();


            Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
            Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
            seeOurPrivacyPolicyInstructionTextView.setTypeface(typefaceBold);
            yourGDPRRegistrationTextView.setTypeface(typefaceBold);
            atAnyTimeYouTextView.setTypeface(typefaceRegular);
            buttonNextGDPR.setTypeface(typefaceRegular);
        }
        catch (Exception ex)
        {

        }

        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The weak reference lets the click return quietly if the fragment has already
                // been collected; otherwise it hands back navigation to the activity.
                RegisterUserGDPRFragment defaultListener = mWeakThis.get();
                if (defaultListener == null) {
                    return;
                }

                defaultListener.getActivity().onBackPressed();
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any dialog still showing when the screen returns to the front, such as the
        // loading dialog opened by userRegistration.
        DialogManager.getInstance().dismissDialog();
    }

    private void toggleButtonUI(boolean enabled) {
        buttonNextGDPR.setEnabled(enabled);
    }

    private void hideActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Validates the data insertion,
     *
     * @return true if is valid
     */
    protected boolean isDataEnteredValid() {

        // The dialog manager is created on demand because the checkbox error below needs it.
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }

        // Returns false without a dialog when no radio button is checked; the click handler shows
        // that message.
        if (!yesGDPRRadioButton.isChecked() && !noGDPRRadioButton.isChecked()) {
            return false;
        } else {
            // The checkbox is looked up again from the root view on every call rather than kept in
            // a field.
            CheckBox readIstructionCheckBox = (CheckBox) mRootView.findViewById(R.id.check_box_read_instruction_part0);
            if (!readIstructionCheckBox.isChecked()) {
                DialogManager.getInstance().showErrorDialog(getActivity(), getString(R.string.accept_terms_and_conditions), getString(R.string.alerts));
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Once data is entered valid, stores the marketing choice and moves on to the next
     * registration step.
     */
    protected void userRegistration() {
        if (DialogManager.getInstance() == null) {
            DialogManager.initialize();
        }

        // The loading dialog stays up while navigation runs; onResume dismisses it if this screen
        // comes back.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        // Looks up the No button, so marketing is allowed exactly when No is unchecked. With Yes
        // selected the flag is true; with No selected it is false.
        RadioButton yesRadioButton = (RadioButton) mRootView.findViewById(R.id.radio_button_no);
        boolean allowToReceiveMarketingInfo = !yesRadioButton.isChecked();
        // Must run before bundleRegisterData, because it replaces mEnrollToSubmit and the bundle
        // must carry the updated enrolment.
        gatherUserData(allowToReceiveMarketingInfo);
        String fragmentName = "RegisterUserGDPRFragment";
        Bundle bundle = bundleRegisterData();
        mRegisterModule.navNext(fragmentName, bundle);
    }

    @androidx.annotation.NonNull
    private Bundle bundleRegisterData() {
        // Uses the same four keys that onCreate reads, so the next step receives the arguments in
        // the same shape.
        Bundle bundle = new Bundle();

        bundle.putString("invitationIdentifier", mInvitationIdentifier);
        bundle.putParcelable(UserInvitationInfo.TAG, mUserInvitationInfo);
        bundle.putParcelable(Enroll.TAG, mEnrollToSubmit);
        bundle.putParcelable("USER_INFO_PARCABLE", userData);
        return bundle;
    }

    /**
     * Gathers user data keeping it in model class.
     */
    private void gatherUserData(boolean allowToReceiveMarketingInfo) {
        // Discards the enrolment read from the arguments in favour of the module's copy; that copy
        // must not be null, or the next line throws.
        mEnrollToSubmit = mRegisterModule.getEnrollToSubmit();
        mEnrollToSubmit.setAgredToReceiveMarketingInformation(allowToReceiveMarketingInfo);
    }

    /**
     * Sends the invited user's verification to the server.
     */
    private void completeInvitedUserRegistration() {
        // The work runs inside ICAPI.execute, and the fragment is reached only through mWeakThis.
        // It returns at once if the fragment has been collected.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                RegisterUserGDPRFragment thisFragment = mWeakThis.get();
                if (thisFragment == null) {
                    return;
                }

                DialogManager.getInstance().showLoadingDialog(thisFragment.getActivity(), thisFragment.getString(R.string.loading), thisFragment.mImageViewLoading);

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                UserInfo userInfo = rgSystem.getUserInfo();
                // A missing user info or location is replaced with an empty object, so the POST
                // always has both.
                if (userInfo == null) {
                    userInfo = new UserInfo();
                }
                if (userInfo.getLocation() == null) {
                    userInfo.setLocation(new LocationUser());
                }

                ICAPI api = new ICAPI();

                // Stops before the request when ICAPI reports that a response can no longer be
                // delivered to the activity.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                ResponseJson mResponseJson = api.invitedUserVerifyPOST(
                        rgSystem.getElasURL(),
                        thisFragment.mInvitationIdentifier,
                        userInfo,
                        true
                );

                // The loading dialog is dismissed only when isError returns false. On an error
                // state, the dialog is left to ICAPI.isError's handling.
                if (!ICAPI.isError(thisFragment.getActivity(), mResponseJson.getResponseState())) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                }

            }
        });
    }

    /**
     * Recomputes Next's enabled state from both buttons on every change, so unchecking one while
     * the other stays checked keeps Next enabled.
     */
    private class ChangeListenerImpl implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (yesGDPRRadioButton.isChecked() || noGDPRRadioButton.isChecked()) {
                toggleButtonUI(true);
            } else {
                toggleButtonUI(false);
            }
        }
    }

    private void updateUserData() {
        // Copies the enrolment's contact details into a LocationPerson and posts it as a profile
        // update, authorised with the token type and token stored for the current user name.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {

                RegisterUserGDPRFragment thisFragment = mWeakThis.get();
                if (thisFragment == null) {
                    return;
                }
                RGSystem rgSystem = RGSystem.getInstance();
                ICAPI icapi = new ICAPI();
                LocationPerson l = new LocationPerson();
                l.setAddress1(mEnrollToSubmit.userContactDetails.getAddress());
                l.setAddress2("");
                l.setCountryId(mEnrollToSubmit.userContactDetails.getCountryId());
                l.setGps("");
                l.setState(mEnrollToSubmit.userContactDetails.getCountryState());
                // The country id is used both as the country id and as the ISO code; address 2,
                // GPS and phone 2 are sent as empty strings.
                l.setIsoCode(mEnrollToSubmit.userContactDetails.getCountryId());
                l.setTimeZoneId(mEnrollToSubmit.getTimeZoneId());
                l.setTown(mEnrollToSubmit.userContactDetails.getCity());
                l.setZipCode(mEnrollToSubmit.userContactDetails.getZipCode());
                l.setPhone1(mEnrollToSubmit.userContactDetails.getPhone());
                l.setPhone2("");

                PersonInfoViewModel personInfoViewModel = new PersonInfoViewModel();
                personInfoViewModel.setName(mEnrollToSubmit.getName());
                personInfoViewModel.setPassword(mEnrollToSubmit.getPassword());
                personInfoViewModel.setLocation(l);

                RGUser rgUser = RGUser.getInstance();

                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }
                ResponseJson json = icapi.updateUserInfo(thisFragment.getActivity(), rgSystem.getElasURL(), rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), personInfoViewModel);
                // Checked again after the request, since the activity can go away while the call
                // is in flight.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                // The result of isError is ignored; nothing else is done with the response.
                ICAPI.isError(thisFragment.getActivity(), json.getResponseState());
            }
        });
    }
}
