/*
 * Confirms a user's self-registration: the registration key held by the module is posted to a
 * verification endpoint, and the reply becomes either an error dialog or a result dialog. A
 * success dialog's OK button opens LoginActivity and closes the current activity. setModule must
 * run before startFlow, since every step reads the activity and registration key through the
 * shared module field, and finish clears it. The navigation methods walk a one-entry step list
 * that holds only the login screen's name. A step from the GDPR screen instead authenticates,
 * posts the user's details, and ends on that login screen.
 */
package com.fendavel.irisco.flows.register;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsAddressFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.CreateResult;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.UserConfirmationResponse;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

public class FlowUserSelfRegistrationConfirmation implements RegisterModule.iRegisterFlow {

    /**
     * Shared state for every method: set by setModule, cleared by finish, and read for mActivity
     * and mRegKey both inside the request Runnables and in navigation.
     */
    private RegisterModule module;
    private static final String TAG = FlowUserSelfRegistrationConfirmation.class.getSimpleName();
    /**
     * Held in a field so the button listener can dismiss the dialog it belongs to; it is assigned
     * only when the result is NoError, and the listener clears it after dismissing.
     */
    private RiscoAlertDialog registrationEnswerDialog;

    /**
     * The flow's ordered step names; with a single entry, endFlow always targets LoginFragment and
     * computeNextStep has no entry after it to return.
     */
    final String[] fragFlowArr = new String[]{
            LoginFragment.class.getSimpleName()
    };
    /**
     * When nextStep is called with this name (case-insensitively), the flow submits data instead
     * of navigating to a following step.
     */
    final String submitFragment = RegisterUserGDPRFragment.class.getSimpleName();
    /**
     * Shared by each success dialog the flow builds; only the positive button acts, and a negative
     * press does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            // Dismissed before the field is cleared, because the listener reaches the dialog only
            // through this field.
            registrationEnswerDialog.dismiss();
            registrationEnswerDialog = null;
            // The login opens in LoginActivity (its register link needs it) in place of the link
            // screen, so Back does not return to the confirmation result.
            module.mActivity.startActivity(new Intent(module.mActivity, LoginActivity.class));
            module.mActivity.finish();

        }

        @Override
        public void onNegativeButtonPressed() {

        }
    };

    /**
     * The instance is built the first time LazyHolder is touched, which is this call, so loading
     * the outer class does not create it.
     */
    public static FlowUserSelfRegistrationConfirmation getInstance() {
        return FlowUserSelfRegistrationConfirmation.LazyHolder.INSTANCE;
    }

    @Override
    public void setModule(RegisterModule module) {
        // Must precede startFlow and navigation; without a module,
        // fetchUserSelfRegistrationConfirmation returns at once and navigateTo shows nothing.
        this.module = module;
    }


    @Override
    public void startFlow() {
        if (fragFlowArr == null)
            return;


        fetchUserSelfRegistrationConfirmation();
    }

