/*
 * Shows a confirmation dialog after email verification, with a title, a message and one continue
 * button set in Lato typefaces. The host registers a DialogFragmentCallback through
 * setDialogFragmentCallback before the user taps. The button dismisses the dialog first and then
 * reports the click to that callback. The window is made frameless, untitled and transparent, and
 * the dialog also dismisses itself whenever the fragment pauses.
 */
package com.fendavel.irisco.dialogs;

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

import java.lang.ref.WeakReference;

public class DialogEmailVerificationSucceeded extends DialogFragment implements IDialogEmailVerification {

    private Button mButton;
    private TextView mTextViewMessage;
    /**
     * Optional listener told when the continue button is tapped; while it is null, a tap only
     * dismisses the dialog.
     */
    private DialogFragmentCallback mDialogFragmentCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogEmailVerificationSucceeded);
        // Back presses and taps outside the window do not close it, so the continue button or a
        // pause are the only ways it goes away.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_email_verification_succeeded, container, false);

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleEmailVerificationSucceeded);
        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessageEmailVerificationSucceeded);
        mButton = (Button) view.findViewById(R.id.buttonContinueEmailVerificationSucceeded);

        // Set Typefaces
        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        textViewTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets()));
        mTextViewMessage.setTypeface(typefaceLatoRegular);
        mButton.setTypeface(typefaceLatoRegular);
        // The click listener reaches the fragment only through this weak reference, so the
        // listener does not keep the fragment alive; if the fragment has already been collected, a
        // tap does nothing.
        final WeakReference<DialogEmailVerificationSucceeded> weakDialog = new WeakReference(this);

        // Dismiss the dialog and notify the callback
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogEmailVerificationSucceeded dialog = weakDialog.get();

                if (dialog == null) {
                    return;
                }

                dialog.dismiss();
                if (dialog.mDialogFragmentCallback != null) {
                    // The which argument is always 0 here because the dialog has a single button,
                    // and the callback runs after dismiss has been requested.
                    dialog.mDialogFragmentCallback.onClick(dialog, 0);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setDialogFragmentCallback(DialogFragmentCallback _dialogFragmentCallback) {
        mDialogFragmentCallback = _dialogFragmentCallback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause means the dialog is not shown again when the screen comes back to the
        // foreground.
        dismiss();
    }

}
