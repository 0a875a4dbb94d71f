/*
 * Shows the confirmation screen that follows account verification in the register flow. It
 * inflates the layout, applies the Lato typefaces, hides the action bar and fills in the email
 * from the current RGSystem user info. Pressing Next hands control to RegisterModule. Brand
 * styling is applied only when the active DesignController is not the default one, and back
 * presses are absorbed.
 */
package com.fendavel.irisco.fragments;

import android.app.ActionBar;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.flows.register.RegisterModule;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

/**
 * Account is verified screen in the register flow
 * 
 */
public class AccountVerifiedFragment extends Fragment implements BackPressedHandler {
	public static final String TAG = "AccountVerifiedFragment";
	private ImageView mImageView;
	private Button mButtonNext;
	private RegisterModule mRegisterModule;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched in onCreate, which runs before onCreateView, so the Next listener already has a
		// module to call; the listener still checks for null.
		mRegisterModule = RegisterModule.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_verified, container, false);

		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleAccountVerified);
		TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageAccountVerified);
		TextView textViewEmail = (TextView) view.findViewById(R.id.textViewEmailAccountVerified);
		mImageView = (ImageView) view.findViewById(R.id.imageViewAccountVerified);
		mButtonNext = (Button) view.findViewById(R.id.buttonNextAccountVerified);

		Typeface tfLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface tfLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		textViewTitle.setTypeface(tfLatoBold);
		textViewMessage.setTypeface(tfLatoRegular);
		textViewEmail.setTypeface(tfLatoRegular);
		mButtonNext.setTypeface(tfLatoRegular);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
			actionBar.hide();

		// The email shown comes from the RGSystem singleton's user info, not from anything passed
		// to this fragment.
		textViewEmail.setText(RGSystem.getInstance().getUserInfo().getEmail());

		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mRegisterModule != null) {
					// Passes this screen's TAG so the module knows which screen is moving on; no
					// extra data is sent, hence the null argument.
					mRegisterModule.navNext(TAG, null);
				}
			}
		});
		//Brand view.
		DesignController design = DesignController.getInstance(getActivity());
		// With the default controller the layout keeps its own colors, so styling is skipped
		// entirely.
		if (design != null && !(design instanceof DefaultDesignController)) {
			design.setScreenBackground(view);
			design.setIconColor(mImageView.getDrawable());
			design.styleMainButton(mButtonNext);
			design.setGeneralTextColor(textViewTitle);
			design.setGeneralTextColor(textViewMessage);
			// The email line takes the main button font color; if the color map has no such key,
			// the layout's text color is kept.
			ComplexColor color = RGColorMap.getInstance().getColor("mainButtonFontColor");
			if (color != null) {
				textViewEmail.setTextColor(color.getHexColor());
			}
		}
		return view;
	}

	@Override
	public boolean onBackPressed() {
		// Every back press returns true and does nothing else.
		return true;
	}
}
