/*
 * Shows a dialog with a network name and a password field, and reports the result to an
 * OnWifiListener. Callers set the name with setMessage and the listener with setDialogClick before
 * the view is built, because onViewCreated reads the name only once. The connect button passes the
 * typed text to onPasswordEntered, the quit button calls onPasswordCancel, and a pause with
 * neither button pressed also reports cancel. Each of these paths ends in dismiss, and
 * mHasBeenConsumed records that a button already answered so the pause path does not answer again.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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

import java.lang.ref.WeakReference;

public class WifiPasswordDialogFragment extends DialogFragment
{
    public static final String tag = "WifiPasswordDialogFragment";
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    protected DialogFragmentCallback mDialogFragmentCallback;
    /**
     * True once connect or quit has delivered a result; onPause reads it to decide whether to
     * report a cancel.
     */
    protected boolean mHasBeenConsumed;
    private EditText mEditTextPassword;
    private Drawable mDrawablePasswordHidden;
    protected OnWifiListener mOnWifiListener;
    /**
     * Kept in step with the field by the text watcher on every keystroke, including the clear done
     * by the connect button.
     */
    private  String password = "";
    /**
     * Copied into tv_name only in onViewCreated, so a later setMessage call does not change a
     * dialog already on screen.
     */
    private  String name = "";
    private Drawable mDrawablePasswordShown;


    public static WifiPasswordDialogFragment instance;
    private static  String mPassword;


    /**
     * After the first call this returns the same shared instance until that instance is destroyed.
     */
    public static WifiPasswordDialogFragment newINSTANCE() {
        if (instance == null) {
            instance = new WifiPasswordDialogFragment();
        }
        return instance;
    }

    public WifiPasswordDialogFragment()
    {

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // Window features must be requested before the dialog content is set, which is why the
        // title is removed here rather than after inflation.
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_wifi_password, container, false);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when this object is the shared one, so destroying an older dialog does not
        // drop a newer instance.
        if (instance == this) instance = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset on each new view so a recreated dialog again reports a cancel on pause until a
        // button is pressed.
        mHasBeenConsumed = false;

        WeakReference<WifiPasswordDialogFragment> weakFragment = new WeakReference<>(this);

        TextView tvName = view.findViewById(R.id.tv_name);
        tvName.setText(name);

        ImageButton mQuitButton = view.findViewById(R.id.iv_cancel);
        mEditTextPassword = view.findViewById(R.id.edit_enter_password);
        Button mConnectButton = view.findViewById(R.id.btn_connect);
        mDrawablePasswordHidden = ResourcesCompat.getDrawable(getResources(),
                R.drawable.icon_password_hidden, getActivity().getTheme());
        mDrawablePasswordShown = ResourcesCompat.getDrawable(getResources(),
                R.drawable.icon_password_shown, getActivity().getTheme());
        ImageView mImageButtonPasswordLoginFragment = view.findViewById(R.id.imageButtonPasswordLoginFragment);
        mImageButtonPasswordLoginFragment.setImageDrawable(mDrawablePasswordHidden);

        mEditTextPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                password = mEditTextPassword.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        mImageButtonPasswordLoginFragment.setOnClickListener(imageButtonView ->
        {
            int flag = 0;
            // The current icon serves as the visibility state: the field starts hidden, so the
            // first tap swaps in the shown icon and removes the masking, and the next tap goes
            // back.
            if (mImageButtonPasswordLoginFragment.getDrawable().equals(mDrawablePasswordHidden))
            {
                mImageButtonPasswordLoginFragment.setImageDrawable(mDrawablePasswordShown);
                mEditTextPassword.setTransformationMethod(null);
                flag = 1;
            }

            else
            {
                mImageButtonPasswordLoginFragment.setImageDrawable(mDrawablePasswordHidden);
            }

            // Masked text uses TYPE_TEXT_VARIATION_PASSWORD and plain text uses
            // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, each combined with TYPE_CLASS_TEXT.
            int inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if(flag == 1)
                inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            mEditTextPassword.setInputType(inputType | InputType.TYPE_CLASS_TEXT);
            // setInputType installs its own password transformation, so the asterisk
            // transformation has to be set after it.
            if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD)
            {
                mEditTextPassword.setTransformationMethod(new AsteriskTransformationMethod());
            }
            // Changing the input type moves the cursor, so it is put back at the end of the text.
            mEditTextPassword.setSelection(mEditTextPassword.getText().length());


        });

        mConnectButton.setOnClickListener(view2 ->
        {
            // Clearing the field triggers the text watcher, so keep the entered value first
            String enteredPassword = mEditTextPassword.getText().toString();
            mEditTextPassword.setText("");
            WifiPasswordDialogFragment weakFragmentDelegate =  weakFragment.get();
            if (weakFragmentDelegate == null) return;
            // Marked before dismissing so the pause that follows does not also send
            // onPasswordCancel.
            mHasBeenConsumed = true;
            if (mOnWifiListener != null)
                mOnWifiListener.onPasswordEntered(enteredPassword);
            weakFragmentDelegate.dismiss();
        });

        mQuitButton.setOnClickListener(view1 ->
        {
            WifiPasswordDialogFragment weakFragmentDelegate = weakFragment.get();
            if (weakFragmentDelegate == null) return;
            mHasBeenConsumed = true;
            // Here the dialog is dismissed before the cancel callback runs, the reverse of the
            // connect order.
            weakFragmentDelegate.dismiss();
            if (mOnWifiListener != null)
                mOnWifiListener.onPasswordCancel();
        });

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
        {
            // A transparent window lets only the inflated layout's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mEditTextPassword != null)
        {
            WeakReference<FragmentActivity> weakActivity = new WeakReference<>(getActivity());
            // Posting waits until the field is attached, so focus and the soft keyboard can take
            // effect; the weak reference skips the work if the activity is gone by then.
            mEditTextPassword.post(new Runnable()
            {
                @Override
                public void run() {
                    FragmentActivity weakActivityDelegate = weakActivity.get();
                    if (weakActivityDelegate == null) return;
                    mEditTextPassword.requestFocus();
                    InputMethodManager imm = (InputMethodManager) weakActivityDelegate.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mEditTextPassword, 0);
                    }
                }
            });
        }
    }

    public void setDialogClick(OnWifiListener onWifiListener)
    {
        mOnWifiListener = onWifiListener;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any pause, such as the app going to the background, counts as a cancel when no button
        // has answered, and the dialog is closed either way.
        if (!mHasBeenConsumed)
        {
            if (mOnWifiListener != null)
                mOnWifiListener.onPasswordCancel();
        }
        dismiss();
    }

    public void setMessage(String name) {
        this.name = name;
    }
}
