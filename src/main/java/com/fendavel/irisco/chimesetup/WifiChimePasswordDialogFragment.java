/*
 * Asks for the chime Wi-Fi password for the network named by RiscoChime.getVDBSSID and reports the
 * result to the OnWifiListener set through setDialogClick. Connect passes the typed text and
 * dismisses; cancel dismisses and reports cancel. mHasBeenConsumed records that one of them ran,
 * so onPause reports cancel only when neither did, and then dismisses. The eye button switches the
 * field between plain text and asterisk masking.
 */
package com.fendavel.irisco.chimesetup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogFragmentCallback;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.videodoorbell.doorbellsetup.OnWifiListener;
import com.fendavel.irisco.videodoorbell.model.RiscoDoorbell;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class WifiChimePasswordDialogFragment extends DialogFragment {
    private static final String TAG = "WifiChimePasswordDialogFragment";
    private String name = "";
    private RiscoDoorbell mRisCoDoorbell;
    private String password = "";
    private EditText mEditTextPassword;
    private Drawable mDrawablePasswordShown, mDrawablePasswordHidden;
    /**
     * Holds the latest instance built by newINSTANCE; each call replaces it.
     */
    public static WifiChimePasswordDialogFragment dialogSystemArmGroup;
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    public static final String tag = "WifiPasswordDialogFragment";
    protected DialogFragmentCallback mDialogFragmentCallback;
    protected OnWifiListener mOnWifiListener;
    protected boolean mHasBeenConsumed;

    public static WifiChimePasswordDialogFragment newINSTANCE() {
        dialogSystemArmGroup = new WifiChimePasswordDialogFragment();
        return dialogSystemArmGroup;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chime_wifi_password, container, false);
        // Read when the view is created, so it overrides any name given earlier through
        // setMessage.
        name = RiscoChime.getVDBSSID();
        super.onViewCreated(view, savedInstanceState);
        TextView mTextViewName = view.findViewById(R.id.tv_name);
        ImageButton btnCancel = view.findViewById(R.id.iv_cancel);
        mEditTextPassword = view.findViewById(R.id.edit_enter_password);
        Button btnConnect = view.findViewById(R.id.btn_connect);

        mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, getActivity().getTheme());
        mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, getActivity().getTheme());
        ImageView toggleEye = view.findViewById(R.id.imageButtonPasswordLoginFragment);
        // The toggle starts in the hidden state, and later clicks compare against these exact
        // drawable instances.
        toggleEye.setImageDrawable(mDrawablePasswordHidden);
        mTextViewName.setText(name);
        WeakReference<WifiChimePasswordDialogFragment> fragmentWeakReference = new WeakReference<>(this);

        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the field on each change; the connect button reads the field directly
                // instead.
                password = mEditTextPassword.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        toggleEye.setOnClickListener((v) -> {
            boolean passwordShown = true;
            // Drawable equality here is the default identity check, which works because toggleEye
            // was only ever given these two instances.
            if (toggleEye.getDrawable().equals(mDrawablePasswordHidden)) {
                toggleEye.setImageDrawable(mDrawablePasswordShown);
                mEditTextPassword.setTransformationMethod(null);
                passwordShown = true;
            } else {
                toggleEye.setImageDrawable(mDrawablePasswordHidden);
                passwordShown = false;
            }
            // The input type changes first and the asterisk method is set afterwards; a password
            // input type applies its own transformation, which the asterisk one then replaces.
            int newType = passwordShown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
            mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | newType);
            if (!passwordShown) {
                mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
            }
            // Keeps the cursor at the end of the text after the type change.
            mEditTextPassword.setSelection(mEditTextPassword.getText().length());
        });
        btnConnect.setOnClickListener(v -> {
            WifiChimePasswordDialogFragment dialogFragment = fragmentWeakReference.get();
            if (dialogFragment == null)
                return;
            // Set before dismiss, so the onPause that follows does not report a second, cancel
            // outcome.
            dialogFragment.mHasBeenConsumed = true;
            if (dialogFragment.mOnWifiListener != null) {
                dialogFragment.mOnWifiListener.onPasswordEntered(mEditTextPassword.getText().toString());
            }
            dialogFragment.dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            WifiChimePasswordDialogFragment dialogFragment = fragmentWeakReference.get();
            if (dialogFragment == null)
                return;

            // Cancel dismisses first and then reports, the reverse of connect's order.
            dialogFragment.mHasBeenConsumed = true;
            dialogFragment.dismiss();
            if (dialogFragment.mOnWifiListener != null) {
                dialogFragment.mOnWifiListener.onPasswordCancel();
            }
        });
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null) {
            // Only a custom design restyles the dialog; the default design keeps the layout's own
            // look.
            if (!(designController instanceof DefaultDesignController)) {
                ViewGroup mainDialog = view.findViewById(R.id.main_dialog);
                designController.setScreenBackground(mainDialog);
                designController.styleMainButton(btnConnect);
                designController.styleEditText(mEditTextPassword);
            }
        }
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /** Remove title bar */
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Removes the title bar and gives the window a fully transparent background, so
                // only the layout's background shows.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        // Back presses and outside touches do not close the dialog; only the buttons or onPause
        // do.
        setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(getActivity());
        if (null != mEditTextPassword) {
            // Posted so focus and the keyboard request run after the field is attached; it skips
            // if the activity has gone.
            mEditTextPassword.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null)
                        return;
                    mEditTextPassword.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(mEditTextPassword, 0);
                    }
                }
            });
        }
    }

    public void setDialogClick(OnWifiListener onDialogClick) {
        mOnWifiListener = onDialogClick;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving without pressing a button counts as a cancel, and the dialog is dismissed on
        // every pause.
        if (!mHasBeenConsumed) {
            if (mOnWifiListener != null) {
                mOnWifiListener.onPasswordCancel();
            }
        }
        dismiss();
    }

    public void setMessage(final String message) {
        // Has effect only before onCreateView, which replaces the name with the SSID from
        // RiscoChime.
        name = message;
    }

    public void setRiscoDoorbellData(RiscoDoorbell risCoDoorbelData) {
        this.mRisCoDoorbell = risCoDoorbelData;
    }


}
