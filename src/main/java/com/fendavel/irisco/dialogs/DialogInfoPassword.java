/*
 * Shows an info dialog about password rules, with a message text and an X button that closes it.
 * The text comes from setMessage if it was called before the view is built, and otherwise from the
 * password_new_validation string resource. When a non-default DesignController is active, it
 * recolors the inner layout's background, the text and the X icon. Back presses and outside
 * touches also close the dialog, and it dismisses itself on pause.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class DialogInfoPassword extends DialogFragment {

    /**
     * Custom message; null means the default password-validation text is shown.
     */
    private String mMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info_password, container, false);

        ImageButton imageButtonX = view.findViewById(R.id.buttonXDialogInfoPassword);
        TextView textViewMessage = view.findViewById(R.id.textViewMessageDialogInfoPassword);

        textViewMessage.setTypeface(ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets()));
        // Only null falls back to the string resource; an empty string is still used as given and
        // shows blank text.
        if (mMessage == null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getString(R.string.password_new_validation));
            textViewMessage.setText(stringBuilder);
        }
        else {
            textViewMessage.setText(mMessage);
        }

        // The weak reference means the X button's listener does not keep the fragment alive; a tap
        // after the fragment is collected does nothing.
        final WeakReference<DialogInfoPassword> weakDialog = new WeakReference<>(this);
        imageButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogInfoPassword dialog = weakDialog.get();

                if (dialog == null) {
                    return;
                }

                dialog.dismiss();
            }
        });
        DesignController designController = DesignController.getInstance(getActivity());

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            // The design background goes on the inner relative layout, not on the root view that
            // is returned.
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutDialogInfoPassword));
            designController.setGeneralTextColor(textViewMessage);
            designController.setIconColor(imageButtonX.getDrawable());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and taps outside the window close the dialog in addition to the X button.
        setCancelable(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause drops the dialog when the screen is left, so it is not restored on
        // return.
        dismiss();
    }

    public void setMessage(String message) {
        mMessage = message;
    }

}
