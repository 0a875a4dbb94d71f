/*
 * Shows a non-cancelable dialog that asks for the PIN of one site and checks it against the PIN
 * held by RGSystem. The X button reports a cancel; the positive button and the keyboard Done
 * action run the same check, which clears or counts failed attempts through DialogSiteLocked and
 * cancels once the limit is reached. After a wrong PIN below the limit, it also resets RGSystem's
 * last PIN entry time and clears mHasBeenConsumed, so the dialog stays open and a later pause
 * still reports a cancel. onResume swaps in DialogSiteLocked when the site is locked, or else arms
 * a 45-second auto-cancel, while onPause reports any unreported close and always dismisses.
 */
package com.fendavel.irisco.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;

/**
 * Dialog used to insert PIN code
 */
public class DialogPinCodeDisable extends DialogFragment {

    /**
     * Codes passed as the second argument of DialogFragmentCallback.onClick: 0 when a PIN is
     * submitted and 1 when the dialog closes as cancelled.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    public static final int INVALID_PIN_CODE = 2;
    /**
     * 1000*45 = 45,000 ms, i.e. 45 seconds; onResume uses it as the delay before the close
     * runnable clicks X.
     */
    public static final int PINCODE_TIMEOUT = (1000*45);

    /**
     * Sole cancel path: the timeout runnable and the attempt-limit branch both close the dialog by
     * calling callOnClick on this button.
     */
    private ImageButton mButtonX;
    private EditText mEditTextPinCode;
    private TextView mTextViewError;
    /**
     * Kept as fields so onResume can replace the pending close runnable and onPause can remove it.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;

    protected String mSiteId;
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;
    protected DialogFragmentCallback mDialogFragmentCallback;
    /**
     * Set by each handler before acting; onPause reads it to decide whether to report a cancel
     * itself, and a wrong PIN below the limit clears it again.
     */
    protected boolean mHasBeenConsumed;
    /**
     * Static and shared by every instance, so the most recent newINSTANCE(Site) call decides its
     * value.
     */
    public static String siteNameTemp;


    /**
     * Records the site name, then delegates to the id-based factory with the numeric id turned
     * into a string.
     */
    public static DialogPinCodeDisable newINSTANCE(Site site) {
        siteNameTemp = site.getName();
        return newINSTANCE(String.valueOf(site.getId()));
    }

    public static DialogPinCodeDisable newINSTANCE(String siteId) {

        return new DialogPinCodeDisable(siteId);
    }

    /**
     * The id keys all DialogSiteLocked attempt counting and lock checks in this dialog.
     */
    public DialogPinCodeDisable(String siteId) {
        mSiteId = siteId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are kept in fields because the handlers, onResume, setError and getPinCode
        // reach them later.
        View view = inflater.inflate(R.layout.dialog_pincode_disable, container, false);
        TextView siteName = (TextView) view.findViewById(R.id.siteName);
        mButtonX = (ImageButton) view.findViewById(R.id.buttonXDialogPinCode);
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessageDialogPinCode);
        mEditTextPinCode = (EditText) view.findViewById(R.id.editTextDialogPinCode);
        mTextViewError = (TextView) view.findViewById(R.id.textViewErrorDialogPinCode);
        Button mButtonPositive = (Button) view.findViewById(R.id.buttonPositiveDialogPinCode);

        final FragmentActivity activity = getActivity();

        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        textViewMessage.setTypeface(typefaceLatoRegular);
        mEditTextPinCode.setTypeface(typefaceLatoRegular);
        mButtonPositive.setTypeface(typefaceLatoRegular);

        // Weak references keep listeners attached to the views from holding the fragment or
        // activity; each handler does nothing once a reference is cleared.
        final WeakReference<DialogPinCodeDisable> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogPinCodeDisable thisRef = weakThis.get();
                if(thisRef == null) return;

