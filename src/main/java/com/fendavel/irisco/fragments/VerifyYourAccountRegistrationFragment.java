/*
 * Shows the address a verification e-mail went to, with a Close button that opens
 * AppLaunchActivity and finishes the host, and a Resend button that runs a second registration
 * pass. The address travels in the fragment arguments, and onCreateView copies it into mEmail,
 * which resend() then reads. resend() shows a loading dialog and hands ICAPI.execute a runnable
 * that checks the address and enrolls again with the data RegisterModule holds. It then either
 * shows an error dialog or adds ResendVerificationEmailFragment. Colors are restyled only when the
 * DesignController is not the default one.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.ResendVerificationEmailFragment;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Enroll;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

public class VerifyYourAccountRegistrationFragment extends Fragment {
    public static final String TAG = "VerifyYourAccountRegistrationFragment";
    private TextView mTextViewEmail;
    private Button mButtonClose;
    private Button mButtonResend;
    private String mEmail;
    private int mLayoutContainerId;

    /**
     * Leaves mEmail unset, so onCreateView depends on arguments with an "email" entry; if none
     * were set, getArguments() returns null and the view cannot be built.
     */
    public VerifyYourAccountRegistrationFragment() {

    }

    /**
     * The email is kept in the fragment arguments too, so an instance the framework re-creates
     * through the no-argument constructor still shows it and resends to it.
     */
    public VerifyYourAccountRegistrationFragment(String email) {
        mEmail = email;
        Bundle arguments = new Bundle();
        arguments.putString("email", email);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verify_your_account_registration, container, false);
        mLayoutContainerId = container.getId();
        TextView textView1 = (TextView) rootView.findViewById(R.id.textView1VerifyYourAccount);
        TextView textView2 = (TextView) rootView.findViewById(R.id.textView2VerifyYourAccount);
        TextView textView3 = (TextView) rootView.findViewById(R.id.textView3VerifyYourAccount);

        TextView textViewDesc = (TextView) rootView.findViewById(R.id.textViewVerifyYourAccountdesc);
        TextView textViewDesc2 = (TextView) rootView.findViewById(R.id.textViewVerifyYourAccountdesc2);

        mTextViewEmail = (TextView) rootView.findViewById(R.id.textViewEmailVerifyYourAccount);
        mButtonClose = (Button) rootView.findViewById(R.id.buttonCloseVerifyYourAccount);
        mButtonResend = (Button) rootView.findViewById(R.id.buttonResendVerifyYourAccount);
        // The regular typeface is loaded once and shared by most views; only textView1, the
        // heading, gets the bold face.
        Typeface regular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        textView1.setTypeface(ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets()));
        textView2.setTypeface(regular);
        textView3.setTypeface(regular);
        textViewDesc.setTypeface(regular);
        mTextViewEmail.setTypeface(regular);
        mButtonClose.setTypeface(regular);
        mButtonResend.setTypeface(regular);
        // getActionBar() returns null when the host has no platform action bar, so the hide is
        // guarded.
        ActionBar actionBar = getActivity().getActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        // mEmail is overwritten here, so resend() later sends to whatever address the arguments
        // carry, not just what a constructor set.
        mEmail = getArguments().getString("email");
        mTextViewEmail.setText(mEmail);
        // The listener holds the activity only weakly, so a pending click cannot keep a destroyed
        // activity alive; if it has been collected, the click does nothing.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity tempActivity = weakActivity.get();
                if (tempActivity == null)
                    return;
                // The launch activity is started first and the host finished after it, so Back
                // does not return to this screen.
                Intent startLoginActivity = new Intent(tempActivity, AppLaunchActivity.class);
                startActivity(startLoginActivity);
                tempActivity.finish();
            }
        });
        mButtonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resend();
            }
        });

        // With the default controller, the layout's own colors and backgrounds are kept; every
        // styling call below is skipped.
        DesignController designController = DesignController.getInstance(getActivity());
        if (null != designController && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView);

            designController.setGeneralTextColor(textView1);
            designController.setGeneralTextColor(textView2);
            designController.setGeneralTextColor(textView3);

            designController.setGeneralTextColor(textViewDesc);
            designController.setGeneralTextColor(textViewDesc2);

            designController.styleMainButton(mButtonClose);
            DesignController.setStateListDrawable(mButtonClose, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonColor");

            // The key is looked up as spelled; when the color map has no entry, the e-mail text
            // and the Resend button keep their layout colors.
            ComplexColor color_highlitedVerificationEmailTextColor = RGColorMap.getInstance().getColor("highlitedVerificationEmailTextColor");
            if (null != color_highlitedVerificationEmailTextColor) {
                mTextViewEmail.setTextColor(color_highlitedVerificationEmailTextColor.getHexColor());
                mButtonResend.setTextColor(color_highlitedVerificationEmailTextColor.getHexColor());
            }
        }
        return rootView;
    }

    /**
     * Checks the e-mail, enrolls the account again and shows the resend confirmation screen
     */
    private void resend() {

        // Both references are weak, so the queued runnable does not pin the fragment or activity;
        // it returns at once if either is gone when it starts.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<VerifyYourAccountRegistrationFragment> weakThis = new WeakReference<>(this);
        // The loading dialog goes up before the work is queued and is dismissed on each path that
        // reaches a result of either request.
        DialogManager.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading));
        ICAPI.execute(new Runnable() {
            @Override
            public void run() {
                FragmentActivity tempActivity = weakActivity.get();
                if (null == tempActivity)
                    return;
                VerifyYourAccountRegistrationFragment tempFragment = weakThis.get();
                if (null == tempFragment)
                    return;
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser.getInstance();
                ICAPI cAPI = new ICAPI();

                /** step 1.check if email exists */
                ResponseJson resCheckEmail = cAPI.registerCheckEmail(rgSystem.getElasURL(), mEmail);
                // Rechecked after the network call because the fragment or activity may have gone
                // away while it ran; the runnable then stops with no UI work.
                if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity())
                    return;
                // The resend continues when the status is not 422, when there is no error code, or
                // when the error code is "37". Only a 422 carrying some other code goes to the
                // else branch. A 422 let through here is not an error of the check.
                if (resCheckEmail.getStatus() != 422 ||  resCheckEmail.getErrorTextCodeID() == null || (resCheckEmail.getErrorTextCodeID() != null && resCheckEmail.getErrorTextCodeID().equals("37"))) {
                    // A 422 let through by the outer test skips the error check and goes straight
                    // to enrolling. For example, status 422 with code "37" enrolls at once, while
                    // status 200 enrolls only if isError finds no error in the response state and
                    // text.
                    if (resCheckEmail.getStatus() == 422 || !ICAPI.isError(tempActivity, resCheckEmail.getResponseState(), resCheckEmail.getErrorText())) {
                        // The enroll sent is the one RegisterModule keeps for this activity, not
                        // one rebuilt from mEmail.
                        Enroll enrollToSubmit = RegisterModule.getInstance(tempActivity).getEnrollToSubmit();
                        /** step2.enroll the account */
                        com.fendavel.irisco.wuws.response.Enroll enroll = cAPI.registerEnroll(tempActivity, rgSystem.getElasURL(), enrollToSubmit);
                        if (!ICAPI.isError(tempActivity, enroll.getResponseState())) {
                            // The site icon is stored only when enrolling succeeded and returned a
                            // positive site id. It is keyed by that id and the user name taken
                            // from the submitted enroll.
                            int d_siteId = enroll.getSiteId();
                            if (d_siteId > 0) {
                                String d_userId = enrollToSubmit.getUseranme();
                                CommonUtils.getInstance().saveSiteIcon(d_siteId, enrollToSubmit.getSiteIcon(), d_userId);
                            }
                        }
                        // A second check is needed because the enroll request is another wait
                        // during which the screen may have closed.
                        if (!ICAPI.canReturnResponseToFragment(weakThis.get()) || !ICAPI.canReturnResponseToActivity())
                            return;
                        DialogManager.getInstance().dismissDialogOnUiThread();
                        // isError is asked again, now with the error text, to choose the outcome:
                        // an error dialog showing that text, or the confirmation screen.
                        if (ICAPI.isError(tempActivity, enroll.getResponseState(), enroll.getErrorText())) {
                            DialogManager.getInstance().showErrorDialog(tempActivity, enroll.getErrorText(), null);
                        } else {
                            FragmentManager fm = tempActivity.getSupportFragmentManager();
                            ResendVerificationEmailFragment resendVerificationEmailFragment = new ResendVerificationEmailFragment();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            // The confirmation is added on top inside relativeLayoutRootLogin
                            // rather than replacing this fragment. Because it goes on the back
                            // stack, Back removes it. commitAllowingStateLoss lets the commit go
                            // through even after the activity has saved its state.
                            fragmentTransaction.add(R.id.relativeLayoutRootLogin, resendVerificationEmailFragment, null);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                } else {
                    DialogManager.getInstance().dismissDialogOnUiThread();
                    // Reached for a 422 whose code is neither null nor "37". The dialog is
                    // dismissed and isError is given the text from ICAPI.getErrors for the
                    // response state. Its boolean result is not used here.
                    ICAPI.isError(tempActivity, resCheckEmail.getResponseState(), ICAPI.getErrors(resCheckEmail.getResponseState()));
                }
            }
        });
    }


}
