/*
 * Shows the add-site form in the register flow: site name, product type and id, pin code, a
 * same-address switch and the address fields. It binds the views, applies Lato typefaces, hides
 * the action bar and applies brand styling when the active DesignController is not the default
 * one. The X button goes back. Next unwinds the back stack to the EmailVerificationFragment entry
 * and pushes SitesFragment into relativeLayoutRootLogin.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Add site screen in the register flow
 *
 */
public class AddSiteFragment extends Fragment {
	private ImageButton mImageButtonX;
	private TextView mTextViewTopLabel;
	private EditText mEditTextSite;
	private EditText mEditTextProductType;
	private EditText mEditTextProductId;
	private ImageView mImageViewProductIdInfo;
	private EditText mEditTextPinCode;
	private ImageView mImageViewPinCodeInfo;
	private Switch mSwitchSameAddress;
	private TextView mTextViewSameAddress;
	private EditText mEditTextStreetAddress;
	private EditText mEditTextCity;
	private EditText mEditTextState;
	private EditText mEditTextCountry;
	private EditText mEditTextZipCode;
	private Button mButtonNext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_site, container, false);

		mImageButtonX = (ImageButton)view.findViewById(R.id.imageButtonXAddSite);
		mTextViewTopLabel = (TextView)view.findViewById(R.id.textViewLabelAddSite);
		mEditTextSite = (EditText)view.findViewById(R.id.editTextSiteAddSite);
		mEditTextProductType = (EditText)view.findViewById(R.id.editTextProductTypeAddSite);
		mEditTextProductId = (EditText)view.findViewById(R.id.editTextProductIdAddSite);
		mImageViewProductIdInfo = (ImageView)view.findViewById(R.id.imageViewProductIdInfoAddSite);
		mEditTextPinCode = (EditText)view.findViewById(R.id.editTextPinCodeAddSite);
		mImageViewPinCodeInfo = (ImageView)view.findViewById(R.id.imageViewPinCodeInfoAddSite);
		mSwitchSameAddress = (Switch)view.findViewById(R.id.switchSameAddressAddSite);
		mTextViewSameAddress = (TextView)view.findViewById(R.id.textViewLabelSameAddressAddSite);
		mEditTextStreetAddress = (EditText)view.findViewById(R.id.editTextStreetAddressAddSite);
		mEditTextCity = (EditText)view.findViewById(R.id.editTextCityAddSite);
		mEditTextState = (EditText)view.findViewById(R.id.editTextStateAddSite);
		mEditTextCountry = (EditText)view.findViewById(R.id.editTextCountryAddSite);
		mEditTextZipCode = (EditText)view.findViewById(R.id.editTextZipCodeAddSite);
		mButtonNext = (Button)view.findViewById(R.id.buttonNextAddSite);

		// Both typefaces load from the activity's assets, so the fragment must be attached before
		// the view is created.
		Typeface tfLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface tfLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewTopLabel.setTypeface(tfLatoBold);
		mEditTextSite.setTypeface(tfLatoRegular);
		mEditTextProductType.setTypeface(tfLatoRegular);
		mEditTextProductId.setTypeface(tfLatoRegular);
		mEditTextPinCode.setTypeface(tfLatoRegular);
		mTextViewSameAddress.setTypeface(tfLatoRegular);
		mEditTextStreetAddress.setTypeface(tfLatoRegular);
		mEditTextCity.setTypeface(tfLatoRegular);
		mEditTextState.setTypeface(tfLatoRegular);
		mEditTextCountry.setTypeface(tfLatoRegular);
		mEditTextZipCode.setTypeface(tfLatoRegular);
		mButtonNext.setTypeface(tfLatoRegular);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
			actionBar.hide();


		// The listeners reach the activity only through this weak reference and return without
		// acting once it has been cleared.
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(getActivity());

		mImageButtonX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = (FragmentActivity) weakActivity.get();
				if (activity == null)
					return;
				activity.onBackPressed();
			}
		});

		mSwitchSameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});

		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = (FragmentActivity) weakActivity.get();
				if (activity == null)
					return;
				// A flag of 0 pops every entry above the one named EmailVerificationFragment while
				// keeping that entry. For example, a stack of EmailVerificationFragment, another
				// screen and this one is cut back to EmailVerificationFragment before Sites is
				// pushed.
				activity.getSupportFragmentManager().popBackStackImmediate("EmailVerificationFragment", 0);

				// This runs after the immediate pop, so the replace applies to the unwound state
				// and not to this screen.
				Fragment sitesFragment = new SitesFragment();

				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.relativeLayoutRootLogin, sitesFragment);
				// An unnamed back-stack entry lets back from Sites return to the state left by the
				// pop.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		//Brand view.
		DesignController design = DesignController.getInstance(getActivity());
		// Styling is skipped for the default controller, leaving the layout's own look.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(view);
			// The X button's background is a state list built from three color-map keys for the
			// main button colors.
			DesignController.setStateListDrawable(mImageButtonX,"mainButtonHighlightedColor","mainButtonColor","mainButtonColor");
			design.styleMainButton(mButtonNext);
			design.setGeneralTextColor(mTextViewSameAddress);
			design.setGeneralTextColor(mTextViewTopLabel);
			design.setSwitchButtonColors(mSwitchSameAddress);
			// Every edit text on the form gets the same brand style as the others.
			design.styleEditText(mEditTextZipCode);
			design.styleEditText(mEditTextCountry);
			design.styleEditText(mEditTextState);
			design.styleEditText(mEditTextCity);
			design.styleEditText(mEditTextStreetAddress);
			design.styleEditText(mEditTextPinCode);
			design.styleEditText(mEditTextProductId);
			design.styleEditText(mEditTextProductType);
			design.styleEditText(mEditTextSite);
		}
		return view;
	}
}
