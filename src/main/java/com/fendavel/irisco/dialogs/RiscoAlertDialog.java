/*
 * Builds and shows one app-styled alert dialog whose layout is set up entirely in onCreate from
 * flags fixed by the chosen constructor and by setters, so those setters take effect only when
 * called before the dialog is first shown. The constructor picks the mode: a message with a
 * positive and optional negative button, a loading spinner, an animated loading image, a
 * system-ready message with a more-info link, a red alarm banner, or an event report filled by
 * setFcmSwitchSiteContent. Clickable views carry integer tags that onClick maps to listener
 * callbacks after dismissing. Started dialogs are tracked in the shared static list so dissmissAll
 * can close them together, and creation can also remove a pin code fragment from the current
 * activity.
 */
package com.fendavel.irisco.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.R;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.List;

public class RiscoAlertDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Callbacks for the positive and negative buttons; onClick dismisses the dialog before calling
     * either one.
     */
    public interface OnButtonPressedListener {
        void onPositiveButtonPressed();

        void onNegativeButtonPressed();
    }

    /**
     * Adds a callback for the more-info link of system-ready dialogs; onClick calls it only when
     * the registered listener implements this interface.
     */
    public interface OnButtonClickListener extends OnButtonPressedListener {

        void onNormalButtonPressed();
    }

    /**
     * onCreate and onStart append each dialog here and onStop removes it, so dissmissAll walks the
     * dialogs that are currently started.
     */
    public static List<AlertDialog> dialogs = new ArrayList<AlertDialog>();

    /**
     * Mode flags read once in onCreate; its branches run in sequence, so an alarm or success
     * dialog also goes through the non-loading button setup.
     */
    private boolean isLoadingDialog;
    private boolean isAnimatedLoadingDialog;
    private boolean isAlarmDialog;
    private boolean isSuccessDialog;
    private String title;
    private String body;
    private String positiveText;
    private boolean withNegativeButton;
    /**
     * Distinct tag values stored on the clickable views and compared in onClick to tell the
     * more-info link, positive button and negative button apart.
     */
    private final int NORMAL_TAG = 50432;
    private final int POSITIVE_TAG = 50431;
    private final int NEGATIVE_TAG = 50430;
    private OnButtonPressedListener buttonListener;
    /**
     * For errorImageResourceId and titleSize, -1 means unset, and onCreate then keeps the layout's
     * own image and title size.
     */
    private int errorImageResourceId = -1;
    private int titleSize = -1;
    private boolean isSystemReadyDialog = false;
    /**
     * Defaults to true, so creating the dialog removes any open pin code fragment unless a caller
     * turns this off first.
     */
    private boolean autoDismissPinCodeDialog = true;
    private boolean fcmSwitchSite = false;
    /**
     * These four fields plus eventName are filled only by setFcmSwitchSiteContent and displayed
     * only when fcmSwitchSite is true.
     */
    private String siteName;
    private String eventName;
    private String partitionName;
    private String textMessage;
    private String userName;


    /**
     * Leaves every field at its default: no title, body or positive text, and no negative button.
     */
    protected RiscoAlertDialog(Context context) {
        super(context);
    }

    public RiscoAlertDialog(Context context, String title, String body,
                            String positiveText, boolean withNegativeButton) {
        super(context);

        this.title = title;
        this.body = body;
        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;
        this.isLoadingDialog = false;
        this.isSuccessDialog = false;
    }


    public RiscoAlertDialog(Context context, String title, String body,
                            String positiveText, boolean withNegativeButton, boolean
                                    isSuccessDialog) {
        super(context);

        this.title = title;
        this.body = body;
        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;
        this.isLoadingDialog = false;
        this.isSuccessDialog = isSuccessDialog;
    }

    /**
     * Loading mode shows the title with a spinner and no buttons, so the dialog closes only when
     * code calls dismiss, for example through dissmissAll.
     */
    public RiscoAlertDialog(Context context, String title, boolean isLoadingDialog) {
        super(context);

        this.title = title;
        this.isLoadingDialog = isLoadingDialog;
        this.isSuccessDialog = false;
    }

    /**
     * Animated loading mode hides the title bar, body and positive button and plays a frame
     * animation instead; the title stays null.
     */
    public RiscoAlertDialog(Context context, boolean isAnimatedLoadingDialog) {
        super(context);

        this.isAnimatedLoadingDialog = isAnimatedLoadingDialog;
        this.isSuccessDialog = false;
    }

    /**
     * Same as the plain message constructor, except that onCreate also shows a more-info link
     * unless positiveText equals the bypass string.
     */
    public RiscoAlertDialog(Context context, boolean isSystemReady, String title, String body,
                            String positiveText, boolean withNegativeButton) {
        super(context);

        this.title = title;
        this.body = body;
        this.positiveText = positiveText;
        this.withNegativeButton = withNegativeButton;
        this.isLoadingDialog = false;
        this.isSuccessDialog = false;
        isSystemReadyDialog = isSystemReady;

    }

    /**
     * Alarm mode uses a fixed alarm title, eventTitle as the body and a yes button, with the
     * negative button shown; onCreate paints the top bar red and animates it.
     */
    public RiscoAlertDialog(Context context, String eventTitle) {
        super(context);
        this.title = context.getString(R.string.alarm_activated);
        this.body = eventTitle;
        this.positiveText = context.getString(R.string.yes);
        this.withNegativeButton = true;
        this.isLoadingDialog = false;
        this.isAlarmDialog = true;
        this.isSuccessDialog = false;
    }

    /**
     * Must be set before show because onCreate reads it; false keeps any open pin code fragment in
     * place.
     */
    public void setAutoDismissPinCodeDialog(boolean autoDismissPinCodeDialog) {
        this.autoDismissPinCodeDialog = autoDismissPinCodeDialog;
    }

    public boolean isFcmSwitchSite() {
        return fcmSwitchSite;
    }

    public void setFcmSwitchSite(boolean isFcmSwitchSite) {
        this.fcmSwitchSite = isFcmSwitchSite;
    }

    /**
     * Splits eventDetails into an event name and a partition. Example: "Alarm - Kitchen, zone 3"
     * gives eventName "Alarm " (the space before the dash stays) and partitionName "Kitchen",
     * since the partition starts two characters after the dash and ends at the first comma. Text
     * containing the panic-button phrase gets that phrase as the event name and the localized
     * panic-button string as the partition. With no dash both stay unchanged. An exception, such
     * as from a null eventDetails, is printed and leaves the fields assigned so far.
     */
    public void setFcmSwitchSiteContent(String siteName, String userName, String textMessage,
                                        String eventDetails) {

        try {
            this.siteName = siteName;
            this.textMessage = textMessage;
            this.userName = userName;
            if (eventDetails.contains("pushed the panic button")) {
                this.eventName = "pushed the panic button";
                this.partitionName = getContext().getResources().getString(R.string.panic_button);
            } else {
                int eventIndex = eventDetails.indexOf("-");
                if (eventIndex != -1) {
                    this.eventName = eventDetails.substring(0, eventIndex);
                    this.partitionName = eventDetails.substring(eventIndex + 2);
                    int comaIndex = this.partitionName.indexOf(",");
                    if (comaIndex != -1) {
                        this.partitionName = this.partitionName.substring(0, comaIndex);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Removes the pin code fragment even when autoDismissPinCodeDialog is false, then closes this
     * dialog.
     */
    public void dismissWithPinCode() {
        dismissPinCodeDialog();
        dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added Alert Dialog to an array.
        dialogs.add(this);


        // Close Pin Code Dialog
        if (autoDismissPinCodeDialog) {
            dismissPinCodeDialog();
        }

        setContentView(R.layout.risco_alert_dialog);
        // Back presses and outside taps cannot close the dialog; it closes only through its
        // buttons, the more-info link or a dismiss call.
        setCancelable(false);

        //find More Info TextView
        final TextView moreInfoTextView = (TextView) findViewById(R.id.more_info_text_view);

        final ImageView alertErrorImage = (ImageView) findViewById(R.id.alertErrorImage);
        TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
        TextView alertBody = (TextView) findViewById(R.id.alertBody);
        Button alertPositiveButton = (Button) findViewById(R.id.alertPositiveButton);
        ImageButton alertNegativeButton = (ImageButton) findViewById(R.id.alertNegativeButton);
        ImageView alertLoadingImage = (ImageView) findViewById(R.id.alertLoadingImage);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        final TextView messageSiteNameHeader = (TextView) findViewById(R.id.messageSiteName);
        final TextView partitionNameHeader = (TextView) findViewById(R.id.partitionName);
        final TextView userNameHeader = (TextView) findViewById(R.id.userName);
        final TextView textMessageHeader = (TextView) findViewById(R.id.textMessage);

        if (errorImageResourceId != -1) {
            alertErrorImage.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), errorImageResourceId, getContext().getTheme()));
        }
        if (titleSize != -1) {
            // getDimension already converts the resource to pixels, so the size is applied in
            // pixel units to avoid scaling it twice.
            alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(titleSize));
        }
        alertTitle.setText(title);

        if (isSystemReadyDialog) {
            // The more-info link is skipped when the positive button's text is the bypass string.
            if (!getContext().getResources().getString(R.string.bypass).equals(positiveText)) {
                //make visible more info text view
                moreInfoTextView.setVisibility(View.VISIBLE);
                moreInfoTextView.setTag(NORMAL_TAG);
                moreInfoTextView.setOnClickListener(this);
            }
        }


        // The loading image's background must be an AnimationDrawable, because it is cast and
        // started here; the views hidden here stay hidden even though later branches still
        // configure them.
        if (isAnimatedLoadingDialog) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.alertView);
            linearLayout.setVisibility(View.GONE);
            linearLayout = (LinearLayout) findViewById(R.id.alertTopView);
            linearLayout.setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.alertBody);
            textView.setVisibility(View.GONE);
            Button button = (Button) findViewById(R.id.alertPositiveButton);
            button.setVisibility(View.GONE);
            ImageView imageView = (ImageView) findViewById(R.id.image_view_loading);
            imageView.setVisibility(View.VISIBLE);
            AnimationDrawable animImage = (AnimationDrawable) imageView.getBackground();
            animImage.start();
        }

        if (isLoadingDialog) {
            alertErrorImage.setVisibility(View.GONE);
            alertNegativeButton.setVisibility(View.INVISIBLE);
            alertPositiveButton.setVisibility(View.GONE);
            alertBody.setVisibility(View.GONE);
            // Unified and Myelas designs use a progress bar tinted by the design controller; other
            // designs spin the static loading image instead.
            if (RGSystem.getInstance().isUnifiedDesign() || RGSystem.getInstance().isMyelasDesign()) {
                progressBar.setVisibility(View.VISIBLE);
                DesignController dc = DesignController.getInstance(getContext());
                if (dc != null) {
                    dc.setProgressBarColor(progressBar);
                }
            } else {
                alertLoadingImage.setVisibility(View.VISIBLE);
                // One full turn around the image centre every 1000 ms at constant speed, repeated
                // until the dialog goes away.
                RotateAnimation animation =
                        new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);

                animation.setDuration(1000);
                animation.setInterpolator(new LinearInterpolator());
                animation.setRepeatCount(Animation.INFINITE);

                alertLoadingImage.startAnimation(animation);
            }

        } else {
            // Event report layout: the site and partition rows appear only when their values are
            // set, the user row always appears, and the message row appears only when textMessage
            // is set. The body is hidden, and the title becomes the event report heading plus
            // eventName when a name was parsed.
            if (isFcmSwitchSite()) {
                //Change layout if FCM switch site notification
                alertLoadingImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (siteName == null) {
                    messageSiteNameHeader.setVisibility(View.GONE);
                } else {
                    messageSiteNameHeader.setVisibility(View.VISIBLE);
                }
                messageSiteNameHeader.setText(getContext().getString(R.string.site_name) + ":" + siteName);
                if (partitionName == null) {
                    partitionNameHeader.setVisibility(View.GONE);
                } else {
                    partitionNameHeader.setVisibility(View.VISIBLE);
                }
                partitionNameHeader.setText(getContext().getString(R.string.partition) + ":" + partitionName);
                userNameHeader.setText(getContext().getString(R.string.app_user) + ":" + userName);
                userNameHeader.setVisibility(View.VISIBLE);
                if (textMessage != null) {
                    textMessageHeader.setText(textMessage);
                    textMessageHeader.setVisibility(View.VISIBLE);
                }
                if (eventName != null) {
                    title = getContext().getString(R.string.event_report) + "\n" + eventName;
                }
                alertTitle.setText(title);
                alertBody.setVisibility(View.GONE);
            } else {
                // The plain message layout hides all four event rows and shows the body instead.
                textMessageHeader.setVisibility(View.GONE);
                userNameHeader.setVisibility(View.GONE);
                messageSiteNameHeader.setVisibility(View.GONE);
                partitionNameHeader.setVisibility(View.GONE);

                alertBody.setText(body);
                alertBody.setVisibility(View.VISIBLE);
            }

            alertPositiveButton.setText(positiveText);
            // Tags are boxed as Integer, which is what the instanceof check in onClick expects.
            alertPositiveButton.setTag(POSITIVE_TAG);
            alertPositiveButton.setOnClickListener(this);

            if (!withNegativeButton) {
                // INVISIBLE rather than GONE keeps the negative button's space in the layout.
                alertNegativeButton.setVisibility(View.INVISIBLE);
            } else {
                alertNegativeButton.setTag(NEGATIVE_TAG);
                alertNegativeButton.setOnClickListener(this);
            }
        }

        // Runs after the branches above, so the alarm styling is laid over the message layout they
        // built.
        if (isAlarmDialog) {
            alertErrorImage.setVisibility(View.GONE);
            View linearLayout = findViewById(R.id.alertTopView);
            linearLayout.setBackgroundColor(getContext().getResources().getColor(R.color.alarm_red));

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.animation_alarm_text_view);
            linearLayout.startAnimation(anim);
        }

        if (isSuccessDialog) {
            alertErrorImage.setVisibility(View.GONE);
        }

        // Title text uses the bold face, while the body and positive button use the regular face,
        // both loaded from the app assets.
        Typeface typefaceRegular = ConstantsRisco.getTypefaceLatoRegular(getContext().getAssets());

        alertTitle.setTypeface(ConstantsRisco.getTypefaceLatoBold(getContext().getAssets()));
        alertBody.setTypeface(typefaceRegular);
        alertPositiveButton.setTypeface(typefaceRegular);

        View alertView = findViewById(R.id.alertView);

        // Only non-default design controllers restyle the background and positive button. The
        // more-info link turns deep sky blue when iconColor is white or absent, which defaults to
        // white; otherwise it takes mainButtonColor.
        DesignController designController = DesignController.getInstance(getContext());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(alertView);
            designController.styleMainButton(alertPositiveButton);
            if (DesignController.getColor("iconColor", Color.WHITE) == Color.WHITE) {
                moreInfoTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.deepskyblue));

            } else {
                moreInfoTextView.setTextColor(DesignController.getColor("mainButtonColor",
                        Color.WHITE));
            }
            designController.styleMainButton(alertPositiveButton);
        }
    }

    @Override
    protected void onStart() {
        // Re-adds the dialog when it is shown again after onStop removed it; the contains check
        // prevents a second entry on the first show, when onCreate has already added it.
        super.onStart();
        if (!dialogs.contains(this)) {
            dialogs.add(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        dialogs.remove(this);
    }

    private void dismissPinCodeDialog() {
        // Uses the activity held by ConstantsRisco, cast to FragmentActivity; a null activity, a
        // null manager or no pin code fragment leaves everything as it was.
        FragmentActivity activity = (FragmentActivity) ConstantsRisco.getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            if (fragmentManager != null) {
                DialogPinCode pinCode = DialogPinCode.findInLayout(fragmentManager);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where a plain commit would throw.
                if (pinCode != null)
                    fragmentManager.beginTransaction().remove(pinCode).commitAllowingStateLoss();
            }
        }


    }

    public void setButtonListener(OnButtonPressedListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setErrorImageResourceId(int errorImageResourceId) {
        this.errorImageResourceId = errorImageResourceId;
    }

    /**
     * fontId is stored as titleSize and read in onCreate as a dimension resource id for the title
     * text size.
     */
    public void setTitleFont(int fontId) {
        this.titleSize = fontId;
    }

    /**
     * A failing dismiss is swallowed so the remaining dialogs still close. Dismissed dialogs leave
     * the list as they stop.
     */
    public static void dissmissAll() {
        // Iterates over a copy because each dismiss stops the dialog and onStop removes it from
        // dialogs, which would otherwise change the list during the loop.
        for (AlertDialog dialog : new ArrayList<AlertDialog>(dialogs)) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tagObj = v.getTag();
        // Without a listener, every click only dismisses. With one, each known tag dismisses first
        // and then calls its callback, and the normal tag reaches only an OnButtonClickListener.
        // An unknown Integer tag does nothing at all, not even dismiss.
        if (tagObj instanceof Integer && buttonListener != null) {
            int tag = (Integer) tagObj;
            if (tag == NEGATIVE_TAG) {
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onNegativeButtonPressed();
                }
            } else if (tag == POSITIVE_TAG) {
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onPositiveButtonPressed();
                }
            } else if (tag == NORMAL_TAG) {
                dismiss();
                if (buttonListener != null && buttonListener instanceof OnButtonClickListener) {
                    ((OnButtonClickListener) buttonListener).onNormalButtonPressed();
                }
            }
        } else {
            dismiss();
        }
    }
}
