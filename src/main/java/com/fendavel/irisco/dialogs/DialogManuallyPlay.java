/*
 * Shows a dialog with six one-digit fields for a time as HH:MM:SS, plus a set button and a close
 * button, and reports the entered time or a cancel to callbacks. Text watchers on the fields keep
 * one flag per field. They enable or disable the set button, move focus to the next field, and
 * swap in key listeners that limit which digits each field takes. The set button joins each pair
 * of digits into hour, minute and second strings for the time listener. The close button, a pause
 * of the fragment and the close runnable all end in a cancel report. The mHasBeenConsumed flag
 * keeps a cancel from being reported a second time after a button has already been handled.
 */
package com.fendavel.irisco.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Not cancelable, with no title and a transparent window. Callers attach listeners through the two
 * setters before the user acts, because the buttons and onPause read the listener fields at the
 * moment they fire.
 */
public class DialogManuallyPlay extends DialogFragment {

    public static final int PINCODE_TIMEOUT = 45000;

    /**
     * Values passed as the which argument of DialogFragmentCallback.onClick: WHICH_POSITIVE from
     * the set button, WHICH_CANCEL from the close button or an unconsumed pause.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;

    protected DialogFragmentCallback mDialogFragmentCallback;
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    /**
     * Set to true before either button dismisses the dialog, so that the later onPause does not
     * send a second cancel for a dialog the user already closed.
     */
    protected boolean mHasBeenConsumed;
    private EditText mEditTextHour1;
    private EditText mEditTextHour2;
    private EditText mEditTextMin1;
    private EditText mEditTextMin2;
    private EditText mEditTextSec1;
    private EditText mEditTextSec2;
    private Button mButtonSet;
    /**
     * Gate for the set button: true once any field gets text, false again only when resetButton
     * finds all six fields empty.
     */
    boolean btnClick;

    private ImageButton mButtonX;
    private TextView mTextViewDialogInvalidEntry;

    protected OnManualTimeListener mOnManualTimeListener;
    /**
     * One flag per digit field, true while that field has text. resetButton reads all six to
     * decide whether the set button goes back to its disabled look.
     */
    boolean etHour1;
    boolean etHour2;
    boolean etMin1;
    boolean etMin2;
    boolean etSec1;
    boolean etSec2;
    /**
     * Theming source from DesignController.getInstance. A null value or a DefaultDesignController
     * means the plain green/gray button colors are used without extra styling.
     */
    DesignController designController;
    private int sdk;

    public static DialogManuallyPlay newINSTANCE() {
        return new DialogManuallyPlay();
    }

    /**
     * Returns the first DialogManuallyPlay among the manager's current fragments, or null if none
     * is attached. This lets a caller reach an existing dialog instead of showing another one.
     */
    public static DialogManuallyPlay findInLayout(FragmentManager fragmentMgr) {
        List<Fragment> fragments = fragmentMgr.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogManuallyPlay) {
                return (DialogManuallyPlay)fragment;
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, since the dialog window hosts the view.
        View view = inflater.inflate(R.layout.dialog_manually_play, container, false);

        designController = DesignController.getInstance(getActivity());

        mButtonX = (ImageButton) view.findViewById(R.id.buttonXDialog);
        mEditTextHour1 = (EditText) view.findViewById(R.id.et_hour_1);
        mEditTextHour2 = (EditText) view.findViewById(R.id.et_hour_2);
        mEditTextMin1 = (EditText) view.findViewById(R.id.et_min_1);
        mEditTextMin2 = (EditText) view.findViewById(R.id.et_min_2);
        mEditTextSec1 = (EditText) view.findViewById(R.id.et_sec_1);
        mEditTextSec2 = (EditText) view.findViewById(R.id.et_sec_2);
        mButtonSet = (Button) view.findViewById(R.id.buttonSet);
        mTextViewDialogInvalidEntry = (TextView) view.findViewById(R.id.textViewDialogInvalid);

        FragmentActivity activity = getActivity();

        Typeface typef = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        mEditTextHour1.setTypeface(typef);
        mEditTextHour2.setTypeface(typef);
        mEditTextMin2.setTypeface(typef);
        mEditTextMin1.setTypeface(typef);
        mEditTextSec2.setTypeface(typef);
        mEditTextSec1.setTypeface(typef);
        mButtonSet.setTypeface(typef);
        mEditTextHour1.setFocusable(true);
        // Every field starts empty, so all flags start false and the set button starts gated off.
        btnClick=false;
        etHour1=false;
        etHour2=false;
        etMin1=false;
        etMin2=false;
        etSec1=false;
        etSec2=false;
        // From API level M onward, the colours come from resources. Below M, the Color constants
        // are used.
        sdk=android.os.Build.VERSION.SDK_INT;
        if(this.sdk >= android.os.Build.VERSION_CODES.M){
            mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
        }else{
            mButtonSet.setTextColor(Color.LTGRAY);
        }

        // The click handlers reach the dialog and activity through weak references; if either has
        // been collected, the handler returns without doing anything.
        WeakReference<DialogManuallyPlay> weakThis = new WeakReference<DialogManuallyPlay>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);

