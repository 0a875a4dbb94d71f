/*
 * A reusable dialog fragment with a close button, an image, a title, a message, two text fields
 * and positive and negative buttons, each of which can be shown or hidden. The settings are kept
 * in fields filled by the long constructor or by setters, and onCreateView copies them onto the
 * views. Each setter also updates its view if the view already exists, so it can be called before
 * or after the dialog is shown. The close button dismisses the dialog, while the positive and
 * negative buttons only report to the DialogFragmentCallback with WHICH_POSITIVE or
 * WHICH_NEGATIVE.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class Dialog5 extends DialogFragment
{
	// access
	public static final int WHICH_POSITIVE = 0;
	public static final int WHICH_NEGATIVE = 1;

	public Dialog5() { }

	/**
	 * The visibility arguments are View constants such as View.VISIBLE or View.GONE, and they are
	 * applied in onCreateView.
	 */
	public Dialog5(int buttonCloseVisibility, int imageViewVisibility, Drawable imageViewImage,
				   String title, String message, int buttonPositiveVisibility, String textButtonPositive,
				   int buttonNegativeVisibility, String textButtonNegative,
				   int editText1Visibility, String textHintEditText1, int editText2Visibility, String textHintEditText2)
	{
		mButtonXVisibility = buttonCloseVisibility;
		mImageViewVisibility = imageViewVisibility;
		mImageViewImage = imageViewImage;
		mTitle = title;
		mMessage = message;
		mButtonPositiveVisibility = buttonPositiveVisibility;
		mTextButtonPositive = textButtonPositive;
		mButtonNegativeVisibility = buttonNegativeVisibility;
		mTextButtonNegative = textButtonNegative;
		mEditText1Visibility = editText1Visibility;
		mTextHintEditText1 = textHintEditText1;
		mEditText2Visibility = editText2Visibility;
		mTextHintEditText2 = textHintEditText2;
	}

	// view members
    private ImageButton mButtonX;
    private ImageView mImageView;
	private TextView mTextViewTitle;
	private TextView mTextViewMessage;
	private EditText mEditText1;
	private EditText mEditText2;
	private Button mButtonPositive;
	private Button mButtonNegative;

	// strings
	private String mTitle;
	private String mMessage;

	/**
	 * Every optional part is visible unless the constructor or a setter says otherwise.
	 */
	private int mButtonXVisibility = View.VISIBLE;
    private int mImageViewVisibility = View.VISIBLE;
	private Drawable mImageViewImage;

	private int mEditText1Visibility = View.VISIBLE;
	private int mEditText2Visibility = View.VISIBLE;
	private String mTextHintEditText1;
	private String mTextHintEditText2;

	private int mButtonPositiveVisibility = View.VISIBLE;
	private int mButtonNegativeVisibility = View.VISIBLE;
	private String mTextButtonPositive;
	private String mTextButtonNegative;

	// callback
	private DialogFragmentCallback mDialogFragmentCallback;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.dialog_5, container, false);

		mButtonX = (ImageButton) root.findViewById(R.id.buttonXDialog5);
		mImageView = (ImageView) root.findViewById(R.id.imageViewImageDialog5);
		mTextViewTitle = (TextView) root.findViewById(R.id.textViewTitleDialog5);
		mTextViewMessage = (TextView) root.findViewById(R.id.textViewMessageDialog5);
		mEditText1 = (EditText) root.findViewById(R.id.editText1Dialog5);
		mEditText2 = (EditText) root.findViewById(R.id.editText2Dialog5);
		mButtonPositive = (Button) root.findViewById(R.id.buttonPositiveDialog5);
		mButtonNegative = (Button) root.findViewById(R.id.buttonNegativeDialog5);

		// Null title or message strings leave these views empty.
		mTextViewTitle.setText(mTitle);
		mTextViewMessage.setText(mMessage);
		mImageView.setBackground(mImageViewImage);
		mButtonX.setVisibility(mButtonXVisibility);
        mImageView.setVisibility(mImageViewVisibility);
		mEditText1.setVisibility(mEditText1Visibility);
		mEditText2.setVisibility(mEditText2Visibility);
		mButtonPositive.setVisibility(mButtonPositiveVisibility);
		mButtonNegative.setVisibility(mButtonNegativeVisibility);

		// A null label keeps the button text defined in the layout.
		if (mTextButtonPositive != null)
			mButtonPositive.setText(mTextButtonPositive);

		if (mTextButtonNegative != null)
			mButtonNegative.setText(mTextButtonNegative);

        // The click listeners reach the fragment through a weak reference and return early once it
        // is gone.
        final WeakReference<Dialog5> weakThis = new WeakReference<Dialog5>(this);

        mButtonX.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Dialog5 dlg = weakThis.get();
                if (dlg == null)
                    return;

                dlg.dismiss();
            }
        });
		mButtonPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Dialog5 dlg = weakThis.get();
                if (dlg == null)
                    return;

				// The dialog does not dismiss itself here, so the callback must dismiss it if
				// needed.
				if (dlg.mDialogFragmentCallback != null)
					dlg.mDialogFragmentCallback.onClick(dlg, WHICH_POSITIVE);
			}
		});

		mButtonNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                Dialog5 dlg = weakThis.get();
                if (dlg == null)
                    return;

				if (dlg.mDialogFragmentCallback != null)
					dlg.mDialogFragmentCallback.onClick(dlg, WHICH_NEGATIVE);
			}
		});


		// fonts
		Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
		Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

		mTextViewTitle.setTypeface(typefaceBold);
		mTextViewMessage.setTypeface(typefaceRegular);
		mEditText1.setTypeface(typefaceRegular);
		mEditText2.setTypeface(typefaceRegular);
		mButtonPositive.setTypeface(typefaceRegular);
		mButtonNegative.setTypeface(typefaceRegular);

		DesignController designController = DesignController.getInstance(getActivity());

		// Theme styling applies only under a non-default design controller; otherwise the layout's
		// own look is kept.
		if (designController instanceof DefaultDesignController == false)
        {
            designController.setScreenBackground(root);
            designController.setGeneralTextColor(mTextViewTitle);
            designController.setGeneralTextColor(mTextViewMessage);
            designController.styleEditText(mEditText1);
            designController.styleEditText(mEditText2);
            designController.styleMainButton(mButtonPositive);
            designController.setGeneralTextColor(mButtonNegative);

            // Tints the drawable currently shown as the image background, which is mImageViewImage
            // when one was given.
            Drawable d = mImageView.getBackground();
            designController.setIconColor(d);
        }

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Dialog dialog = getDialog();
		// Drops the title bar and makes the window transparent so only the layout's background is
		// visible.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	// region Public Implementation

	public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback)
	{
		mDialogFragmentCallback = dialogFragmentCallback;
	}

	/**
	 * Like every setter below, this stores the value for onCreateView and also updates the view if
	 * it has already been created.
	 */
	public void setTitle(String title)
	{
		mTitle = title;
		if (mTextViewTitle != null)
		    mTextViewTitle.setText(mTitle);
	}

	public void setMessage(String message)
	{
		mMessage = message;
		if (mTextViewMessage != null)
		    mTextViewMessage.setText(mMessage);
	}

	public void setTextButtonPositive(String text)
	{
		mTextButtonPositive = text;
		if (mButtonPositive != null)
			mButtonPositive.setText(mTextButtonPositive);
	}

	public void setTextButtonNegative(String text)
	{
		mTextButtonNegative = text;
		if (mButtonNegative != null)
			mButtonNegative.setText(mTextButtonNegative);
	}

	public void setTextHintEditText1(String text)
	{
		mTextHintEditText1 = text;
		if (mEditText1 != null)
			mEditText1.setHint(mTextHintEditText1);
	}

	public void setTextHintEditText2(String text)
	{
		mTextHintEditText2 = text;
		if (mEditText2 != null)
			mEditText2.setHint(mTextHintEditText2);
	}

	public void setImageViewImage(Drawable background)
	{
		mImageViewImage = background;
		if (mImageView != null)
			mImageView.setBackground(mImageViewImage);
	}

    public void setButtonCloseVisibility(int visibility)
    {
        mButtonXVisibility = visibility;
        if (mButtonX != null)
            mButtonX.setVisibility(mButtonXVisibility);
    }

    public void setImageViewvisibility(int visibility)
    {
        mImageViewVisibility = visibility;
        if (mImageView != null)
            mImageView.setVisibility(mImageViewVisibility);
    }

	public void setEditText1Visibility(int visibility)
	{
		mEditText1Visibility = visibility;
		if (mEditText1 != null)
			mEditText1.setVisibility(mEditText1Visibility);
	}

	public void setEditText2Visibility(int visibility)
	{
		mEditText2Visibility = visibility;
		if (mEditText2 != null)
			mEditText2.setVisibility(mEditText2Visibility);
	}

	public void setButtonPositiveVisibility(int visibility)
	{
		mButtonPositiveVisibility = visibility;
		if (mButtonPositive != null)
			mButtonPositive.setVisibility(mButtonPositiveVisibility);
	}

	public void setButtonNegativeVisibility(int visibility)
	{
		mButtonNegativeVisibility = visibility;
		if (mButtonNegative != null)
			mButtonNegative.setVisibility(mButtonNegativeVisibility);
	}
	// endregion
}
