/*
 * Shows a dialog for entering a whole number, checks it while the user types, and reports it
 * through the listener only if it differs from the starting value. The starting value travels in
 * the fragment arguments under "currentValue", so it comes back when the framework re-creates the
 * dialog. onCreateDialog inflates the layout, fills the field, attaches the typing check and the
 * two button handlers, and then applies the custom design when one is active. Both buttons end by
 * dismissing the dialog.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.HAManager;

public class HABasicDeviceInputValueDialog extends DialogFragment {
    public static final String TAG = "HABasicDeviceInputValueDialog";
    //views
    private ImageView buttonXDialogOtherDevice;
    /**
     * Enabled or disabled by the typing check, so an out-of-range number can't be confirmed.
     */
    private Button buttonPositiveDialogOtherDevice;
    private EditText inputValueOther;
    private TextView errorLabel = null;

    //variables
    private HABasicDeviceInputValueDialogListener listener = null;
    /**
     * Stays "" when the dialog was built with the no-argument constructor and never given
     * arguments.
     */
    private String currentValue = "";

    /**
     * The framework re-creates the dialog through this constructor; currentValue then comes back
     * from the arguments, and the listener has to be set again by whoever shows the dialog.
     */
    public HABasicDeviceInputValueDialog(){
        super();
    }
    /**
     * The value is stored both in the field and in the arguments. onCreateDialog reads the
     * arguments again, so that copy is the one that counts.
     */
    public HABasicDeviceInputValueDialog(String currentValue){
        this.currentValue = currentValue;
        Bundle arguments = new Bundle();
        arguments.putString("currentValue", currentValue);
        setArguments(arguments);
    }

    public HABasicDeviceInputValueDialogListener getListener() {
        return listener;
    }

    public void setListener(HABasicDeviceInputValueDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, currentValue keeps its field value. If the arguments lack the key,
        // getString yields null, and the positive button then treats any entry as changed.
        if (getArguments() != null)
            currentValue = getArguments().getString("currentValue");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogLayout = inflater.inflate(R.layout.ha_other_dialog, null, false);

        // Find views
        final TextView textViewTitle = (TextView) dialogLayout.findViewById(R.id.otherDeviceTitle);
        buttonXDialogOtherDevice = (ImageView) dialogLayout.findViewById(R.id.buttonXDialogOtherDevice);
        buttonPositiveDialogOtherDevice = (Button) dialogLayout.findViewById(R.id.buttonPositiveDialogOtherDevice);
        inputValueOther = (EditText) dialogLayout.findViewById(R.id.otherDeviceInputValue);
        // Doubles as the range error label. It starts invisible and only the typing check shows
        // it.
        errorLabel = (TextView) dialogLayout.findViewById(R.id.otherDeviceHint);
        errorLabel.setVisibility(View.INVISIBLE);
        // The text is set before the watcher is attached, so the starting value is not
        // range-checked and the button keeps its layout state until the first edit.
        inputValueOther.setText(currentValue);

        inputValueOther.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("MARKO test", "onTextChanged =  " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("MARKO test", "onTextChanged =  " + s);
                // The allowed range is 0 to HAManager.getBasicSetMaxValue(), inclusive. For
                // example, with a maximum of 99, "150" shows the error and disables the button,
                // while "50" hides it and enables the button. Empty or non-numeric text makes
                // parseInt throw, and the catch leaves the label and button as they were.
                try{
                    int input = Integer.parseInt(s.toString());
                    if ((input < 0) || (input > HAManager.getBasicSetMaxValue())) {
                        errorLabel.setVisibility(View.VISIBLE);
                        buttonPositiveDialogOtherDevice.setEnabled(false);
                    }
                    else {
                        errorLabel.setVisibility(View.INVISIBLE);
                        buttonPositiveDialogOtherDevice.setEnabled(true);
                    }

                }catch (Exception ex){}
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("MARKO test", "afterTextChanged =  " + s.toString());
            }
        });

        // Set buttons click listeners
        buttonXDialogOtherDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HABasicDeviceInputValueDialog.this.dismiss();
            }
        });

        buttonPositiveDialogOtherDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify the listener only when the entered value differs from the current one
                try{
                    // Empty or non-numeric text throws here, so nothing is reported and the dialog
                    // is still dismissed.
                    int i = Integer.parseInt(inputValueOther.getText().toString());
                    if (listener != null){
                        boolean changed = true;
                        // The comparison is numeric. With currentValue "40", an entry of "040"
                        // parses to 40 and sends no callback. If currentValue itself doesn't
                        // parse, changed stays true and the value is reported.
                        if (currentValue != null){
                            try
                            {
                                if (i == Integer.parseInt(currentValue))
                                    changed = false;

                            }catch (Exception ex){}
                        }
                        if (changed)
                            listener.valueChanged(i);
                    }
                }catch (Exception ex){
                }

                // Runs whatever the outcome, so the dialog closes even when nothing was sent.
                HABasicDeviceInputValueDialog.this.dismiss();
            }
        });


        // Set the layout
        builder.setView(dialogLayout);
        builder.setCancelable(true);

        DesignController designController = DesignController.getInstance(getActivity());
        // The default design keeps the layout's own look. Only other designs restyle the
        // background and the confirm button.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground((ViewGroup) dialogLayout.findViewById(R.id.linearLayoutBackgroundDialogOtherDevice));
            designController.styleMainButton(buttonPositiveDialogOtherDevice);
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

//interface
    public interface HABasicDeviceInputValueDialogListener{
        /**
         * Receives the parsed number only when it differs from the dialog's starting value.
         */
        void valueChanged(int newVal);
    }
}
