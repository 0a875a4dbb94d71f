/*
 * Shows an error dialog whose title, message and optional button label come from the constructor
 * or the setters, and which closes when its single button is tapped. onCreateView applies Lato
 * typefaces and, only when a non-default DesignController is active, restyles the background,
 * title icon, button and text colors through it. After that it fills in the text. Setter values
 * take effect only if set before the view is inflated, because onCreateView reads them once. The
 * window is made untitled and transparent, and the dialog dismisses itself on pause.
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
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogErrorMessage extends DialogFragment {

    private String mTitle;
    private String mMessage;
    /**
     * Button label; when it is null the button keeps whatever text the layout defines.
     */
    private String mTitleButton;

    public DialogErrorMessage(String _title, String _message, String _titleButton) {
        mTitle = _title;
        mMessage = _message;
        mTitleButton = _titleButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the change-password dialog style, so this dialog takes its look from that theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_error_message, container, false);

        // Get objects
        Button buttonOk = (Button) view.findViewById(R.id.buttonOkDialogErrorMessage);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitleDialogErrorMessage);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogErrorMessage);

        // Set style
        Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(getActivity().getAssets());

        buttonOk.setTypeface(typefaceLatoRegular);
        textViewTitle.setTypeface(typefaceLatoBold);
        textViewMessage.setTypeface(typefaceLatoRegular);

        DesignController designController = DesignController.getInstance(getActivity());

        // The default controller is skipped, which leaves the layout's own colors in place; only a
        // custom design rewrites them.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view);
            // Index 0 is the title's left compound drawable, its leading icon, which is tinted
            // with the design's icon color.
            if (textViewTitle.getCompoundDrawables().length > 0) {
                designController.setIconColor(textViewTitle.getCompoundDrawables()[0]);
            }
            designController.styleMainButton(buttonOk);
            designController.setGeneralTextColor(textViewTitle);
            designController.setGeneralTextColor(textViewMessage);
        }

        textViewTitle.setText(mTitle);
        textViewMessage.setText(mMessage);

        if (mTitleButton != null) {
            buttonOk.setText(mTitleButton);
        }

        // The weak reference keeps the click listener from holding the fragment; a tap that
        // arrives after the fragment is collected is ignored.
        final WeakReference<DialogFragment> weakDialog = new WeakReference<DialogFragment>(this);

        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final DialogFragment dialog = weakDialog.get();

                if (dialog == null) {
                    return;
                }

                dialog.dismiss();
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
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Like the other two setters, this has no effect on a dialog whose view already exists, since
     * the text is applied only in onCreateView.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setTitleButton(String titleButton) {
        mTitleButton = titleButton;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause drops the error dialog when the screen leaves the foreground rather
        // than restoring it later.
        dismiss();
    }

}
