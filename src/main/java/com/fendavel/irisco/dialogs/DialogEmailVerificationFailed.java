/*
 * Shows a non-cancelable email-verification failure dialog with one continue button, whose tap
 * dismisses the dialog and then reports to the DialogFragmentCallback with index 0. When
 * constructed with a message, the dialog swaps its texts for the registration-failed strings. In
 * that case it also asks DialogManager to dismiss its dialog on the UI thread. The dialog also
 * dismisses itself whenever it pauses.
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

public class DialogEmailVerificationFailed extends DialogFragment implements IDialogEmailVerification {

    private DialogFragmentCallback mDialogFragmentCallback;
    /*layout components*/
    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mTextViewMessageCont;
    private TextView mTextViewMessageCont2;
    private Button mButton;

    /**
     * Only whether this is null matters here: a non-null value selects the registration-failed
     * texts.
     */
    private String errMeassage = null;

    /**
     * Android recreates fragments through this empty constructor, so a recreated dialog has a null
     * message and shows the layout's texts.
     */
    public DialogEmailVerificationFailed(){}

    public DialogEmailVerificationFailed(String msg){
        errMeassage = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogEmailVerificationSucceeded);
        // Back presses and outside touches do not close it; only the button or onPause does.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.dialog_email_verification_failed, container, false);

        /*find and save the components*/
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitleEmailVerificationFailed);
        mTextViewMessage = (TextView) view.findViewById(R.id.textViewMessageEmailVerificationFailed);
        mTextViewMessageCont = (TextView) view.findViewById(R.id.textViewMessageEmailVerificationFailedCont);
        mTextViewMessageCont2 = (TextView) view.findViewById(R.id.textViewMessageEmailVerificationFailedCont2);
        mButton = (Button) view.findViewById(R.id.buttonContinueEmailVerificationFailed);

        /*setting the font into the dialog components...*/
        Typeface regular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface bold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(bold);
        mTextViewMessage.setTypeface(regular);
        mTextViewMessageCont.setTypeface(regular);
        mTextViewMessageCont2.setTypeface(regular);
        mButton.setTypeface(regular);

        /*with an error message the dialog shows the registration failed texts*/
        if(errMeassage != null){
            mTextViewTitle.setText(getString(R.string.reg_failed_title));
            mTextViewMessage.setText(getString(R.string.reg_failed_sub1));
            mTextViewMessageCont.setText(getString(R.string.reg_failed_sub2));
            mTextViewMessageCont2.setText(getString(R.string.reg_failed_sub3));

            // Asks DialogManager to dismiss its current dialog on the UI thread while this one is
            // being built.
            DialogManager.getInstance().dismissDialogOnUiThread();
        }

        /*set the click action for the button*/
        final WeakReference<DialogEmailVerificationFailed> weakDialog = new WeakReference<>(this);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogEmailVerificationFailed dialogEmailVerificationFailed = weakDialog.get();
                if(dialogEmailVerificationFailed == null){
                    return;
                }
                
                // Dismissal comes before the callback, so the callback runs while this dialog is
                // already closing; 0 is the only index passed.
                dialogEmailVerificationFailed.dismiss();

                if(dialogEmailVerificationFailed.mDialogFragmentCallback != null){
                    dialogEmailVerificationFailed.mDialogFragmentCallback.onClick(dialogEmailVerificationFailed, 0);
                }
            }
        });

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // getWindow can return null, in which case the title and background setup is skipped.
        final Window window = getDialog().getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback){
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes the dialog, so it is not shown again when the screen resumes.
        this.dismiss();
    }
}
