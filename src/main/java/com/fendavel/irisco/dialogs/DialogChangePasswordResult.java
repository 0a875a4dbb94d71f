/*
 * Shows a frameless dialog that cannot be cancelled, with a title and a single continue button
 * that reports the tap to a caller-supplied callback with code 0. onCreate sets the style and
 * cancelability, onCreateView inflates the layout, onViewCreated strips the window title and
 * background, and onActivityCreated wires the button, sets fonts and applies optional theme
 * styling. The dialog does not close itself, and the callback decides what follows.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

public class DialogChangePasswordResult extends DialogFragment{

    /**
     * The only code this dialog reports, sent when the continue button is tapped.
     */
    public static final int WHICH_POSITIVE = 0;

    private TextView textViewTitleDialogChangePasswodResult;
    private Button buttonCreateDialogContinue;

    private View relativeLayoutDialogChangePasswordResult;

    private OnClickListenerImpl onClickListener = new OnClickListenerImpl();

    private DialogFragmentCallback mDialogFragmentCallback;

    /**
     * The listener reads this field at click time and ignores the tap while it is null.
     */
    public void setmDialogFragmentCallback(DialogFragmentCallback mDialogFragmentCallback) {
        this.mDialogFragmentCallback = mDialogFragmentCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.RiscoStyle_Dialog);
        // With cancelling off, the continue button is the only exit, so with no callback set a tap
        // changes nothing.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_change_password_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        // Removes the title strip and makes the window background transparent, so the inflated
        // layout supplies the visible frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through getView(), which is non-null once onCreateView has returned
        // a layout.
        relativeLayoutDialogChangePasswordResult = getView().findViewById(R.id.relativeLayoutDialogChangePasswordResult);

        textViewTitleDialogChangePasswodResult = (TextView) getView().findViewById(R.id.textViewTitleDialogChangePasswodResult);
        buttonCreateDialogContinue = (Button) getView().findViewById(R.id.buttonCreateDialogContinue);

        buttonCreateDialogContinue.setOnClickListener(onClickListener);

        // Bold goes to the title and regular to the button, both loaded from the activity's assets
        // by the shared constants helper.
        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());
        Typeface typefaceBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        textViewTitleDialogChangePasswodResult.setTypeface(typefaceBold);
        buttonCreateDialogContinue.setTypeface(typefaceRegular);

        DesignController designController = DesignController.getInstance(getActivity());
        // Only a non-default design controller restyles the background, title color and button,
        // and the default keeps the layout's own look.
        if(!(designController instanceof DefaultDesignController)){
            designController.setScreenBackground(relativeLayoutDialogChangePasswordResult);
            designController.setGeneralTextColor(textViewTitleDialogChangePasswodResult);
            designController.styleMainButton(buttonCreateDialogContinue);
        }
    }

    private class OnClickListenerImpl implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Any view id other than the continue button falls through with no effect.
            switch (v.getId()) {
                case R.id.buttonCreateDialogContinue:
                    if(mDialogFragmentCallback != null){
                        mDialogFragmentCallback.onClick(DialogChangePasswordResult.this, WHICH_POSITIVE);
                    }
                    break;
            }
        }
    }
}
