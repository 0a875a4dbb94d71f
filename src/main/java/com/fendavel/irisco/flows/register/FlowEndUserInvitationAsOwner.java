/*
 * Runs the registration flow for someone completing an owner invitation: it fetches two pieces of
 * invitation data in the background, then walks the user through a fixed sequence of fragments.
 * startFlow starts both fetches. Each successful fetch stores its result on the shared
 * RegisterModule and calls startFlowWithData, which acts only on the second call, checks the
 * logged-in user against the invited email and shows the first fragment. nextStep moves along
 * fragFlowArr until the GDPR step, where submitData sends the enrollment, and confirming the
 * success dialog calls endFlow to reach the login fragment. setModule must be called before
 * startFlow, because every step reads the activity, registration key and results through the
 * module.
 */
package com.fendavel.irisco.flows.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.Dialog5;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.RiscoAlertDialog;
import com.fendavel.irisco.fragments.CompleteRegistrationSiteFragment;
import com.fendavel.irisco.fragments.CompleteRegistrationUserFragment;
import com.fendavel.irisco.fragments.LoginFragment;
import com.fendavel.irisco.fragments.RegisterUserGDPRFragment;
import com.fendavel.irisco.fragments.RegisterUserNewSiteFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.ContactDetails;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * Used as one process-wide instance, so its counter and dialog reference carry over between flows
 * until startFlow resets the counter.
 */
public class FlowEndUserInvitationAsOwner implements RegisterModule.iRegisterFlow
{
    private static final String TAG = "FlowEndUserInvitationAsOwner";

    /**
     * Ordered steps walked by computeNextStep. The flow starts at index 0 or 1, as chosen in
     * startFlowWithData, and the last entry is the target of endFlow. Each name must equal a case
     * label in navigateTo.
     */
    final String fragFlowArr[] =
    {
        "CompleteRegistrationSiteFragment",
        "CompleteRegistrationUserFragment",
        "RegisterUserGDPRFragment",
        "LoginFragment"
    };

    /**
     * When nextStep is called with this step, the enrollment is submitted instead of advancing to
     * LoginFragment.
     */
    final String submitFragment = "RegisterUserGDPRFragment";

    /**
     * Counts completed fetches. startFlowWithData acts only when the count is exactly 2, which
     * happens after both the installer fetch and the invitation fetch have succeeded.
     */
    private int mCount;

    private RegisterModule module;
    /**
     * Success dialog shown after the submit. It is held here so mButtonPressedListener can dismiss
     * it, and cleared afterwards.
     */
    private RiscoAlertDialog registrationEnswerDialog;

    /**
     * The JVM initializes this holder on the first getInstance call, so the instance is created
     * lazily and only once without explicit locking.
     */
    private static class LazyHolder
    {
        static final FlowEndUserInvitationAsOwner INSTANCE = new FlowEndUserInvitationAsOwner();
    }

    public static FlowEndUserInvitationAsOwner getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    private FlowEndUserInvitationAsOwner()
    {
    }

    @Override
    public void setModule(RegisterModule module)
    {
        // All other methods read the activity, key and fetched results through this reference.
        // finish clears it.
        this.module = module;
    }

    @Override
    public void startFlow()
    {
        // Reset before the fetches because the singleton keeps the count from an earlier flow;
        // without the reset a second run would go past 2 and never start.
        mCount = 0;

        // Both fetches run in the background and may finish in either order, and whichever
        // succeeds second triggers the first fragment. If either one fails or returns early, the
        // count stays below 2 and no fragment is shown.
        fetchInstallerData();
        fetchUserInvatationInfo();
    }

