/*
 * Shows a frameless dialog with a message and an optional image button. A tap on either view is
 * passed to a DialogFragmentCallback, or dismisses the dialog when no callback is set. The message
 * is a plain string, or, when that string is null, a spannable text whose links respond to taps.
 * Constructor arguments are kept only in fields, and the dialog dismisses itself whenever it is
 * paused.
 */
package com.fendavel.irisco.dialogs;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

@SuppressLint("ValidFragment")
public class DialogOneImageButton extends DialogFragment {

    private ImageButton mImageButton;
    private TextView mTextViewMessage;
    private DialogFragmentCallback mDialogFragmentCallback;
    private String mMessage;
    private SpannableStringBuilder mSpannableStringBuilder;
    /**
     * When false, the image button is set to GONE and the message is the only tap target.
     */
    private boolean mIsButtonVisible;

    public static final String TAG = "DialogOneImageButton";

    /**
     * Passed as the second argument of DialogFragmentCallback.onClick to tell which view was
     * tapped.
     */
    public static final int WHICH_BUTTON_TEXT = 0;
    public static final int WHICH_BUTTON_IMAGE = 1;

    public DialogOneImageButton(String aMessage, SpannableStringBuilder aSpannableStringBuilder, boolean aIsButtonVisible) {
        super();
        mMessage = aMessage;
        mSpannableStringBuilder = aSpannableStringBuilder;
        mIsButtonVisible = aIsButtonVisible;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies a frameless style with the DialogChangePassword theme; it is set in onCreate,
        // before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.DialogChangePassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_one_imagebutton,
                container, false);

        mTextViewMessage = rootView.findViewById(R.id.textViewMessageDialogOneImageButton);
        mImageButton = rootView.findViewById(R.id.imageButtonPositiveDialogOneImageButton);

        Typeface typeface = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        mTextViewMessage.setTypeface(typeface);

        // A non-null plain message takes priority over the spannable. LinkMovementMethod is set
        // only for the spannable so that its links react to taps.
        if (mMessage != null) {
            mTextViewMessage.setText(mMessage);
        } else if (mSpannableStringBuilder != null) {
            mTextViewMessage.setText(mSpannableStringBuilder);
            mTextViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (!mIsButtonVisible) {
            mImageButton.setVisibility(View.GONE);
        }

        // Both listeners hold the fragment weakly and ignore taps once it is gone.
        final WeakReference<DialogOneImageButton> weakThis = new WeakReference<>(this);

        mTextViewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogOneImageButton dialogOneImageButton = weakThis.get();
                if (dialogOneImageButton == null) {
                    return;
                }
                // With a callback set, the callback decides whether the dialog closes; without
                // one, any tap closes it.
                if (dialogOneImageButton.mDialogFragmentCallback != null) {
                    dialogOneImageButton.mDialogFragmentCallback.onClick(dialogOneImageButton, WHICH_BUTTON_TEXT);
                } else {
                    dialogOneImageButton.dismiss();
                }
            }
        });

        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogOneImageButton dialogOneImageButton = weakThis.get();
                if (dialogOneImageButton == null) {
                    return;
                }
                if (dialogOneImageButton.mDialogFragmentCallback != null) {
                    dialogOneImageButton.mDialogFragmentCallback.onClick(dialogOneImageButton, WHICH_BUTTON_IMAGE);
                } else {
                    dialogOneImageButton.dismiss();
                }
            }
        });

        DesignController designController = DesignController.getInstance(getActivity());
        // Only non-default design controllers repaint the background layout.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground((ViewGroup) rootView.findViewById(R.id.linearLayoutBackgroundDialogOtherDevice));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No title bar and a transparent window background, so only the inflated layout is drawn.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The listeners read this field on every tap, so a callback set after the dialog is shown
     * still takes effect.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback aDialogFragmentCallback) {
        mDialogFragmentCallback = aDialogFragmentCallback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on every pause, so the dialog does not stay open once its screen goes to the
        // background.
        this.dismiss();
    }
}
