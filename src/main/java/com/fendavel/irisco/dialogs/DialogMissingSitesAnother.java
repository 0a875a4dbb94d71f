/*
 * Non-cancelable two-button dialog. With a callback set through setDialogFragmentCallback, each
 * button only reports WHICH_POSITIVE or WHICH_NEGATIVE and leaves dismissal to the callback.
 * Without one, negative just dismisses, and positive dismisses and opens DialogRetrieveSite.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

/**
 * Another missing site dialog; without a callback, the positive button opens {@link DialogRetrieveSite}.
 */
public class DialogMissingSitesAnother extends DialogFragment
{
	/**
	 * Values passed as the which argument of DialogFragmentCallback.onClick, one per button.
	 */
	public static final int WHICH_NEGATIVE = 1;
	public static final int WHICH_POSITIVE = 0;
	/**
	 * Null by default; whether it is set decides whether the buttons report or act themselves.
	 */
	private DialogFragmentCallback mDialogFragmentCallback;
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private Button mButtonPositive;
	private Button mButtonNegative;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.dialog_missing_sites_another, container, false);
		
		//widgets
		mTextViewTitle = (TextView)root.findViewById(R.id.textViewTitleDialogMissingAnother);
		mTextViewMessage = (TextView)root.findViewById(R.id.textViewMessageDialogMissingAnother);
		mButtonPositive = (Button)root.findViewById(R.id.buttonPositiveDialogMissingAnother);
		mButtonNegative = (Button)root.findViewById(R.id.buttonNegativeDialogMissingAnother);
		
		// Both listeners hold this dialog only weakly and do nothing if it has been cleared.
		final WeakReference<DialogMissingSitesAnother> weakThis = new WeakReference<DialogMissingSitesAnother>(this);
		mButtonPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogMissingSitesAnother _this = weakThis.get();
				if(_this == null)
					return;

				// On the callback path the dialog is not dismissed here; the callback has to call
				// dismiss if it wants the dialog gone.
				if(mDialogFragmentCallback != null)
				{
					mDialogFragmentCallback.onClick(_this, WHICH_POSITIVE);
					return;
				}

				DialogMissingSitesAnother.this.dismiss();
				// The new dialog is shown through this fragment's activity, read after dismiss has
				// been requested.
				new DialogRetrieveSite(getActivity()).show(_this.getActivity().getSupportFragmentManager(), null);
				return;
			}
		});		
		
		mButtonNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogMissingSitesAnother _this = weakThis.get();
				if(_this == null)
					return;
				
				//without a DialogFragmentCallback, negative just dismisses and positive opens the Retrieve Site dialog
				if(mDialogFragmentCallback != null)
				{
					mDialogFragmentCallback.onClick(_this, WHICH_NEGATIVE);
					return;
				}
				
				DialogMissingSitesAnother.this.dismiss();
			}
		});		
		
		//required to prevent dismissing dialog if user clicks outside its boundaries
		setCancelable(false);
		
		//fonts
		Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		mTextViewTitle.setTypeface(typefaceLatoBold);
		mTextViewMessage.setTypeface(typefaceLatoRegular);
		mButtonPositive.setTypeface(typefaceLatoRegular);
		mButtonNegative.setTypeface(typefaceLatoRegular);
		
		//reskin
		DesignController dc = DesignController.getInstance(getActivity());
		// Only a non-default design controller restyles; the negative button gets general text
		// colouring instead of main-button styling.
		if(!(dc instanceof DefaultDesignController))
		{
			dc.setScreenBackground(root);
			dc.setGeneralTextColor(mTextViewTitle);
			dc.setGeneralTextColor(mTextViewMessage);
			dc.styleMainButton(mButtonPositive);
			dc.setGeneralTextColor(mButtonNegative);
		}
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Removes the window title and makes the background transparent so that only the inflated
		// layout is visible.
		Dialog dialog = getDialog();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));			
	}
	
	/**
	 * Optional to override the default behavior of {@link DialogFragment} when a button is clicked.
	 * It is possible to perform the dismiss in the method on the DialogFragment implementing this instance.
	 * @param aDialogFragmentCallback receives {@link #WHICH_POSITIVE} or {@link #WHICH_NEGATIVE}
	 */
	public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback)
	{
		mDialogFragmentCallback = aDialogFragmentCallback;		
	}
	
	/**
	 * Dismissing on every pause means the dialog never outlives an interruption, whichever path
	 * the buttons would have taken.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		dismiss();
	}
}
