/*
 * Lets the user request a password-reset e-mail: the screen checks the typed address, then asks
 * ICAPI for a reset using the device language, and shows the result. View changes from that
 * request are posted back with runOnUiThread, and the activity and fragment are held only through
 * weak references. On an error response the response's error text appears under the field, and a
 * network-error dialog also appears when the result is Result.Error. On success, resetComplete
 * shows a confirmation dialog whose button either logs out in MainScreen or swaps in
 * ForgotPasswordEmailSentFragment. onSaveInstanceState and onResume toggle isInstanceRetained, so
 * a dialog due after state is saved waits in mPendingResetEmail until the next onResume.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogActionCompletedInfo;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.PasswordReset;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.irisco.wuws.model.Result;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.Pattern;

public class ForgotPasswordFragment extends Fragment {
    private ImageButton mButtonX;
    private TextView mTextViewTitle;
    private TextView mTextViewLabel;
    private EditText mEditTextEmail;
    private TextView mTextViewError;
    private Button mButtonReset;

    // saving if instance was retained upon rotation

    private boolean isInstanceRetained;

    // e-mail of a completed reset whose dialog is waiting for onResume
    private String mPendingResetEmail;

    public static final String TAG = ForgotPasswordFragment.class
            .getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View fragmentView = inflater.inflate(
                R.layout.fragment_forgot_password, container, false);

        mButtonX = fragmentView
                .findViewById(R.id.imageButtonXForgotPassword);
        mTextViewTitle = fragmentView
                .findViewById(R.id.textViewTitleForgotPassword);
        mTextViewLabel = fragmentView
                .findViewById(R.id.textViewLabelForgotPassword);
        mEditTextEmail = fragmentView
                .findViewById(R.id.editTextEmailForgotPassword);
        mTextViewError = fragmentView
                .findViewById(R.id.textViewErrorForgotPassword);
        mButtonReset = fragmentView
                .findViewById(R.id.buttonResetPassword);

        //set typeface for all required views
        Typeface typefaceRegular = ConstantsRisco
                .getTypefaceLatoRegular(getActivity().getAssets());

        Typeface typefaceBold = ConstantsRisco
                .getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(typefaceBold);
        mTextViewLabel.setTypeface(typefaceRegular);
        mEditTextEmail.setTypeface(typefaceRegular);
        mTextViewError.setTypeface(typefaceRegular);
        mButtonReset.setTypeface(typefaceRegular);
        // getActionBar() returns the framework action bar, which is null when the activity has
        // none, hence the check before hiding it.
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // THEN CALL HIDE FUNCTION
            actionBar.hide();
        }


        // The close listener holds the activity only weakly; once the activity has been collected
        // the click does nothing.
        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // Closing goes through the activity's normal back handling, so it pops this screen
                // like the Back key does.
                activity.onBackPressed();
            }
        });

        mEditTextEmail
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // The keyboard's Done key runs the same reset as the button; returning
                        // false leaves the event unconsumed, so the editor's default Done handling
                        // still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            reset();
                        }
                        return false;
                    }
                });

        mEditTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i,
                                          int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2,
                                      int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //hide error message when user started to raw input
                mTextViewError.setVisibility(View.INVISIBLE);
            }
        });

        mButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        DesignController designController = DesignController
                .getInstance(getActivity());

        // Custom colours are applied only for a non-default design controller; otherwise the
        // styles from the layout XML stay as they are.
        if (designController != null
                && !(designController instanceof DefaultDesignController)) {
            //set screen background color
            designController.setScreenBackground(fragmentView);

            //set buttons and its text color
            designController.styleMainButton(mButtonReset);
            // The close button gets a state-list background built from the three named colour
            // keys, matching the reset button's palette.
            DesignController.setStateListDrawable(mButtonX,
                    "mainButtonHighlightedColor", "mainButtonColor",
                    "mainButtonColor");
            //set text vies primary text color
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewLabel);
            //set EditTexts style
            designController.styleEditText(mEditTextEmail);
        }

        return fragmentView;
    }

    /**
     * Handles sending reset password and processing response from url
     */

    private void reset() {
        String email = mEditTextEmail.getText().toString().trim();

        // A malformed address shows the error and stops before any loading dialog or network call.
        if (!isEmailAddressValid(email)) {//if email is in incorrect format
            mTextViewError.setText(getString(R.string.email_doesnt_exist));
            mTextViewError.setVisibility(View.VISIBLE);
            return;
        }
        //else validation success
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));

        // Weak references keep the pending request from holding the activity or fragment; each is
        // re-read before use.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<ForgotPasswordFragment> weakFragment = new WeakReference<>(this);

        // Every view change made from this lambda is posted back with runOnUiThread.
        ICAPI.execute(() -> {
            final Activity activity = weakActivity.get();
            // If the activity is already gone, no request is sent.
            if (activity == null) {
                return;
            }

            // getLanguage() gives the lowercase ISO language code, e.g. "de" on a German-language
            // device.
            String language = Locale.getDefault().getLanguage();
            RGSystem system = RGSystem.getInstance();
            // The request goes to the URL held by the RGSystem singleton and returns its parsed
            // response directly.
            PasswordReset passwordReset = new ICAPI().passwordReset(system.getElasURL(), email, language);
            // ICAPI.isError on the response state picks the branch: error display below, or the
            // success dialog.
            if (ICAPI.isError(null, passwordReset.getResponseState())) {
               activity.runOnUiThread(() -> {
                   if (activity == null) return;
                   try {
                       // The server's error text appears under the field in every error case;
                       // Result.Error additionally gets the network dialog.
                       mTextViewError.setText(passwordReset.getErrorText());
                       mTextViewError.setVisibility(View.VISIBLE);
                       DialogManager.getInstance().dismissDialog();
                       if (passwordReset.getResult() == Result.Error) {
                           String title = getResources().getString(R.string.no_network_error);
                           String message = getResources().getString(R.string.no_network);
                           DialogManager.getInstance().showErrorDialog(
                                   getActivity(), title, message);

                           // Hiding the keyboard keeps it from covering the error dialog; any
                           // view's window token identifies the window.
                           InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                   Context.INPUT_METHOD_SERVICE);
                           if (imm != null) {
                               imm.hideSoftInputFromWindow(mTextViewError.getWindowToken(), 0);
                           }
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                });
            } else {
                // reset was succeeded
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (activity == null) {
                        return;
                    }
                    // Both the activity and the fragment must still exist when this runs;
                    // otherwise no dialog is shown and the loading dialog is left as is.
                    FragmentActivity fragmentActivity = weakActivity.get();
                    if (fragmentActivity == null) {
                        return;
                    }
                    ForgotPasswordFragment fragment = weakFragment.get();
                    if (fragment == null) return;
                    DialogManager.getInstance().dismissDialog();
                    fragment.resetComplete(fragmentActivity, email);
                    // The error line is set GONE only after the completion dialog has been
                    // requested.
                    fragment.mTextViewError.setVisibility(View.GONE);
                });
            }
        });
    }

    /**
     * Method for validating e-mail address
     *
     * @param email String
     * @return boolean true if email is valid, and false otherwise
     */
    private boolean isEmailAddressValid(String email) {
        // Null and empty input are rejected before the pattern runs.
        if (email == null || email.equals("")) {
            return false;
        }

        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Method showing dialog that password successfully reset to E-mail
     */
    private void resetComplete(FragmentActivity fragmentActivity, String email) {
        // This reference captures the fragment's own activity at call time, for use later in the
        // dialog's button callback.
        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());

        DialogActionCompletedInfo dialogActionCompletedInfo = new DialogActionCompletedInfo(
                R.drawable.envelope_tick_green,
                fragmentActivity.getString(R.string.email_sent_successfully), null,
                true);

        dialogActionCompletedInfo.setDialogFragmentCallback(new DialogFragmentCallback() {
            @Override
            public void onClick(DialogFragment dialogFragment, int which) {
                // The callback re-reads the activity at click time and does nothing if it has been
                // collected.
                FragmentActivity activity = (FragmentActivity) weakActivity.get();
                if (activity == null) {
                    return;
                }
                // Inside MainScreen the button logs the user out and returns without dismissing
                // the dialog or replacing fragments here.
                if (activity instanceof MainScreen) {
                    ((MainScreen) activity).logout();
                    return;
                }
                // Elsewhere both the dialog and any DialogManager dialog are closed, then the
                // login root shows ForgotPasswordEmailSentFragment with the same address.
                dialogFragment.dismiss();
                DialogManager.getInstance().dismissDialogOnUiThread();

                ForgotPasswordEmailSentFragment forgotPasswordFragment = new ForgotPasswordEmailSentFragment(email);

                FragmentTransaction ft = activity
                        .getSupportFragmentManager().beginTransaction();

                // replace removes whatever fragments sit in the login root container, this one
                // included.
                ft.replace(R.id.relativeLayoutRootLogin, forgotPasswordFragment);
                ft.commit();
            }
        });

        if (fragmentActivity == null) {
            return;
        }
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        final String dialogTag = "DialogActionCompletedInfo";
        final FragmentTransaction ft = fragmentManager
                .beginTransaction();
        // addToBackStack is skipped if this transaction has been marked as not allowing back-stack
        // entries.
        if (ft.isAddToBackStackAllowed()) {
            ft.addToBackStack(dialogTag);
        }
        // After onSaveInstanceState, DialogFragment.show() would throw IllegalStateException. So
        // while state is saved the dialog is deferred until onResume.
        if (isInstanceRetained) {
            // Only the latest address is kept; the transaction begun above is left uncommitted,
            // and onResume rebuilds it by calling resetComplete again.
            mPendingResetEmail = email;
            return;
        }

        // Adds the dialog in the back-stack transaction and commits it, so Back dismisses it.
        dialogActionCompletedInfo.show(ft, dialogTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first so the resetComplete call below can show its dialog instead of
        // deferring again.
        isInstanceRetained = false;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // A completion dialog already added under the same tag is made visible again with a new
        // transaction.
        Fragment dialogFragment = fragmentManager.findFragmentByTag("DialogActionCompletedInfo");
        if (dialogFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.show(dialogFragment);
            ft.commit();
        }
        if (mPendingResetEmail != null) {
            String email = mPendingResetEmail;
            // The pending address is cleared before use so the deferred dialog is shown once, not
            // on every later resume.
            mPendingResetEmail = null;
            resetComplete(getActivity(), email);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super, marking that any dialog transaction must wait until onResume.
        isInstanceRetained = true;
    }
}
