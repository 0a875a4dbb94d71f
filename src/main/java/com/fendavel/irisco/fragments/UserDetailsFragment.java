/*
 * Builds a user-details form for first and last name, phone, password and confirmation, and sets
 * Lato fonts on it. It hides the activity's action bar and wires two buttons: X goes to the
 * activity's back handling, and Next replaces the relativeLayoutRootLogin container with
 * AddSiteFragment. The entered values are never read or checked here, so Next only navigates. When
 * a non-default DesignController exists, it themes the background, button and fields.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class UserDetailsFragment extends Fragment {

    private ImageButton mImageButtonX;
    private TextView mTextViewTopLabel;
    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    private EditText mEditTextPhone;
    private EditText mEditTextPassword;
    private EditText mEditTextPasswordConfirm;
    private Button mButtonNext;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {

        View rootView = li.inflate(R.layout.fragment_user_details, vg, false);

        mImageButtonX                = (ImageButton) rootView.findViewById(R.id.imageButtonXUserDetails);
        mTextViewTopLabel            = (TextView)    rootView.findViewById(R.id.textViewLabelUserDetails);
        mEditTextFirstName           = (EditText)    rootView.findViewById(R.id.editTextFirstNameUserDetails);
        mEditTextLastName            = (EditText)    rootView.findViewById(R.id.editTextLastNameUserDetails);
        mEditTextPhone               = (EditText)    rootView.findViewById(R.id.editTextPhoneNumberUserDetails);
        mEditTextPassword            = (EditText)    rootView.findViewById(R.id.editTextPasswordUserDetails);
        mEditTextPasswordConfirm     = (EditText)    rootView.findViewById(R.id.editTextConfirmPasswordUserDetails);
        mButtonNext                  = (Button)      rootView.findViewById(R.id.buttonNextUserDetails);

        // Both typefaces come from the host activity's assets, so the fragment must be attached
        // while the view is created.
        Typeface tfLatoReg = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface tfLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTopLabel.setTypeface(tfLatoBold);
        mEditTextFirstName.setTypeface(tfLatoReg);
        mEditTextLastName.setTypeface(tfLatoReg);
        mEditTextPhone.setTypeface(tfLatoReg);
        mEditTextPassword.setTypeface(tfLatoReg);
        mEditTextPasswordConfirm.setTypeface(tfLatoReg);
        mButtonNext.setTypeface(tfLatoReg);

        //hide the action bar on the activity from this fragment
        {
            // getActionBar returns null when the window has no framework action bar, and the guard
            // then skips hiding.
            ActionBar ab = getActivity().getActionBar();
            if (ab != null)
                ab.hide();
        }


        // Held weakly so the click listeners do not keep the activity alive; each click returns
        // early once it is gone.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());

        mImageButtonX.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                activity.onBackPressed();
            }
        });

        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                FragmentTransaction transaction;

                AddSiteFragment addSiteFragment = new AddSiteFragment();
                transaction = activity.getSupportFragmentManager().beginTransaction();
                // The target is looked up by id in the host activity, so that activity must
                // contain relativeLayoutRootLogin; addToBackStack(null) lets back return to this
                // form.
                transaction.replace(R.id.relativeLayoutRootLogin, addSiteFragment);
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });



        DesignController dc = DesignController.getInstance(getActivity());
        if (dc != null && !(dc instanceof DefaultDesignController)){

            dc.setScreenBackground(rootView);
            dc.styleMainButton(mButtonNext);
            // The X button gets a state-list drawable from named theme colors, with
            // mainButtonColor passed for two of the three arguments.
            DesignController.setStateListDrawable(
                    mImageButtonX,
                    "mainButtonHighlightedColor",
                    "mainButtonColor",
                    "mainButtonColor");

            // Only the top label takes the general text color; the five input fields are styled
            // through styleEditText instead.
            dc.setGeneralTextColor(mTextViewTopLabel);
            dc.styleEditText(mEditTextPasswordConfirm);
            dc.styleEditText(mEditTextPassword);
            dc.styleEditText(mEditTextPhone);
            dc.styleEditText(mEditTextLastName);
            dc.styleEditText(mEditTextFirstName);
        }

        return rootView;
    }
}
