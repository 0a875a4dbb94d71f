/*
 * Drives the end-user self-registration wizard as one shared flow object. A fixed, ordered array
 * of step tags defines the sequence: computeNextStep finds the tag after the current one, and
 * navigateTo builds the matching fragment and hands it to the RegisterModule to show. When
 * nextStep is called from the new-site step, the flow does not advance; it submits the enrollment
 * the module has collected instead. That request runs on the ICAPI executor, and its result is
 * handled on the UI thread as either an error dialog or the account-verification screen. setModule
 * must be called before the flow is used, and after finish navigateTo shows nothing.
 */
package com.fendavel.irisco.flows.register;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserAddressFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.RegisterUserIdentifyInfoFragment;
import com.fendavel.irisco.fragments.RegisterUserNewSiteFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountRegistrationFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.CreateResult;
import com.fendavel.irisco.wuws.model.ValidationError;
import com.fendavel.irisco.wuws.response.Enroll;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.List;
import java.util.Locale;

public class FlowEndUserSelfRegistration
                             implements RegisterModule.iRegisterFlow
{
    private static final String TAG = FlowEndUserSelfRegistration.class.getSimpleName();
    private RegisterModule module;
    /**
     * Ordered step tags, where array index gives wizard order and the last entry is the endFlow
     * target. computeNextStep matches these tags case-insensitively, but navigateTo's switch is
     * case-sensitive, so a tag differing only in case falls to the LoginFragment default.
     */
    final String[] fragFlowArr = new String[] {"RegisterUserIdentifyInfoFragment",
                                               "RegisterUserAddressFragment",
                                               "RegisterUserGDPRFragment",
                                               "RegisterUserNewSiteFragment",
                                               "LoginFragment"};
    //the tag of the final fragment start,
    final String submitFragment = "RegisterUserNewSiteFragment";

    /**
     * Dialog reference that mButtonPressedListener dismisses and then clears on a positive press.
     */
    private RiscoAlertDialog registrationEnswerDialog;

    /**
     * Holder idiom: class initialization runs once, so INSTANCE is created once, on the first
     * getInstance call.
     */
    private static class LazyHolder {
        static final FlowEndUserSelfRegistration INSTANCE = new FlowEndUserSelfRegistration();
    }

    private FlowEndUserSelfRegistration() {}

    /**
     * Returns the one shared instance; its module field outlives any single run, so each run
     * should call setModule again.
     */
    public static FlowEndUserSelfRegistration getInstance() {
        return FlowEndUserSelfRegistration.LazyHolder.INSTANCE;
    }

    @Override
    public void setModule(final RegisterModule module) {
        this.module = module;
    }

    //start flow
    public void startFlow() {
        if (fragFlowArr == null)
            return;
        // Opens the identify-info step with no arguments.
        navigateTo(fragFlowArr[0], null);
    }


    /**
     * Reached only from nextStep when leaving the new-site step; it sends the request rather than
     * navigating.
     */
    public void submitData() {
        //start registration command with all data to the server
        completeUserSelfRegisterService();
    }

    public void endFlow() {
        // Jumps to the last array entry, the login fragment.
        navigateTo(fragFlowArr[fragFlowArr.length - 1], null);
    }

    /**
     * Creates a new fragment for the tag, and any tag not listed falls back to LoginFragment. The
     * fragment is built before the module check, so with no module it is simply dropped. The
     * requested name, not the class actually created, is what gets passed on to
     * showFragAndBackStack.
     */
    public void navigateTo(String fragmentName, Bundle bundle) {
        Fragment fragment;
        // A switch on a null String throws NullPointerException, so fragmentName must not be null.
        switch (fragmentName) {
            case "RegisterUserIdentifyInfoFragment":
                fragment = new RegisterUserIdentifyInfoFragment();
                break;
            case "RegisterUserAddressFragment":
                fragment = new RegisterUserAddressFragment();
                break;
            case "RegisterUserGDPRFragment":
                fragment = new RegisterUserGDPRFragment();
                break;
            case "RegisterUserNewSiteFragment":
                fragment = new RegisterUserNewSiteFragment();
                break;
            case "LoginFragment":
                fragment = new LoginFragment();
                break;
            default:
                fragment = new LoginFragment();
        }

        // Module is null before setModule and after finish; nothing is shown then.
        if(module == null)
            return;

        if (bundle != null)
            fragment.setArguments(bundle);
        module.showFragAndBackStack(fragment, fragmentName);
    }

    //iterate over the fragments flow
    @Override
    public String computeNextStep(String fragmentName) {
        // Example: "registeruseraddressfragment" matches index 1 case-insensitively, so the result
        // is "RegisterUserGDPRFragment". "LoginFragment" sits at index 4, and 5 is not below 5, so
        // the result is null. An unknown name leaves i at 5 and also gives null.
        if (fragmentName == null)
            return null;

        int size = fragFlowArr.length;
        int i = 0;
        for ( ; i < size; i++) {
            if (fragmentName.equalsIgnoreCase(fragFlowArr[i]))
                break;
        }
        if (i+1 < size)
            return fragFlowArr[i+1];
        else
            return null;
    }

    @Override
    public void nextStep(String fragmentName, Bundle bundle) {
        // The new-site step is the submit point: the bundle is ignored and the data comes from
        // module.getEnrollToSubmit().
        if ("RegisterUserNewSiteFragment".equalsIgnoreCase(fragmentName)) {
            submitData();
        } else {
            String fragmentNext = computeNextStep(fragmentName);
            // A null next step, at the end of the array or for an unknown tag, ends silently.
            if (fragmentNext == null)
                return;
            navigateTo(fragmentNext, bundle);
        }
    }

    @Override
    public void finish()
    {
        // Drops the module reference, and with it the activity the shared instance would otherwise
        // keep.
        module = null;
    }

    /**
     * Returns the first visible fragment in the FragmentManager's list. It returns null when there
     * is no module, no activity, or no visible fragment.
     */
    public Fragment getVisibleFragment(){
        if(module == null || module.mActivity == null)
            return null;
        FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments == null)
            return null;
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.isVisible()){
                return fragment;
            }
        }
        return null;
    }
    //start register operation
    //1. async task
    //2. start loading icon
    private void completeUserSelfRegisterService() {
        // The loading indicator appears only if the visible fragment's view contains
        // imageViewLoadingNewSite; otherwise the request goes ahead without it.
        Fragment fragment = getVisibleFragment();
        if (fragment != null) {
            View fragv = fragment.getView();
            if (fragv != null) {
                ImageView imageViewLoading = (ImageView) fragv.findViewById(R.id.imageViewLoadingNewSite);
                if (imageViewLoading != null) {
                    DialogManager.getInstance().showLoadingDialog(module.mActivity, null, imageViewLoading);
                }
            }
        }

        // The network call runs on the ICAPI executor, and every UI change is posted back through
        // runOnUiThread.
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final RGSystem system = RGSystem.getInstance();
                // Sends the enrollment data gathered by the earlier steps to the system's ELAS
                // URL.
                final Enroll enrollResponse = new ICAPI().registerEnroll(module.mActivity, system.getElasURL(), module.getEnrollToSubmit());
                // The error flag is computed on the worker thread and captured as final for the UI
                // runnable.
                final boolean isError = ICAPI.isError(module.mActivity, enrollResponse.getResponseState());
                module.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is dismissed first on both the error and success
                        // paths.
                        DialogManager.getInstance().dismissDialog();
                        if (isError) {
                            DialogManager.getInstance().dismissDialog();
                            String message = null;
                            // Message precedence runs as follows. Server error text comes first,
                            // with "111" and "113" mapped to the unauthorized and
                            // hostname-not-found strings and other text shown as is. Next comes
                            // the first validation error's text, falling back to "422
                            // Unprocessable Entity ". Then a bare 422 status, and last the general
                            // server error with the status. Example: status 500 with neither error
                            // text nor validation errors gives general_server_error formatted with
                            // "500".
                            if (enrollResponse.getErrorText() != null) {
                                if (enrollResponse.getErrorText() != null && enrollResponse.getErrorText().equals("111"))
                                    message = module.mActivity.getString(R.string.unauthorized);
                                else if (enrollResponse.getErrorText().equals("113"))
                                    message = module.mActivity.getString(R.string.server_hostname_not_found);
                                else
                                    message = enrollResponse.getErrorText();
                            } else if (enrollResponse.getResponseState() != null
                                    && enrollResponse.getResponseState().getValidationErrors() != null
                                    && !enrollResponse.getResponseState().getValidationErrors().isEmpty()) {
                                // Only the first validation error is shown, even when the server
                                // returns several.
                                ValidationError valErr = enrollResponse.getResponseState().getValidationErrors().get(0);
                                if (valErr != null && valErr.getErrorText() != null)
                                    message = valErr.getErrorText();
                                if (message == null || message.isEmpty())
                                    message = "422 Unprocessable Entity ";
                            } else if (enrollResponse.getStatus() == ConstantsRisco.HttpStatusCode_422_Unprocessable_Entity) {
                                message = "422 Unprocessable Entity ";
                            } else {
                                message = String.format(Locale.getDefault(),
                                        module.mActivity.getString(R.string.general_server_error),
                                        String.valueOf(enrollResponse.getStatus()));
                            }

                            // If none of the branches above matched, message holds the general server error.
                            DialogManager.getInstance().showErrorDialog(module.mActivity, message, module.mActivity.getString(R.string.registration_failed));
                        } else {
                            // isError is false here, but the create result can still report a
                            // business failure. Only NoError opens the verification screen; every
                            // other code picks a localized message for the registration_failed
                            // dialog.
                            String message = module.mActivity.getString(R.string.register);
                            switch (enrollResponse.getCreateResult()) {
                                case CreateResult.NoError:
                                    // The site icon is saved only for a positive site id, keyed
                                    // with the submitted user name.
                                    int siteId = enrollResponse.getSiteId();
                                    if (siteId > 0) {
                                        String userName = module.getEnrollToSubmit().getUseranme();
                                        CommonUtils.getInstance().saveSiteIcon(siteId, module.getEnrollToSubmit().getSiteIcon(), userName);
                                    }
                                    message = module.mActivity.getString(R.string.verification_successful);
                                    message = module.mActivity.getString(R.string.please_login);
                                    break;
                                case CreateResult.EquipmentIdValidationFailed:
                                    message = module.mActivity.getString(R.string.invalid_equipment_sn_mac);
                                    break;
                                case CreateResult.EquipmentDoesNotExist:
                                    message = module.mActivity.getString(R.string.equipment_notexist);
                                    break;
                                case CreateResult.EquipmentPinDoesNotMatch:
                                    message = module.mActivity.getString(R.string.pin_not_match);
                                    break;
                                case CreateResult.EquipmentNeverConnected:
                                    message = module.mActivity.getString(R.string.equipment_never_connected);
                                    break;
                                case CreateResult.EquipmentUsedByAnotherSite:
                                    message = module.mActivity.getString(R.string.equipment_inuse);
                                    break;
                                case CreateResult.EquipmentUsedByAnotherCloud:
                                    message = module.mActivity.getString(R.string.equipment_inuse);
                                    break;
                                case CreateResult.NoMoreSitesUnderUserAllowed:
                                    message = module.mActivity.getString(R.string.no_more_site_allow);
                                    break;
                                case CreateResult.UserAlreadyRegistered:
                                    message = module.mActivity.getString(R.string.user_already_registered_create_result_12);
                                    break;
                                case CreateResult.ValidationKeyWrongOrExpired:
                                    message = module.mActivity.getString(R.string.validation_key_wrong);
                                    break;
                                default:
                                    // An unlisted create result shows the general server error,
                                    // formatted with the numeric result code.
                                    message = String.format(Locale.getDefault(),
                                            module.mActivity.getString(R.string.general_server_error),
                                            String.valueOf(enrollResponse.getCreateResult()));
                            }
                            DialogManager.getInstance().dismissDialogOnUiThread();
                            // On success the verification fragment replaces the content of the
                            // login root layout. This transaction is not added to the back stack.
                            if (enrollResponse.getCreateResult() == CreateResult.NoError){
                                //show fragment slide
                                VerifyYourAccountRegistrationFragment verifyYourAccountRegistrationFragment=new VerifyYourAccountRegistrationFragment(module.getEnrollToSubmit().useranme);


                                FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.replace(R.id.relativeLayoutRootLogin, verifyYourAccountRegistrationFragment, null);
                                try {
                                    // commitAllowingStateLoss lets the commit go through even
                                    // after the activity saved its state. A failure on the second
                                    // attempt is swallowed, and the key below is recorded whatever
                                    // the commit outcome.
                                    transaction.commitAllowingStateLoss();
                                } catch (Exception e) {
                                    try {
                                        transaction.commitAllowingStateLoss();
                                    } catch (Exception e1) {
                                    }
                                }
                                //burn the key if registration was successfull.
                                module.burnedKeys.add(module.mRegKey);
                            } else
                                DialogManager.getInstance().showErrorDialog(module.mActivity, message, module.mActivity.getString(R.string.registration_failed));
                        }
                    }
                });
            }
        });
    }

    /**
     * Button handler for registrationEnswerDialog. A positive press dismisses the dialog, sends
     * the user to login through endFlow, then clears the reference; a negative press does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener() {
        @Override
        public void onPositiveButtonPressed() {
            registrationEnswerDialog.dismiss();

            endFlow();

            registrationEnswerDialog = null;
        }

        @Override
        public void onNegativeButtonPressed() {
        }
    };

}
