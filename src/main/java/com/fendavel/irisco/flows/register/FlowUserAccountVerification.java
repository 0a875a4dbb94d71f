/*
 * Drives verification of an invited user's account. startFlow first fetches the verification
 * record for the module's registration key on the ICAPI executor. A success dialog then leads into
 * the details, address and GDPR steps, while a failure dialog sends the user back. Steps advance
 * through the same array, computeNextStep and navigateTo scheme as self-registration. Leaving the
 * GDPR step stores any UserInfo from the bundle in RGSystem and posts the verification with the
 * current user's token; success burns the key and shows AccountVerifiedFragment. UI work after
 * each background call is gated on ICAPI.canReturnResponseToActivity.
 */
package com.fendavel.irisco.flows.register;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogEmailVerificationFailed;
import com.fendavel.irisco.dialogs.DialogEmailVerificationSucceeded;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.AccountVerifiedFragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.VerifyYourAccountEmailSentFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsAddressFragment;
import com.fendavel.irisco.fragments.VerifyYourDetailsFragment;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.UserVerifyGet;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

public class FlowUserAccountVerification
                             implements RegisterModule.iRegisterFlow
{
    private static final String TAG = FlowUserAccountVerification.class.getSimpleName();
    private RegisterModule module;
    /**
     * Ordered step tags. Index 3, AccountVerifiedFragment, is shown after a successful submit, and
     * the last entry is the endFlow target.
     */
    final String[] fragFlowArr = new String[] {"VerifyYourDetailsFragment",
                                               "VerifyYourDetailsAddressFragment",
                                               "RegisterUserGDPRFragment",
                                               "AccountVerifiedFragment",
                                               "LoginFragment"};
    //the tag of the final fragment start,
    final String submitFragment = "RegisterUserGDPRFragment";

    private static class LazyHolder {
        static final FlowUserAccountVerification INSTANCE = new FlowUserAccountVerification();
    }

    /**
     * The constructor is public, so instances separate from the shared getInstance one can be
     * created, each with its own module.
     */
    public FlowUserAccountVerification() {}

    public static FlowUserAccountVerification getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void setModule(final RegisterModule module) {
        this.module = module;
    }

    //start flow
    public void startFlow() {
        if (fragFlowArr == null)
            return;
        // startFlow does not navigate directly; the first step opens only after the fetch succeeds
        // and the dialog is clicked.
        fetchAccountVerification();
    }



    /**
     * Requires fetchAccountVerification to have stored mAccountUserVerifyGet. The first step
     * receives it with the registration key under "invitationIdentifier".
     */
    private void startUserVerification()
    {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", module.mRegKey);
        bundle.putParcelable("USER_VERIFY_PARCABLE", module.mAccountUserVerifyGet);
        navigateTo(fragFlowArr[0], bundle);
    }

    private void fetchAccountVerification()
    {
        // Without a module or activity no request is sent.
        if(module == null || module.mActivity == null)
            return;

        // Dialog callbacks resolve the flow through this reference and return if it has been
        // cleared.
        final WeakReference weakThis = new WeakReference<>(this);

        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
                final RGSystem system = RGSystem.getInstance();
                final UserVerifyGet response = new ICAPI().userVerifyGET(system.getElasURL(), module.mRegKey);
                // The loading dialog is dismissed before any result check, so it closes even when
                // the checks below return early.
                DialogManager.getInstance().dismissDialogOnUiThread();

                // If the activity cannot take results, or the status is a network error, the
                // method returns without showing any dialog.
                if(!ICAPI.canReturnResponseToActivity())
                    return;

                if (ICAPI.isNetworkError(module.mActivity, response.getStatus()))
                    return;

                // Stored before branching so that startUserVerification can hand it to the first
                // step.
                module.mAccountUserVerifyGet = response;
                // Null error text counts as success.
                if (response.getErrorText() == null) {
                    DialogEmailVerificationSucceeded dialog = new DialogEmailVerificationSucceeded();
                    dialog.setDialogFragmentCallback(new DialogFragmentCallback() {
                        @Override
                        public void onClick(DialogFragment fragment, int which) {
                            // Any button on the success dialog starts the first detail step; the
                            // which argument is not read.
                            startUserVerification();
                        }
                    });
                    if(!ICAPI.canReturnResponseToActivity())
                        return;
                    dialog.show(fragmentManager, null);
                } else {
                    DialogEmailVerificationFailed dialog = new DialogEmailVerificationFailed(response.getErrorText());
                    dialog.setDialogFragmentCallback(new DialogFragmentCallback() {
                        @Override
                        public void onClick(DialogFragment fragment, int which) {
                            FlowUserAccountVerification _this = (FlowUserAccountVerification)weakThis.get();
                            if(_this == null)
                                return;

                            if (response.getErrorText() != null) {
                                // The failure dialog was shown because error text was non-null, so
                                // this goes back.
                                _this.goBack();
                            } else {
                                // Re-authenticates with the stored user name and password, then
                                // PUTs the response's new email with the user's token. If that
                                // call succeeds, the email-sent fragment replaces the login root;
                                // an authentication or PUT failure goes back instead.
                                ICAPI.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        FlowUserAccountVerification _this = (FlowUserAccountVerification)weakThis.get();
                                        if(_this == null)
                                            return;

                                        ICAPI icapi = new ICAPI();
                                        RGUser user = RGUser.getInstance();
                                        final String newEmail = response.getNewEmail();

                                        if (icapi.authenticateApi(null, user.getUserName(), user.getPassword())) {
                                            ResponseJson responseJson = icapi.userVerifyPUT(system.getElasURL(), user.getAuthorizationTokenType(user.getUserName()), user.getAuthorizationToken(user.getUserName()), newEmail);
                                            if(!ICAPI.canReturnResponseToActivity())
                                                return;

                                            boolean isError = ICAPI.isError(module.mActivity, responseJson.getResponseState(), responseJson.getErrorText());
                                            if (!isError) {
                                                VerifyYourAccountEmailSentFragment accountEmailSentFragment = new VerifyYourAccountEmailSentFragment(newEmail);
                                                FragmentManager fragmentManager = module.mActivity.getSupportFragmentManager();
                                                if(!ICAPI.canReturnResponseToActivity())
                                                    return;

                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                transaction.replace(R.id.relativeLayoutRootLogin, accountEmailSentFragment);
                                                // Plain commit, unlike the commitAllowingStateLoss
                                                // used in self-registration.
                                                transaction.commit();
                                            } else {
                                                _this.goBack();
                                            }
                                        } else {
                                            _this.goBack();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Checked again just before showing, since the dialog setup ran after the
                    // earlier check.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }
                    dialog.show(fragmentManager, null);
                }
            }
        });
    }

    /**
     * Called from nextStep when leaving the GDPR step.
     */
    public void submitData() {
        verifyTheUserData();
    }

    private void verifyTheUserData()
    {
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                ICAPI icapi = new ICAPI();
                RGUser user = RGUser.getInstance();
                RGSystem system = RGSystem.getInstance();
                String userName = user.getUserName();
                String authorizationTokenType = user.getAuthorizationTokenType(userName);
                String authorizationToken = user.getAuthorizationToken(userName);
                // Posts the registration key and the UserInfo RGSystem currently holds, as set in
                // nextStep, with the user's authorization token.
                ResponseJson response = icapi.userVerifyPOST(system.getElasURL(), authorizationTokenType, authorizationToken, module.mRegKey, system.getUserInfo());
                if(!ICAPI.canReturnResponseToActivity())
                    return;

                boolean isError = ICAPI.isError(module.mActivity, response.getResponseState(), ICAPI.getErrors(response.getResponseState()));

                // On error this method takes no further step. Only success dismisses the loading
                // dialog, burns the key and opens AccountVerifiedFragment at index 3.
                if (!isError) {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    module.burnedKeys.add(module.mRegKey);
                    navigateTo(FlowUserAccountVerification.this.fragFlowArr[3], null);
                }

            }
        });
    }

    private void goBack() {
        // With back-stack entries the previous screen is restored. Otherwise both system and user
        // are logged out, LoginActivity is started and the current activity finishes.
        if (module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            module.mActivity.onBackPressed();
        } else {
            RGSystem.getInstance().logout();
            RGUser.getInstance().logout();
            Intent intent = new Intent(module.mActivity, LoginActivity.class);
            module.mActivity.startActivity(intent);
            module.mActivity.finish();
        }
    }

    // back to login fragment
    public void endFlow() {
        // Back to the login fragment, the last array entry.
        navigateTo(fragFlowArr[fragFlowArr.length-1], null);
    }

    //navigate to activity.fragment
    public void navigateTo(String fragmentName, Bundle bundle)
    {
        Fragment fragment;
        // Unknown tags fall back to LoginFragment; a null name throws NullPointerException in the
        // String switch.
        switch (fragmentName) {
            case "VerifyYourDetailsFragment":
                fragment = new VerifyYourDetailsFragment();
                break;
            case "VerifyYourDetailsAddressFragment":
                fragment = new VerifyYourDetailsAddressFragment();
                break;
            case "RegisterUserGDPRFragment":
                fragment = new RegisterUserGDPRFragment();
                break;
            case "LoginFragment":
                fragment = new LoginFragment();
                break;
            case "AccountVerifiedFragment":
                fragment = new AccountVerifiedFragment();
                break;
            default:
                fragment = new LoginFragment();
        }

        if(module == null)
            return;

        if (bundle != null)
            fragment.setArguments(bundle);

        // navigateTo is also called from background runnables, so it shows nothing when the
        // activity cannot receive results.
        if(!ICAPI.canReturnResponseToActivity())
            return;

        module.showFragAndBackStack(fragment, fragmentName);
    }

    //iterate over the fragments flow
    @Override
    public String computeNextStep(String fragmentName) {
        // Example: "VerifyYourDetailsAddressFragment" matches index 1, giving
        // "RegisterUserGDPRFragment". "AccountVerifiedFragment" gives "LoginFragment", and
        // "LoginFragment" or an unknown name gives null.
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
        // GDPR is the submit point here. A "USER_INFO_PARCABLE" entry replaces RGSystem's user
        // info first; without one, whatever RGSystem already holds is sent.
        if ("RegisterUserGDPRFragment".equalsIgnoreCase(fragmentName)) {
            if (bundle != null && bundle.containsKey("USER_INFO_PARCABLE")) {
                final UserInfo userInfo = bundle.getParcelable("USER_INFO_PARCABLE");
                RGSystem.getInstance().setUserInfo(userInfo);
            }
            submitData();
        } else {
            String fragmentNext = computeNextStep(fragmentName);
            if (fragmentNext == null)
                return;
            navigateTo(fragmentNext, bundle);
        }
    }

    @Override
    public void finish()
    {
        // Clears the module; later navigateTo calls then show nothing.
        module = null;
    }
}
