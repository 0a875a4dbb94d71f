/*
 * Shows a company's name, email and phone in a non-cancelable dialog whose close and positive
 * buttons both dismiss it and notify an optional DialogFragmentCallback. Tapping the phone number
 * checks the CALL_PHONE and READ_PHONE_STATE permissions. If both are granted, it checks for a SIM
 * and opens a call chooser. Otherwise it stores a retry runnable in SharedState under the
 * permission request code and requests the permissions. Tapping the email opens a mailto view
 * intent. The company is held in a static field that newINSTANCE sets, and onPause reports a
 * cancel unless a button already consumed the dialog.
 */
package com.fendavel.irisco.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Company;

import java.lang.ref.WeakReference;

public class DialogCompany extends DialogFragment {

    /**
     * This field is static, so every instance shares it and sees whichever company the last
     * newINSTANCE call stored. onCreateView and the phone and email listeners all read it
     * directly.
     */
    static Company mCompany;
    private TextView tvName, tvEmail, tvPhone, tvHeading;

    /**
     * These values are passed as the which argument of DialogFragmentCallback.onClick.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;
    public static final int PINCODE_TIMEOUT = 45000;
    /**
     * Either button sets this before dismissing, so onPause then skips its own cancel report.
     */
    protected boolean mHasBeenConsumed;
    private Button mButtonSet;
    private ImageButton mButtonX;
    /**
     * The main-looper handler and its runnable are created in onResume and cleared again in
     * onPause.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    protected DialogFragmentCallback mDialogFragmentCallback;
    private RiscoAlertDialog reportToMSDDialog;

    /**
     * Stores the company to show and creates a new instance.
     * @return The new instance.
     */
    public static DialogCompany newINSTANCE(Company company) {
        // The company is written to the static field rather than to fragment arguments, so it must
        // be set before the new instance inflates its view.
        mCompany=company;
        return new DialogCompany();
    }

