/*
 * Shows a message dialog whose text comes from a plain string or, when that is null, from a
 * spannable with tappable links, plus an optional image button. Taps on the message, the image
 * button or the top-left button, and cancelling the dialog, all go through exitAction. exitAction
 * hands the dialog and a WHICH_* code to the callback if one is set; otherwise it dismisses the
 * dialog itself. A non-default DesignController restyles the background, icons and text. The
 * dialog dismisses itself whenever it is paused.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogActionCompletedInfo extends DialogFragment
{

	public static final String TAG = "DialogActionCompletedInfo";

	/**
	 * Codes passed to the callback: tapping the message gives 0; the image button, the top-left
	 * button and cancelling all give 1.
	 */
	public static final int WHICH_BUTTON_TEXT = 0;
	public static final int WHICH_BUTTON_IMAGE = 1;

	private boolean mIsButtonVisible = false;
	/**
	 * When both mMessage and mSpannableStringBuilder are set, only mMessage is shown.
	 */
	private String mMessage = null;
	private SpannableStringBuilder mSpannableStringBuilder = null;
	private DialogFragmentCallback mDialogFragmentCallback;

	private TextView mTextViewMessage;
	private ImageButton mImageButton, mTopLeftButton;
	/**
	 * Zero or a negative value keeps whatever drawable the layout gives the image button.
	 */
	int mImageId = 0;
	/**
	 * Lets the click listeners reach this fragment without holding a strong reference to it.
	 */
	final WeakReference<DialogActionCompletedInfo> weakDialog;

	public DialogActionCompletedInfo(int imageId, String aMessage, SpannableStringBuilder spannableStringBuilder, boolean aIsButtonVisible)
	{
		mMessage = aMessage;
		mSpannableStringBuilder = spannableStringBuilder;
		mIsButtonVisible = aIsButtonVisible;
		mImageId = imageId;
		weakDialog = new WeakReference<DialogActionCompletedInfo>(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.dialog_action_complete_info, container, false);

		mTextViewMessage = view.findViewById(R.id.textViewMessageActionComplete);
		mImageButton = view.findViewById(R.id.imageButtonActionComplete);
		// Only a positive resource ID replaces the layout's image.
		if (mImageId > 0)
		{
			mImageButton.setImageDrawable(getActivity().getDrawable(mImageId));
		}
		mTopLeftButton = view.findViewById(R.id.topLeftButton);
		Typeface lato_regular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		mTextViewMessage.setTypeface(lato_regular);
		// The plain message takes priority. LinkMovementMethod is set only for the spannable, so
		// that its clickable spans respond to taps.
		if (mMessage != null)
			mTextViewMessage.setText(mMessage);
		else if (mSpannableStringBuilder != null)
		{
			mTextViewMessage.setText(mSpannableStringBuilder);
			mTextViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (!mIsButtonVisible)
		{
			// GONE also removes the button's space. The top-left button stays visible and still
			// reports WHICH_BUTTON_IMAGE.
			mImageButton.setVisibility(View.GONE);
		}
		mTextViewMessage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogActionCompletedInfo dialog = weakDialog.get();
				if (dialog == null)
					return;

				dialog.exitAction(dialog, WHICH_BUTTON_TEXT);
			}
		});

		mImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogActionCompletedInfo dialog = weakDialog.get();
				if (dialog == null)
					return;

				dialog.exitAction(dialog, WHICH_BUTTON_IMAGE);
			}
		});

		mTopLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogActionCompletedInfo dialog = weakDialog.get();
				if (dialog == null)
					return;

				dialog.exitAction(dialog, WHICH_BUTTON_IMAGE);
			}
		});

		//get the styling from the prevailing Design Controller
		DesignController controller = DesignController.getInstance(getActivity());
		// With no controller, or the default one, the layout's own colours are kept.
		if (controller != null && !(controller instanceof DefaultDesignController))
		{
			controller.setScreenBackground((LinearLayout) view.findViewById(R.id.linearLayoutBackgroundDialogActionCompleteInfo));
			controller.setIconColor(mTopLeftButton.getDrawable());
			controller.setIconColor(mImageButton.getDrawable());
			controller.setGeneralTextColor(mTextViewMessage);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		if (window!=null)
		{
			// Removes the title bar and makes the window background transparent, so only the
			// inflated layout is visible.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback)
	{
		mDialogFragmentCallback = aDialogFragmentCallback;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Back presses and outside taps report the same code as the image button, so callers
		// handle them the same way.
		exitAction(this, WHICH_BUTTON_IMAGE);
	}

	/**
	 * When a callback is set, it decides whether and when to dismiss; this method dismisses only
	 * when there is no callback.
	 */
	private void exitAction(final DialogActionCompletedInfo aDialog, final int aWhich)
	{
		if (mDialogFragmentCallback != null)
		{
			mDialogFragmentCallback.onClick(aDialog, aWhich);
		}
		else
		{
			dismiss();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismissing rather than cancelling means onCancel, and so the callback, is not triggered
		// when the screen is paused.
		DialogActionCompletedInfo.this.dismiss();
	}

}
