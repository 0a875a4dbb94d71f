/*
 * Takes an incoming link intent, reads the path and the "v" and "t" query parameters from its URI,
 * shows a loading dialog, and then acts on the type. Types 14, 12, 4 and 5 start a registration
 * flow through RegisterModule. Type 6 runs a password-reset lookup through ICAPI and ends in an
 * error dialog or a DialogChangePassword. handleLink runs in onCreate, and again in onResume when
 * onNewIntent has stored an intent other than handledIntent. The activity registers itself as the
 * application's current activity when created and clears that registration on destroy only if it
 * still holds it. Back navigation pops fragments, or leaves for the launch screen or the
 * triggering activity depending on login state.
 */
package com.fendavel.irisco.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.dialogs.DialogChangePassword;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.RiscoSmartLinksHandler;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.PasswordReset;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

public class RiscoSmartLinkFragmentActivity extends FragmentActivity {

    private static final String TAG = "RiscoSmartLinkFragmentActivity";
    /**
     * Set only for the registration link types, and finished on back press when returning to the
     * trigger activity.
     */
    private RegisterModule registerModule = null;
    /**
     * Re-read from RiscoSmartLinksHandler on each handleLink. Only its class is used, to start a
     * fresh instance on back press; while it is null, a back press at the root of the stack does
     * nothing.
     */
    private Activity triggerActivity = null;
    private Activity currentActivity = null;

    /**
     * Stays false until the first onPause, so it records that a pause has happened rather than
     * that the activity is resumed.
     */
    private boolean isResumed;

    /**
     * The intent object last passed through handleLink, compared by reference in onResume.
     */
    private Intent handledIntent = null;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        isResumed = false;

        ((RiscoApplication) getApplicationContext()).setCurrentActivity(this);

        // Handles the launching link at once; later links arrive through onNewIntent and are
        // handled in onResume.
        handleLink();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent so that getIntent in the following onResume sees it and it no
        // longer equals handledIntent; the handling itself happens there.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The flag is set in onPause, so a link is re-handled only on a resume that follows a
        // pause, and only when onNewIntent has stored an intent not handled yet.
        if (isResumed && getIntent() != handledIntent) {
            handleLink();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the flag here rather than in onResume keeps the first onResume after onCreate
        // from handling the same link a second time.
        isResumed = true;
    }