    // Runs once both the installer data and the invitation info have arrived
    private void startFlowWithData()
    {
        // There is one call per successful fetch, so the count is 1 after the first and 2 after
        // the second. Any further call goes above 2 and is ignored.
        mCount++;

        if( mCount != 2 )
        {
            return;
        }

        if( fragFlowArr == null )
        {
            return;
        }

        // Only the owner invitation is required here. The installer data is passed on in the
        // bundle whatever its value.
        if( module.inviteOwnerInfo == null )
        {
            return;
        }

        String fragName = null;

        // Incoming types "4" and "5" start at the site step, so the flow runs site, then user,
        // then GDPR. Any other type, including null, starts at the user step.
        if( "4".equalsIgnoreCase(module.incomingType) || "5".equalsIgnoreCase(module.incomingType) )
        {
            boolean isNewUser = module.inviteOwnerInfo.isNewUser();

            // The email check applies only when a user is already logged in. With nobody logged
            // in, the flow goes straight to the first step.
            if ( RGSystem.getInstance() != null && RGSystem.getInstance().getUserInfo() != null
                    && RGUser.getInstance() != null && RGUser.getInstance().isLoggedIn() )
            {
                String inviteUserEmail = module.inviteOwnerInfo.getEmail();
                String curReUserEmail = RGSystem.getInstance().getUserInfo().getEmail();

                // Emails are compared trimmed and case-insensitively, so " Ab " and "ab" count as
                // the same user.
                if( !curReUserEmail.toLowerCase().trim().equalsIgnoreCase(inviteUserEmail.toLowerCase().trim()) )
                {
                    // A mismatch shows a dialog chosen by whether the invited account is new.
                    // Navigation below still runs afterwards, and both of the dialog's buttons
                    // then relaunch AppLaunchActivity.
                    if( isNewUser )
                    {
                        showNotSameUserDialog(inviteUserEmail, curReUserEmail);
                    }
                    else
                    {
                        // This situation is when there are two users: one is invited, second one logged in.
                        reLoginWithNewAccount(inviteUserEmail, curReUserEmail);
                    }
                }
            }

            fragName = fragFlowArr[0];
        }
        else
        {
            fragName = fragFlowArr[1];
        }

        navigateTo(fragName, bundleRegisterData());
    }

    /**
     * Tells the user that the invitation is meant for a different existing account than the
     * logged-in one. OK logs out RGSystem and RGUser and stores the invited email as the user name
     * before relaunching. Cancel relaunches without logging out.
     */
    private void reLoginWithNewAccount(final String inviteUserEmail, String currReUserEmail)
    {
        String msgStr = module.mActivity.getString(R.string.invite_intendet_for, inviteUserEmail);
        String titleStr = module.mActivity.getString(R.string.invite_for_another_existing_user, currReUserEmail, inviteUserEmail);

        DialogFragment oneBtnfragment = new Dialog5(View.GONE, View.GONE,
                module.mActivity.getDrawable(R.drawable.error_icon),
                msgStr, titleStr, 0, module.mActivity.getString(R.string.ok),
                0, module.mActivity.getString(R.string.cancel),
                View.GONE, "", View.GONE, "");


        // Because the dialog is not cancelable, it can only end through a button, and every button
        // path relaunches AppLaunchActivity and finishes the current activity.
        oneBtnfragment.setCancelable(false);
        ((Dialog5)oneBtnfragment).setDialogFragmentCallback(new DialogFragmentCallback()
                                                        {
                                                            @Override
                                                            public void onClick(DialogFragment dialog, int which)
                                                            {
                                                                if( which == Dialog5.WHICH_POSITIVE )
                                                                {
                                                                    RGSystem.getInstance().logout();
                                                                    RGUser.getInstance().logout();
                                                                    // Stored after both logouts, so the relaunched app
                                                                    // is left with the invited email as the user name.
                                                                    RGUser.getInstance().setUserName(inviteUserEmail);
                                                                }

                                                                dialog.dismiss();

                                                                // Runs for both buttons, so Cancel also restarts
                                                                // from AppLaunchActivity, with the current session
                                                                // still in place.
                                                                Intent intent = new Intent(module.mActivity, AppLaunchActivity.class);
                                                                module.mActivity.startActivity(intent);
                                                                module.mActivity.finish();
                                                            }
                                                        }
        );

        oneBtnfragment.show(module.mActivity.getSupportFragmentManager(), "DialogOneImageButton");
    }


