/*
 * Shows a non-cancelable dialog where the user types a new NVR admin password and its
 * confirmation, then sends it for the NVR id given to the constructor. onCreateView wires the
 * views. Two text watchers recolour the positive button, and an eye button toggles masking on both
 * fields. The positive button checks the password against a pattern and against the confirmation,
 * clears the fields and calls changePassword. changePassword shows a loading dialog, runs the
 * ICAPI request through ICAPI.executeAsync with the current user's session values, then dismisses
 * the loader and posts a success or error message on the UI thread. The NVR id survives
 * re-creation through the saved-state bundle.
 */
package com.fendavel.irisco.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.AsteriskTransformationMethod;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.response.NvrChangeAdminPassword;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public class DialogNvrChangePassword extends DialogFragment {

    /**
     * Bundle key under which mNvrId is written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String NVR_ID = "nvrid";

    private EditText mEditTextPassword;
    private EditText mEditTextPasswordConfirm;
    private TextView mTextViewTitle;
    private ImageButton mImageButtonClose, mImageButtonInfo, mImageButtonPassword;
    private TextView mTextViewError;
    private Button mButtonPositive;
    /**
     * Id of the NVR whose admin password is changed. It is set by the one-argument constructor or
     * restored from saved state, so it stays 0 when the no-argument constructor runs without a
     * saved bundle.
     */
    private int mNvrId;

    /**
     * Both icons are loaded once in onCreateView. The eye toggle uses equals to compare the
     * button's current drawable with mDrawablePasswordHidden to learn its state, so the button
     * must only ever hold these two instances.
     */
    private Drawable mDrawablePasswordHidden, mDrawablePasswordShown;

    /**
     * Used when the framework re-creates the fragment; mNvrId then comes from the saved-state
     * bundle.
     */
    public DialogNvrChangePassword() {
    }

    public DialogNvrChangePassword(int aNvrId) {
        mNvrId = aNvrId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_nvrchangepassword, container, false);

        mImageButtonClose = rootView.findViewById(R.id.buttonXDialogChangePassword);
        mTextViewTitle = rootView.findViewById(R.id.textViewMessageDialogChangePassword);
        mEditTextPassword = rootView.findViewById(R.id.editTextPasswordDialogChangePassword);
        mEditTextPasswordConfirm = rootView.findViewById(R.id.editTextConfirmDialogChangePassword);
        mImageButtonInfo = rootView.findViewById(R.id.imageButtonInfoPasswordDialogChangePassword);
        mImageButtonPassword = rootView.findViewById(R.id.imageButtonPasswordDialogChangePassword);
        mTextViewError = rootView.findViewById(R.id.textViewErrorDialogChangePassword);
        mButtonPositive = rootView.findViewById(R.id.buttonPositiveDialogChangePassword);

        FragmentActivity activity = getActivity();
        mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_hidden, activity.getTheme());
        mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_password_shown, activity.getTheme());
        // Starts in the masked state, with the hidden icon and asterisk masking on both fields,
        // which is the state the eye toggle expects on its first click.
        mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
        mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
        mEditTextPasswordConfirm.setTransformationMethod(new AsteriskTransformationMethod());

        // Restores the id written by onSaveInstanceState; on first creation the bundle is null and
        // the constructor value is kept.
        if (savedInstanceState != null) {
            mNvrId = savedInstanceState.getInt(NVR_ID);
        }

        // Every listener below holds the activity and this fragment only weakly and returns early
        // once either is gone.
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final WeakReference<DialogNvrChangePassword> weakThis = new WeakReference<>(this);

        mEditTextPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                DialogNvrChangePassword dialogNvrChangePassword = weakThis.get();
                if (dialogNvrChangePassword == null) {
                    return;
                }
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // The colour reflects only the field that changed last. For example, typing "a" in
                // the password field turns the button green, and clearing the confirmation field
                // then turns it grey again although the password field still has text. The button
                // stays clickable in both colours.
                if (editable.length() == 0) {
                    mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_97_97_97, activity.getTheme()));
                } else {
                    mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.green_70_209_129, activity.getTheme()));
                }
            }
        });

        mEditTextPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                DialogNvrChangePassword dialogNvrChangePassword = weakThis.get();
                if (dialogNvrChangePassword == null) {
                    return;
                }
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                if (editable.length() == 0) {
                    mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_97_97_97, activity.getTheme()));
                } else {
                    mButtonPositive.setTextColor(ResourcesCompat.getColor(getResources(), R.color.green_70_209_129, activity.getTheme()));
                }
            }
        });

        mImageButtonClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                DialogNvrChangePassword dialogNvrChangePassword = weakThis.get();
                if (dialogNvrChangePassword == null) {
                    return;
                }
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                // Hides the keyboard before dismissing so it does not stay open over the screen
                // underneath.
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
                }
                dialogNvrChangePassword.dismiss();
            }
        });

        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                DialogNvrChangePassword dialogNvrChangePassword = weakThis.get();
                if (dialogNvrChangePassword == null) {
                    return;
                }
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                String password = mEditTextPassword.getText().toString();
                String passwordConfirmed = mEditTextPasswordConfirm.getText().toString();
                // isValid returns null when the pattern matches, so TextUtils.isEmpty treats a
                // valid password as no error. The pattern is checked before the two fields are
                // compared, so a weak password reports that error even when the fields differ.
                String messageError = isValid(password);
                if (!TextUtils.isEmpty(messageError)) {
                    mTextViewError.setText(messageError);
                    mTextViewError.setVisibility(View.VISIBLE);
                    return;
                }
                // The error text is hidden only once both checks pass; a failed click leaves the
                // dialog open with both fields unchanged.
                if (!password.equals(passwordConfirmed)) {
                    mTextViewError.setText(R.string.passwords_does_not_match);
                    mTextViewError.setVisibility(View.VISIBLE);
                    return;
                } else {
                    mTextViewError.setVisibility(View.GONE);
                }

                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
                }

                // The fields are cleared after their text has been read into password. Their
                // watchers then see empty text and turn the button grey.
                mEditTextPassword.setText(null);
                mEditTextPasswordConfirm.setText(null);

                // This dialog stays open; changePassword shows a loading dialog and then the
                // result message over it.
                changePassword(password);
            }
        });

        mImageButtonInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                DialogInfoPassword dialogInfoPassword = new DialogInfoPassword();
                dialogInfoPassword.setMessage(activity.getString(R.string.password_nvr_info));
                dialogInfoPassword.show(activity.getSupportFragmentManager(), null);
            }
        });

        mImageButtonPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }
                DialogNvrChangePassword dialogNvrChangePassword = weakThis.get();
                if (dialogNvrChangePassword == null) {
                    return;
                }
                // The masking state is read from the icon. If the hidden icon is showing, the
                // button switches to the shown icon and both fields lose their transformation;
                // otherwise it switches back to the hidden icon.
                boolean isSetPasswordVisible = false;
                if (dialogNvrChangePassword.mImageButtonPassword.getDrawable().equals(dialogNvrChangePassword.mDrawablePasswordHidden)) {
                    dialogNvrChangePassword.mImageButtonPassword.setImageDrawable(mDrawablePasswordShown);
                    isSetPasswordVisible = true;
                    dialogNvrChangePassword.mEditTextPassword.setTransformationMethod(null);
                    dialogNvrChangePassword.mEditTextPasswordConfirm.setTransformationMethod(null);
                } else {
                    dialogNvrChangePassword.mImageButtonPassword.setImageDrawable(mDrawablePasswordHidden);
                }


                // Both branches set the input type on both fields, as a visible-password or
                // password variation of plain text, so keyboard behaviour follows the toggle.
                int inputType = InputType.TYPE_CLASS_TEXT;
                if (isSetPasswordVisible) {
                    inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                dialogNvrChangePassword.mEditTextPassword.setInputType(inputType);
                dialogNvrChangePassword.mEditTextPasswordConfirm.setInputType(inputType);

                // Asterisk masking is put back after setInputType when hiding. When showing, the
                // transformation was already cleared above.
                if (!isSetPasswordVisible) {
                    dialogNvrChangePassword.mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
                    dialogNvrChangePassword.mEditTextPasswordConfirm.setTransformationMethod(new AsteriskTransformationMethod());
                }

                // After the input type changes, a non-default design controller styles both fields
                // again.
                DesignController designController = DesignController.getInstance(activity);
                if (designController != null && !(designController instanceof DefaultDesignController)) {
                    designController.styleEditText(mEditTextPassword);
                    designController.styleEditText(mEditTextPasswordConfirm);
                }

                // Puts the cursor after the last character of each field.
                mEditTextPassword.setSelection(mEditTextPassword.getText().length());
                mEditTextPasswordConfirm.setSelection(mEditTextPasswordConfirm.getText().length());
            }
        });

        Typeface typeface_thin = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());
        Typeface typeface = ConstantsRisco.getTypefaceLatoBold(getActivity().getAssets());

        mTextViewTitle.setTypeface(typeface_thin);
        mTextViewError.setTypeface(typeface);

        // Non-default design controllers restyle the close icon, title, both fields and the
        // positive button; the default controller keeps the layout's own styling.
        DesignController designController = DesignController.getInstance(activity);
        if (!(designController instanceof DefaultDesignController)) {
            designController.setIconColor(mImageButtonClose.getDrawable());
            designController.setGeneralTextColor(mTextViewTitle);
            designController.styleEditText(mEditTextPassword);
            designController.styleEditText(mEditTextPasswordConfirm);
            designController.styleMainButton(mButtonPositive);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The window gets no title bar and a transparent background, so only the inflated layout
        // is drawn.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches do not dismiss the dialog; the close button and the
        // dismiss calls are the ways out.
        setCancelable(false);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved so that a framework re-creation through the no-argument constructor still targets
        // the same NVR.
        outState.putInt(NVR_ID, mNvrId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null for a valid password and a localized error message otherwise. The whole string
     * must match and be 8 to 31 characters long. For example, "Abcdefg1" passes, while "abcdefg1"
     * (no upper case letter) and "Abc1" (too short) fail.
     */
    private String isValid(final String password) {
        String messageError = null;

        Pattern pattern;

        // Password Requirements: at least 8 characters,
        // at least one upper case letter, one lower case letter, one digit
        final String PASSWORD_PATTERN = "^(?=.*[A-Z]+)(?=.*[a-z]+)(?=.*[0-9]+)(?=.*[ @]?).{8,31}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);

        if (!matcher.matches()) {
            messageError = getString(R.string.password_does_not_meet_requirements);
        }

        return messageError;
    }

    private void changePassword(final String aPassword) {
        FragmentActivity activity = getActivity();

        DialogManager.getInstance().showLoadingDialog(activity);

        // Copies the id into a final local so the Runnable captures the value as it was at the
        // click.
        final int nvrId = mNvrId;

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        ICAPI.executeAsync(new Runnable() {
            @Override
            public void run() {
                // The endpoint comes from the RGSystem singleton, and the token type, token,
                // session id and site id are looked up in RGUser for the current user name. The
                // NVR id and the new password are the only per-call inputs.
                RGSystem system = RGSystem.getInstance();
                RGUser user = RGUser.getInstance();
                ICAPI icAPI = new ICAPI();
                NvrChangeAdminPassword nvrChangeAdminPassword =
                        icAPI.nvrChangeAdminPassword(system.getElasURL(),
                                user.getAuthorizationTokenType(user.getUserName()),
                                user.getAuthorizationToken(user.getUserName()),
                                user.getICAPISessionId(user.getUserName()),
                                user.getICAPISiteId(user.getUserName()),
                                nvrId,
                                aPassword);
                // If the activity has been released while the request ran, the method returns
                // before the loading dialog is dismissed or any result is shown.
                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                // The loading dialog is dismissed before either result dialog is posted.
                DialogManager.getInstance().dismissDialogOnUiThread();

                // ICAPI.isError on the response state picks the branch. Both outcomes use
                // DialogUI.dialogErrorMessage and differ only in the message and the icon (wrong
                // or check).
                if (ICAPI.isError(null, nvrChangeAdminPassword.getResponseState())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }
                            String message = activity.getString(R.string.password_nvr_error);
                            DialogUI.dialogErrorMessage(activity, null,
                                    message, null,
                                    activity.getString(R.string.ok), activity.getDrawable(R.drawable.wrong), null).show();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity activity = weakActivity.get();
                            if (activity == null) {
                                return;
                            }
                            String message = activity.getString(R.string.videoRecorder_internalpassword_change_successfully);
                            DialogUI.dialogErrorMessage(activity, null,
                                    message, null,
                                    activity.getString(R.string.ok), activity.getDrawable(R.drawable.check), null).show();
                        }
                    });
                }
            }
        });
    }
}
