/*
 * Collects a start and an end time of day, each typed as six single-digit fields (tens and units
 * of hours, minutes and seconds), and reports them as strings. Text watchers on the fields move
 * focus forward, swap each field's key listener to limit which digits it accepts, and enable or
 * disable the Set button through the shared btnClick flag and button colors. Set turns the fields
 * into seconds since midnight, checks the window or derives a ten-minute end time, then dismisses
 * and notifies the callback and the listener. The X button, the close runnable and an unconsumed
 * onPause all report a cancel; mHasBeenConsumed keeps onPause from reporting a second result after
 * X or Set.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;

public class DialogManuallyDownload extends DialogFragment {

    private ImageButton mButtonX;
    /**
     * Fields ending in 1 hold the tens digit and fields ending in 2 hold the units digit; the From
     * group gives the start time and the To group gives the end time.
     */
    private EditText mEditTextHourFrom1, mEditTextHourFrom2, mEditTextMinFrom1, mEditTextMinFrom2, mEditTextSecFrom1, mEditTextSecFrom2, mEditTextHourTo1, mEditTextHourTo2, mEditTextMinTo1, mEditTextMinTo2, mEditTextSecTo1, mEditTextSecTo2;
    /**
     * mTextViewDialogInvalidEntry is shown and hidden by NumberKeyListenerImpl as keys are looked
     * up and filtered; mTvTimeError is toggled only through showInvalidTime.
     */
    private TextView mTextViewDialogInvalidEntry, mTvTimeError;
    private Button mButtonSet;
    public static final int PINCODE_TIMEOUT = 45 * 1000;
    /**
     * Handler and runnable are built in onResume and cleared in onPause; when run, the runnable
     * clicks the X button, so it takes the same cancel path.
     */
    private Handler mHandlerClose;
    private Runnable mRunnableClose;
    DesignController designController;
    /**
     * btnClick gates the Set button. The six et flags record which From fields are non-empty, and
     * resetButton only disables Set once all six are false. No To field changes these flags.
     */
    boolean btnClick, etHour1, etHour2, etMin1, etMin2, etSec1, etSec2;

    /**
     * Passed as the second argument of DialogFragmentCallback.onClick: WHICH_POSITIVE after a
     * valid Set, and WHICH_CANCEL from X or an unconsumed pause.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;

    /**
     * Plain factory with no arguments; the listener and callback must be attached afterwards
     * through the setters.
     */
    public static DialogManuallyDownload newINSTANCE() {
        return new DialogManuallyDownload();
    }

    /**
     * Returns the first DialogManuallyDownload among the manager's current fragments, or null if
     * there is none, so a caller can reach an open dialog instead of adding a second one.
     */
    public static DialogManuallyDownload findInLayout(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof DialogManuallyDownload) {
                return (DialogManuallyDownload) fragment;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_manually_download, container, false);
        mButtonX = rootView.findViewById(R.id.buttonXDialog);
        // designController may be null; every later use checks for null, and the themed styling
        // runs only for non-default controllers.
        designController = DesignController.getInstance(getActivity());

        mEditTextHourFrom1 = rootView.findViewById(R.id.et_hour_from_1);
        mEditTextHourFrom2 = rootView.findViewById(R.id.et_hour_from_2);
        mEditTextMinFrom1 = rootView.findViewById(R.id.et_min_from_1);
        mEditTextMinFrom2 = rootView.findViewById(R.id.et_min_from_2);
        mEditTextSecFrom1 = rootView.findViewById(R.id.et_sec_from_1);
        mEditTextSecFrom2 = rootView.findViewById(R.id.et_sec_from_2);
        mEditTextHourTo1 = rootView.findViewById(R.id.et_hour_to_1);
        mEditTextHourTo2 = rootView.findViewById(R.id.et_hour_to_2);
        mEditTextMinTo1 = rootView.findViewById(R.id.et_min_to_1);
        mEditTextMinTo2 = rootView.findViewById(R.id.et_min_to_2);
        mEditTextSecTo1 = rootView.findViewById(R.id.et_sec_to_1);
        mEditTextSecTo2 = rootView.findViewById(R.id.et_sec_to_2);
        mTvTimeError = rootView.findViewById(R.id.textViewErrorTime);
        mTextViewDialogInvalidEntry = rootView.findViewById(R.id.textViewDialogInvalid);
        mButtonSet = rootView.findViewById(R.id.buttonSet);

        FragmentActivity activity = getActivity();

        // Uses the activity directly, which holds because onCreateView runs while the fragment is
        // attached.
        Typeface latoXRM = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());
        mEditTextHourFrom1.setTypeface(latoXRM);
        mEditTextHourFrom2.setTypeface(latoXRM);
        mEditTextMinFrom2.setTypeface(latoXRM);
        mEditTextMinFrom1.setTypeface(latoXRM);
        mEditTextSecFrom2.setTypeface(latoXRM);
        mEditTextSecFrom1.setTypeface(latoXRM);

        mEditTextHourTo1.setTypeface(latoXRM);
        mEditTextHourTo2.setTypeface(latoXRM);
        mEditTextMinTo2.setTypeface(latoXRM);
        mEditTextMinTo1.setTypeface(latoXRM);
        mEditTextSecTo2.setTypeface(latoXRM);
        mEditTextSecTo1.setTypeface(latoXRM);

        mButtonSet.setTypeface(latoXRM);
        mEditTextHourFrom1.setFocusable(true);
        // The dialog opens with Set inert: btnClick is false and no From field is marked filled,
        // so clicks on Set return at once until a From digit is typed.
        btnClick = false;
        etHour1 = false;
        etHour2 = false;
        etMin1 = false;
        etMin2 = false;
        etSec1 = false;
        etSec2 = false;

        // Context.getColor(int) needs API 23 (M), so older devices use LTGRAY. Any exception, for
        // example from a missing context, also falls back to LTGRAY.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mButtonSet.setTextColor(Color.LTGRAY);
            } else {
                mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
            }
        } catch (Exception e) {
            mButtonSet.setTextColor(Color.LTGRAY);
        }

        // The click lambdas reach the fragment and activity only through weak references, so the
        // listeners on the views do not keep them strongly reachable.
        WeakReference<DialogManuallyDownload> weakDialog = new WeakReference<>(this);
        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);

        mButtonX.setOnClickListener(view -> {

            DialogManuallyDownload dialogRisco = weakDialog.get();
            if (dialogRisco == null) return;

            // Marks the dialog consumed before dismissing, so onPause, which checks the flag, does
            // not send a second cancel after this one.
            dialogRisco.mHasBeenConsumed = true;
            dialogRisco.dismiss();
            if (dialogRisco.mDialogFragmentCallback != null) {
                dialogRisco.mDialogFragmentCallback.onClick(dialogRisco, DialogManuallyDownload.WHICH_CANCEL);
            }
            if (dialogRisco.mOnManualTimeListener != null) {
                dialogRisco.mOnManualTimeListener.onTimeCancel();
            }
        });

        // Strong reference used only to read the twelve fields; it is the same object that
        // weakDialog points to.
        DialogManuallyDownload dialog = this;

        mButtonSet.setOnClickListener(view -> {
            // Ignored until a From field has received a digit; see btnClick and resetButton.
            if (!btnClick) {
                return;
            }
            FragmentActivity activityX = weakActivity.get();
            if (activityX == null) return;

            DialogManuallyDownload dialogRisco = weakDialog.get();
            if (dialogRisco == null) return;

            // With no listener set, a Set click does nothing and the dialog stays open.
            if (dialogRisco.mOnManualTimeListener != null) {

                String hourFrom1;
                String hourFrom;
                String minFrom1;
                String minFrom;
                String secFrom1;
                String secFrom;
                String hourTo1;
                String hourTo;
                String minTo1;
                String minTo;
                String secTo1;
                String secTo;

                // An empty field counts as "0", and each pair is joined tens then units. For
                // example, tens "1" with units empty gives "10", and tens empty with units "7"
                // gives "07", so every value here is a two-character string.
                if (dialog.mEditTextHourFrom1.getText().toString().equalsIgnoreCase("")) {
                    hourFrom1 = "0";
                } else hourFrom1 = dialog.mEditTextHourFrom1.getText().toString();
                if (dialog.mEditTextHourFrom2.getText().toString().equalsIgnoreCase("")) {
                    hourFrom = hourFrom1 + "0";
                } else
                    hourFrom = hourFrom1 + dialog.mEditTextHourFrom2.getText().toString();

                if (dialog.mEditTextMinFrom1.getText().toString().equalsIgnoreCase("")) {
                    minFrom1 = "0";
                } else minFrom1 = dialog.mEditTextMinFrom1.getText().toString();
                if (dialog.mEditTextMinFrom2.getText().toString().equalsIgnoreCase("")) {
                    minFrom = minFrom1 + "0";
                } else
                    minFrom = minFrom1 + dialog.mEditTextMinFrom2.getText().toString();

                if (dialog.mEditTextSecFrom1.getText().toString().equalsIgnoreCase("")) {
                    secFrom1 = "0";
                } else secFrom1 = dialog.mEditTextSecFrom1.getText().toString();
                if (dialog.mEditTextSecFrom2.getText().toString().equalsIgnoreCase("")) {
                    secFrom = secFrom1 + "0";
                } else
                    secFrom = secFrom1 + dialog.mEditTextSecFrom2.getText().toString();

                if (dialog.mEditTextHourTo1.getText().toString().equalsIgnoreCase("")) {
                    hourTo1 = "0";
                } else hourTo1 = dialog.mEditTextHourTo1.getText().toString();
                if (dialog.mEditTextHourTo2.getText().toString().equalsIgnoreCase("")) {
                    hourTo = hourTo1 + "0";
                } else hourTo = hourTo1 + dialog.mEditTextHourTo2.getText().toString();

                if (dialog.mEditTextMinTo1.getText().toString().equalsIgnoreCase("")) {
                    minTo1 = "0";
                } else minTo1 = dialog.mEditTextMinTo1.getText().toString();
                if (dialog.mEditTextMinTo2.getText().toString().equalsIgnoreCase("")) {
                    minTo = minTo1 + "0";
                } else minTo = minTo1 + dialog.mEditTextMinTo2.getText().toString();

                if (dialog.mEditTextSecTo1.getText().toString().equalsIgnoreCase("")) {
                    secTo1 = "0";
                } else secTo1 = dialog.mEditTextSecTo1.getText().toString();
                if (dialog.mEditTextSecTo2.getText().toString().equalsIgnoreCase("")) {
                    secTo = secTo1 + "0";
                } else secTo = secTo1 + dialog.mEditTextSecTo2.getText().toString();

                // Seconds since midnight. For example, 01:02:03 gives 1*3600 + 2*60 + 3 = 3723. An
                // all-empty To group gives end 0.
                int start = Integer.parseInt(hourFrom) * 60 * 60 + Integer.parseInt(minFrom) * 60 + Integer.parseInt(secFrom);
                int end = Integer.parseInt(hourTo) * 60 * 60 + Integer.parseInt(minTo) * 60 + Integer.parseInt(secTo);

                // An end of 0 means no end time was entered, so the end is derived from the start
                // instead of checked against it.
                if (end == 0) {
                    // Both times zero is rejected, because an end cannot be derived from a start
                    // of 00:00:00.
                    if (start == 0) {
                        showInvalidTime(true);
                        return;
                    }
                    // 23*3600 + 58*60 + 59 = 86339, so any start at or after 23:58:59 is rejected.
                    if (start >= (23 * 60 * 60 + 58 * 60 + 59)) {
                        showInvalidTime(true);
                        return;
                    }
                    // 23*3600 + 49*60 + 59 = 85799. A start from 23:49:59 on would run past
                    // midnight with ten more minutes, so the end is clamped to 23:59:59 instead.
                    if (start >= (23 * 60 * 60 + 49 * 60 + 59)) {
                        hourTo = "23";
                        minTo = "59";
                        secTo = "59";
                    } else {
                        // no end time given: end 10 minutes after the start
                        int time = Integer.parseInt(hourFrom);
                        // Worked cases: 10:55:30 gives min 65, which becomes 5 with hour 11,
                        // giving 11:05:30. 10:50:xx gives min 60, which becomes "0" with hour 11.
                        // 10:20:15 gives 10:30:15. Because start is below 85799 here, the hour
                        // never passes 23.
                        int min = Integer.parseInt(minFrom) + 10;
                        int sec = Integer.parseInt(secFrom);
                        if (min > 60) {
                            min = min % 60;
                            time = time + 1;
                            minTo = "0" + String.valueOf(min);
                        } else {
                            if (min == 60) {
                                minTo = String.valueOf(0);
                                time = time + 1;
                            } else {
                                minTo = String.valueOf(min);
                            }
                        }
                        // hourTo and secTo come from parseInt, so they carry no leading zero
                        // (start 09:05:07 gives "9", "15", "7"), while the From strings keep two
                        // characters.
                        hourTo = String.valueOf(time);
                        secTo = String.valueOf(sec);
                    }
                } else {
                    // When an end is given, it must be later than the start by at most 600
                    // seconds. For example, 10:00:00 to 10:10:00 is accepted, and 10:00:00 to
                    // 10:10:01 is rejected.
                    if (end <= start) {
                        showInvalidTime(true);
                        return;
                    } else {
                        if (end - start > 600) {
                            showInvalidTime(true);
                            return;
                        }
                    }
                }

                // Marked consumed before dismiss so onPause stays silent. The callback sees
                // WHICH_POSITIVE before the listener receives the six strings.
                dialogRisco.mHasBeenConsumed = true;
                dialogRisco.dismiss();
                if (dialogRisco.mDialogFragmentCallback != null) {
                    dialogRisco.mDialogFragmentCallback.onClick(dialogRisco, DialogManuallyDownload.WHICH_POSITIVE);
                }

                // The From strings are the joined field digits. The To strings are either the
                // joined digits or the derived or clamped values from the branch above.
                dialogRisco.mOnManualTimeListener.onTimeEnteredDownload(hourFrom, minFrom, secFrom, hourTo, minTo, secTo);

            }
        });

        // Hour tens digits are limited to 0–2 from the start. The other fields get their listeners
        // once an hour tens digit is typed.
        mEditTextHourFrom1.setKeyListener(new NumberKeyListenerImpl("012"));
        mEditTextHourTo1.setKeyListener(new NumberKeyListenerImpl("012"));

        mEditTextHourFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Any edit hides the time error, so it only shows for the most recent Set attempt.
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Clearing the field marks it empty; resetButton disables Set only if every other
                // From field is empty as well.
                if (editable.length() == 0) {
                    etHour1 = false;
                    resetButton();
                } else {
                    etHour1 = true;
                    // A digit enables Set: green text first, then setButtonColor may restyle it
                    // for a themed design, and btnClick becomes true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    // After a tens digit is typed, focus moves to the units field, and each later
                    // field advances the same way.
                    mEditTextHourFrom2.setFocusable(true);
                    mEditTextHourFrom2.requestFocus();

                    // With tens "2", the hour can only be 20–23, so units are limited to 0–3. Any
                    // units digit already present is replaced by "0", so an earlier value such as
                    // "29" becomes "20".
                    if (editable.toString().equalsIgnoreCase("2")) {
                        if (!mEditTextHourFrom2.getText().toString().equalsIgnoreCase("")) {
                            mEditTextHourFrom2.setText("0");
                        }
                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    } else {
                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                    // Minute and second tens are limited to 0–5, so values stay within 00–59, and
                    // their units allow 0–9.
                    mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
            }
        });
        mEditTextHourFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                showInvalidTime(false);

                if (mEditTextHourFrom1.toString().equalsIgnoreCase("2"))
                    mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                else {
                    // When any minute or second field has text and the hour tens is not empty, "0"
                    // or "1" (which leaves "2" under its filter), units are limited to 0–3. With
                    // minutes and seconds empty, tens "2" gives the same limit. Every other case
                    // allows 0–9.
                    if (!mEditTextSecFrom2.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextSecFrom1.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextMinFrom1.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextMinFrom2.getText().toString().equalsIgnoreCase(""))
                        if (!mEditTextHourFrom1.getText().toString().equalsIgnoreCase("") && !mEditTextHourFrom1.getText().toString().equalsIgnoreCase("1") && !mEditTextHourFrom1.getText().toString().equalsIgnoreCase("0"))
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                        else
                            mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    else if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase("2"))
                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    else
                        mEditTextHourFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    etHour2 = false;
                    resetButton();
                } else {
                    etHour2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextMinFrom1.setFocusable(true);
                    mEditTextMinFrom1.requestFocus();

                    // An hour reading 24 forces minutes and seconds to 00:00 and limits those
                    // fields to "0". Writing the zeros fires their watchers, which mark the fields
                    // filled and move focus along.
                    if (mEditTextHourFrom1.getText().toString().equalsIgnoreCase("2") && editable.toString().equalsIgnoreCase("4")) {
                        mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("0"));
                        mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0"));

                        mEditTextMinFrom1.setText(String.valueOf(0));
                        mEditTextMinFrom2.setText(String.valueOf(0));
                        mEditTextSecFrom1.setText(String.valueOf(0));
                        mEditTextSecFrom2.setText(String.valueOf(0));
                    } else {
                        mEditTextMinFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                        mEditTextMinFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                        mEditTextSecFrom1.setKeyListener(new NumberKeyListenerImpl("012345"));
                        mEditTextSecFrom2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    }
                }
            }
        });
        // Minute tens: marks the field filled, enables Set and moves focus to minute units.
        mEditTextMinFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    etMin1 = false;
                    resetButton();
                } else {
                    etMin1 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextMinFrom2.setFocusable(true);
                    mEditTextMinFrom2.requestFocus();
                }
            }
        });
        // Minute units: same pattern, moving focus to second tens.
        mEditTextMinFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    etMin2 = false;
                    resetButton();
                } else {
                    etMin2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextSecFrom1.setFocusable(true);
                    mEditTextSecFrom1.requestFocus();
                }
            }
        });
        // Second tens: same pattern, moving focus to second units.
        mEditTextSecFrom1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    etSec1 = false;
                    resetButton();
                } else {
                    etSec1 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                    mEditTextSecFrom2.setFocusable(true);
                    mEditTextSecFrom2.requestFocus();
                }
            }
        });
        // Second units is the last From field, so it only updates the flag and the button state
        // and moves focus nowhere.
        mEditTextSecFrom2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    etSec2 = false;
                    resetButton();
                } else {
                    etSec2 = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    setButtonColor();
                    btnClick = true;
                }
            }
        });

        // To watchers never touch btnClick or the et flags, so typing only an end time does not
        // enable Set.
        mEditTextHourTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Focus moves to hour units on every change here, including when the field is
                // cleared, because this watcher has no empty check.
                mEditTextHourTo2.setFocusable(true);
                mEditTextHourTo2.requestFocus();

                // Same hour rule as the From group: tens "2" limits units to 0–3 and resets
                // existing units to "0"; minute and second tens are limited to 0–5.
                if (editable.toString().equalsIgnoreCase("2")) {
                    if (!mEditTextHourTo2.getText().toString().equalsIgnoreCase("")) {
                        mEditTextHourTo2.setText("0");
                    }
                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                } else
                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
            }
        });
        mEditTextHourTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                showInvalidTime(false);

                // Mirrors the From hour-units rule above: units are limited to 0–3 when the tens
                // reading implies a 20s hour, and allow 0–9 otherwise.
                if (mEditTextHourTo1.toString().equalsIgnoreCase("2"))
                    mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                else {
                    if (!mEditTextSecTo2.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextSecTo1.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextMinTo1.getText().toString().equalsIgnoreCase("") ||
                            !mEditTextMinTo2.getText().toString().equalsIgnoreCase(""))
                        if (!mEditTextHourTo1.getText().toString().equalsIgnoreCase("") && !mEditTextHourTo1.getText().toString().equalsIgnoreCase("1") && !mEditTextHourTo1.getText().toString().equalsIgnoreCase("0"))
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                        else
                            mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    else if (mEditTextHourTo1.getText().toString().equalsIgnoreCase("2"))
                        mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123"));
                    else
                        mEditTextHourTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A cleared field keeps focus, and the listeners of the later fields stay as they
                // are.
                if (editable.length() == 0) {
                    return;
                }
                mEditTextMinTo1.setFocusable(true);
                mEditTextMinTo1.requestFocus();

                // An end hour of 24 fixes the end minutes and seconds to zero, as in the From
                // group.
                if (mEditTextHourTo1.getText().toString().equalsIgnoreCase("2") && editable.toString().equalsIgnoreCase("4")) {
                    mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("0"));
                    mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0"));

                    mEditTextMinTo1.setText(String.valueOf(0));
                    mEditTextMinTo2.setText(String.valueOf(0));
                    mEditTextSecTo1.setText(String.valueOf(0));
                    mEditTextSecTo2.setText(String.valueOf(0));
                } else {
                    mEditTextMinTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextMinTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                    mEditTextSecTo1.setKeyListener(new NumberKeyListenerImpl("012345"));
                    mEditTextSecTo2.setKeyListener(new NumberKeyListenerImpl("0123456789"));
                }
            }
        });
        mEditTextMinTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each To watcher from here on only advances focus when a digit is present.
                if (editable.length() == 0) {
                    return;
                }
                mEditTextMinTo2.setFocusable(true);
                mEditTextMinTo2.requestFocus();
            }
        });
        mEditTextMinTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    return;
                }
                mEditTextSecTo1.setFocusable(true);
                mEditTextSecTo1.requestFocus();
            }
        });
        mEditTextSecTo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable.length() == 0) {
                    return;
                }
                mEditTextSecTo2.setFocusable(true);
                mEditTextSecTo2.requestFocus();
            }
        });
        mEditTextSecTo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                showInvalidTime(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The last To field has no next field, so this watcher only returns.
                if (editable.length() == 0) {
                    return;
                }
            }
        });

        // Non-default design controllers restyle the dialog background and the Set button, then
        // show the button as disabled, since nothing has been entered yet.
        if (designController != null) {
            if (!(designController instanceof DefaultDesignController)) {
                ViewGroup linearLayoutBackgroundDialog = (ViewGroup) rootView.findViewById(R.id.linearLayoutBackgroundDialog);
                designController.setScreenBackground(linearLayoutBackgroundDialog);

                designController.styleMainButton(mButtonSet);

                // -1 is the fallback passed in. Getting it back means no "iconColor" value, so
                // only the text is greyed. Otherwise the disabled background color is applied at
                // half alpha.
                int color = DesignController.getColor("iconColor", -1);
                if (color == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                } else {
                    color = DesignController.getColor("mainButtonDisabledColor", -1);
                    mButtonSet.setBackgroundColor(color);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                    } else {
                        mButtonSet.setTextColor(Color.LTGRAY);
                    }
                    mButtonSet.setAlpha(0.5f);
                }
            }
        }

        return rootView;
    }

    /**
     * true shows the time error and false hides it with GONE, so it takes no layout space while
     * hidden.
     */
    private void showInvalidTime(boolean b) {
        if (b) {
            mTvTimeError.setVisibility(View.VISIBLE);
        } else {
            mTvTimeError.setVisibility(View.GONE);
        }
    }

    /**
     * Returns while any From field still holds a digit. Otherwise it sets btnClick to false, and
     * only for a themed design with an icon color does it also repaint the button as disabled at
     * half alpha. Other designs keep their current text color.
     */
    private void resetButton() {
        if (etHour1 || etHour2 || etMin1 || etMin2 || etSec1 || etSec2) {
            return;
        }
        btnClick = false;
        if (designController != null) {
            if (!(designController instanceof DefaultDesignController)) {
                int color = DesignController.getColor("iconColor", -1);
                if (color == -1) return;
                color = DesignController.getColor("mainButtonDisabledColor", -1);
                mButtonSet.setBackgroundColor(color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mButtonSet.setTextColor(getContext().getColor(R.color.light_gray));
                } else {
                    mButtonSet.setTextColor(Color.LTGRAY);
                }
                mButtonSet.setAlpha(0.5f);
            }
        }
    }

    /**
     * Restores the enabled look for themed designs: full alpha, with green text when no icon color
     * is defined, or the controller's main button style otherwise.
     */
    private void setButtonColor() {
        if (designController != null) {
            if (!(designController instanceof DefaultDesignController)) {
                int color = DesignController.getColor("iconColor", -1);
                if (color == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mButtonSet.setTextColor(getContext().getColor(R.color.green_70_209_129));
                    } else {
                        mButtonSet.setTextColor(Color.GREEN);
                    }
                    mButtonSet.setAlpha(1);
                } else {
                    designController.styleMainButton(mButtonSet);
                    mButtonSet.setAlpha(1);
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the title and makes the window background transparent, so only the layout's own
        // background is visible.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside taps do not close the dialog. It closes only through X, Set or
        // onPause.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the close runnable on each resume, first removing any pending instance so only
        // the newest one can run.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        WeakReference<FragmentActivity> weakActivity = new WeakReference<>(activity);
        WeakReference<DialogManuallyDownload> weakThis = new WeakReference<>(this);

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        } else {
            mHandlerClose = new Handler(Looper.getMainLooper());
        }
        mRunnableClose = new Runnable() {
            @Override
            public void run() {
                // Running this clicks X, so the dialog is marked consumed, dismissed, and both
                // WHICH_CANCEL and onTimeCancel are reported.
                if (weakThis != null) {
                    DialogManuallyDownload zoneDialogFragment = weakThis.get();
                    if (zoneDialogFragment == null) return;
                    if (zoneDialogFragment.mButtonX != null) {
                        zoneDialogFragment.mButtonX.callOnClick();
                    }
                }
            }
        };
    }

    /**
     * Key listener that accepts only the digits in the given string. A new instance replaces a
     * field's listener whenever its allowed range changes.
     */
    class NumberKeyListenerImpl extends NumberKeyListener {

        private boolean mSign;
        private boolean mDecimal;
        private char[] acceptedDigits;

        public NumberKeyListenerImpl(String digits) {
            acceptedDigits = digits.toCharArray();
        }

        @Override
        public int getInputType() {
            // mSign and mDecimal keep their default false in this class, so this yields plain
            // TYPE_CLASS_NUMBER.
            int type = mSign ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED) : InputType.TYPE_CLASS_NUMBER;
            return mDecimal ? (type | InputType.TYPE_NUMBER_FLAG_DECIMAL) : type;
        }

        @NonNull
        @Override
        protected char[] getAcceptedChars() {
            return acceptedDigits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // NumberKeyListener.filter returns null when every inserted character is accepted. In
            // that case the invalid-entry notice is hidden again.
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
            if (filtered == null) {
                mTextViewDialogInvalidEntry.setVisibility(View.GONE);
            }
            return filtered;
        }

        @Override
        protected int lookup(KeyEvent event, Spannable content) {
            // Runs for key events before the match is made. It shows the invalid-entry notice
            // every time, and a following accepted filter pass hides it.
            mTextViewDialogInvalidEntry.setVisibility(View.VISIBLE);
            return event.getMatch(getAcceptedChars(), getMetaState(content, event));
        }
    }

    /**
     * mHasBeenConsumed is set by X and by a valid Set before they dismiss, so onPause knows a
     * result was already reported.
     */
    protected boolean mHasBeenConsumed;
    protected DialogFragmentCallback mDialogFragmentCallback;
    protected OnManualTimeDownloadListener mOnManualTimeListener;

    /**
     * The callback is optional; each notification checks it for null.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback callback) {
        this.mDialogFragmentCallback = callback;
    }

    /**
     * Must be set before the user taps Set; without it, Set does nothing.
     */
    public void setmOnManualTimeListener(OnManualTimeDownloadListener mOnManualTimeListener) {
        this.mOnManualTimeListener = mOnManualTimeListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause without a prior X or Set, for example when the app goes to the background,
        // counts as a cancel and notifies both receivers.
        if (!mHasBeenConsumed) {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(this, DialogManuallyDownload.WHICH_CANCEL);
            }
            if (mOnManualTimeListener != null) {
                mOnManualTimeListener.onTimeCancel();
            }
        }
        // Clears the close runnable, then dismisses, so the dialog never stays open across a
        // pause.
        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }
        this.dismiss();
    }
}
