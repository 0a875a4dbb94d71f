/*
 * Lets the user unlock a site with a fingerprint instead of typing a PIN, and offers the plain PIN
 * dialog as a fallback. onCreateView inflates and styles the layout and wires the close and
 * positive buttons. onViewCreated then calls setup, which checks permissions, a secure keyguard
 * and enrolled fingerprints before starting a scan controlled by mCancellationSignal. On success
 * the site's stored PIN goes to RGSystem, and the inherited callback and listener are notified.
 * onResume either swaps to the locked-site dialog or arms an auto-close timer; mHasBeenConsumed
 * keeps that timer from acting once the dialog has finished.
 */
package com.fendavel.irisco.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.Biometrics;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.DataStorageManager;

import java.lang.ref.WeakReference;

public class DialogPinCodeBiometrics extends DialogPinCode {

    private ImageButton mButtonClose;
    private ImageView mImageViewIcon;
    private TextView mTextViewMessage;
    private TextView mTextViewDescription;

    /**
     * Main-thread handler and the pending auto-close task. onResume creates the handler once and
     * reuses it, removing the old task before posting a new one so at most one timer is pending.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;

    private Biometrics mBiometrics;
    /**
     * Replaced each time setup reaches authenticate. It is cancelled by the close button, by
     * onStop and by the error callback, and its cancel listener dismisses this dialog.
     */
    private CancellationSignal mCancellationSignal;
    /**
     * Optional overrides from the four-argument constructor; a null value keeps the layout's own
     * text or icon.
     */
    private String mLabel;
    private String mLabelDescription;
    private Drawable mDrawableIcon;

    public DialogPinCodeBiometrics(String siteId) {
        super(siteId);
    }

    /**
     * Chains to the one-argument constructor so the site id is stored before the overrides are
     * set.
     */
    public DialogPinCodeBiometrics(String siteId, String label, String labelDescription, Drawable drawableIcon) {
        this(siteId);
        mLabel = label;
        mLabelDescription = labelDescription;
        mDrawableIcon = drawableIcon;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views found here are used later by setError and the auto-close timer, so those paths
        // depend on this method having run.
        View rootView = inflater.inflate(R.layout.dialog_pincode_biometrics, container, false);

        mButtonClose = (ImageButton) rootView.findViewById(R.id.buttonXDialogPinCodeBiometrics);
        mImageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIconDialogPinCodeBiometrics);
        mTextViewMessage = (TextView) rootView.findViewById(R.id.textViewMessageDialogPinCodeBiometrics);
        mTextViewDescription = (TextView) rootView.findViewById(R.id.textViewDescriptionDialogPinCodeBiometrics);
        Button buttonPositive = (Button) rootView.findViewById(R.id.buttonPositiveDialogPinCodeBiometrics);
        ImageView imageViewLineLeft = (ImageView) rootView.findViewById(R.id.imageViewLineDialogPinCodeBiometricsLeft);
        ImageView imageViewLineRight = (ImageView) rootView.findViewById(R.id.imageViewLineDialogPinCodeBiometricsRight);

        final FragmentActivity activity = getActivity();
        // Listeners hold only weak references and return early if the activity or fragment is
        // gone, so a late click does not keep either one alive.
        final WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(activity);
        final WeakReference<DialogPinCodeBiometrics> weakReferenceDialogFragment = new WeakReference<>(this);

        // setup runs from onViewCreated, after this line, and needs mBiometrics to be non-null.
        mBiometrics = new Biometrics(activity);

        if (mLabel != null) {
            mTextViewMessage.setText(mLabel);
        }

        if (mLabelDescription != null) {
            mTextViewDescription.setText(mLabelDescription);
        }

