/*
 * Bottom sheet that asks for a chime name and reports the result through an OnChimeNameChange
 * callback. setupDialog inflates the layout and wires both buttons to one click listener, which
 * tells them apart by view id. setDialogClick must be called before the user presses a button for
 * the name to reach a receiver.
 */
package com.fendavel.irisco.chimesetup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.videodoorbell.doorbellsetup.WifiPasswordDialogFragment;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;

public class ChimeRenameDialogFragment extends BottomSheetDialogFragment{

    public static final String tag = ChimeRenameDialogFragment.class.getSimpleName();
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;

    protected DialogFragmentCallback mDialogFragmentCallback;
    protected boolean mHasBeenConsumed;



    protected OnChimeNameChange onChimeNameChange;

    public static WifiPasswordDialogFragment dialogSystemArmGroup;
    /**
     * Creates one WifiPasswordDialogFragment on the first call, keeps it in a static field and
     * returns that same object on later calls.
     */
    public static WifiPasswordDialogFragment newINSTANCE(){
        if (dialogSystemArmGroup == null) {
            dialogSystemArmGroup = new WifiPasswordDialogFragment();
        }
        return dialogSystemArmGroup;
    }

    private String password = "";
    private String name = "";
    private EditText chimeNameEditText;
    private View closeButton;
    private View doneButton;
    private String changeName;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_connect: {
                    // The sheet is dismissed before the text is read; the EditText still holds the
                    // typed text, which may be an empty string.
                    dismiss();
                    changeName = chimeNameEditText.getText().toString();
                    if (changeName != null) {
                        // Without a callback the name is not delivered, and the method returns
                        // early if no arguments were set.
                        if (onChimeNameChange == null) {
                            Bundle args = getArguments();
                            if (args == null) {
                                return;
                            }
                            String wifiName = args.getString("WIFI_NAME");
                            RiscoDoorbell doorbell = (RiscoDoorbell) args.getSerializable("DOORBELL");
                        } else {
                            onChimeNameChange.onChangeName(changeName);
                        }
                    }
                    break;
                } case R.id.iv_cancel: {
                    // Cancel notifies the callback first, if there is one, then closes the sheet.
                    if (onChimeNameChange != null) {
                        onChimeNameChange.onCancel();
                    }
                    dismiss();
                    break;
                }
            }
        }
    };

    /**
     * The content view is built here, directly on the dialog, rather than in onCreateView.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.rename_chime_dialog, null);
        closeButton = view.findViewById(R.id.iv_cancel);
        doneButton = view.findViewById(R.id.btn_connect);
        chimeNameEditText = view.findViewById(R.id.edit_enter_chime_name);
        closeButton.setOnClickListener(onClickListener);
        doneButton.setOnClickListener(onClickListener);
        dialog.setContentView(view);
    }

    /**
     * Set this before the user confirms or cancels; with a null callback, confirm reads the
     * arguments and cancel only dismisses.
     */
    public void setDialogClick(OnChimeNameChange onChimeNameChange) {
        this.onChimeNameChange = onChimeNameChange;
    }

    public void setMessage(String name) {
        this.name = name;
    }
}