        // Close button: marks the dialog consumed, dismisses it, then reports WHICH_CANCEL and
        // onTimeCancel to whichever listeners are set.
        mButtonX.setOnClickListener((View clickedView) -> {

            DialogManuallyPlay dmp = weakThis.get();
            if (dmp == null) {
                return;
            }
            dmp.mHasBeenConsumed = true;
            dmp.dismiss();

            if (dmp.mDialogFragmentCallback != null) {
                dmp.mDialogFragmentCallback.onClick(dmp, DialogManuallyPlay.WHICH_CANCEL);
            }
            if (dmp.mOnManualTimeListener != null) {
                dmp.mOnManualTimeListener.onTimeCancel();
            }
        });

        // Set button: does nothing until at least one field has been filled. Otherwise it marks
        // the dialog consumed, dismisses it, reports WHICH_POSITIVE and passes the time strings to
        // the time listener.
        mButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (btnClick== false){
                    return;
                }

                FragmentActivity activity = weakActivity.get();
                if (activity == null) {
                    return;
                }

                DialogManuallyPlay dmp = weakThis.get();
                if (dmp == null) {
                    return;
                }

                // Set before dismiss so that onPause sees the dialog as handled and skips its
                // cancel report.
                dmp.mHasBeenConsumed = true;
                dmp.dismiss();