        // A custom drawable is shown untinted. Without one, the layout's default icon is tinted
        // green with SRC_IN.
        mImageViewIcon.clearColorFilter();
        if (mDrawableIcon != null) {
            mImageViewIcon.setImageDrawable(mDrawableIcon);
        } else {
            Resources resources = getResources();
            int color = ResourcesCompat.getColor(resources, R.color.green_48_d7_85, activity.getTheme());
            mImageViewIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogPinCodeBiometrics dialogFragment = weakReferenceDialogFragment.get();
                if (dialogFragment == null) {
                    return;
                }
                // Cancelling fires the cancel listener from setup, which also dismisses the
                // dialog.
                if (dialogFragment.mCancellationSignal != null) {
                    dialogFragment.mCancellationSignal.cancel();
                }
                // Set before dismissing so the pending auto-close task returns early instead of
                // clicking close again.
                dialogFragment.mHasBeenConsumed = true;
                dialogFragment.dismiss();
                if (dialogFragment.mDialogFragmentCallback != null) {
                    // Reports 1 for a close or timeout; both success paths report 0.
                    dialogFragment.mDialogFragmentCallback.onClick(dialogFragment, 1);
                }
                if (dialogFragment.mOnPinCodeEnterListener != null) {
                    dialogFragment.mOnPinCodeEnterListener.onPINCodeCancel();
                }
            }
        });
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activityOnClick = weakReferenceActivity.get();
                if (activityOnClick == null) {
                    return;
                }
                DialogPinCodeBiometrics dialogFragment = weakReferenceDialogFragment.get();
                if (dialogFragment == null) {
                    return;
                }

                // Falls back to a plain PIN dialog for the same site and hands it this dialog's
                // callback and listener, so the caller gets the result from the new dialog.
                dialogFragment.mHasBeenConsumed = true;
                dialogFragment.dismiss();
                DialogPinCode dialogPinCode = new DialogPinCode(mSiteId);
                dialogPinCode.setDialogFragmentCallback(dialogFragment.mDialogFragmentCallback);
                dialogPinCode.setOnPinCodeEnterListener(dialogFragment.mOnPinCodeEnterListener);
                dialogPinCode.show(activityOnClick.getSupportFragmentManager(), null);
            }
        });

        Typeface typefaceLatoBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());
        Typeface typefaceLatoRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());

        mTextViewMessage.setTypeface(typefaceLatoBold);
        mTextViewDescription.setTypeface(typefaceLatoRegular);

        buttonPositive.setTypeface(typefaceLatoRegular);

        DesignController designController = DesignController.getInstance(activity);

        // Custom colours apply only with a non-default design controller; otherwise the layout's
        // colours and the green tint from above stay.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground((ViewGroup) rootView.findViewById(R.id.linearLayoutBackgroundDialogPinCodeBiometrics));
            designController.setIconColor(mButtonClose.getDrawable());
            designController.setGeneralTextColor(mTextViewMessage);
            designController.setGeneralTextColor(mTextViewDescription);
            designController.styleMainButton(buttonPositive);
            designController.setIconColor(buttonPositive.getBackground());
            designController.setImageColor(imageViewLineLeft);
            designController.setImageColor(imageViewLineRight);
            // If the configured iconColor differs from white, the icon uses the design colour and
            // the positive button takes mainButtonColor. Otherwise the icon drawable itself is
            // tinted a fixed green.
            if (DesignController.getColor("iconColor", Color.WHITE) != Color.WHITE) {
                designController.setImageColor(mImageViewIcon);
                int mainButtonColor = RGColorMap.getInstance().getColor("mainButtonColor").getHexColor();
                buttonPositive.setBackgroundColor(mainButtonColor);
            }else{
                Drawable icon = mImageViewIcon.getDrawable();
                icon.setColorFilter(activity.getResources().getColor(R.color.green_70_209_129), PorterDuff.Mode.SRC_IN);

            }

        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops the title bar and clears the window background so only the layout's own background
        // is drawn.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Back presses and outside touches cannot close the dialog. Only the buttons, the timer or
        // the authentication callbacks end it.
        setCancelable(false);

        // Starts the fingerprint flow only once the views from onCreateView exist.
        setup(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // When the attempt count has reached the limit and the site is locked, this dialog is
        // replaced by DialogSiteLocked and no timer is armed.
        long pinCodeAttempts = DialogSiteLocked.getPinCodeAttempts(activity, mSiteId);
        if (pinCodeAttempts >= DialogSiteLocked.PINCODE_ATTEMPTS_LIMIT && DialogSiteLocked.isSiteLocked(activity, mSiteId)) {
            DialogSiteLocked dialogSiteLocked = new DialogSiteLocked(mSiteId);
            dismiss();
            dialogSiteLocked.show(activity.getSupportFragmentManager(), null);
            return;
        }

        final WeakReference<DialogPinCodeBiometrics> weakReferenceDialogFragment = new WeakReference<>(this);
        // onResume can run many times. Removing the earlier task stops timers from stacking.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }

        // Closes the dialog automatically after 45 seconds
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                DialogPinCodeBiometrics dialogFragment = weakReferenceDialogFragment.get();
                if (dialogFragment == null || dialogFragment.mHasBeenConsumed) {
                    return;
                }
                // The timeout goes through the close button's handler, so it cancels the scan,
                // sets the consumed flag, reports 1 and calls onPINCodeCancel, just like a manual
                // close.
                dialogFragment.mButtonClose.callOnClick();
            }
        };
        mHandlerClose.postDelayed(mRunnableClose, DialogPinCode.PINCODE_TIMEOUT);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the scan, and the cancel listener then dismisses the dialog.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Checks in order: permissions, secure keyguard, enrolled fingerprints. Only when all pass
     * does it start authentication. It can run again through retryAction.
     */
    private void setup(FragmentActivity activity) {
        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(activity);
        final WeakReference<DialogPinCodeBiometrics> dialogFragmentWeakReference = new WeakReference<>(this);

        Runnable retryAction = new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = activityWeakReference.get();
                if (activity == null) {
                    return;
                }
                DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                if (dialogFragment == null) {
                    return;
                }

                dialogFragment.setup(activity);
            }
        };

        // hasPermissions receives retryAction. On false, setup stops here and retryAction later
        // re-enters setup through the weak references.
        if (!mBiometrics.hasPermissions(activity, retryAction)) {
            return;
        }

        // With no secure lock screen or no enrolled fingerprint, the dialog is dismissed without
        // notifying the callback or the listener.
        if (!mBiometrics.isKeyguardSecure(activity)) {
            dismiss();

        } else if (!mBiometrics.hasEnrolledFingerprints(activity)) {
            dismiss();

        } else {
            FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                    if (dialogFragment == null) {
                        return;
                    }

                    // An error that arrives after the signal was already cancelled, for example by
                    // close or onStop, is ignored, so no error dialog appears after the user has
                    // left.
                    if (dialogFragment.mCancellationSignal == null || dialogFragment.mCancellationSignal.isCanceled()) {
                        return;
                    }

                    // Cancelling first makes the guard above drop any later errors, and the cancel
                    // listener dismisses this dialog. The error dialog's button then opens the
                    // plain PIN dialog.
                    dialogFragment.mCancellationSignal.cancel();

                    DialogManager dialogManager = DialogManager.getInstance();
                    String message = errString.toString();
                    String title = activity.getString(R.string.biometrics_error);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentActivity activity = activityWeakReference.get();
                            if (activity == null) {
                                return;
                            }
                            DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                            if (dialogFragment == null) {
                                return;
                            }
                            dialogFragment.showDialogPinCode(activity, dialogFragment);
                        }
                    };
                    dialogManager.showErrorDialog(activity, message, title, onClickListener);
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }

                    DialogManager dialogManager = DialogManager.getInstance();
                    String message = helpString.toString();
                    String title = activity.getString(R.string.name_of_app);
                    dialogManager.showErrorDialog(message, title);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                    if (dialogFragment == null) {
                        return;
                    }

                    // Reads this site's stored PIN under the key "prefpincode" and stores it in
                    // RGSystem, where getPinCode reads it back.
                    DataStorageManager dataStorageManager = new DataStorageManager(activity);
                    String pinCodeValue = dataStorageManager.getFoggyData("prefpincode", mSiteId);
                    RGSystem.getInstance().setPinCode(pinCodeValue);

                    // The callback gets 0. The dialog is dismissed and the enter time updated only
                    // when a listener is set; with no listener the dialog stays open.
                    dialogFragment.mHasBeenConsumed = true;
                    if (dialogFragment.mDialogFragmentCallback != null) {
                        dialogFragment.mDialogFragmentCallback.onClick(dialogFragment, 0);
                    }

                    if (dialogFragment.mOnPinCodeEnterListener != null) {
                        RGSystem rgSystem = RGSystem.getInstance();
                        rgSystem.updatePINCodeEnterTime();
                        dialogFragment.dismiss();
                        dialogFragment.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                    if (dialogFragment == null) {
                        return;
                    }

                    // A rejected finger only turns the UI red. The scan keeps running, so the user
                    // can try again.
                    dialogFragment.setError(dialogFragment, activity);
                }
            };
            // A new signal is made on each setup call, replacing the field's earlier value.
            mCancellationSignal = new CancellationSignal();
            mCancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                @Override
                public void onCancel() {
                    FragmentActivity activity = activityWeakReference.get();
                    if (activity == null) {
                        return;
                    }
                    DialogPinCodeBiometrics dialogFragment = dialogFragmentWeakReference.get();
                    if (dialogFragment == null) {
                        return;
                    }

                    dialogFragment.dismiss();
                }
            });
            mBiometrics.authenticate(authenticationCallback, mCancellationSignal);
        }
    }

    @Override
    public String getPinCode() {
        RGSystem rgSystem = RGSystem.getInstance();
        return rgSystem.getPinCode();
    }

    /**
     * Updates the icon tint and texts only while this fragment is attached. Any exception is
     * printed and swallowed so a failed UI update does not break the authentication callback.
     */
    private void setError(DialogPinCodeBiometrics dialogFragment, FragmentActivity activity) {
        try {
            if (!isDetached()) {
                Resources resources = dialogFragment.getResources();
                int color = ResourcesCompat.getColor(resources, R.color.red_249_73_102, activity.getTheme());
                dialogFragment.mImageViewIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                dialogFragment.mTextViewMessage.setText(dialogFragment.getString(R.string.wrong_touchid).toUpperCase());
                dialogFragment.mTextViewDescription.setText(dialogFragment.getString(R.string.please_try_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a plain PIN dialog with its biometrics option hidden, so it cannot lead back to the
     * fingerprint screen. A correct PIN repeats the same steps as a fingerprint success.
     */
    private void showDialogPinCode(FragmentActivity activity, DialogPinCodeBiometrics dialogFragment) {
        final WeakReference<FragmentActivity> weakReferenceActivity = new WeakReference<>(activity);
        final WeakReference<DialogPinCodeBiometrics> weakReferenceDialogFragment = new WeakReference<>(dialogFragment);

        // No callback is set on this dialog. The result reaches the caller only through this
        // dialog's callback and listener in the handler below.
        DialogPinCode dialogPinCode = new DialogPinCode(mSiteId);
        dialogPinCode.setShouldHideBiometrics(true);
        dialogPinCode.setOnPinCodeEnterListener(new OnPINCodeEnterListener() {
            @Override
            public void onCorrectPINCodeEntered() {

                FragmentActivity activity = weakReferenceActivity.get();
                if (activity == null) {
                    return;
                }
                DialogPinCodeBiometrics dialogFragment = weakReferenceDialogFragment.get();
                if (dialogFragment == null) {
                    return;
                }

                DataStorageManager dataStorageManager = new DataStorageManager(activity);
                String pinCodeValue = dataStorageManager.getFoggyData("prefpincode", mSiteId);
                RGSystem.getInstance().setPinCode(pinCodeValue);

                dialogFragment.mHasBeenConsumed = true;
                if (dialogFragment.mDialogFragmentCallback != null) {
                    dialogFragment.mDialogFragmentCallback.onClick(dialogFragment, 0);
                }

                if (dialogFragment.mOnPinCodeEnterListener != null) {
                    RGSystem rgSystem = RGSystem.getInstance();
                    rgSystem.updatePINCodeEnterTime();
                    dialogFragment.dismiss();
                    dialogFragment.mOnPinCodeEnterListener.onCorrectPINCodeEntered();
                }
            }

            @Override
            public void onPINCodeCancel() {
            }
        });
        dialogPinCode.show(activity.getSupportFragmentManager(), null);
    }
}
