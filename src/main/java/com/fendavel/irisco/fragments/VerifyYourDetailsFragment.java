/*
 * Shows an editable form filled in from the UserVerifyGet passed in the arguments, with fields for
 * first name, surname and phone number, and moves the user forward in the registration flow.
 * onCreate reads the arguments and the shared RegisterModule, and onCreateView binds, fills and
 * styles the views. The Next button runs validation, then gathering, then navigation, in that
 * order. The edited UserVerifyGet and the invitation key are bundled under the same argument keys
 * this fragment reads, so the next step receives them in the same way.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.response.UserInvitationInfo;
import com.fendavel.irisco.wuws.response.UserVerifyGet;

import java.lang.ref.WeakReference;

/***
 * Verify your user Details  <br/>
 */

public class VerifyYourDetailsFragment extends Fragment {


    public static final String TAG = "VerifyYourDetailsFragment";

    private UserInvitationInfo mUserInvitationInfo;
    private ImageButton mButtonBack;

    private EditText mEditTextName;
    private EditText mEditTextSurname;
    private EditText mEditTextPhone;

    /**
     * Comes from the arguments in onCreate. Before the edited values are written, gatherData
     * replaces it with the RegisterModule's account object if the module has one.
     */
    private UserVerifyGet mUserVerifyGet;
    private Button mButtonNext;
    
    /**
     * Read from the invitationIdentifier argument and passed on unchanged to the next step.
     */
    private String mValidationKey;

    private RegisterModule mRegisterModule;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay null, but onCreateView reads mUserVerifyGet, so the
        // USER_VERIFY_PARCABLE argument is required.
        if (getArguments() != null) {
            mValidationKey = getArguments().getString("invitationIdentifier");
            mUserVerifyGet = getArguments().getParcelable("USER_VERIFY_PARCABLE");
        }
        mRegisterModule = RegisterModule.getInstance(getActivity());
        DialogManager.getInstance().dismissDialogOnUiThread();
    }

    /**
     * Initializes the text views and components of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_verify_your_details, container, false);
        // The listeners hold the fragment only weakly, so a pending click does not keep it alive;
        // if the reference has been cleared, the back click does nothing.
        final WeakReference<VerifyYourDetailsFragment> weakThis = new WeakReference<>(this);

        mButtonBack = (ImageButton) rootView.findViewById(R.id.imageButtonBackVerifyYourDetails);
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyYourDetailsFragment fragment = weakThis.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().onBackPressed();
            }
        });

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarVerifyYourDetails);
        TextView textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitleVerifyYourDetails);
        TextView textViewContent = (TextView) rootView.findViewById(R.id.textViewVerifyYourDetails);
        mEditTextName = (EditText) rootView.findViewById(R.id.editTextNameVerifyYourDetails);
        mEditTextSurname = (EditText) rootView.findViewById(R.id.editTextSurNameVerifyYourDetails);
        mEditTextPhone = (EditText) rootView.findViewById(R.id.editTextPhoneVerifyYourDetails);
        mButtonNext = (Button) rootView.findViewById(R.id.buttonNextVerifyYourDetails);

        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        textViewTitle.setTypeface(typefaceBold);
        textViewContent.setTypeface(typefaceRegular);
        mEditTextName.setTypeface(typefaceRegular);
        mEditTextSurname.setTypeface(typefaceRegular);
        mEditTextPhone.setTypeface(typefaceRegular);
        mButtonNext.setTypeface(typefaceRegular);

        hideActionBar();

        // Splits the stored full name at its first space: "Ann Marie Lee" gives index 3, so the
        // name is "Ann" and the surname is "Marie Lee". A name with no space fills only the first
        // field, and a null name leaves both fields empty.
        String fullName = mUserVerifyGet.getName();
        int nameSplit = fullName == null ? -1 : fullName.indexOf(' ');
        mEditTextName.setText(nameSplit < 0 ? fullName : fullName.substring(0, nameSplit));
        mEditTextSurname.setText(nameSplit < 0 ? "" : fullName.substring(nameSplit + 1));
        mEditTextPhone.setText(mUserVerifyGet.getPhone());

        final WeakReference<Activity> weakActivity = new WeakReference<>(getActivity());
        mButtonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionNext(weakThis);
            }

        });



        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            // Only a non-default design controller restyles the screen; with the default one the
            // layout keeps its own look.
            if(!(designController instanceof DefaultDesignController)){
                designController.setScreenBackground(rootView);

                designController.styleMainButton(mButtonNext);

                designController.setGeneralTextColor(textViewTitle);
                designController.setGeneralTextColor(textViewContent);

                designController.styleEditText(mEditTextName);
                designController.styleEditText(mEditTextSurname);
                designController.styleEditText(mEditTextPhone);

                designController.styleProgressBar(progressBar);
            }
        }


        return rootView;
    }

    private void actionNext(WeakReference<VerifyYourDetailsFragment> weakFragment) {
        // Invalid input stops here with the errors shown, so fields are copied into
        // mUserVerifyGet, and sent in the bundle, only after every check has passed.
        if (!validateData())
            return;
        gatherData();

        // TAG tells the module which step is finishing, and the bundle uses the same keys that
        // onCreate reads.
        mRegisterModule.navNext(TAG, bundleRegisterData());
    }

    private boolean validateData() {

        // Every field is checked rather than stopping at the first failure, so each bad field
        // shows its own error at once; a field that is now valid has its earlier error cleared.
        int counter = 0;

        if (mEditTextName != null) {
            if (!isValidTextInput(mEditTextName.getText().toString())) {
                mEditTextName.setError(getActivity().getString(R.string.empty_first_name));
                counter++;

            } else {
                mEditTextName.setError(null, null);
            }
        }

        if (mEditTextSurname != null) {
            if (!isValidTextInput(mEditTextSurname.getText().toString())) {
                mEditTextSurname.setError(getActivity().getString(R.string.empty_last_name));
                counter++;

            } else {
                mEditTextSurname.setError(null, null);
            }
        }

        if (mEditTextPhone != null) {
            if (!isValidTextInput(mEditTextPhone.getText().toString())) {
                mEditTextPhone.setError(getActivity().getString(R.string.empty_phone_number));
                counter++;

            } else {
                mEditTextPhone.setError(null, null);
            }
        }

        return counter == 0;
    }

    private boolean isValidTextInput(String input) {
        // Accepts 1 to 64 characters with no trimming, so a single space passes, while an empty
        // field or a 65-character one fails.
        return input.length() >= 1 && input.length() <= 64;
    }

    private void gatherData() {
        if (mRegisterModule.getAccountUserVerifyGet() != null) {
            mUserVerifyGet = mRegisterModule.getAccountUserVerifyGet();
        }
        // Joins name and surname with one space, which matches the first-space split used to fill
        // the form: "Ann" and "Marie Lee" are stored as "Ann Marie Lee".
        mUserVerifyGet.setName(mEditTextName.getText().toString() + " " + mEditTextSurname.getText().toString());
        
        mUserVerifyGet.setPhone(mEditTextPhone.getText().toString());
    }

    private Bundle bundleRegisterData() {
        Bundle bundle = new Bundle();
        bundle.putString("invitationIdentifier",mValidationKey);
        bundle.putParcelable("USER_VERIFY_PARCABLE", mUserVerifyGet);
        return bundle;
    }

    /**
     * Uses the platform ActionBar of the host activity; if there is none, nothing is hidden.
     */
    private void hideActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
