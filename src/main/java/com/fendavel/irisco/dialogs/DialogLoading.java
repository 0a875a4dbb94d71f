package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.fendavel.irisco.R;

/**
 * Loading dialog that cannot be cancelled. It goes away only through dismiss, which is skipped
 * once the state has been saved.
 */
public class DialogLoading extends DialogFragment {

    private boolean hasSavedInstanceState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogChangePassword);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }

        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A dim amount of 0.12 darkens the screen only slightly, so the content behind stays
        // visible.
        window.setDimAmount(0.12f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is reset when the activity is created again, so dismiss works again after a
        // restore.
        hasSavedInstanceState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is set before calling super, so from this point any dismiss is skipped.
        hasSavedInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void dismiss() {

        // Remove the dialog from the screen.  We do this only if the activity
        // state has not yet been saved.  We need to do this because we can't
        // perform a transaction after the state is saved, and dismiss() can be
        // called from other parts of the activity's lifecycle.
        if (hasSavedInstanceState == false) {
            super.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause dismisses the dialog, unless the state has already been saved.
        dismiss();
    }

}