    /**
     * Same dialog and button handling as reLoginWithNewAccount. Only the title string differs, and
     * this version is used when the invited account is new.
     */
    private void showNotSameUserDialog(final String inviteUserEmail, String currReUserEmail)
    {
        String msgStr = module.mActivity.getString(R.string.invite_intendet_for, inviteUserEmail);
        String titleStr = module.mActivity.getString(R.string.invite_for_another_new_user, currReUserEmail, inviteUserEmail);

        DialogFragment oneBtnfragment = new Dialog5(View.GONE, View.GONE,
                module.mActivity.getDrawable(R.drawable.error_icon),
                msgStr, titleStr, 0, module.mActivity.getString(R.string.ok),
                0, module.mActivity.getString(R.string.cancel),
                View.GONE, "", View.GONE, "");


        oneBtnfragment.setCancelable(false);
        ((Dialog5)oneBtnfragment).setDialogFragmentCallback(new DialogFragmentCallback()
                                                        {
                                                            @Override
                                                            public void onClick(DialogFragment dialog, int which)
                                                            {
                                                                if( which == Dialog5.WHICH_POSITIVE )
                                                                {
                                                                    RGSystem.getInstance().logout();
                                                                    RGUser.getInstance().logout();
                                                                    RGUser.getInstance().setUserName(inviteUserEmail);
                                                                }

                                                                dialog.dismiss();

                                                                Intent intent = new Intent(module.mActivity, AppLaunchActivity.class);
                                                                module.mActivity.startActivity(intent);
                                                                module.mActivity.finish();
                                                            }
                                                        }
        );

        oneBtnfragment.show(module.mActivity.getSupportFragmentManager(), "DialogOneImageButton");
    }

    /**
     * Arguments for the first fragment shown by startFlowWithData: the registration key, both
     * fetched invitation results and the enrollment being built. Later steps get whatever bundle
     * is passed to nextStep, not this one.
     */
    private Bundle bundleRegisterData()
    {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier", module.mRegKey);
        bundle.putParcelable(UserInvitationInfo.TAG, module.inviteOwnerInfo);
        bundle.putParcelable("INSTALLER_TAG", module.inviteInstallerInfo);
        bundle.putParcelable(Enroll.TAG, module.getEnrollToSubmit());

        return bundle;
    }

    private void fetchUserInvatationInfo()
    {
        // Without a key or an activity nothing is fetched, so this fetch never reaches
        // startFlowWithData and the flow does not start.
        if( module.mRegKey == null || module.mActivity == null )
        {
            return;
        }

        ICAPI.executeAsync(new Runnable()
                           {
                                @Override
                                public void run()
                                {
                                    RGSystem system = RGSystem.getInstance();

                                    ICAPI icapi = new ICAPI();
                                    // Synchronous call inside the background task. The result
                                    // carries either the invitation data or an error state.
                                    UserInvitationInfo info = icapi.userInvatationInfoPOST(system.getElasURL(), module.mRegKey);

                                    // On error the flow stops here, because startFlowWithData is
                                    // not called and the count never reaches 2.
                                    if( ICAPI.isError(module.mActivity, info.getResponseState()) )
                                    {
                                        String errorText = info.getErrorText();

                                        String okButton = null;
                                        String title = null;
                                        Drawable settingsIcon = null;


                                        // Error code "18" replaces the server text with a
                                        // localized message and also sets a title, a go-to-login
                                        // button and a red icon. For other codes those three stay
                                        // null and the server text is shown.
                                        if( "18".equalsIgnoreCase(info.getResponseState().getErrorTextCodeID()))
                                        {
                                            title = module.mActivity.getString(R.string.invitation_failed);
                                            okButton = module.mActivity.getString(R.string.go_to_login);
                                            errorText = module.mActivity.getString(R.string.invitation_failed_message);
                                            settingsIcon = ResourcesCompat.getDrawable(module.mActivity.getResources(), R.drawable.triangle_red, module.mActivity.getTheme() );
                                        }

                                        // When this check fails, the error dialog is skipped, and
                                        // so is the burnedKeys step below.
                                        if( !ICAPI.canReturnResponseToActivity() )
                                        {
                                            return;
                                        }

                                        //show error
                                        DialogManager.getInstance().showErrorDialog(module.mActivity, errorText, title, okButton, settingsIcon, new DialogInterface.OnClickListener()
                                                                                {
                                                                                    @Override
                                                                                    public void onClick(DialogInterface dialog, int which)
                                                                                    {
                                                                                        // Closing the dialog steps back when the fragment
                                                                                        // back stack has entries. Otherwise both RGSystem
                                                                                        // and RGUser are logged out and LoginActivity
                                                                                        // replaces the current activity.
                                                                                        if( module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0 )
                                                                                        {
                                                                                            module.mActivity.onBackPressed();
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            RGSystem.getInstance().logout();
                                                                                            RGUser.getInstance().logout();


                                                                                            Intent intent = new Intent(module.mActivity, LoginActivity.class);

                                                                                            if( !ICAPI.canReturnResponseToActivity() )
                                                                                            {
                                                                                                return;
                                                                                            }
                                                                                            module.mActivity.startActivity(intent);
                                                                                            module.mActivity.finish();
                                                                                        }
                                                                                    }
                                                                                }

                                                                );

                                        // Code "18", or the error text matching the final-state
                                        // message, adds the registration key to the module's
                                        // burnedKeys.
                                        if( "18".equalsIgnoreCase(info.getResponseState().getErrorTextCodeID())
                                                || "Invitation already at final state".equalsIgnoreCase(info.getResponseState().getErrorText()))
                                        {
                                            module.burnedKeys.add(module.mRegKey);
                                        }
                                    }
                                    else
                                    {
                                        // Stored before counting, so startFlowWithData finds it
                                        // whether this fetch or the installer fetch completes
                                        // second.
                                        module.inviteOwnerInfo = info;

                                        if( !ICAPI.canReturnResponseToActivity() )
                                        {
                                            return;
                                        }
                                        startFlowWithData();
                                    }
                                }
                            }
        );
    }