    @Override
    public void onBackPressed() {

        // With more than one back-stack entry a fragment is popped; otherwise the link screen is
        // left as a whole.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
        } else if (triggerActivity != null) {
            // With no user, no system or no login, control restarts from AppLaunchActivity instead
            // of the trigger activity.
            if (RGUser.getInstance() == null || RGSystem.getInstance() == null || !RGUser.getInstance().isLoggedIn()){
                Intent jumpIntent = new Intent(this, AppLaunchActivity.class);
                startActivity(jumpIntent);
                finish();
            } else {
                // The register flow and the link handler are finished before this activity closes,
                // so neither outlives the link.
                startActivity(new Intent(this, triggerActivity.getClass()));
                if (registerModule != null) {
                    registerModule.finish();
                }
                RiscoSmartLinksHandler.finish();
                finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Clears the registration only while it still points here, so an activity that registered
        // itself since then keeps its entry.
        if (((RiscoApplication) getApplicationContext()).getCurrentActivity() == this) {
            ((RiscoApplication) getApplicationContext()).setCurrentActivity(null);
        }
    }

    private void handleLink() {

        // Recorded first, so onResume will not process this intent again.
        handledIntent = getIntent();
        final Uri data = getIntent().getData();
        String action = getIntent().getAction();

        // "v" is the key passed to the register flow or the password-reset lookup; "t" selects the
        // branch.
        final String key = data.getQueryParameter("v");
        final String incomingType = data.getQueryParameter("t");

        final String path = data.getPath();

        triggerActivity = RiscoSmartLinksHandler.getTriggerActivity();

        //======================================================================================================================================================//
        /*
        Register or existing user - new site scenario
         */
        //======================================================================================================================================================//

        if (DialogManager.getInstance() == null)
            DialogManager.initialize();
        // The type 6 branch dismisses this dialog once its response arrives.
        DialogManager.getInstance().showLoadingDialog(this, null);


        if ("/ICAPI/api/ic/invitation/redirector".equals(path) && (incomingType.equalsIgnoreCase("14") || incomingType.equalsIgnoreCase("12") || incomingType.equalsIgnoreCase("4") || incomingType.equalsIgnoreCase("5"))){

            // The flow is registered and started only inside onDataLoaded, after prefetchData
            // completes.
            registerModule = RegisterModule.createInstance(this);
            registerModule.prefetchData(new RegisterModule.iDone() {
                @Override public void onDataLoaded() {

                    registerModule.registerToFlow(incomingType, key);
                    registerModule.startFlow();
                }
            });

        } else if ("/ICAPI/api/ic/invitation/redirector".equals(path) && incomingType.equalsIgnoreCase("6")) {

            final FragmentManager fm = getSupportFragmentManager();

            // A weak reference keeps the runnable from holding this activity; it is checked before
            // the request and again in the dialog click handler.
            final WeakReference<RiscoSmartLinkFragmentActivity> weakActivity = new WeakReference<>(this);

            ICAPI.execute(new Runnable() {
                @Override public void run() {

                    RiscoSmartLinkFragmentActivity smartLinkFragmentActivity = weakActivity.get();
                    if (smartLinkFragmentActivity == null || smartLinkFragmentActivity.isFinishing()) {
                        return;
                    }

                    RGSystem system = RGSystem.getInstance();

                    ICAPI api = new ICAPI();
                    PasswordReset passwordReset = api.passwordResetGetInfo(system.getElasURL(), key);

                    // When ICAPI reports that no activity can take the response, the result is
                    // dropped before any dialog work.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }

                    DialogManager.getInstance().dismissDialog();

                    if (ICAPI.isError(null, passwordReset.getResponseState())){
                        // Only a positive status shows an error dialog; an error with status 0 or
                        // below shows nothing.
                        if (passwordReset.getResponseState().getStatus() > 0){

                            String errorText = passwordReset.getResponseState().getErrorText();
                            String title = null;
                            String okButtonText = null;
                            Drawable ivImageDrawable = null;

                            // For code "8006" the server's text is replaced with the expired-link
                            // title, message, login button and red envelope image; any other code
                            // shows the server's error text with a null title, button and image.
                            if (passwordReset.getResponseState().getErrorTextCodeID().equalsIgnoreCase("8006")) {

                                title = smartLinkFragmentActivity.getString(R.string.password_recovery_failed);
                                errorText = smartLinkFragmentActivity.getString(R.string.forgot_password_link_expire);
                                okButtonText = smartLinkFragmentActivity.getString(R.string.go_to_login);

                                ivImageDrawable = ResourcesCompat.getDrawable(smartLinkFragmentActivity.getResources(),
                                        R.drawable.envelope_tick_red, smartLinkFragmentActivity.getTheme());
                            }

                            DialogManager dm = DialogManager.getInstance();
                            dm.showErrorDialog(smartLinkFragmentActivity, errorText, title, okButtonText, ivImageDrawable, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    RiscoSmartLinkFragmentActivity linkActivity = weakActivity.get();
                                    if (linkActivity == null) {
                                        return;
                                    }
                                    // Closing the error goes through onBackPressed, so it leaves
                                    // for the launch screen or the trigger activity according to
                                    // login state.
                                    linkActivity.onBackPressed();
                                }
                            });
                        }

                    } else {

                        // On success, a change-password dialog gets the link key and the email
                        // from the response, and it is shown on the fragment manager captured
                        // before the runnable.
                        DialogChangePassword dialogChangePassword = new DialogChangePassword();

                        dialogChangePassword.setKey(key);
                        dialogChangePassword.setEmail(passwordReset.getEmail());

                        dialogChangePassword.show(fm, null);
                    }
                }
            });
        }
    }
}
