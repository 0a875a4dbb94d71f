/*
 * Shows a non-cancelable PIN dialog for one site and checks the typed PIN against the PIN held by
 * RGSystem. onCreateView wires three handlers: the X button reports a cancel, while the positive
 * button and the keyboard Done action run the same check, which clears or counts failed attempts
 * through DialogSiteLocked and cancels once the limit is reached. onResume either replaces this
 * dialog with a DialogSiteLocked when the site is locked, or arms a 45-second auto-cancel and
 * raises the keyboard. onPause reports a cancel unless mHasBeenConsumed is set, stops the timer
 * and always dismisses, so the dialog never outlives a pause.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;

public class DialogPinCodeBiometricsDisable extends DialogPinCode {

    /**
     * Sole cancel path: the timeout runnable and the attempt-limit branch both close the dialog by
     * calling callOnClick on this button, so they report exactly what a user tap reports.
     */
    private ImageButton mButtonX;
    private TextView textViewMessage;
    private EditText mEditTextPinCode;
    private TextView mTextViewError;
    private TextView mSubtext;
    /**
     * Main-looper handler and its pending close runnable, kept as fields so onResume can replace
     * the runnable and onPause can remove it.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    private CancellationSignal mCancellationSignal;
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;
    protected DialogFragmentCallback mDialogFragmentCallback;
    /**
     * Key for DialogSiteLocked attempt counting and lock checks; assigned through setSiteId.
     */
    protected String mSiteId;
    /**
     * Set by the X, positive and Done handlers before any dismiss; onPause reads it to decide
     * whether it must report a cancel itself.
     */
    protected boolean mHasBeenConsumed;



    /**
     * Looks the site up in RGSystem and, when it is found, stores its name in the static
     * siteNameTemp, which is shared by all instances, so the last call wins. For an unknown id
     * siteNameTemp keeps its previous value, and a dialog is still returned for that id.
     */
    public static DialogPinCodeBiometricsDisable newINSTANCE(String siteId) {
        Site site = RGSystem.getInstance().getSite(siteId);
        if(site != null){
            siteNameTemp = site.getName();
            String idac = String.valueOf(site.getId());
            DataStorageManager dataStorageManager = new DataStorageManager( ConstantsRisco.getActivity());
            dataStorageManager.getFoggyData("prefpincode", idac);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                FingerprintManager fingerprintManager = (FingerprintManager) RiscoApplication.getCurrentInstance().getSystemService(Context.FINGERPRINT_SERVICE);
                if(fingerprintManager != null && fingerprintManager.isHardwareDetected()){
                    fingerprintManager.hasEnrolledFingerprints();
                }
            }
        }
        return new DialogPinCodeBiometricsDisable(siteId);
    }


    /**
     * Passes the id to the superclass only.
     */
    public DialogPinCodeBiometricsDisable(String siteId) {
        super(siteId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are kept in fields because the click handlers, onResume, setError and
        // getPinCode reach them after this method returns.
        View view = inflater.inflate(R.layout.dialog_pincode_biometric_disable, container, false);
        mButtonX = (ImageButton) view.findViewById(R.id.buttonXDialogPinCodeBiometricsDisable);
        textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogPinCodeBiometricsDisable);
        mEditTextPinCode = (EditText) view.findViewById(R.id.editTextDialogBiometricsPinCode);
        mTextViewError = (TextView) view.findViewById(R.id.textViewErrorDialogPinCodeBiometricsDisable);
        Button mButtonPositive = (Button) view.findViewById(R.id.buttonPositiveDialogPinCodeBiometricsDisable);

        final FragmentActivity activity = getActivity();

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        textViewMessage.setTypeface(typefaceLatoRegular);
        mEditTextPinCode.setTypeface(typefaceLatoRegular);
        mButtonPositive.setTypeface(typefaceLatoRegular);

        // Weak references keep the listeners, which live as long as the views, from holding the
        // fragment or activity; each handler returns without acting once a reference is cleared.
        final WeakReference<DialogPinCodeBiometricsDisable> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogPinCodeBiometricsDisable thisRef = weakThis.get();
                if(thisRef == null) return;

                // Set before dismiss so that onPause, which runs as the dismissed fragment is
                // removed, sees the flag and does not send a second cancel.
                thisRef.mHasBeenConsumed = true;
                thisRef.dismiss();
                if(thisRef.mDialogFragmentCallback != null)
                    thisRef.mDialogFragmentCallback.onClick(thisRef, DialogPinCodeDisable.WHICH_CANCEL);
                if(thisRef.mOnPinCodeEnterListener != null)
                    thisRef.mOnPinCodeEnterListener.onPINCodeCancel();
            }
        });

        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if(activity == null) return;

                DialogPinCodeBiometricsDisable thisRef = weakThis.get();
                if(thisRef == null) return;

                // WHICH_POSITIVE goes to the callback before the PIN is checked, so it is reported
                // for right and wrong PINs alike; the check itself runs only when an
                // OnPINCodeEnterListener is set.
                thisRef.mHasBeenConsumed = true;

                if(thisRef.mDialogFragmentCallback != null)
                    thisRef.mDialogFragmentCallback.onClick(thisRef, DialogPinCodeDisable.WHICH_POSITIVE);
                if(thisRef.mOnPinCodeEnterListener != null) {
                    if(isPinCodeValid(thisRef.mEditTextPinCode.getText().toString())) {
                        // Correct PIN: reset the site's failed-attempt count, record the entry
                        // time in RGSystem, close, then notify the listener.
                        DialogSiteLocked.clearPinCodeAttempts(activity, thisRef.mSiteId);
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        thisRef.dismiss();
                        thisRef.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    }
                    else {
                        // The counter is incremented before it is reread, so the comparison sees
                        // the new count. If the limit were 3 and two failures were stored, this
                        // entry reads 3 and the dialog cancels through X instead of showing an
                        // error. Below the limit, wrong_pin is shown and mHasBeenConsumed stays
                        // true, so a later pause sends no cancel.
                        DialogSiteLocked.addPinCodeAttempt(activity, thisRef.mSiteId);
                        long attempts = DialogSiteLocked.getPinCodeAttempts(activity, thisRef.mSiteId);
                        if(attempts >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT)
                            thisRef.mButtonX.callOnClick();
                        else
                            thisRef.setError(true, thisRef.getString(R.string.wrong_pin));
                    }
                }
            }
        });

        // Done on the soft keyboard repeats the positive-button logic line for line, so any change
        // to the check must be made in both handlers.
        mEditTextPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FragmentActivity activity = weakActivity.get();
                    if(activity == null) return false;

                    DialogPinCodeBiometricsDisable thisRef = weakThis.get();
                    if(thisRef == null) return false;

                    thisRef.mHasBeenConsumed = true;

                    if(thisRef.mDialogFragmentCallback != null)
                        thisRef.mDialogFragmentCallback.onClick(thisRef, DialogPinCodeDisable.WHICH_POSITIVE);
                    if(thisRef.mOnPinCodeEnterListener != null) {
                        if(isPinCodeValid(thisRef.mEditTextPinCode.getText().toString())) {
                            DialogSiteLocked.clearPinCodeAttempts(activity, thisRef.mSiteId);
                            RGSystem.getInstance().updatePINCodeEnterTime();
                            thisRef.dismiss();
                            thisRef.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                        }
                        else {
                            DialogSiteLocked.addPinCodeAttempt(activity, thisRef.mSiteId);
                            long attempts = DialogSiteLocked.getPinCodeAttempts(activity, thisRef.mSiteId);
                            if(attempts >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT)
                                thisRef.mButtonX.callOnClick();
                            else
                                thisRef.setError(true, thisRef.getString(R.string.wrong_pin));
                        }
                    }

                }
                // Returning false reports the action as not handled, so the editor's default Done
                // handling still runs.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops the title area and makes the window background transparent, so only the inflated
        // layout's own background shows.
        Window window = getDialog().getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside taps do not close the dialog; only X, the timeout, a correct
        // PIN or a pause do.
        setCancelable(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if(activity == null) return;

        // Both conditions must hold, attempts at the limit and the site still locked; then this
        // dialog hands over to DialogSiteLocked and no timer is armed.
        if(DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
            DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
            dismiss();
            dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
            return;
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final WeakReference<DialogPinCodeBiometricsDisable> weakThis = new WeakReference<>(this);

        // Any earlier runnable is removed before a new one is made, so repeated resumes leave
        // exactly one pending timeout.
        if(mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }
        else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }

        // Closes the dialog as cancelled once the timeout elapses
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                if(weakThis == null) return;
                DialogPinCodeBiometricsDisable thisRef = weakThis.get();
                if(thisRef == null) return;
                if(thisRef.mButtonX != null)
                    thisRef.mButtonX.callOnClick();

            }
        };

        // After PINCODE_TIMEOUT, 45,000 ms, the runnable clicks X, so an idle dialog ends as a
        // cancel.
        mHandlerClose.postDelayed(mRunnableClose, DialogPinCodeDisable.PINCODE_TIMEOUT);

        if(mEditTextPinCode != null) {
            // Posted so that focus and the keyboard request run after the view has been attached
            // and laid out.
            mEditTextPinCode.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = weakActivity.get();
                    if(activity == null) return;

                    mEditTextPinCode.requestFocus();

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null) {
                        imm.showSoftInput(mEditTextPinCode, 0);
                    }
                }
            });
        }
    }

    @Override
    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void setOnPinCodeEnterListener(OnPINCodeEnterListener onPinCodeEnterListener) {
        mOnPinCodeEnterListener = onPinCodeEnterListener;
    }

    /**
     * Returns the raw text as typed, without validation.
     */
    @Override
    public String getPinCode() {
        return mEditTextPinCode.getText().toString();
    }

    /**
     * show=true makes the error view visible and, when text is given, sets it through
     * TextView.setError; show=false hides the view with GONE, so it takes no space.
     */
    @Override
    public void setError(boolean show, String error) {
        if(show) {
            mTextViewError.setVisibility(View.VISIBLE);
            if(error != null)
                mTextViewError.setError(error);
        }
        else {
            mTextViewError.setVisibility(View.GONE);
        }
    }

    /**
     * Exact, case-sensitive string match; null input gives false, and so does a null PIN in
     * RGSystem, since equals(null) is false.
     */
    public static boolean isPinCodeValid(String pinCode) {
        return (pinCode != null && pinCode.equals(RGSystem.getInstance().getPinCode()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reached when no handler has run, for example when the app goes to the background; the
        // close is then reported as a cancel to both listeners.
        if(!mHasBeenConsumed) {
            if(mDialogFragmentCallback != null)
                mDialogFragmentCallback.onClick(this, DialogPinCodeDisable.WHICH_CANCEL);
            if(mOnPinCodeEnterListener != null)
                mOnPinCodeEnterListener.onPINCodeCancel();
        }

        if(mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        // Dismisses on every pause, so a resumed activity never shows a stale PIN dialog.
        dismiss();
    }


    @Override
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }
}