    private void fetchInstallerData()
    {
        // Created outside the task and captured by it. The activity and key, by contrast, are read
        // inside the task when it runs.
        final ICAPI icapi = new ICAPI();

        ICAPI.executeAsync(new Runnable()
                           {
                               @Override
                               public void run()
                               {
                                   final RGSystem system = RGSystem.getInstance();
                                   final FragmentActivity activity = module.mActivity;
                                   final String regKey = module.mRegKey;


                                   if( activity == null || regKey == null )
                                   {
                                       return;
                                   }

                                   // The activity check runs before and after the network call, so
                                   // a result that arrives when the activity can no longer receive
                                   // it is dropped without any dialog.
                                   if( !ICAPI.canReturnResponseToActivity() )
                                   {
                                       return;
                                   }


                                   final UserInvitationInfo info = icapi.userInvatationInstallerInfoPOST( system.getElasURL(), regKey);

                                   if( !ICAPI.canReturnResponseToActivity() )
                                   {
                                       return;
                                   }

                                   if( ICAPI.isError(module.mActivity, info.getResponseState()) )
                                   {
                                       //show error message
                                       if( !ICAPI.canReturnResponseToActivity() )
                                       {
                                           return;
                                       }
                                       // Shows the server text with no title. Closing it is
                                       // handled the same way as the invitation fetch's error
                                       // dialog.
                                       DialogManager.getInstance().showErrorDialog(module.mActivity,info.getErrorText(), null,
                                                                               new DialogInterface.OnClickListener()
                                                                               {
                                                                                   @Override
                                                                                   public void onClick(DialogInterface dialog, int which)
                                                                                   {
                                                                                       if( module.mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0 )
                                                                                       {
                                                                                           module.mActivity.onBackPressed();
                                                                                       }
                                                                                       else
                                                                                       {
                                                                                           RGSystem.getInstance().logout();
                                                                                           RGUser.getInstance().logout();


                                                                                           Intent intent = new Intent(module.mActivity, LoginActivity.class);

                                                                                           if( !ICAPI.canReturnResponseToActivity() )
                                                                                           {
                                                                                               return;
                                                                                           }
                                                                                           module.mActivity.startActivity(intent);
                                                                                           module.mActivity.finish();
                                                                                       }
                                                                                   }
                                                                               }

                                                                                                     );
                                   }
                                   else
                                   {
                                       // As in the invitation fetch, the result is stored first
                                       // and then counted.
                                       module.inviteInstallerInfo = info;
                                       if( !ICAPI.canReturnResponseToActivity() )
                                       {
                                           return;
                                       }
                                       startFlowWithData();
                                   }
                               }
                           }
        );
    }

    @Override
    public void submitData()
    {
        // Reached from nextStep when the current step is submitFragment.
        completeInvitedUserRegistration();
    }

    @Override
    public void endFlow()
    {
        // The last entry of fragFlowArr is LoginFragment, and no arguments are attached.
        navigateTo(fragFlowArr[fragFlowArr.length - 1], null); //go to login fragment
    }

