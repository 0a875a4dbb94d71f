/*
 * Shows the logged-in username and an email field. On Next it checks the address against
 * Patterns.EMAIL_ADDRESS, shows a loading dialog and runs userVerifyPUT with the user's
 * authorization token in a runnable passed to ICAPI.execute. An error response opens an error
 * dialog. On success, showEmailSent posts to the UI thread, clears the back stack and replaces the
 * original container with VerifyYourAccountEmailSentFragment for that address. Activity references
 * are held weakly across the callbacks, and the container id is captured in onCreateView for the
 * later replace.
 */
package com.fendavel.irisco.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

public class VerifyYourAccountEmailFragment extends Fragment {

    private static final String TAG = "VerifyYourAccountEmailFragment";

    /**
     * Id of the container this fragment was inflated into; showEmailSent replaces into the same
     * container.
     */
    private int mLayoutContainerId;
    private ImageButton mImageButtonX;
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mTextViewLoggedInAs;
    private TextView mTextViewUsername;
    private EditText mEditTextEmail;
    private Button mButtonNext;

    private ImageView mImageViewLoading;

    @Override
    public View onCreateView(@NonNull LayoutInflater li, ViewGroup vg, Bundle b) {

        View view = li.inflate(R.layout.fragment_verify_your_account_email, vg, false);

        // Needs a non-null container, whose id is stored for the later replace.
        mLayoutContainerId = vg.getId();

        mImageButtonX           = (ImageButton) view.findViewById(R.id.imageButtonXVerifyYourAccountEmail);
        mTextViewTitle          = (TextView)    view.findViewById(R.id.textViewTitleVerifyYourAccountEmail);
        mTextViewMessage        = (TextView)    view.findViewById(R.id.textViewMessageVerifyYourAccountEmail);
        mTextViewLoggedInAs     = (TextView)    view.findViewById(R.id.textViewLoggedInAsVerifyYourAccountEmail);
        mTextViewUsername       = (TextView)    view.findViewById(R.id.textViewUsernameVerifyYourAccountEmail);
        mEditTextEmail          = (EditText)    view.findViewById(R.id.editTextEmailVerifyYourAccountEmail);
        mButtonNext             = (Button)      view.findViewById(R.id.buttonNextVerifyYourAccountEmail);

        mImageViewLoading = (ImageView) view.findViewById(R.id.imageViewLoadingVerifyYourAccountEmail);

        Typeface tfLatoReg = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface tfLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(tfLatoBold);
        mTextViewMessage.setTypeface(tfLatoReg);
        mTextViewLoggedInAs.setTypeface(tfLatoReg);
        mTextViewUsername.setTypeface(tfLatoReg);
        mEditTextEmail.setTypeface(tfLatoReg);
        mButtonNext.setTypeface(tfLatoReg);

        // Reads the name from the RGUser singleton, which must already exist when the view is
        // built.
        mTextViewUsername.setText(RGUser.getInstance().getUserName());

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        final WeakReference<ViewGroup> weakContainer = new WeakReference<>(vg);

        mImageButtonX.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                FragmentActivity activity = weakActivity.get();
                if (activity == null){
                    return;
                }
                activity.onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                FragmentActivity activity = weakActivity.get();
                if (activity == null){
                    return;
                }

                // Captured as final so the runnable sends the same text that was validated.
                final String fEmail = mEditTextEmail.getText().toString();

                if (mEditTextEmail != null) {

                    String email = mEditTextEmail.getText().toString();
                    // An entry without an "@", for example, fails the pattern; the field shows the
                    // error and no dialog or request follows.
                    if (!isEmailValid(email)) {
                        String message = activity.getResources().getString(R.string.invalid_email_try_again);
                        mEditTextEmail.setError(message);

                        return;
                    }
                }

                // The loading dialog is given the layout's loading image view.
                DialogManager.getInstance().showLoadingDialog(activity, null, mImageViewLoading);

                ICAPI.execute(new Runnable() {
                    @Override public void run() {

                        FragmentActivity activity = weakActivity.get();
                        if (activity == null){
                            return;
                        }

                        RGSystem system = RGSystem.getInstance();
                        RGUser user = RGUser.getInstance();

                        ICAPI api = new ICAPI();
                        // Checked before the request and again after it, so a response is dropped
                        // when no activity can take it.
                        if (!ICAPI.canReturnResponseToActivity()) {
                            return;
                        }
                        // The token type and the token are both looked up by the current user's
                        // name.
                        ResponseJson responseJson = api.userVerifyPUT(
                                system.getElasURL(),
                                user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()),
                                fEmail);

                        // Dismissed before the second check, so the loading dialog closes even
                        // when the response is then dropped.
                        DialogManager.getInstance().dismissDialogOnUiThread();
                        if (!ICAPI.canReturnResponseToActivity()) {
                            return;
                        }

                        // isError receives the activity and the error text; the dialog shows that
                        // same text with no title.
                        if (ICAPI.isError(activity, responseJson.getResponseState(), responseJson.getErrorText())){

                            DialogManager dm = DialogManager.getInstance();
                            dm.showErrorDialog(activity, responseJson.getErrorText(), null);

                        } else {

                            // showEmailSent moves to the UI thread itself through runOnUiThread.
                            showEmailSent(fEmail);
                        }
                    }
                });
            }
        });

        DesignController dc = DesignController.getInstance(getActivity());
        if (dc != null && !(dc instanceof DefaultDesignController)) {

            dc.setScreenBackground(view);
            dc.styleMainButton(mButtonNext);
            DesignController.setStateListDrawable(
                    mImageButtonX,
                    "mainButtonHighlightedColor",
                    "mainButtonColor",
                    "mainButtonColor");

            dc.setGeneralTextColor(mTextViewTitle);
            dc.setGeneralTextColor(mTextViewMessage);
            dc.setGeneralTextColor(mTextViewLoggedInAs);
            dc.styleEditText(mEditTextEmail);

            // The username takes the "iconColor" theme color when the color map has one; otherwise
            // it keeps its layout color.
            RGColorMap colorMap = RGColorMap.getInstance();
            ComplexColor iconColor = colorMap.getColor("iconColor");
            if (iconColor != null) {
                mTextViewUsername.setTextColor(iconColor.getHexColor());
            }


            dc.styleProgressBar(mImageViewLoading);
        }


        return view;
    }


    /**
     * Uses matches(), so the whole string must fit the pattern; an empty string fails.
     */
    private boolean isEmailValid(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void showEmailSent(final String aEmail) {
        // getActivity is null once the fragment is detached, and the result is then discarded.
        if (getActivity() == null){
            return;
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {

                FragmentActivity activity = weakActivity.get();
                if (activity == null){
                    return;
                }

                VerifyYourAccountEmailSentFragment vyaesf = new VerifyYourAccountEmailSentFragment(aEmail);
                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                // Popping from null with POP_BACK_STACK_INCLUSIVE removes every back-stack entry,
                // so back from the sent screen cannot return to this form.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                FragmentTransaction transaction;
                transaction = fragmentManager.beginTransaction();
                // This replace is not added to the back stack, so the sent screen becomes the root
                // of the container.
                transaction.replace(mLayoutContainerId, vyaesf);
                transaction.commit();
            }
        });
    }
}