                // Set before dismiss so the onPause that follows removal of the fragment sends no
                // second cancel.
                thisRef.mHasBeenConsumed = true;
                thisRef.dismiss();
                if(thisRef.mDialogFragmentCallback != null)
                    thisRef.mDialogFragmentCallback.onClick(thisRef, WHICH_CANCEL);
                if(thisRef.mOnPinCodeEnterListener != null)
                    thisRef.mOnPinCodeEnterListener.onPINCodeCancel();
            }
        });

        mButtonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = weakActivity.get();
                if(activity == null) return;

                DialogPinCodeDisable thisRef = weakThis.get();
                if(thisRef == null) return;

                // WHICH_POSITIVE is reported before the PIN is checked, for right and wrong PINs
                // alike; the check only runs when an OnPINCodeEnterListener is set.
                thisRef.mHasBeenConsumed = true;

                if(thisRef.mDialogFragmentCallback != null)
                    thisRef.mDialogFragmentCallback.onClick(thisRef, WHICH_POSITIVE);
                if(thisRef.mOnPinCodeEnterListener != null) {
                    if(isPinCodeValid(thisRef.mEditTextPinCode.getText().toString())) {
                        // Correct PIN: reset the failed-attempt count, record the entry time in
                        // RGSystem, close, then notify the listener.
                        DialogSiteLocked.clearPinCodeAttempts(activity, thisRef.mSiteId);
                        RGSystem.getInstance().updatePINCodeEnterTime();
                        thisRef.dismiss();
                        thisRef.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    }
                    else {
                        // The count is incremented before it is reread, so the comparison sees
                        // this failure. If the limit were 3 and two failures were stored, this
                        // entry reads 3 and cancels through X.
                        DialogSiteLocked.addPinCodeAttempt(activity, thisRef.mSiteId);
                        long attempts = DialogSiteLocked.getPinCodeAttempts(activity, thisRef.mSiteId);
                        if(attempts >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT)
                            thisRef.mButtonX.callOnClick();
                        else {
                            // Below the limit: the last entry time is reset, the error is shown,
                            // and the flag goes back to false so the dialog stays open and a later
                            // pause still counts as a cancel.
                            RGSystem.getInstance().resetLastPinCodeEnterTime();
                            thisRef.setError(true, thisRef.getString(R.string.wrong_pin));
                            thisRef.mHasBeenConsumed = false;
                        }
                    }
                }
            }
        });

        // Done on the soft keyboard repeats the positive-button logic line for line; changes to
        // the check must be made in both places.
        mEditTextPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FragmentActivity activity = weakActivity.get();
                    if(activity == null) return false;

                    DialogPinCodeDisable thisRef = weakThis.get();
                    if(thisRef == null) return false;

                    thisRef.mHasBeenConsumed = true;

                    if(thisRef.mDialogFragmentCallback != null)
                        thisRef.mDialogFragmentCallback.onClick(thisRef, WHICH_POSITIVE);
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
                            else {
                                RGSystem.getInstance().resetLastPinCodeEnterTime();
                                thisRef.setError(true, thisRef.getString(R.string.wrong_pin));
                                thisRef.mHasBeenConsumed = false;
                            }
                        }
                    }

                }
                // Returning false leaves the action unhandled, so the editor's default Done
                // handling still runs.
                return false;
            }
        });

        // Styling is applied only when a non-default design controller is active; otherwise the
        // layout keeps its own look.
        DesignController designController = DesignController.getInstance(getActivity());
        if(designController != null) {
            if(!(designController instanceof DefaultDesignController)) {
                ViewGroup linearLayout = (ViewGroup) view.findViewById(R.id.linearLayoutBackgroundDialogPinCode);
                ImageView icon = (ImageView) view.findViewById(R.id.imageViewIconDialogPinCode);
                designController.setScreenBackground(linearLayout);
                designController.styleMainButton(mButtonPositive);
                designController.setIconColor(icon.getBackground());
                designController.styleEditText(mEditTextPinCode);
                designController.setGeneralTextColor(textViewMessage);
                
               
                // An iconColor of -1 means no colour is configured, and the site name falls back
                // to the app's green resource.
                int iconFontColor = DesignController.getColor("iconColor", -1);
                if(iconFontColor == -1) {
                    siteName.setTextColor(ContextCompat.getColor(getContext(),R.color.green_70_209_129));
                } else {
                    ComplexColor mainColourAll = RGColorMap.getInstance().getColor("mainButtonColor");
                    int mainColour = DesignController.getColor("mainButtonColor", -1);
                    // When the configured main button colour has this exact hex value, the site
                    // name takes the button's font colour instead of the button colour; a missing
                    // colour entry takes the second branch.
                    siteName.setTextColor(mainColourAll != null && mainColourAll.getHexColor() == -14272954 ? DesignController.getColor("mainButtonFontColor", -1) : mainColour);

                }

            }
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops the title area and makes the window background transparent, so only the layout's
        // own background shows.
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
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if(activity == null) return;

        // Both must hold, attempts at the limit and the site still locked; this dialog then hands
        // over to DialogSiteLocked and arms no timer.
        if(DialogSiteLocked.getPinCodeAttempts(activity, mSiteId) >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
            DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
            dismiss();
            dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
            return;
        }

        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final WeakReference<DialogPinCodeDisable> weakThis = new WeakReference<>(this);

        // Any earlier runnable is removed first, so repeated resumes leave exactly one pending
        // timeout.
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
                DialogPinCodeDisable thisRef = weakThis.get();
                if(thisRef == null) return;
                if(thisRef.mButtonX != null)
                    thisRef.mButtonX.callOnClick();

            }
        };

        // After 45,000 ms the runnable clicks X, ending an idle dialog as a cancel.
        mHandlerClose.postDelayed(mRunnableClose, PINCODE_TIMEOUT);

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

    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    public void setOnPinCodeEnterListener(OnPINCodeEnterListener onPinCodeEnterListener) {
        mOnPinCodeEnterListener = onPinCodeEnterListener;
    }

    /**
     * Returns the raw text as typed, without validation.
     */
    public String getPinCode() {
        return mEditTextPinCode.getText().toString();
    }

    /**
     * show=true makes the error view visible and, when text is given, sets it through
     * TextView.setError; show=false hides it with GONE.
     */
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
     * Exact, case-sensitive match against RGSystem's PIN; null input gives false, as does a null
     * stored PIN.
     */
    public static boolean isPinCodeValid(String pinCode) {
        return (pinCode != null && pinCode.equals(RGSystem.getInstance().getPinCode()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reached when no handler has marked the dialog, for example when the app goes to the
        // background or after a wrong PIN; the close is then reported as a cancel to both
        // listeners.
        if(!mHasBeenConsumed) {
            if(mDialogFragmentCallback != null)
                mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
            if(mOnPinCodeEnterListener != null)
                mOnPinCodeEnterListener.onPINCodeCancel();
        }

        if(mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        // Dismisses on every pause, so the dialog never survives into a later resume.
        dismiss();
    }


    /**
     * Replaces the id used for attempt counting and lock checks.
     */
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }
}
