/*
 * Reuses the Wi-Fi password dialog's layout to ask for a chime name, relabelling its button, field
 * and title and hiding its image. Listener and chime are static, so the latest
 * setRenameChimeFragmentListener call applies to whichever instance is shown; they are read when
 * the set button is pressed. The set button passes the typed name and the chime to the listener,
 * then dismisses. Cancel dismisses and pops the setup back stack.
 */
package com.fendavel.irisco.chimesetup;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.doorbellsetup.WifiPasswordDialogFragment;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;

public class RenameChimeFragment extends WifiPasswordDialogFragment {


    private Button set = null;
    private EditText newName;
    private static RenameChimeFragmentListener listener;
    private static RiscoChime chime;
    public static RenameChimeFragment dialogSystemArmGroup;
    private int buttonColor;
    private DesignController designController;

    /**
     * Each call makes a new fragment and overwrites the static reference.
     */
    public static RenameChimeFragment newINSTANCE() {
        dialogSystemArmGroup = new RenameChimeFragment();
        return dialogSystemArmGroup;
    }

    /**
     * Clears any stored chime, so onNewName receives null for it.
     */
    public void setRenameChimeFragmentListener(RenameChimeFragmentListener listener) {
        RenameChimeFragment.listener = listener;
        RenameChimeFragment.chime = null;
    }

    public void setRenameChimeFragmentListener(RenameChimeFragmentListener listener, RiscoChime chime) {
        RenameChimeFragment.listener = listener;
        RenameChimeFragment.chime = chime;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        set = view.findViewById(R.id.btn_connect);
        set.setText(getString(R.string.rename_chime));
        // Starts disabled; the watcher below enables it only while the field holds at least one
        // character.
        set.setEnabled(false);

        newName = view.findViewById(R.id.edit_enter_password);
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                set.setEnabled(newName.getText().length() > 0);
            }
        });
        // Plain text class with no password variation, so the name shows as typed.
        newName.setInputType(InputType.TYPE_CLASS_TEXT);
        newName.setHint(getString(R.string.enter_chime_name));
        // Clearing the field runs the watcher, which keeps the button disabled.
        newName.setText("");

        TextView textView = view.findViewById(R.id.tv_enter_network_password);
        textView.setText(getString(R.string.name_your_chime));
        ImageView image = view.findViewById(R.id.imageButtonPasswordLoginFragment);
        image.setVisibility(View.INVISIBLE);

        RenameChimeFragment fragment = this;

        ImageButton cancel = (ImageButton) view.findViewById(R.id.iv_cancel);
        cancel.setOnClickListener(e -> {
            // Dismisses, then pops every back stack entry down to and including the one named
            // SetupChime, which leaves chime setup.
            fragment.dismiss();
            fragment.getActivity().getSupportFragmentManager().popBackStack("SetupChime", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        });

        set.setOnClickListener(e -> {
            // With no listener, the dialog just closes and the name is dropped.
            if (listener != null) {
                listener.onNewName(newName.getText().toString(), chime);
            }
            fragment.dismiss();
        });


        designController = DesignController.getInstance(getContext());

        // Without a design controller, the dialog keeps its layout's default colors.
        if (designController != null) {

            designController.setScreenBackground(getView().findViewById(R.id.main_dialog));

            RGColorMap.getInstance();

            designController.styleMainButton(set);

            designController.styleEditText(newName);
            TextView chimeName = (TextView) getView().findViewById(R.id.tv_enter_network_password);
            designController.setGeneralTextColor(chimeName);
        }
    }

    public interface RenameChimeFragmentListener {
        /**
         * The body is a no-op by default, so an implementer that does not override it ignores the
         * new name.
         */
        default void onNewName(String newName, RiscoChime chime) {

        }
    }
}
