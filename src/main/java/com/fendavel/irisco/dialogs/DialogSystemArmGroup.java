/*
 * Tells the user a group is not ready to arm and offers two links, one to the detectors screen and
 * one to the history screen. onCreateView formats the title with eventName and splits one string
 * resource at its first blank line into the two link texts. In each text, the part between <ct>
 * and </ct> becomes a ClickableSpan that swaps the MainScreen's content fragment and then
 * dismisses. The close button, the positive button and onPause share the mHasBeenConsumed flag: a
 * button sets it before dismissing, and onPause reports a cancel only while it is still false.
 * newINSTANCE keeps and returns one shared instance.
 */
package com.fendavel.irisco.dialogs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.fragments.DetectorsFragment;
import com.fendavel.irisco.fragments.HistoryFragment;
import com.fendavel.irisco.model.NavigationDrawerItem;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * class which represents dialog shown when a group is not ready to arm,
 * with links leading to the detectors and history screens
 *
 */
public class DialogSystemArmGroup extends DialogFragment {

    /**
     * Set on the first newINSTANCE call and not cleared in this class, so later calls return that
     * same object, with its eventName and consumed flag.
     */
    public static DialogSystemArmGroup dialogSystemArmGroup;

    public static final int PINCODE_TIMEOUT = 45000;

    /**
     * Values passed as which to DialogFragmentCallback.onClick; the code here only ever sends
     * WHICH_CANCEL.
     */
    public static final int WHICH_POSITIVE = 0;
    public static final int WHICH_CANCEL = 1;

    private TextView textViewDialogTitle;

    private ImageButton mButtonX;
    protected DialogFragmentCallback mDialogFragmentCallback;

    private Handler mHandlerClose;
    /**
     * Set to true by either button before dismissing and not reset anywhere in this class; while
     * true, onPause skips its cancel report.
     */
    protected boolean mHasBeenConsumed;
    private Runnable mRunnableClose;
    /**
     * Receives onPINCodeCancel from the close button and from a pause with no prior button press.
     */
    protected OnPINCodeEnterListener mOnPinCodeEnterListener;

    private TextView textViewDetector;
    private TextView textViewHistory;
    private LinearLayout rootDataView;
    /**
     * Inserted into the title in onCreateView, so setEventName must be called before the view is
     * created; it defaults to an empty string.
     */
    private String eventName = "";
    public static String siteNameTemp;