    private void fetchUserSelfRegistrationConfirmation() {
        // Without a module or activity there is no registration key to send and nowhere to show a
        // result, so nothing is started.
        if (module == null || module.mActivity == null) return;
        // The request and its parsing run inside the Runnable handed to ICAPI.execute; everything
        // that touches dialogs is posted back through runOnUiThread.
        ICAPI.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
                        RGSystem rgSystem = RGSystem.getInstance();

                        ICAPI icapi = new ICAPI();
                        // Checked before the request so no call is made when the activity cannot
                        // receive a response.
                        if (!ICAPI.canReturnResponseToActivity())
                            return;
                        // Sends only the server URL from RGSystem and the module's registration
                        // key; no login or token is needed for this confirmation call.
                        final UserConfirmationResponse response = icapi.userRegisterVerifyPOST(rgSystem.getElasURL(), module.mRegKey);

                        // Computed before switching threads and captured by the UI Runnable, which
                        // branches on it.
                        boolean isError = ICAPI.isError(
                                module.mActivity,
                                response.getResponseState());

                        // The progress dialog is closed whether the call failed or not, before the
                        // result is handled.
                        DialogManager.getInstance().dismissDialogOnUiThread();

                        // Checked again after the request, so nothing is posted to an activity
                        // that can no longer take the response.
                        if (!ICAPI.canReturnResponseToActivity())
                            return;

                        module.mActivity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        // A failed call shows its error under the
                                        // registration_failed title; the create result is not read
                                        // in this branch.
                                        if (isError) {
                                            DialogManager.getInstance().dismissDialog();
                                            String errorText = null;
                                            // Error codes "111" and "113" map to localized
                                            // messages, and any other non-null text is shown as
                                            // is. With no text, status 422 gets a fixed message
                                            // and any other status the general server error.
                                            if (response.getErrorText() != null) {
                                                if (response.getErrorText() != null && response.getErrorText().equals("111")) {
                                                    errorText = module.mActivity.getString(R.string.unauthorized);
                                                } else if (response.getErrorText().equals("113")) {
                                                    errorText = module.mActivity.getString(R.string.server_hostname_not_found);
                                                } else {
                                                    errorText = response.getErrorText();
                                                }
                                            } else {
                                                // The 422 text is a literal string and is not
                                                // localized, unlike the other messages in this
                                                // block.
                                                if (response.getStatus() == ConstantsRisco.HttpStatusCode_422_Unprocessable_Entity) {
                                                    errorText = "422 Unprocessable Entity ";
                                                } else {
                                                    errorText = module.mActivity.getString(R.string.general_server_error);
                                                }
                                            }

                                            // Rechecked on the UI thread, just before the dialog
                                            // opens.
                                            if (!ICAPI.canReturnResponseToActivity())
                                                return;

                                            DialogManager.getInstance().showErrorDialog(module.mActivity, errorText, module.mActivity.getString(R.string.registration_failed));
                                        } else {
                                            // The call itself succeeded, so the server's
                                            // create-result code picks the message. For example,
                                            // NoError gives registration_succeeded, while any code
                                            // with no case below falls to general_error.
                                            String resultText = "";
                                            switch (response.getCreateResult()) {
                                                case CreateResult.NoError://"Succeeded"
                                                    resultText = module.mActivity.getString(R.string.registration_succeeded);
                                                    break;
                                                case CreateResult.UnauthorizedError://"Unauthorized"
                                                    resultText = module.mActivity.getString(R.string.registration_unauthorized);
                                                    break;
                                                case CreateResult.InternalError://"Internal Error"
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_internalerror2);
                                                    break;
                                                case CreateResult.EquipmentIdValidationFailed://"Invalid SN/MAC"
                                                    resultText = module.mActivity.getString(R.string.invalid_equipment_sn_mac);
                                                    break;
                                                case CreateResult.EquipmentDoesNotExist://"Equipment does not exist"
                                                    resultText = module.mActivity.getString(R.string.equipment_notexist);
                                                    break;
                                                case CreateResult.EquipmentPinDoesNotMatch://"PIN not matching"
                                                    resultText = module.mActivity.getString(R.string.pin_not_match);
                                                    break;
                                                case CreateResult.EquipmentNeverConnected: //"Equipment never connected"
                                                    resultText = module.mActivity.getString(R.string.equipment_never_connected);
                                                    break;
                                                case CreateResult.EquipmentUsedByAnotherSite: //"Equipment in use"
                                                    resultText = module.mActivity.getString(R.string.equipment_inuse);
                                                    break;
                                                case CreateResult.EquipmentUsedByCompany: //"EquipmentUsedByCompany"
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_equipmentusedbycompany8);
                                                    break;
                                                case CreateResult.EquipmentUsedByAnotherCloud: //EquipmentUsedByAnotherCloud
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_equipmentusedbyanothercloud9);
                                                    break;
                                                case CreateResult.EquipmentNotSupported: //EquipmentNotSupported
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_equipmentnotsupported10);
                                                    break;
                                                case CreateResult.NoMoreSitesUnderUserAllowed: //"No more site allowed."
                                                    resultText = module.mActivity.getString(R.string.no_more_site_allow);
                                                    break;

                                                case CreateResult.UserAlreadyRegistered: //"User already registered"
                                                    resultText = module.mActivity.getString(R.string.user_already_registered_create_result_12);
                                                    break;

                                                case CreateResult.ValidationKeyWrongOrExpired: //"Reg Key is invalid"
                                                    resultText = module.mActivity.getString(R.string.validation_key_wrong);
                                                    break;

                                                // Codes 14 to 17 are matched by literal value, not
                                                // by CreateResult constants; each maps to its own
                                                // string.
                                                case 14: //"RC instance not registered"
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_rcinstancenotregistered14);
                                                    break;

                                                case 15: // "EquipmentNotAccessible"
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_equipmentnotaccessible15);
                                                    break;

                                                case 16: //Invalid email address
                                                    resultText = module.mActivity.getString(R.string.invalid_email_address);
                                                    break;

                                                case 17: //"SiteLocationDetailsMissing"
                                                    resultText = module.mActivity.getString(R.string.create_resault_registration_SiteLocationDetailsMissing17);
                                                    break;

                                                default:
                                                    resultText = module.mActivity.getString(R.string.general_error);
                                                    break;
                                            }
                                            if (!ICAPI.canReturnResponseToActivity())
                                                return;
                                            // Clears any dialog still showing before the result
                                            // dialog opens.
                                            DialogManager.getInstance().dismissDialogOnUiThread();


                                            // Only NoError gets the dialog whose OK button leads
                                            // to LoginActivity. Every other code, including a
                                            // known failure such as PIN not matching, shows an
                                            // error dialog, and the user stays on the current
                                            // screen.
                                            if (response.getCreateResult() == CreateResult.NoError) {
                                                //Show the success dialog; confirming it returns to the login screen
                                                registrationEnswerDialog =
                                                        new RiscoAlertDialog(
                                                                module.mActivity,
                                                                module.mActivity.getString(R.string.register),
                                                                resultText,
                                                                module.mActivity.getString(R.string.ok), false);

                                                // Connects this dialog's OK button to
                                                // onPositiveButtonPressed, which dismisses it
                                                // through the field assigned just above.
                                                registrationEnswerDialog.setButtonListener(mButtonPressedListener);

                                                // Last check before show, since the activity may
                                                // have changed state while the dialog was being
                                                // built.
                                                if (!ICAPI.canReturnResponseToActivity())
                                                    return;
                                                registrationEnswerDialog.show();
                                            } else {
                                                if (!ICAPI.canReturnResponseToActivity())
                                                    return;
                                                DialogManager.getInstance().showErrorDialog(module.mActivity, resultText, module.mActivity.getString(R.string.registration_failed));
                                            }

                                        }

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Replaces the content of relativeLayoutRootLogin with a new LoginFragment. The transaction is
     * committed without adding it to the back stack, and it is skipped when the activity cannot
     * receive responses.
     */
    private void starFlow() {
        LoginFragment fag = new LoginFragment();
        FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();

        if (!ICAPI.canReturnResponseToActivity())
            return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.relativeLayoutRootLogin, fag);
        ft.commit();

    }

    @Override
    public void submitData() {
        // Reached from nextStep when the calling screen is submitFragment.
        verifyTheUserData();
    }

    private void verifyTheUserData() {
        // Authenticates with the stored user name and password, posts the registration key and the
        // system's user info, and on success ends the flow at the login screen.
        ICAPI.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        ICAPI icapi = new ICAPI();
                        RGUser rgUser = RGUser.getInstance();
                        RGSystem rgSys = RGSystem.getInstance();
                        if (!ICAPI.canReturnResponseToActivity())
                            return;
                        // If authentication fails, the Runnable stops here; no verification
                        // request is sent and endFlow is not called.
                        if (!icapi.authenticate(module.mActivity, rgUser.getUserName(), rgUser.getPassword()))
                            return;
                        // The token type and token are both looked up by the current user name, so
                        // they belong to the session just authenticated.
                        ResponseJson response = icapi.userVerifyPOST(rgSys.getElasURL()
                                , rgUser.getAuthorizationTokenType(rgUser.getUserName())
                                , rgUser.getAuthorizationToken(rgUser.getUserName())
                                , module.mRegKey
                                , rgSys.getUserInfo());

                        if (!ICAPI.canReturnResponseToActivity())
                            return;

                        // This call also passes the error list parsed from the response state,
                        // unlike the confirmation request above.
                        boolean isError = ICAPI.isError(
                                module.mActivity,
                                response.getResponseState(),
                                ICAPI.getErrors(response.getResponseState()));

                        // On error, nothing happens here after ICAPI.isError, and the user stays
                        // on the current screen.
                        if (!isError) {
                            endFlow();
                        }

                    }
                }
        );
    }

    @Override
    public void endFlow() {
        // Takes the last step name; with the one-entry list this is always LoginFragment, so the
        // flow ends on the login screen with no arguments.
        String callingFragment = fragFlowArr[fragFlowArr.length - 1];
        navigateTo(callingFragment, null);
    }

    @Override
    public void navigateTo(String callingFragment, Bundle args) {
        Fragment fragmentTo;

        // The cases match the simple class names of the imported fragments. Any unknown name, such
        // as a misspelled tag, falls to the default and still opens LoginFragment.
        switch (callingFragment) {
            case "VerifyYourDetailsFragment":
                fragmentTo = new VerifyYourDetailsFragment();
                break;
            case "VerifyYourDetailsAddressFragment":
                fragmentTo = new VerifyYourDetailsAddressFragment();
                break;
            case "RegisterUserGDPRFragment":
                fragmentTo = new RegisterUserGDPRFragment();
                break;
            case "LoginFragment":
                fragmentTo = new LoginFragment();
                break;

            default:
                fragmentTo = new LoginFragment();
                break;
        }

        // After finish, or before setModule, the fragment is created but never shown.
        if (module != null) {
            if (args != null) {
                // Arguments are attached only when given; endFlow passes null, so the login
                // fragment it opens has none.
                fragmentTo.setArguments(args);
            }

            if (!ICAPI.canReturnResponseToActivity())
                return;
            // The name asked for, not the fragment actually built, goes along as the second
            // argument; for an unknown name these differ, since the default builds LoginFragment.
            module.showFragAndBackStack(fragmentTo, callingFragment);
        }
    }

    @Override
    public String computeNextStep(String callingTag) {
        // A null tag has no position in the list, so there is no next step.
        if (callingTag == null)
            return null;

        int i = 0;
        int fragLen = fragFlowArr.length;

        // A case-insensitive linear search. A missing name leaves i equal to fragLen, and the
        // increment pushes it past the end, so null is returned. Example: "loginfragment" matches
        // index 0, i becomes 1, and since 1 is not less than 1 the result is null.
        while (i < fragLen && !callingTag.equalsIgnoreCase(fragFlowArr[i])) {
            ++i;
        }
        ++i;
        return i < fragLen ? fragFlowArr[i] : null;
    }

    @Override
    public void nextStep(String callingFragment, Bundle args) {
        // Any other name goes through computeNextStep; when that returns null, as it does for
        // every name with this one-entry list, nextStep does nothing.
        if (submitFragment.equalsIgnoreCase(callingFragment)) {
            submitData();
        } else {
            String nextFragment = computeNextStep(callingFragment);
            if (nextFragment != null) {
                navigateTo(nextFragment, args);
            }
        }
    }

    @Override
    public void finish() {
        // Clears the module, so later fetches return early and navigateTo shows no fragment until
        // setModule is called again.
        module = null;
    }

    /**
     * Its static field is initialized only when getInstance first reads it.
     */
    private static class LazyHolder {
        static final FlowUserSelfRegistrationConfirmation INSTANCE = new FlowUserSelfRegistrationConfirmation();
    }
}
