/*
 * Shows a two-option choice dialog from its own layout, with a title, an optional message, two
 * radio buttons and a positive and a negative button. onCreate fills the views from the
 * constructor values. The positive button passes this dialog and the index from getChoice to the
 * listener given at construction without dismissing, so closing is left to that listener. The
 * negative button dismisses unless a negative listener has been set.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fendavel.irisco.R;

public class RiscoAlertDialogSaveVideo extends AlertDialog {

    private View.OnClickListener mClickListenerPositive, mClickListenerNegative;
    private String mTitle, mMessage, mLabelChoiceOne, mLabelChoiceTwo;
    private android.content.DialogInterface.OnClickListener mDialogInterfaceClickListener;
    private RadioButton mRadioButtonOne, mRadioButtonTwo;

    protected RiscoAlertDialogSaveVideo(Context context) {
        super(context);
    }

    /**
     * @param context                 context
     * @param labelChoiceOne          Label choice 1
     * @param labelChoiceTwo          Label choice 2
     * @param dialogInterfaceListener listener of radio button positive pressed
     */
    public RiscoAlertDialogSaveVideo(Context context, String title, String message, String labelChoiceOne, String labelChoiceTwo, DialogInterface.OnClickListener dialogInterfaceListener) {
        super(context);
        mTitle = title;
        mMessage = message;
        mLabelChoiceOne = labelChoiceOne;
        mLabelChoiceTwo = labelChoiceTwo;
        mDialogInterfaceClickListener = dialogInterfaceListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.risco_alert_dialog_savevideo);

        TextView alertTitle = (TextView) findViewById(R.id.textViewTitleAlertDialogChoice);
        TextView alertMessage = (TextView) findViewById(R.id.textViewMessageAlertDialogChoice);
        mRadioButtonOne = (RadioButton) findViewById(R.id.radioButtonOneAlertDialogChoice);
        mRadioButtonTwo = (RadioButton) findViewById(R.id.radioButtonTwoAlertDialogChoice);
        Button positiveButton = (Button) findViewById(R.id.buttonPositiveAlertDialogChoice);
        Button negativeButton = (Button) findViewById(R.id.buttonNegativeAlertDialogChoice);

        alertTitle.setText(mTitle);
        alertMessage.setText(mMessage);
        // A null message hides the message view so no empty row remains.
        if (mMessage == null) {
            alertMessage.setVisibility(View.GONE);
        }
        mRadioButtonOne.setText(mLabelChoiceOne);
        mRadioButtonTwo.setText(mLabelChoiceTwo);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the positive button does nothing and the dialog stays open.
                if (mDialogInterfaceClickListener == null) {
                    return;
                }
                mDialogInterfaceClickListener.onClick(RiscoAlertDialogSaveVideo.this, getChoice());
            }
        });

        if (mClickListenerNegative == null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            negativeButton.setOnClickListener(mClickListenerNegative);
        }
    }

    /**
     * @return 0 if radio button first is checked, 1 otherwise
     */
    public int getChoice() {
        // Valid only after onCreate has found the radio buttons. Every state other than the first
        // button checked, including neither being checked, yields 1.
        if (mRadioButtonOne.isChecked()) {
            return 0;
        } else {
            return 1;
        }
    }
}