    /**
     * Find this dialog in the FragmentManager's fragment list and return it.
     * @param fragmentManager FragmentManager to search for this dialog.
     * @return This dialog or null.
     */
    public static DialogCompany findInLayout(FragmentManager fragmentManager) {
        // Returns the first DialogCompany in the manager's list. If several are attached, the rest
        // are ignored.
        for(Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogCompany) {
                return (DialogCompany)fragment;
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_company_details, container, false);

        mButtonX = rootView.findViewById(R.id.buttonXDialogPinCode);
        tvName =rootView.findViewById(R.id.tv_name);
        tvEmail =rootView.findViewById(R.id.tv_email);
        tvPhone =rootView.findViewById(R.id.tv_phone);
        tvHeading =rootView.findViewById(R.id.tv_heading);
        mButtonSet =rootView.findViewById(R.id.buttonPositiveDialogPinCode);

        final FragmentActivity activity = getActivity();
        Typeface faceRegular = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        Typeface faceBold = ConstantsRisco.getTypefaceLatoBold(activity.getAssets());

        mButtonSet = rootView.findViewById(R.id.buttonPositiveDialogPinCode);

        tvEmail.setTypeface(faceRegular);
        tvPhone.setTypeface(faceRegular);
        mButtonSet = rootView.findViewById(R.id.buttonPositiveDialogPinCode);
        tvHeading.setTypeface(faceBold);
        tvName.setTypeface(faceBold);

        tvName.setText(mCompany.getName());
        tvEmail.setText(mCompany.getEmail()  );
        tvPhone.setText(mCompany.getPhone());

        // The listeners hold weak references so they return early, instead of keeping the fragment
        // or activity alive, once either is gone.
        final WeakReference<DialogCompany> weakThis = new WeakReference<>(this);
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCompany copiedThis = weakThis.get();
                if (copiedThis == null) {
                    return;
                }
                // The flag is set before dismissing, so onPause, which runs when the fragment is
                // removed, does not fire a second cancel callback.
                mHasBeenConsumed = true;
                dismiss();
                if (mDialogFragmentCallback != null) {
                    mDialogFragmentCallback.onClick(copiedThis, WHICH_CANCEL);
                }
            }
        });
        mButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCompany copiedThis = weakThis.get();
                if (copiedThis == null) {
                    return;
                }
                mHasBeenConsumed = true;
                dismiss();
                if (mDialogFragmentCallback != null) {
                    mDialogFragmentCallback.onClick(copiedThis,WHICH_CANCEL);
                }
            }
        });

        // Only a non-default design controller restyles the background and the positive button.
        // With the default one, the layout's own styling stays.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController!=null) {
            if (!(designController instanceof DefaultDesignController)) {
                ViewGroup linearLayout = rootView.findViewById(R.id.linearLayoutBackgroundDialogPinCode);
                designController.setScreenBackground(linearLayout);
                designController.styleMainButton(mButtonSet);
            }
        }

        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // For an empty phone number the URI would be just "tel:", but the empty check
                // below stops the call before the URI is used.
                String url = "tel:"+ mCompany.getPhone();

                final String phoneNumber =  mCompany.getPhone();

                final int callPermissionCode = ConstantsRisco.PERMISSION_CALL_PHONE;

                int permissionStatus_1 = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CALL_PHONE);

                int permissionStatus_2 = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_PHONE_STATE);

                // Both permissions are needed. CALL_PHONE allows ACTION_CALL, and isSimAvailable
                // returns false without READ_PHONE_STATE, so one permission alone cannot place a
                // call.
                if ((permissionStatus_1 == PackageManager.PERMISSION_GRANTED &&
                        permissionStatus_2 == PackageManager.PERMISSION_GRANTED))
                {
                    // With no active SIM found, an alert is shown instead of attempting the call.
                    if(!isSimAvailable(activity.getApplicationContext(), activity))
                    {
                        showAlert(activity.getString(R.string.cannot_perform_phone_call),activity);
                    }
                    else
                    {
                        // Only an empty number is rejected here. Any other string is parsed into
                        // the tel URI.
                        if (phoneNumber.equalsIgnoreCase("")) {
                            showAlert(activity.getString(R.string.invalid_phone_no),activity);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            // The chooser uses the phone number as its title.
                            activity.startActivity(Intent.createChooser(callIntent,
                                    mCompany.getPhone()));
                        }
                    }
                } else {
                    // When a permission is missing, the call is deferred into a runnable that
                    // repeats the same SIM and number checks after the request.
                    final WeakReference<FragmentActivity> weakActivity_1 =
                            new WeakReference<>(activity);
                    // Runs once the permission request result arrives
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            FragmentActivity copiedActivity = weakActivity_1.get();
                            if (copiedActivity == null) {
                                return;
                            }
                            DialogCompany copiedThis = weakThis.get();
                            if (copiedThis == null) {
                                return;
                            }
                            // Both permissions are checked again because the user may have denied
                            // either one. If either is still missing, the runnable does nothing.
                            int permissionStatus_1 = ActivityCompat.checkSelfPermission(copiedActivity
                                    , Manifest.permission.CALL_PHONE);
                            int permissionStatus_2 = ActivityCompat.checkSelfPermission(copiedActivity
                                    , Manifest.permission.READ_PHONE_STATE);
                            if ((permissionStatus_1 == PackageManager.PERMISSION_GRANTED &&
                                    permissionStatus_2 == PackageManager.PERMISSION_GRANTED)) {
                                if (!isSimAvailable(activity.getApplicationContext(),activity)) {
                                    showAlert(activity.getString(R.string.cannot_perform_phone_call),activity);
                                }
                                else {
                                    if (phoneNumber.equalsIgnoreCase("")) {
                                        showAlert(activity.getString(R.string.invalid_phone_no),activity);
                                    } else {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                                        copiedActivity.startActivity(Intent.createChooser(callIntent,
                                                phoneNumber));
                                    }
                                }
                            }
                        }
                    };
                    // The runnable is stored under PERMISSION_CALL_PHONE, the same code passed to
                    // requestPermissions, so whatever handles the permission result for that code
                    // can look it up.
                    SharedState sharedState = SharedState.getInstance();
                    sharedState.setMapRunnable(callPermissionCode, runnable);
                    String permissionArray[] = {Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE};
                    ActivityCompat.requestPermissions(activity, permissionArray, callPermissionCode);
                }
            }
        });


        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                FragmentActivity copiedActivity = weakActivity.get();
                if (copiedActivity == null) {
                    return;
                }else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The address goes into a "to" query parameter of a mailto URI whose recipient
                    // part is empty.
                    intent.setData(Uri.parse("mailto:" + "?to=" + mCompany.getEmail()));
                    copiedActivity.startActivity(intent);
                }


            }
        });

        return rootView;
    }
    /**
     * Returns true only when READ_PHONE_STATE is granted and a SIM is detected. On API 22 and
     * later it checks slots 0 and 1 for an active subscription. For example, a SIM only in slot 1
     * gives null for simInfo1 and non-null for simInfo2, so the result is true. Slots beyond index
     * 1 are never examined. Older versions rely on a non-null SIM serial number. The context
     * argument is used only for the subscription service.
     */
    public boolean isSimAvailable(Context context, FragmentActivity activity) {
        try {
            int permissionStatus = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_PHONE_STATE);

            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager localSubscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo simInfo1 = localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo simInfo2 = localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                if(simInfo1 != null || simInfo2 != null)
                {
                    return true;
                }
                else
                {
                    return false;
                }

            } else {
                TelephonyManager tm =
                        (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                String simSerialNumber = tm.getSimSerialNumber();
                if(simSerialNumber != null)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }


        } catch (Exception e) {
            // Any exception thrown during the lookup, including a security failure, is reported as
            // no SIM available.
            return false;
        }
    }
    /**
     * Builds a one-button alert with an empty title and an OK label, and shows it. The positive
     * button dismisses it. The alert is kept in a field so the listener can reach it, and each
     * call replaces the previous reference.
     */
    private void showAlert( String message,FragmentActivity activity) {
        reportToMSDDialog = new RiscoAlertDialog(activity, "",
                message,activity.getString(R.string.ok),false);
        reportToMSDDialog.setButtonListener(new RiscoAlertDialog.OnButtonPressedListener() {
            @Override
            public void onPositiveButtonPressed() {
                reportToMSDDialog.dismiss();
            }

            @Override
            public void onNegativeButtonPressed() {
            }
        });
        reportToMSDDialog.show();
    }
    @Override
    public void onViewCreated(@NonNull  View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removing the title bar and making the window background transparent lets the layout's
        // own background frame the dialog.
        Window window=getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches no longer close the dialog. The buttons and the dismiss
        // in onPause are what end it.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        final WeakReference<DialogCompany> weakThis = new WeakReference<>(this);
        // On a repeat resume, the pending close runnable is removed before being replaced. The
        // handler itself is created once and reused.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }
        // This runnable closes the dialog by clicking the X button, so it follows the same
        // consume, dismiss and cancel-callback path as a user tap.
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                if (weakThis != null) {
                    DialogCompany copiedThis = weakThis.get();
                    if (copiedThis == null) {
                        return;
                    }
                    if (copiedThis.mButtonX != null) {
                        copiedThis.mButtonX.callOnClick();
                    }
                }
            }
        };
    }

    /**
     * Set callback when user cancels or proceeds.
     * @param dialogFragmentCallback Callback for this dialog.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback dialogFragmentCallback) {
        mDialogFragmentCallback = dialogFragmentCallback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen without pressing either button counts as a cancel, and the callback
        // receives WHICH_CANCEL.
        if (!mHasBeenConsumed) {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, WHICH_CANCEL);
            }
        }
        // The close runnable is removed so it cannot fire after the fragment has paused.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }
        // The dialog is dismissed on every pause, so it never survives the activity going to the
        // background.
        dismiss();
    }
}
