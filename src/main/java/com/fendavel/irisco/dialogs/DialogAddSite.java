/*
 * Offers two choices for adding a site: create a new one, or retrieve existing ones. The retrieve
 * button starts out invisible and is shown in onResume only once the current user's email is
 * verified. Both choices pass the dialog and a WHICH_* code to the callback when one is set, and
 * otherwise just dismiss. The dialog cannot be cancelled, so the close button, the two choices or
 * pausing are the only ways out.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;

public class DialogAddSite extends DialogFragment
{
	/**
	 * Codes passed to the callback: 0 for create, 1 for retrieve.
	 */
	public static final int WHICH_CREATE_NEW = 0;
	public static final int WHICH_RETRIEVE = 1;

	private DialogFragmentCallback mDialogFragmentCallback;

	private ImageButton mImageButtonClose;
	private TextView mTextViewTitle;
	private Button mButtonCreateNewSite, mButtonRetrieveSites;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_add_site, container, false);

		//get view components
		RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayoutDialogAddSite);
		mImageButtonClose = view.findViewById(R.id.buttonXDialogAddSite);
		mTextViewTitle = view.findViewById(R.id.textViewTitleDialogAddSite);
		mButtonCreateNewSite = view.findViewById(R.id.buttonCreateDialogAddSite);
		mButtonRetrieveSites = view.findViewById(R.id.buttonRetrieveDialogAddSite);

		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// onResume reveals it.
		mButtonRetrieveSites.setVisibility(View.INVISIBLE);

		//set on click on buttons
		final WeakReference<DialogAddSite> weakSelf = new WeakReference<>(this);
		// The close button only dismisses; the callback is not told.
		mImageButtonClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogAddSite self = weakSelf.get();
				if (self == null) return;

				self.dismiss();
			}
		});
		mButtonCreateNewSite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogAddSite self = weakSelf.get();
				if (self == null) return;

				// When a callback is set, it is responsible for dismissing the dialog.
				if (self.mDialogFragmentCallback != null) {
					self.mDialogFragmentCallback.onClick(self, WHICH_CREATE_NEW);
				}
				else {
					DialogAddSite.this.dismiss();
				}
			}
		});
		mButtonRetrieveSites.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogAddSite self = weakSelf.get();
				if (self == null) return;

				if (self.mDialogFragmentCallback != null) {
					self.mDialogFragmentCallback.onClick(self, WHICH_RETRIEVE);
				}
				else {
					DialogAddSite.this.dismiss();
				}
			}
		});

		// Back presses and taps outside the dialog are ignored.
		this.setCancelable(false);

		//set fonts
		Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface lato_bold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
		mTextViewTitle.setTypeface(lato_bold);
		mButtonCreateNewSite.setTypeface(lato_regular);
		mButtonRetrieveSites.setTypeface(lato_regular);

		//get the styling from the prevailing Design Controller
		DesignController controller = DesignController.getInstance(getActivity());

		// With no controller, or the default one, the layout's styling is kept.
		if (controller != null && !(controller instanceof DefaultDesignController))
		{
			controller.setScreenBackground(relativeLayout);
			controller.setGeneralTextColor(mTextViewTitle);
			controller.styleMainButton(mButtonCreateNewSite);
			controller.styleMainButton(mButtonRetrieveSites);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked again on every resume. Nothing here hides the button again once it is visible.
		if(RGSystem.getInstance().getUserInfo().isEmailVerified())
			mButtonRetrieveSites.setVisibility(View.VISIBLE);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		// Removes the title bar and clears the window background, so only the layout's own shape
		// shows.
		window.requestFeature (Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback)
	{
		mDialogFragmentCallback = aDialogFragmentCallback;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Any pause, such as the app going to the background, closes the dialog without notifying
		// the callback.
		DialogAddSite.this.dismiss();
	}

}
