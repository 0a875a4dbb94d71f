/*
 * Shows a reminder dialog that offers to change the password now or to be reminded later, and
 * reports which control was tapped to a callback the caller supplies. The Android lifecycle drives
 * it: onCreate fixes the style and turns off cancelling, and onCreateView inflates the layout.
 * onViewCreated strips the window title and background, and onActivityCreated looks up the views,
 * attaches one shared listener, and applies fonts and optional theme colors. Each tap maps to one
 * of three int codes and is forwarded, and the dialog takes no further action itself. The callback
 * must be set with setmDialogFragmentCallback before a tap, or taps are dropped.
 */
package com.fendavel.irisco.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class DialogChangePasswordRemainder extends DialogFragment {

    /**
     * Codes passed as the second argument of the callback: 0 for the change button, 1 for the
     * underlined remind-in-three-months text, and 2 for the remind-me button.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_OTHER = 1;
    public static final int WHICH_NEGATIVE = 2;

    private TextView textViewTitleDialogChangePassword;
    private TextView textViewSubTitleDialogChangePassword;
    private TextView textViewRemindInThreeMonth;
    private Button buttonChangePassword;
    private Button buttonRemindMeDialog;

    private View relativeLayoutDialogRemainder;

    /**
     * One listener instance serves all three clickable views and tells them apart by view id.
     */
    private OnClickListenerImpl onClickListener = new OnClickListenerImpl();

    private DialogFragmentCallback mDialogFragmentCallback;

    /**
     * Can be called before or after the dialog is shown, because the listener reads this field at
     * click time, so the latest callback wins.
     */
    public void setmDialogFragmentCallback(DialogFragmentCallback mDialogFragmentCallback) {
        this.mDialogFragmentCallback = mDialogFragmentCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        // Back presses and outside touches do not close the dialog, so the three controls are the
        // only way out, and closing it is left to the callback.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_change_password_remainder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        // Drops the title bar and makes the window background transparent, so only the layout's
        // own background and shape show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        relativeLayoutDialogRemainder = getView().findViewById(R.id.relativeLayoutDialogChangePasswordRemainder);
        textViewRemindInThreeMonth = (TextView) getView().findViewById(R.id.textViewRemindInThreeMonth);
        textViewTitleDialogChangePassword = (TextView) getView().findViewById(R.id.textViewTitleDialogChangePasswodEditor);
        textViewSubTitleDialogChangePassword = (TextView) getView().findViewById(R.id.textViewSubTitleDialogChangePassword);
        buttonChangePassword = (Button) getView().findViewById(R.id.buttonChangePassword);
        buttonRemindMeDialog = (Button) getView().findViewById(R.id.buttonRemindMeDialog);

        // ORs the underline bit into the existing flags so flags already set are kept, and this
        // makes the text look like a link.
        textViewRemindInThreeMonth.setPaintFlags(textViewRemindInThreeMonth.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewRemindInThreeMonth.setOnClickListener(onClickListener);
        buttonChangePassword.setOnClickListener(onClickListener);
        buttonRemindMeDialog.setOnClickListener(onClickListener);

        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        textViewTitleDialogChangePassword.setTypeface(typefaceBold);
        textViewSubTitleDialogChangePassword.setTypeface(typefaceRegular);
        buttonChangePassword.setTypeface(typefaceRegular);
        buttonRemindMeDialog.setTypeface(typefaceRegular);
        textViewRemindInThreeMonth.setTypeface(typefaceRegular);

        // The default controller is skipped, which leaves the colors defined in the layout, while
        // any other controller restyles the background, the texts and both buttons.
        DesignController designController = DesignController.getInstance(getActivity());
        if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(relativeLayoutDialogRemainder);
            designController.setGeneralTextColor(textViewTitleDialogChangePassword);
            designController.setGeneralTextColor(textViewSubTitleDialogChangePassword);
            designController.setGeneralTextColor(textViewRemindInThreeMonth);
            designController.styleMainButton(buttonChangePassword);
            designController.styleMainButton(buttonRemindMeDialog);
        }
    }

    private class OnClickListenerImpl implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonChangePassword:
                    // A null callback means the click is silently ignored, and the same holds in
                    // each case below.
                    if(mDialogFragmentCallback != null){
                        mDialogFragmentCallback.onClick(DialogChangePasswordRemainder.this, WHICH_POSITIVE);
                    }
                    break;
                case R.id.buttonRemindMeDialog:
                    if(mDialogFragmentCallback != null){
                        mDialogFragmentCallback.onClick(DialogChangePasswordRemainder.this, WHICH_NEGATIVE);
                    }
                    break;

                case R.id.textViewRemindInThreeMonth:
                    if(mDialogFragmentCallback != null){
                        mDialogFragmentCallback.onClick(DialogChangePasswordRemainder.this, WHICH_OTHER);
                    }
                    break;

            }
        }
    }
}