    @Override
    public void navigateTo(String fragmentName, Bundle bundle)
    {
        Fragment fragment;
        // Names are matched exactly here, unlike in computeNextStep. Any name without its own case
        // falls to the default and shows LoginFragment. RegisterUserNewSiteFragment can only be
        // reached by naming it directly, since it is not in fragFlowArr.
        switch (fragmentName)
        {
            case "CompleteRegistrationUserFragment":
                fragment = new CompleteRegistrationUserFragment();
                break;
            case "CompleteRegistrationSiteFragment":
                fragment = new CompleteRegistrationSiteFragment();
                break;
            case "RegisterUserGDPRFragment":
                fragment = new RegisterUserGDPRFragment();
                break;
            case "RegisterUserNewSiteFragment":
                fragment = new RegisterUserNewSiteFragment();
                break;

            case "LoginFragment":
            default:
                fragment = new LoginFragment();
                break;
        }

        // Once finish has cleared module, the fragment is still built but never shown. The name is
        // passed along with the fragment to showFragAndBackStack.
        if( module != null )
        {
            if( bundle != null )
            {
                fragment.setArguments(bundle);
            }

            if( !ICAPI.canReturnResponseToActivity() )
            {
                return;
            }
            module.showFragAndBackStack(fragment, fragmentName);
        }
    }

    @Override
    public String computeNextStep(String currStep)
    {
        if( currStep == null )
        {
            return null;
        }

        String nextFlowName = null;

        // Searches for the current step case-insensitively; if it is absent, the loop leaves the
        // index at the array length. Example: "CompleteRegistrationSiteFragment" is at index 0, so
        // index 1 gives "CompleteRegistrationUserFragment". "LoginFragment" at index 3 gives 4,
        // which is not below 4, so the result is null. An unknown name gives 5, also null.
        int currStepIdx=0;
        int fragmentCount = fragFlowArr.length;
        for(; currStepIdx < fragmentCount; ++currStepIdx)
        {
            if( currStep.equalsIgnoreCase(fragFlowArr[currStepIdx]) )
            {
                break;
            }
        }

        currStepIdx += 1;

        if( currStepIdx < fragmentCount)
        {
            nextFlowName = fragFlowArr[currStepIdx];
        }

        return nextFlowName;
    }

    @Override
    public void nextStep(String currStep, Bundle bundle)
    {
        // The GDPR step submits instead of navigating. The move to LoginFragment comes later,
        // through endFlow, once the success dialog is confirmed.
        if( submitFragment.equalsIgnoreCase(currStep) )
        {
            submitData();
        }
        else
        {
            String nextStep = computeNextStep(currStep);

            if( nextStep != null )
            {
                if( !ICAPI.canReturnResponseToActivity() )
                {
                    return;
                }
                // Any open dialog is dismissed before the next fragment is shown.
                DialogManager.getInstance().dismissDialogOnUiThread();
                navigateTo(nextStep, bundle);
            }
        }
    }

    @Override
    public void finish()
    {
        // Drops the module so that navigateTo stops showing fragments. The singleton itself
        // remains and can be given a new module through setModule.
        module = null;
    }