    public void setEventName(String name) {
        this.eventName = name;
    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static DialogSystemArmGroup newINSTANCE() {
        if(dialogSystemArmGroup==null) {
            dialogSystemArmGroup = new DialogSystemArmGroup();
        }
        return dialogSystemArmGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_system_arm_group, container, false);

        //getting dialog's views
        mButtonX = root.findViewById(R.id.buttonXDialog);
        Button buttonPositive = root.findViewById(R.id.buttonPositive);
        textViewDialogTitle = root.findViewById(R.id.textViewDialogTitle);
        textViewDetector = root.findViewById(R.id.textViewDetector);
        textViewHistory = root.findViewById(R.id.textViewHistory);
        rootDataView = root.findViewById(R.id.root_data_view);
        // The group_is_not_ready resource is used as a format string, with eventName as its
        // argument.
        textViewDialogTitle.setText(String.format(getResources().getString(R.string.group_is_not_ready), eventName));
        //getting context
        FragmentActivity activity = getActivity();

        //taking fonts
        Typeface lato = ConstantsRisco.getTypefaceLatoRegular(activity.getAssets());


        buttonPositive.setTypeface(lato);


        // Weak references keep the click handlers from holding the dialog after it is gone; a
        // handler that finds null does nothing.
        WeakReference<DialogSystemArmGroup> wrThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> wrActivity = new WeakReference<>(activity);

        mButtonX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSystemArmGroup dialogS = wrThis.get();
                if (dialogS == null) return;

                // The flag is set before dismiss because dismissing pauses the fragment, and
                // onPause would otherwise send a second cancel. The callback is then told
                // WHICH_CANCEL and the PIN listener gets onPINCodeCancel.
                dialogS.mHasBeenConsumed = true;
                dialogS.dismiss();

                if (dialogS.mDialogFragmentCallback != null) {
                    dialogS.mDialogFragmentCallback.onClick(dialogS, DialogSystemArmGroup.WHICH_CANCEL);
                }

                if (dialogS.mOnPinCodeEnterListener != null) {
                    dialogS.mOnPinCodeEnterListener.onPINCodeCancel();
                }
            }
        });


        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSystemArmGroup dialogS = wrThis.get();
                if (dialogS == null) return;

                // Positive only closes the dialog: with the flag set, neither the callback nor the
                // listener hears anything.
                dialogS.mHasBeenConsumed = true;
                dialogS.dismiss();
            }
        });

        SpannableStringBuilder detectorString = new SpannableStringBuilder();
        SpannableStringBuilder historyString = new SpannableStringBuilder();

        String detectorReadyOnTitle = RiscoApplication.getCurrentInstance().getString(R.string.system_fail_group_description);

        // The resource must contain a blank line: the text before it becomes the detectors link
        // and the text after it the history link. Without it, indexOf returns -1 and substring(0,
        // -1) throws.
        String detectorsStringToView = detectorReadyOnTitle.substring(0, detectorReadyOnTitle.indexOf("\n\n"));
        String historyStringToView = detectorReadyOnTitle.substring(detectorReadyOnTitle.indexOf("\n\n") +2);

        // Each half needs one <ct>…</ct> pair. The start index carries over unchanged to the
        // tag-free text. Example: in "Go to <ct>Detectors</ct>" the tags sit at 6 and 19, so the
        // span on "Go to Detectors" runs from 6 to 19 - 4 = 15.
        final int detectorReadyIndexBegin = detectorsStringToView.indexOf("<ct>", 0);
        final int detectorReadyIndexEnd = detectorsStringToView.indexOf("</ct>", 0);
        final int historyReadyIndexBegin = historyStringToView.indexOf("<ct>");
        final int historyReadyIndexEnd = historyStringToView.indexOf("</ct>");

        String detectorNameStringWeHaventToClear = detectorsStringToView.replace("<ct>", "").replace("</ct>", "");
        String historyNameStringWeHaventToClear = historyStringToView.replace("<ct>", "").replace("</ct>", "");


        detectorString.append(detectorNameStringWeHaventToClear);
        // the span end is shifted by the length of the removed "<ct>" tag
        detectorString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                DialogSystemArmGroup dialogS = wrThis.get();
                if (dialogS == null) return;

                // The host activity must be a MainScreen. The loop looks for the drawer item whose
                // title matches the detectors title, ignoring case. It sets the activity and
                // action bar title and shows a new DetectorsFragment at that position. With no
                // match nothing changes, and the dialog is dismissed either way.
                ArrayList<NavigationDrawerItem> navDrawerItems4 = ((MainScreen) getActivity()).navDrawerItems;
                int navigationDrawerPositionIndex = 0;
                for (int j = 0; j < navDrawerItems4.size(); j++) {
                    if (navDrawerItems4.get(j).getTitle().equalsIgnoreCase(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_2))) {
                        navigationDrawerPositionIndex = j;
                        getActivity().setTitle(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_2));
                        SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_2);
                        // update the main content by replacing fragments
                        DetectorsFragment detectorsFragment = new DetectorsFragment();
                        ((MainScreen) getActivity()).applyFragmentDialog(detectorsFragment, navigationDrawerPositionIndex);
                        break;
                    }
                }
                // Any exception from dismiss is printed and swallowed, so the tap handler returns
                // normally.
                try {
                    dialogS.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Link color is a non-white secondaryButtonColor for non-default designs,
                // otherwise the paint's standard link color; underline is switched off on every
                // draw.
                DesignController designController = DesignController.getInstance(activity);
                if (designController != null && !(designController instanceof DefaultDesignController)) {
                    int buttonID = DesignController.getColor("secondaryButtonColor", Color.WHITE);
                    if (buttonID != Color.WHITE) {
                        textPaint.setColor(buttonID);
                    } else {
                        textPaint.setColor(textPaint.linkColor);

                    }
                } else {
                    textPaint.setColor(textPaint.linkColor);
                }
                textPaint.setUnderlineText(false);


            }
        }, detectorReadyIndexBegin, detectorReadyIndexEnd - 4, 0);

        // LinkMovementMethod is what routes taps on the text to the ClickableSpan.
        textViewDetector.setMovementMethod(LinkMovementMethod.getInstance());
        textViewDetector.setText(detectorString, TextView.BufferType.SPANNABLE);



        historyString.append(historyNameStringWeHaventToClear);
        // Same span logic as the detectors link, using the history drawer title and a new
        // HistoryFragment.
        historyString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                DialogSystemArmGroup dialogS = wrThis.get();
                if (dialogS == null) return;

                ArrayList<NavigationDrawerItem> navDrawerItems4 = ((MainScreen) getActivity()).navDrawerItems;
                int navigationDrawerPositionIndex = 0;
                for (int j = 0; j < navDrawerItems4.size(); j++) {
                    if (navDrawerItems4.get(j).getTitle().equalsIgnoreCase(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_4))) {
                        navigationDrawerPositionIndex = j;
                        getActivity().setTitle(RiscoApplication.getCurrentInstance().getString(R.string.nav_drawer_items_4));
                        SharedState.setActionBarTitleStringResourceId(R.string.nav_drawer_items_4);
                        HistoryFragment historyFragment = new HistoryFragment();
                        ((MainScreen) getActivity()).applyFragmentDialog(historyFragment, navigationDrawerPositionIndex);
                        break;
                    }
                }
                try {
                    dialogS.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                DesignController designController = DesignController.getInstance(activity);
                if (designController != null && !(designController instanceof DefaultDesignController)) {
                    int buttonID = DesignController.getColor("secondaryButtonColor", Color.WHITE);
                    if (buttonID != Color.WHITE) {
                        textPaint.setColor(buttonID);
                    } else {
                        textPaint.setColor(textPaint.linkColor);

                    }
                } else {
                    textPaint.setColor(textPaint.linkColor);
                }

                textPaint.setUnderlineText(false);

            }
        }, historyReadyIndexBegin, historyReadyIndexEnd - 4, 0);

        textViewHistory.setMovementMethod(LinkMovementMethod.getInstance());
        textViewHistory.setText(historyString, TextView.BufferType.SPANNABLE);


        // Non-default designs restyle the background and the positive button.
        DesignController designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            ViewGroup linearLayout = (ViewGroup) root.findViewById(R.id.linearLayoutBackgroundDialog);
            designController.setScreenBackground(linearLayout);
            designController.styleMainButton(buttonPositive);
        }

        return root;
    }

    /**
     * removes the window title and makes the window background transparent
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Not cancelable, so the dialog closes only through its buttons, a link or a pause.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The callback is told WHICH_CANCEL on close or on an unconsumed pause; the positive button
     * does not call it.
     */
    public void setDialogFragmentCallback(DialogFragmentCallback callback) {
        mDialogFragmentCallback = callback;
    }


    @Override
    public void onPause() {
        super.onPause();

        // A pause without a prior button press counts as a cancel for both the callback and the
        // PIN listener.
        if (!mHasBeenConsumed) {
            if (mDialogFragmentCallback != null) {
                mDialogFragmentCallback.onClick(DialogSystemArmGroup.this, DialogSystemArmGroup.WHICH_CANCEL);
            }

            if (mOnPinCodeEnterListener != null) {
                mOnPinCodeEnterListener.onPINCodeCancel();
            }
        }

        if (mHandlerClose != null) {
            mHandlerClose.removeCallbacks(mRunnableClose);
        }

        // The dialog is dismissed on every pause, so it never stays up across one.
        dismiss();
    }
}
