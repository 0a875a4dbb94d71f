/*
 * Asks for a username and password, looks up the sites those credentials reach, and adds one of
 * them to the user. A Retrieve click checks both fields, shows a loading dialog and hands the
 * lookup to ICAPI.execute. The result is posted back with runOnUiThread to handleResponse, which
 * then closes this dialog. handleResponse picks the only site directly, offers a DialogSites list
 * when there are several, or shows an error when there are none. handleSelectedSite asks for a PIN
 * when the site needs one, and retrieveSite sends a second request and shows DialogSiteAdded on
 * success. Every callback reaches the dialog through a WeakReference and stops if it has been
 * released.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.GetAllForUnverifiedUser;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

public class DialogRetrieveSite extends DialogFragment {

    private static final String TAG = DialogRetrieveSite.class.getCanonicalName();

    /**
     * Set only by the constructor. It is used to show the PIN dialog and, cast to FragmentActivity
     * in retrieveSite, to show the result dialogs, so that cast throws ClassCastException unless
     * the activity passed in is a FragmentActivity.
     */
    private Activity mActivity;
    private ImageButton mButtonX;
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private Button mButtonRetreive;
    private ImageView mImageViewLoading;


    public DialogRetrieveSite(Activity mActivity) {
        this.mActivity = mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        // Back presses and outside touches do not close the dialog. It closes through the X
        // button, onPause or the end of the retrieve flow.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_retreive_site, container, false);

        mButtonX = (ImageButton) v.findViewById(R.id.buttonXDialogRetreiveSite);
        mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitleDialogRetreiveSite);
        mTextViewMessage = (TextView) v.findViewById(R.id.textViewMessageDialogRetreiveSite);
        mEditTextUsername = (EditText) v.findViewById(R.id.editTextUsernameDialogRetreiveSite);
        mEditTextPassword = (EditText) v.findViewById(R.id.editTextPasswordDialogRetreiveSite);
        mButtonRetreive = (Button) v.findViewById(R.id.buttonPositiveDialogRetreiveSite);
        mImageViewLoading = (ImageView) v.findViewById(R.id.imageViewLoadingDialogRetreiveSite);

        // Listeners and runnables hold only this weak reference, so pending work does not keep a
        // finished dialog in memory. Each callback re-reads it and returns if it is gone.
        final WeakReference<DialogRetrieveSite> weakThis = new WeakReference<DialogRetrieveSite>(this);

        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mButtonRetreive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogRetrieveSite thisDialog = weakThis.get();

                if (thisDialog == null) {
                    return;
                }

                final String fUsername = thisDialog.mEditTextUsername.getText().toString();
                final String fPassword = thisDialog.mEditTextPassword.getText().toString();

                // Both fields are checked before the early return so both errors show at once. For
                // example, two empty fields get two error marks, then the return below stops the
                // request.
                if (fUsername.isEmpty()) {
                    thisDialog.mEditTextUsername.setError(thisDialog.getString(R.string.username_cannot_be_empty));
                } else {
                    thisDialog.mEditTextUsername.setError(null);
                }

                if (fPassword.isEmpty()) {
                    thisDialog.mEditTextPassword.setError(thisDialog.getString(R.string.enter_your_password));
                } else {
                    thisDialog.mEditTextPassword.setError(null);
                }

                if (fPassword.isEmpty() || fUsername.isEmpty()) {
                    return;
                }

                // The loading image lives inside this dialog's layout. It is dismissed on the UI
                // thread below, or in the catch if posting fails.
                DialogManager.getInstance().showLoadingDialog(thisDialog.getActivity(), null, mImageViewLoading);

                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        DialogRetrieveSite thisDialog = weakThis.get();

                        if (thisDialog == null) {
                            return;
                        }

                        RGSystem rgSystem = RGSystem.getInstance();
                        RGUser rgUser = RGUser.getInstance();

                        ICAPI icApi = new ICAPI();

                        // A blocking call that sends the current RGUser's stored token together
                        // with the typed credentials.
                        final GetAllForUnverifiedUser response = icApi.getAllForUnverifiedUser(rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), fUsername, fPassword);

                        // Checked here to skip posting at all, and checked again inside the posted
                        // runnable because it runs later and the state may have changed by then.
                        if (!ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        // getActivity() returns null once the fragment is detached, so
                        // runOnUiThread throws NullPointerException. The catch still removes the
                        // loading dialog.
                        try {
                            thisDialog.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    DialogRetrieveSite thisDialog = weakThis.get();

                                    if (thisDialog == null) {
                                        return;
                                    }

                                    if (!ICAPI.canReturnResponseToActivity()) {
                                        return;
                                    }

                                    // The order matters: the loading dialog closes first,
                                    // handleResponse may open DialogSites, a PIN dialog or an
                                    // error, and only then does this dialog close.
                                    DialogManager.getInstance().dismissDialog();
                                    thisDialog.handleResponse(response);
                                    thisDialog.dismiss();
                                }
                            });
                        } catch (Exception e) {
                            DialogManager.getInstance().dismissDialog();
                        }
                    }
                };

                ICAPI.execute(runnable);
            }
        });

        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(typefaceBold);
        mTextViewMessage.setTypeface(typefaceRegular);
        mEditTextUsername.setTypeface(typefaceRegular);
        mEditTextPassword.setTypeface(typefaceRegular);
        mButtonRetreive.setTypeface(typefaceRegular);


        DesignController designController = DesignController.getInstance(getActivity());

        if (!(designController instanceof DefaultDesignController)) {

            designController.setScreenBackground(v.findViewById(R.id.relativeLayoutDialogRetreiveSite));
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewMessage);
            designController.styleEditText(mEditTextUsername);
            designController.styleEditText(mEditTextPassword);
            designController.styleMainButton(mButtonRetreive);
            designController.styleProgressBar(mImageViewLoading);

        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title bar is removed and the window background made transparent so only the layout's
        // own background is drawn.
        Dialog dialog = getDialog();

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void handleResponse(final GetAllForUnverifiedUser aResponse) {

        String errorText = aResponse.getResponseState().getErrorText();
        // The server's error text is preferred. The local string is used only when the response
        // carries none.
        String errorTextDefault = errorText == null ? getString(R.string.could_not_retrieve_the_site) : errorText;

        // When ICAPI.isError reports an error for this state, nothing more happens here.
        if (ICAPI.isError(getActivity(), aResponse.getResponseState(), errorTextDefault)) {
            return;
        }

        final WeakReference<DialogRetrieveSite> weakThis = new WeakReference<DialogRetrieveSite>(this);
        // The site count chooses the path. One site is handled at once, more than one opens a
        // picker, and zero shows an error dialog.
        int size = aResponse.getSites().size();

        FragmentManager fm = getActivity().getSupportFragmentManager();

        if (size == 1) {
            handleSelectedSite(aResponse.getSites().get(0));
        } else if (size > 1) {

            final DialogSites fragment = new DialogSites(aResponse.getSites());
            // The clicked position indexes straight into getSites(), so the list passed to
            // DialogSites must keep the same order. The picker is dismissed before the chosen site
            // is handled.
            fragment.registerItemListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {

                    DialogRetrieveSite thisDialog = weakThis.get();

                    if (thisDialog == null) {
                        return;
                    }

                    fragment.dismiss();

                    Site site = aResponse.getSites().get(idx);

                    handleSelectedSite(site);
                }
            });

            fragment.show(fm, null);
        } else {

            // Unlike this dialog, the error dialog can be cancelled by the user.
            DialogErrorMessage fragment = new DialogErrorMessage(getString(R.string.add_new_site), getString(R.string.site_already_retrieve), getString(R.string.ok));
            fragment.setCancelable(true);
            fragment.show(fm, null);
        }
    }

    /**
     * Takes one of two routes. A site that requires a PIN goes through DialogPinCode first, and
     * any other site goes straight to retrieveSite with a null PIN.
     */
    private void handleSelectedSite(final Site aSite) {
        final WeakReference<DialogRetrieveSite> weakThis = new WeakReference<DialogRetrieveSite>(this);

        if (aSite.isRequirePin()) {

            final DialogPinCode fragment = DialogPinCode.newINSTANCE(aSite);
            // Only WHICH_POSITIVE is acted on. The PIN is read before the PIN dialog is dismissed,
            // then passed to retrieveSite. Any other aWhich value is ignored and leaves the PIN
            // dialog to close itself.
            fragment.setDialogFragmentCallback(new DialogFragmentCallback() {

                @Override
                public void onClick(DialogFragment aFragment, int aWhich) {

                    // 0: the PIN was confirmed
                    if (aWhich == DialogPinCode.WHICH_POSITIVE) {
                        DialogRetrieveSite thisDialog = weakThis.get();

                        if (thisDialog == null) {
                            return;
                        }

                        String pinCode = ((DialogPinCode) aFragment).getPinCode();

                        fragment.dismiss();

                        thisDialog.retrieveSite(aSite, pinCode);
                    }
                }
            });

            // If mActivity is not a FragmentActivity, no PIN dialog is shown and the flow ends
            // here.
            if (mActivity != null && mActivity instanceof FragmentActivity) {
                fragment.show(((FragmentActivity) mActivity).getSupportFragmentManager(), null);
            }

        } else {
            retrieveSite(aSite, null);
        }
    }

    /**
     * Sends the add-site request for one chosen site, with an optional PIN. The result is shown on
     * the UI thread as either DialogSiteAdded or an error.
     */
    private void retrieveSite(final Site aSite, final String aPin) {

        // The typed credentials are read on the calling thread before the work is handed off. They
        // are sent again with the site id.
        final String fUsername = mEditTextUsername.getText().toString();
        final String fPassword = mEditTextPassword.getText().toString();
        // The site id as a string is both a request parameter and the key for the PIN attempt
        // counters in DialogSiteLocked.
        final String fSiteId = String.valueOf(aSite.getId());

        final WeakReference<DialogRetrieveSite> weakThis = new WeakReference<DialogRetrieveSite>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>((FragmentActivity) mActivity);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();

                ICAPI icApi = new ICAPI();

                // When this check fails, the runnable returns before any request is sent.
                if (!ICAPI.canReturnResponseToActivity()) {
                    return;
                }

                final ResponseJson response = icApi.getSiteForUnverifiedUser(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()), fUsername, fPassword,
                        fSiteId, aPin);

                // Called straight from the worker before the weak references are checked, so the
                // loading dialog is removed even when this dialog or its activity is already gone.
                DialogManager.getInstance().dismissDialogOnUiThread();

                final FragmentActivity activity = weakActivity.get();

                if (activity == null) {
                    return;
                }

                final DialogRetrieveSite thisDialog = weakThis.get();

                if (thisDialog == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                // A null activity is passed to isError here. Errors are instead reported through
                // the showErrorDialog call in the else branch.
                if (!ICAPI.isError(null, response.getResponseState())) {

                    // Success resets the PIN attempt count for this site id, so earlier failed
                    // PINs no longer count toward a lock.
                    DialogSiteLocked.clearPinCodeAttempts(activity, fSiteId);
                    DialogSiteAdded fragment = new DialogSiteAdded();
                    // Refreshes the sites list in the host activity. It looks up the fragment in
                    // the container that belongs to the host's activity type, such as
                    // frame_container in MainScreen.
                    fragment.setDialogFragmentCallback(new DialogFragmentCallback() {

                        @Override
                        public void onClick(DialogFragment aFragment, int aWhich) {
                            if (!ICAPI.canReturnResponseToActivity()) {
                                return;
                            }

                            Fragment fragment = null;

                            if (aFragment.getActivity() instanceof AppLaunchActivity) {
                                fragment = aFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.relativeLayoutAppLaunch);
                            }

                            if (aFragment.getActivity() instanceof LoginActivity) {
                                fragment = aFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.relativeLayoutRootLogin);
                            }

                            if (aFragment.getActivity() instanceof MainScreen) {
                                fragment = aFragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
                            }

                            // Only a SitesFragment is refreshed. DialogSiteAdded is dismissed only
                            // in that case, otherwise it stays open after OK.
                            if (fragment != null && fragment instanceof SitesFragment) {
                                ((SitesFragment) fragment).refreshSites();
                                aFragment.dismiss();
                            }
                        }
                    });

                    FragmentManager fm = activity.getSupportFragmentManager();

                    // Checked again just before showing, because the request may have taken long
                    // enough for the state to change.
                    if (!ICAPI.canReturnResponseToActivity()) {
                        return;
                    }

                    fragment.show(fm, null);
                    thisDialog.dismiss();
                } else {

                    thisDialog.dismiss();
                    // A failed request counts as a PIN attempt for this site id when a PIN was
                    // sent.
                    DialogManager.getInstance().showErrorDialog(response.getErrorText(), "");
                    // Sites that do not require a PIN add no attempt here. After counting the
                    // attempt, isSiteLocked decides whether the site is now locked.
                    if (aSite.isRequirePin()) {
                        DialogSiteLocked.addPinCodeAttempt(activity, fSiteId);

                        if (DialogSiteLocked.isSiteLocked(activity, fSiteId)) {
                            thisDialog.dismiss();
                        }
                    }
                }
                }
                });
            }
        };

        ICAPI.execute(runnable);
    }

    /**
     * Dismissing on pause keeps the dialog from being restored after the user leaves the screen.
     * Work already handed to ICAPI.execute still runs and relies on the weak-reference and
     * canReturnResponseToActivity checks.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

}
