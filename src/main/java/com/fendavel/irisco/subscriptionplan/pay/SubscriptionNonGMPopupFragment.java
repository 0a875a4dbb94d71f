/*
 * Shows a subscription notice for the current RiscoPay worked site and picks its layout from the
 * site's subscription state. onCreateView either shows a plain contact message with every action
 * hidden, or shows a reminder with the site name, the expiry date and a countdown alert that
 * calculateCancelPeriod and setAlert fill in. The subscribe and dismiss buttons report to the
 * SubClickListener. The close button and the alarm either go to that listener or leave through
 * backButtonWasPressed, which chooses its exit by the host activity's type. onResume and onStop
 * hide and then restore MainScreen's toolbar.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoHtml;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscriptionNonGMPopupFragment extends AlarmManagerFragment {

    private static final String TAG = "SubscriptionNonGMPopupFragment";
    /**
     * Parses the server's date strings, which carry no zone, so they are read in the device's
     * default time zone; any other shape makes parse throw ParseException.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private Button subscribeBtn;
    private TextView doThisLetter_btn;
    private SiteBillingDetails siteBillingDetails;
    private FragmentActivity activity;
    private ImageView alertClock;
    private TextView alertText;
    private View alert;
    private String mStrTitle;
    private boolean animationSlow;
    private DesignController designController;
    /**
     * Receives every button action, and the close action while on grace; it must be set through
     * setSubClickListener before any click reaches the handlers, which call it directly.
     */
    private SubClickListener mSubClickListener;

    //for the back button
    private View closeButton;
    /**
     * While on grace, closing is handed to the listener like the buttons; otherwise the fragment
     * leaves through backButtonWasPressed.
     */
    private View.OnClickListener onClickListener = view -> {
        if (view.getId() == R.id.close) {
            if (!isOnGrace())
                backButtonWasPressed();
            else
                mSubClickListener.onClickOnDoItLetter(this);

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for backButtonWasPressed and the toolbar handling, which both branch on the host
        // activity's type.
        activity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any loading dialog still shown is closed once the popup's view exists.
        DialogManager.getInstance().dismissDialogLoading();
        //for the back button
        closeButton = getView().findViewById(R.id.close);
        closeButton.setOnClickListener(onClickListener);
        // Cached for backButtonWasPressed; when it is null, that method skips the grace-date
        // check.
        siteBillingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        if (siteBillingDetails != null) {

          String gracePeriodEndDate =   siteBillingDetails.getBasicAccess().getGracePeriodEndDate();
          LogDebug.i(RiscoPay.TAG, "NON GM GRACE PERIOD " + gracePeriodEndDate);
        }
        MainScreen.termsAndConditionsDialog(activity);

    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subs_pop_non_gm_fragment, container, false);
        designController = DesignController.getInstance(getActivity());
        TextView title = view.findViewById(R.id.title);
        TextView timeTextView = view.findViewById(R.id.title_service);
        timeTextView.setText(R.string.risco_cloud_service);
        alert = view.findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);
        // The title defaults to the subscription-end text; the currently-on-grace branch below
        // overrides it through changeTitle.
        changeTitle(getActivity().getString(R.string.subscription_end));
        if (mStrTitle != null) {
            title.setText(mStrTitle);
        }
        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        alertClock = view.findViewById(R.id.alert_clock);
        alertText = view.findViewById(R.id.alert_text);

        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSubClickListener.onClickOnDoItLetter(this);
            }
        });

        doThisLetter_btn = view.findViewById(R.id.doThisLetter_btn);
        doThisLetter_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RiscoPay.declineDoNotShowAgainForSubUser();
                mSubClickListener.onClickOnDoItLetter(this);
            }
        });


        // Only a non-default design restyles the screen; the default design keeps the layout's own
        // colors.
        if ((designController != null) && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
            designController.styleMainButton(subscribeBtn);
            designController.setGeneralTextColor(doThisLetter_btn);
            designController.setGeneralTextColor(title);
            designController.setGeneralTextColor(timeTextView);
        }


        // These reads assume the worked site has billing details and basic access, unlike
        // onViewCreated, which checks for null.
        SiteBillingDetails billingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        BasicAccess basicAccess = billingDetails.getBasicAccess();

        // States off grace, plus OwnerHasToPayCurrentlyOnGrace, get a contact message with the
        // buttons and the alert hidden. For example, OwnerHasToPay is not on grace, so it lands
        // here and returns early.
        if (!isOnGrace() || basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()) {
            LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");

            doThisLetter_btn.setVisibility(View.GONE);
            alert.setVisibility(View.GONE);
            subscribeBtn.setVisibility(View.GONE);
            title.setText(R.string.cloud_subscription);
            String message = getString(R.string.contacts_GM);
            if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()) {
                changeTitle(getActivity().getString(R.string.cloud_subscription));
                if (!(mStrTitle == null)) {
                    title.setText(mStrTitle);
                }
                // Both owner-must-pay states put the service name before the contact text, with a
                // blank line before and after it.
                message = "\n\n" + String.format(getString(R.string.risco_cloud_service)) + "\n\n" + message;
            } else if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey()) {
                message = "\n\n" + String.format(getString(R.string.risco_cloud_service)) + "\n\n" + message;
            }
            timeTextView.setText(message);

            return view;
        } else {
            // The remaining grace states show the reminder; calculateCancelPeriod hides the alert
            // again when seven or more days remain.
            alert.setVisibility(View.VISIBLE);
        }
        try {

            // Uses the grace end date for the currently-on-grace state and the subscription expiry
            // otherwise, the same choice calculateCancelPeriod makes.
            Date expireDate = sdf.parse(basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()?basicAccess.getGracePeriodEndDate():basicAccess.getSubscriptionExpireDate());
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy");
            // Newlines become <br> because the text is rendered as HTML; the site name and the
            // date, formatted as day, short month and year, are wrapped in bold.
            String string = getString(R.string.subscription_expiration_reminder_nongm_updated).replace("\n", "<br>");
            String text = String.format(string, "<b>" + RiscoPay.getWorkedSite().getName() + "</b>", "<b>" + newFormat.format(expireDate) + "</b>");
            timeTextView.setText(RiscoHtml.fromHtml(text, 0));
            calculateCancelPeriod(basicAccess);
        } catch (Exception e) {


            // Any failure here, such as an unparsable date or a missing value, leaves the text set
            // earlier in place and still returns the view.
            e.printStackTrace();

               LogDebug.i(TAG, "customizeSubscriptionUi: " + e);
        }


        return view;
    }

    public boolean isAnimationSlow() {
        return animationSlow;
    }

    public void setAnimationSlow(boolean animationSlow) {
        this.animationSlow = animationSlow;

    }

    /**
     * Makes the clock and the text blink red with one shared animation, which lasts 500 ms, or
     * 1000 ms when the slow flag is set.
     */
    public void setAlert() {
        Animation alertAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.record_indicator_animation);
        alertAnimation.setDuration(500);

        if (isAnimationSlow()) {
            alertAnimation.setDuration(1000);
        }
        alertClock.setAnimation(alertAnimation);
        alertText.setAnimation(alertAnimation);
        ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
        alertText.setTextColor(getResources().getColor(R.color.red));

    }

    /**
     * Fills the countdown from the day difference RiscoPay.dayDifference gives between now and the
     * chosen end date; seven or more days hides the alert.
     */
    private void calculateCancelPeriod(BasicAccess basicAccess) {
        LogDebug.i(TAG, "Expiry Date from the server " + basicAccess.getGracePeriodEndDate());

        try {
            Date expireDate = sdf.parse(basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey()? basicAccess.getGracePeriodEndDate(): basicAccess.getSubscriptionExpireDate());
            long diff = RiscoPay.dayDifference(new Date(), expireDate);

            if (diff < 7) {//If the Difference between today and the expire date is smaller than 7 days we will show the timer
                // if current time is after expired date
                if (diff <= 0) {
                    // An end date that is today or already past is shown as one day left, never
                    // zero or negative.
                    diff = 1;
                }
                String daysLeft = "";
                // For example, diff 5 uses the plural days_left string with 5, lowercased, while
                // diff 1 uses day_left with 1.
                if (diff <= 1) {
                    daysLeft = String.format(getString(R.string.day_left, 1));
                } else {
                    daysLeft = String.format(getString(R.string.days_left, diff));
                }

                alertText.setText(daysLeft.toLowerCase());
                if (diff <= 1) {
                    alertText.setTextColor(R.color.red);

                }

                // Urgency rises as the date nears: 3 days gives a static red tint, 2 a slow blink
                // and 1 a fast blink, while 4 to 6 days keep the layout colors.
                if (diff == 2) {

                    setAnimationSlow(true);
                    setAlert();
                } else if (diff == 1) {

                    setAnimationSlow(false);
                    setAlert();
                } else if (diff == 3) {
                    ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
                    alertText.setTextColor(getResources().getColor(R.color.red));
                }

            } else {
                alert.setVisibility(View.GONE);
            }
        } catch (ParseException e) {
            // An unparsable date leaves the alert visible with its layout defaults.
            e.printStackTrace();
        }
    }


    /**
     * True only for OwnerHasToPay and SubscriptionTierInsufficient; like isOnGrace, it reads the
     * worked site's billing data without null checks.
     */
    public boolean isBlocked() {
        SiteBillingDetails billingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        BasicAccess basicAccess = billingDetails.getBasicAccess();
        int prevState = basicAccess.getSiteSubscriptionState();
        return (prevState == SubscriptionState.OwnerHasToPay.getKey() || prevState == SubscriptionState.SubscriptionTierInsufficient.getKey());
    }

    /**
     * Returns true for every state except Expired, SubscriptionTierInsufficient and OwnerHasToPay,
     * so OwnerHasToPaySubscriptionCanceled counts as on grace.
     */
    public boolean isOnGrace() {
        SiteBillingDetails billingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        BasicAccess basicAccess = billingDetails.getBasicAccess();
        int prevState = basicAccess.getSiteSubscriptionState();

        return (prevState == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey() || ((prevState != SubscriptionState.Expired.getKey()) && (prevState != SubscriptionState.SubscriptionTierInsufficient.getKey()) && (prevState != SubscriptionState.OwnerHasToPay.getKey()) && (prevState != SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey())));
    }

    /**
     * When the alarm starts, the popup leaves the same way as the close button does off grace.
     */
    @Override
    protected void onAlarmStarted() {
        backButtonWasPressed();
    }

    //for the back button
    private void backButtonWasPressed() {

        // A non-empty grace end date starts MainScreen and finishes the host. Otherwise
        // AppLaunchActivity logs out and goes back, LoginActivity logs out and then reaches the
        // final back press, MainScreen just goes back, and any other host logs out and pops this
        // fragment.
        if (siteBillingDetails != null) {
            if (siteBillingDetails.getBasicAccess().getGracePeriodEndDate() != null && !siteBillingDetails.getBasicAccess().getGracePeriodEndDate().isEmpty()) {
                Intent intent = new Intent(activity, MainScreen.class);
                activity.startActivity(intent);
                activity.finish();
                return;

            } else {
                if (activity instanceof AppLaunchActivity) {

                    RiscoPay.logout();
                    activity.onBackPressed();
                    return;

                }
                if (activity instanceof LoginActivity) {
                    RiscoPay.logout();

                } else {

                    if (activity instanceof MainScreen) {
                        activity.onBackPressed();
                        return;

                    } else {

                        RiscoPay.logout();
                        FragmentUtils.removeFromStack(SubscriptionNonGMPopupFragment.this);
                        return;
                    }

                }

            }
        } else {
            // Without billing details, only AppLaunchActivity logs out before the shared back
            // press.
            if (activity instanceof AppLaunchActivity) {

                RiscoPay.logout();

            }
        }

        activity.onBackPressed();
    }

    public void setSubClickListener(SubClickListener mSubClickListener) {
        this.mSubClickListener = mSubClickListener;
    }


    /**
     * Hides and locks MainScreen's action bar while the popup is visible; onStop undoes both, so
     * the two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        //hide the toolbar
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarHide();
            ((MainScreen) activity).actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //UNhide the toolbar
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
            ((MainScreen) activity).actionBarLock(false);
        }
    }

    /**
     * Only stores the title, which takes effect the next time onCreateView applies mStrTitle.
     */
    public void changeTitle(String str) {
        mStrTitle = str;

    }

}