                if (dmp.mDialogFragmentCallback != null) {
                    dmp.mDialogFragmentCallback.onClick(dmp, DialogManuallyPlay.WHICH_POSITIVE);
                }
                if (dmp.mOnManualTimeListener != null) {

                    String hour;
                    String minute;
                    String second;
                    String hourh1;
                    String hourh2;
                    String minm1;
                    String minm2;
                    String sech1;
                    String sech2;

                    // An empty first digit becomes "0" and an empty second digit is filled with
                    // "0" after the first. Example: hour fields "1" and empty give "10"; empty and
                    // "5" give "05"; both empty give "00". Each result is always two characters
                    // long.
                    if(mEditTextHour1.getText().toString().equalsIgnoreCase("")){
                        hourh1 ="0";
                    } else {
                        hourh1=mEditTextHour1.getText().toString();
                    }

                    if(mEditTextHour2.getText().toString().equalsIgnoreCase("")){
                        hourh2=hourh1+"0";
                    } else {
                        hourh2=hourh1+mEditTextHour2.getText().toString();
                    }

                    if(mEditTextMin1.getText().toString().equalsIgnoreCase("")){
                        minm1 ="0";
                    } else {
                        minm1=mEditTextMin1.getText().toString();
                    }

                    if(mEditTextMin2.getText().toString().equalsIgnoreCase("")){
                        minm2=minm1+"0";
                    } else {
                        minm2=minm1+mEditTextMin2.getText().toString();
                    }

                    if(mEditTextSec1.getText().toString().equalsIgnoreCase("")){
                        sech1 ="0";
                    } else {
                        sech1=mEditTextSec1.getText().toString();
                    }

                    if(mEditTextSec2.getText().toString().equalsIgnoreCase("")){
                        sech2=sech1+"0";
                    } else {
                        sech2=sech1+mEditTextSec2.getText().toString();
                    }
                hour=hourh2;
                minute=minm2;
                second=sech2;
                // The strings are passed as typed, not parsed, so the listener receives text such
                // as "07", "30", "00".
                dmp.mOnManualTimeListener.onTimeEntered(hour, minute, second);
            }
        }
        });

        // The first hour digit accepts only 0 to 2, so the hour can start at most at 20.
        mEditTextHour1.setKeyListener(new NumberKeyListenerImpl(("012")));

        mEditTextHour1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field drops its flag; resetButton disables the set button only
                    // if every other field is empty too.
                    if (s.length()== 0){
                        etHour1=false;
                        resetButton();
                    }else{
                        etHour1=true;
                        if(sdk >= android.os.Build.VERSION_CODES.M){
                            mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                        }else{
                            mButtonSet.setTextColor(Color.GREEN);
                        }
                        // Applies the themed enabled style over the green text set just above when
                        // a non-default design is active.
                        setButtonColor();
                        btnClick=true;

                        // Typing a digit moves focus to the next field, so the six fields fill in
                        // order.
                        mEditTextHour2.setFocusable(true);
                        mEditTextHour2.requestFocus();

                        // With a leading "2" the second hour digit is limited to 0 to 3, giving 20
                        // to 23, or 24 through the Hour2 watcher. If the second digit already
                        // holds text, it is replaced with "0": "2" over an old "5" gives "20", not
                        // "25". That setText also fires the Hour2 watcher, which moves focus on to
                        // the first minute field.
                        if (s.toString().equalsIgnoreCase("2")){
                            if(mEditTextHour2.getText().toString().equalsIgnoreCase("")){
                            }else{
                                mEditTextHour2.setText("0");
                            }
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123")));
                        }else{
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        }
                        // Restores the normal minute and second ranges (tens digit 0 to 5, units 0
                        // to 9). This undoes the all-zero lock that an hour of 24 puts on those
                        // fields.
                        mEditTextMin1.setKeyListener(new NumberKeyListenerImpl(("012345")));
                        mEditTextMin2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        mEditTextSec1.setKeyListener(new NumberKeyListenerImpl(("012345")));
                        mEditTextSec2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                    }

                }
            });

        mEditTextHour2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before each change, picks the second hour digit's allowed set again from the
                // current first digit: 0 to 3 after a "2", otherwise 0 to 9. All the nested
                // branches below give one of those two results, based only on whether the first
                // digit is "2".
                if (mEditTextHour1.getText().toString().equalsIgnoreCase("2")){
                    mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123")));
                }else{
                    if (!mEditTextSec2.getText().toString().equalsIgnoreCase("") ||  !mEditTextSec1.getText().toString().equalsIgnoreCase("") || !mEditTextMin1.getText().toString().equalsIgnoreCase("") || !mEditTextMin2.getText().toString().equalsIgnoreCase("")){
                        if(mEditTextHour1.getText().toString().equalsIgnoreCase("") || mEditTextHour1.getText().toString().equalsIgnoreCase("1") ){
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        }else {
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        }

                    }else{
                        if (mEditTextHour1.getText().toString().equalsIgnoreCase("2")){
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123")));
                        }else {
                            mEditTextHour2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same flag, color and focus handling as the first hour field, but focus moves on
                // to the first minute field.
                if (s.length()== 0){
                    etHour2=false;
                    resetButton();
                }else{
                    etHour2=true;
                    if(sdk >= android.os.Build.VERSION_CODES.M){
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    }else{
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick=true;

                    mEditTextMin1.setFocusable(true);
                    mEditTextMin1.requestFocus();


                    // An hour of exactly 24 locks the minutes and seconds to zero. Each field
                    // accepts only "0" and is filled with "0". Each setText fires that field's own
                    // watcher, so its flag turns true and focus steps forward until it stops on
                    // the last seconds field, for a result of 24:00:00.
                    if (mEditTextHour1.getText().toString().equalsIgnoreCase("2") && s.toString().equalsIgnoreCase("4")){
                        mEditTextMin1.setKeyListener(new NumberKeyListenerImpl(("0")));
                        mEditTextMin2.setKeyListener(new NumberKeyListenerImpl(("0")));
                        mEditTextSec1.setKeyListener(new NumberKeyListenerImpl(("0")));
                        mEditTextSec2.setKeyListener(new NumberKeyListenerImpl(("0")));
                        mEditTextMin1.setText(String.valueOf(0));
                        mEditTextMin2.setText(String.valueOf(0));
                        mEditTextSec1.setText(String.valueOf(0));
                        mEditTextSec2.setText(String.valueOf(0));
                    }else{
                        // Any other hour leaves the normal ranges: tens digits 0 to 5 and units
                        // digits 0 to 9, so minutes and seconds stay within 00 to 59.
                        mEditTextMin1.setKeyListener(new NumberKeyListenerImpl(("012345")));
                        mEditTextMin2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                        mEditTextSec1.setKeyListener(new NumberKeyListenerImpl(("012345")));
                        mEditTextSec2.setKeyListener(new NumberKeyListenerImpl(("0123456789")));
                    }
                }
                }
        });

        // The minute and second watchers follow the same pattern: a flag per field, the button's
        // enabled style, and a focus step to the next field. The last seconds field has nowhere to
        // move focus.
        mEditTextMin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()== 0){
                    etMin1=false;
                    resetButton();
                }else{
                    etMin1=true;
                    if(sdk >= android.os.Build.VERSION_CODES.M){
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    }else{
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick=true;

                    mEditTextMin2.setFocusable(true);
                    mEditTextMin2.requestFocus();
                }

            }
        });

        mEditTextMin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()== 0){
                    etMin2=false;
                    resetButton();
                }else{
                    etMin2=true;
                    if(sdk >= android.os.Build.VERSION_CODES.M){
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    }else{
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick=true;

                    mEditTextSec1.setFocusable(true);
                    mEditTextSec1.requestFocus();
                }

            }
        });

        mEditTextSec1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()== 0){
                    etSec1=false;
                    resetButton();
                }else{
                    etSec1=true;
                    if(sdk >= android.os.Build.VERSION_CODES.M){
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    }else{
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick=true;

                    mEditTextSec2.setFocusable(true);
                    mEditTextSec2.requestFocus();
                }
            }
        });

        // The last field, so it only updates its flag and the button state and leaves focus in
        // place.
        mEditTextSec2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()== 0){
                    etSec2=false;
                    resetButton();
                }else{
                    etSec2=true;
                    if(sdk >= android.os.Build.VERSION_CODES.M){
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    }else{
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                }
            }
        });

        // With a non-default design, the dialog background comes from the design. The set button
        // starts in its disabled look: gray text only when no icon color is configured; otherwise
        // the design's disabled background, gray text and half opacity.
        if (designController != null && !(designController instanceof DefaultDesignController)) {

            ViewGroup background = view.findViewById(R.id.linearLayoutBackgroundDialog);
            designController.setScreenBackground(background);
            // Here -1 is the fallback value passed to getColor and is treated as "no icon color
            // configured".
            int iconColor =  DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                if(sdk >= android.os.Build.VERSION_CODES.M){
                    mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                }else{
                    mButtonSet.setTextColor(Color.LTGRAY);
                }
            }else{
                int backgroundColor = DesignController.getColor("mainButtonDisabledColor", -1);
                mButtonSet.setBackgroundColor(backgroundColor);
                if(sdk >= android.os.Build.VERSION_CODES.M){
                    mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                }else{
                    mButtonSet.setTextColor(Color.LTGRAY);
                }
                mButtonSet.setAlpha(0.5f);
            }
        }
        return view;
    }

    /**
     * Enabled look under a non-default design: green text when no icon color is configured,
     * otherwise the design's main-button style. Both cases restore full opacity, undoing the 0.5
     * alpha of the disabled look. With the default design, the green text set by the caller stays
     * in place.
     */
    private void setButtonColor() {
        if (designController != null && !(designController instanceof DefaultDesignController)) {
        int iconColor =  DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                if(sdk >= android.os.Build.VERSION_CODES.M){
                    mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                }else{
                    mButtonSet.setTextColor(Color.GREEN);
                }
                mButtonSet.setAlpha(1.0f);
            }else{
                designController.styleMainButton(mButtonSet);
                mButtonSet.setAlpha(1.0f);
            }
        }
    }



    // Disables the set button once every digit field is empty.
    private void resetButton() {
        // The set button stays enabled while any one field has text, so clearing a single field
        // out of several leaves it usable.
        if (!etHour1 && !etHour2 && !etMin1 && !etMin2 && !etSec1 && !etSec2) {
            mButtonSet.setTextColor(sdk >= android.os.Build.VERSION_CODES.M ? getContext().getColor(R.color.light_gray) : Color.LTGRAY);
            btnClick=false;
            // Brings back the same disabled look that onCreateView applies for a non-default
            // design.
            if (designController != null && !(designController instanceof DefaultDesignController)) {

                int iconColor = DesignController.getColor("iconColor", -1);
                if (iconColor == -1) {
                    if (sdk >= android.os.Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                } else {
                    int backgroundColor = DesignController.getColor("mainButtonDisabledColor", -1);
                    mButtonSet.setBackgroundColor(backgroundColor);
                    if (sdk >= android.os.Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                    mButtonSet.setAlpha(0.5f);
                }
            }
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the title area and makes the window background transparent, so only the inflated
        // layout shows.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside touches do not close the dialog, so only the two buttons, a
        // pause or the close runnable end it.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Creates the handler on the main looper the first time. On later resumes it removes any
     * pending close runnable first. It then builds a new runnable that, if the dialog is still
     * reachable, clicks the close button, so a close from the runnable takes the same cancel path
     * as a user tap.
     */
    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);
        WeakReference<DialogManuallyPlay> weakThis = new WeakReference<DialogManuallyPlay>(this);

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                if (weakThis != null) {
                    DialogManuallyPlay dmp = weakThis.get();
                    if (dmp == null) {
                        return;
                    }
                    if (dmp.mButtonX != null) {
                        dmp.mButtonX.callOnClick();
                    }
                }
            }
        };
    }

    /**
     * Receives WHICH_POSITIVE or WHICH_CANCEL along with this dialog.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback callback) {
        mDialogFragmentCallback = callback;
    }

    /**
     * Receives onTimeEntered with the hour, minute and second strings, or onTimeCancel.
     */
    public void setmOnManualTimeListener(OnManualTimeListener callback) {
        mOnManualTimeListener = callback;
    }

    /**
     * Leaving the screen always ends the dialog. If no button has handled it yet, both listeners
     * get a cancel first. The pending close runnable is removed so it cannot click the close
     * button after the dialog is gone.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mHasBeenConsumed == false) {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, DialogManuallyPlay.WHICH_CANCEL);
            }
            if (mOnManualTimeListener != null) {
                mOnManualTimeListener.onTimeCancel();
            }
        }

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        dismiss();
    }

    /**
     * Key listener that accepts only the digits given to its constructor. It also toggles the
     * invalid-entry message. Each field swap creates a new instance with a new digit set.
     */
    @SuppressLint("ParcelCreator")
    class NumberKeyListenerImpl extends NumberKeyListener {
        public NumberKeyListenerImpl(String digits) {
            super();
            acceptedDigits = digits.toCharArray();
        }
        /**
         * Both flags keep their default false in the code shown, so the result is
         * TYPE_CLASS_NUMBER, which asks for a plain numeric keyboard.
         */
        @Override
        public int getInputType() {
            int result = InputType.TYPE_CLASS_NUMBER;
            if (mSign) {
                result |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
            if (mDecimal) {
                result |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            return result;
        }
        @NonNull
        @Override
        protected char[] getAcceptedChars() {
            return acceptedDigits;
        }
        @Nullable
        @Override public CharSequence filter(CharSequence source, int start, int end,
                                             Spanned dest, int dstart, int dend) {

            // The parent returns null when it keeps the source unchanged, meaning every character
            // was accepted; only then is the invalid-entry message hidden.
            CharSequence o = super.filter(source, start, end, dest, dstart, dend);
            if (o == null) {
                mTextViewDialogInvalidEntry.setVisibility(View.GONE);
            }
            return o;
        }
        /**
         * Shows the invalid-entry message for each key event it maps, then returns the accepted
         * character that matches the key, if any. A following accepted filter pass hides the
         * message again.
         */
        @Override
        protected int lookup(KeyEvent event, Spannable content) {
            mTextViewDialogInvalidEntry.setVisibility(View.VISIBLE);
            return event.getMatch(getAcceptedChars(), getMetaState(content, event));
        }
        /**
         * Characters allowed in this field, taken from the constructor's string, for example
         * "012345" for a tens digit of minutes or seconds.
         */
        private char[] acceptedDigits;
        private boolean mSign;
        private boolean mDecimal;
    }
}