    /**
     * Submits the enrollment gathered by the fragments together with the registration key, then
     * reports the outcome on the UI thread.
     */
    private void completeInvitedUserRegistration()
    {
        ICAPI.execute(new Runnable()
                               {
                                   @Override
                                   public void run()
                                   {
                                       ICAPI icapi = new ICAPI();

                                       Enroll enroll = module.getEnrollToSubmit();


                                       // Fill the user's contact details from the invitation when they are missing.
                                       if( enroll.getUserContactDetails() == null )
                                       {
                                           ContactDetails contactDetails = new ContactDetails();

                                           contactDetails.setCountryId(module.inviteOwnerInfo.getCountryId());
                                           contactDetails.setCountryState(module.inviteOwnerInfo.getCountryState());
                                           contactDetails.setCity(module.inviteOwnerInfo.getCity());
                                           contactDetails.setAddress(module.inviteOwnerInfo.getAddress());
                                           contactDetails.setZipCode(module.inviteOwnerInfo.getZipCode());

                                           // The first non-empty phone is used: phone1, else
                                           // phone2. If both are empty, no phone is set.
                                           if( !TextUtils.isEmpty(module.inviteOwnerInfo.getPhone1()) )
                                           {
                                               contactDetails.setPhone(module.inviteOwnerInfo.getPhone1());
                                           }
                                           else if( !TextUtils.isEmpty(module.inviteOwnerInfo.getPhone2()) )
                                           {
                                               contactDetails.setPhone(module.inviteOwnerInfo.getPhone2());
                                           }




                                           // The name from the invitation is applied only in this
                                           // branch, when the contact details were missing.
                                           enroll.setName(module.inviteOwnerInfo.getName());

                                           enroll.setUserContactDetails(contactDetails);
                                       }


                                       final RGSystem system = RGSystem.getInstance();

                                       if( !ICAPI.canReturnResponseToActivity() )
                                       {
                                           return;
                                       }

                                       final ResponseJson response =  icapi.userInvatationSubmit(system.getElasURL(), module.mRegKey, enroll);

                                       // Evaluated on the background thread. Only this flag and
                                       // the response are carried into the UI runnable.
                                       final boolean hasError = ICAPI.isError(module.mActivity, response.getResponseState());

                                       if( !ICAPI.canReturnResponseToActivity() )
                                       {
                                           return;
                                       }
                                       // Dialogs have to be shown on the UI thread, so the result
                                       // handling is posted there.
                                       module.mActivity.runOnUiThread(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        if (hasError)
                                                                        {
                                                                            // Clears any dialog currently managed by
                                                                            // DialogManager before the error dialog is shown.
                                                                            DialogManager.getInstance().dismissDialog();

                                                                            String error = null;

                                                                            if( response.getErrorText() != null )
                                                                            {
                                                                                // Error texts "111" and "113" map to localized
                                                                                // messages, and any other text is shown as is. With
                                                                                // no text, HTTP 422 gets a fixed message and any other
                                                                                // status the general server error.
                                                                                if (response.getErrorText() != null && response.getErrorText().equals("111") )
                                                                                {
                                                                                    error = module.mActivity.getString(R.string.unauthorized);
                                                                                }
                                                                                else if (response.getErrorText().equals("113") )
                                                                                {
                                                                                    error = module.mActivity.getString(R.string.server_hostname_not_found);
                                                                                }
                                                                                else
                                                                                {
                                                                                    error = response.getErrorText();
                                                                                }
                                                                            }
                                                                            else if( response.getStatus() == ConstantsRisco.HttpStatusCode_422_Unprocessable_Entity )
                                                                            {
                                                                                error = "422 Unprocessable Entity ";
                                                                            }
                                                                            else
                                                                            {
                                                                                error = module.mActivity.getString(R.string.general_server_error);
                                                                            }

                                                                            if( !ICAPI.canReturnResponseToActivity() )
                                                                            {
                                                                                return;
                                                                            }
                                                                            DialogManager.getInstance().showErrorDialog(module.mActivity, error, module.mActivity.getString(R.string.registration_failed));
                                                                        } else
                                                                        {
                                                                            // A response without an error state can still carry
                                                                            // error text, and only a null text counts as
                                                                            // success.
                                                                            if (response.getErrorText() == null)
                                                                            {
                                                                                // Uses the register title, the fixed message
                                                                                // "SUCCESS" and an OK button. Its buttons are
                                                                                // handled by mButtonPressedListener.
                                                                                registrationEnswerDialog = new RiscoAlertDialog(module.mActivity, module.mActivity.getString(R.string.register), "SUCCESS", module.mActivity.getString(R.string.ok), false);
                                                                                registrationEnswerDialog.setButtonListener(mButtonPressedListener);

                                                                                if( !ICAPI.canReturnResponseToActivity() )
                                                                                {
                                                                                    return;
                                                                                }
                                                                                registrationEnswerDialog.show();
                                                                                DialogManager.getInstance().dismissDialog();
                                                                                // Adds the registration key to burnedKeys once the
                                                                                // registration has succeeded.
                                                                                module.burnedKeys.add(module.mRegKey);
                                                                            } else
                                                                            {
                                                                                if( !ICAPI.canReturnResponseToActivity() )
                                                                                {
                                                                                    return;
                                                                                }
                                                                                DialogManager.getInstance().showErrorDialog(module.mActivity, response.getErrorText(), module.mActivity.getString(R.string.registration_failed));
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
     * Handles the success dialog. OK dismisses it, moves to LoginFragment through endFlow and
     * drops the reference, while the negative callback does nothing.
     */
    private RiscoAlertDialog.OnButtonPressedListener mButtonPressedListener = new RiscoAlertDialog.OnButtonPressedListener()
    {
        @Override
        public void onPositiveButtonPressed()
        {
            registrationEnswerDialog.dismiss();
            endFlow();
            registrationEnswerDialog = null;
        }

        @Override
        public void onNegativeButtonPressed()
        {
        }
    };

}
