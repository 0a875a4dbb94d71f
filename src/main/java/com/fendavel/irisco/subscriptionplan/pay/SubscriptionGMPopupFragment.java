/*
 * Full-screen popup that shows the state of the site's cloud subscription and offers a subscribe
 * button, a letter button and a close control. The state comes from a constructor, and billing
 * details come from the constructor or, failing that, from RiscoPay's worked site in onCreate.
 * onViewCreated binds the views and then customizeSubscriptionUi picks texts and visibility by
 * state. In the grace and canceled states, the days left until a server date drive a red, blinking
 * clock through setAlert. Subscribe and letter clicks remove the fragment and go to the
 * SubClickListener, while close and the alarm hook run backButtonWasPressed, which chooses between
 * the letter callback, logout and going back. While the popup is resumed inside MainScreen, the
 * action bar is hidden and locked.
 */
package com.fendavel.irisco.subscriptionplan.pay;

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
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubscriptionGMPopupFragment extends AlarmManagerFragment {
    /**
     * Chooses the blink cycle that setAlert uses: true gives 1000 ms and false gives 500 ms.
     */
    private boolean animationSlow;
    private FragmentActivity activity;
    private TextView textViewTitle          ;
    private ImageView alertClock;
    private TextView alertText;
    private View alert;
    /**
     * Format string that is filled with the reformatted expiry date in the canceled state.
     */
    private String subscriptionExpirationRemainder;
    private String cancelSubsTitle;
    private TextView textViewSevice;
    private TextView textViewSubsMessage;
    private View close;
    private Button subscribeBtn;
    private TextView doThisLetter_btn;
    /**
     * Key compared against the SubscriptionState keys in customizeSubscriptionUi; it stays 0 when
     * the no-argument constructor is used, which is also the one the framework uses when it
     * re-creates a fragment.
     */
    private int subscriptionState;
    /**
     * Read by backButtonWasPressed and passed on subscribe; it stays null when neither the
     * constructor nor the worked site supplies it.
     */
    private SiteBillingDetails siteBillingDetails;
    /**
     * Must be set before backButtonWasPressed can meet a visible letter button, because that path
     * calls it without a null check.
     */
    private SubClickListener subClickListener;
    private String TAG = SubscriptionGMPopupFragment.class.getSimpleName();
    private DesignController designController;

    public SubscriptionGMPopupFragment() {
    }

    /**
     * Used when only the state is known; onCreate then looks up the billing details.
     */
    public SubscriptionGMPopupFragment(int subscriptionState) {
        this.subscriptionState = subscriptionState;
    }

    /**
     * Takes both the state and the billing details from the login response, so siteLogin, its
     * billing details and its basic access must all be non-null.
     */
    public SubscriptionGMPopupFragment(SiteLogin siteLogin) {
        this.subscriptionState = siteLogin.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
        this.siteBillingDetails = siteLogin.getSiteBillingDetails();
    }

    public void setSubClickListener(SubClickListener subClickListener) {
        this.subClickListener = subClickListener;
    }

    /**
     * The alarm signalled by AlarmManagerFragment is handled exactly like a press of close.
     */
    @Override
    protected void onAlarmStarted() {
        backButtonWasPressed();
    }

    public boolean isAnimationSlow() {
        return animationSlow;
    }

    public void setAnimationSlow(boolean animationSlow) {
        this.animationSlow = animationSlow;
    }

    /**
     * Parses server timestamps that carry no zone part, so they are read in the device's default
     * time zone; the canceled-state message and both countdowns share it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RGSystem  rgSystem = RGSystem.getInstance();

        // Fills the details only when the constructor left them null, so details from a SiteLogin
        // take precedence; rgSystem only has to exist, it is not read.
        if (siteBillingDetails == null && rgSystem != null && RiscoPay.getWorkedSite() != null && RiscoPay.getWorkedSite().getSiteBillingDetails() != null) {
            this.siteBillingDetails = RiscoPay.getWorkedSite().getSiteBillingDetails();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.subs_pop_fragment, container, false);
        designController = DesignController.getInstance(getActivity());
        // The default design controller keeps the layout's own background, and any other
        // controller replaces it.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootView.findViewById(R.id.rootRelativeLayout));
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Closes any loading dialog that is still showing when the popup appears.
        DialogManager.getInstance().dismissDialogLoading();
        // Cached so that backButtonWasPressed and the resume and stop hooks can test the host's
        // type.
        this.activity = getActivity();
        cancelSubsTitle= getString(R.string.subscription_end);
        textViewSevice=   getView().findViewById(R.id.subscribe_service);
        subscriptionExpirationRemainder=getString(R.string. subscription_expiration_reminder_gm);
        textViewSubsMessage=getView().findViewById(R.id.subs_message);
        alert=getView().findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);
        textViewTitle=getView().findViewById(R.id.title);
        alertClock=getView().findViewById(R.id.alert_clock);
        alertText=getView().findViewById(R.id.alert_text);
        close=      getView().findViewById(R.id.close);
        subscribeBtn=getView().findViewById(R.id.subscribeBtn);
        doThisLetter_btn = getView().findViewById(R.id.doThisLetter_btn);

        close.setOnClickListener(onClickListener);
        subscribeBtn.setOnClickListener(onClickListener);
        doThisLetter_btn.setOnClickListener(onClickListener);

        // Must run after every view above is bound, because it writes to all of them.
        customizeSubscriptionUi();
        MainScreen.termsAndConditionsDialog(activity);
    }

    /**
     * A single handler for all three controls, switched on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.subscribeBtn:
                    // Removing the fragment first means the listener acts with the popup already
                    // off the stack.
                    FragmentUtils.removeFromStack(SubscriptionGMPopupFragment.this);
                    if (subClickListener != null) {
                        subClickListener.onClickOnSubscription(siteBillingDetails);
                    }
                    break;
                case R.id.doThisLetter_btn:
                    FragmentUtils.removeFromStack(SubscriptionGMPopupFragment.this);
                    if (subClickListener != null) {
                        // Here this is the anonymous OnClickListener, not the fragment, unlike the
                        // calls in backButtonWasPressed.
                        subClickListener.onClickOnDoItLetter(this);

                    }
                    break;
                case R.id.close:
                    backButtonWasPressed();
                    break;
            }
        }
    };

    /**
     * Reads dates from the worked site's basic access, not from the siteBillingDetails field. When
     * there is no worked site or it has no billing details, only the title is set and no design
     * styling is applied.
     */
    private void customizeSubscriptionUi() {
        textViewTitle.setText(cancelSubsTitle);

        Site site = RiscoPay.getWorkedSite();

        if (site != null && site.getSiteBillingDetails() != null) {
            BasicAccess basicAccess = site.getSiteBillingDetails().getBasicAccess();
            // Expired and insufficient tier share one layout: no letter button, no countdown, and
            // a message that names the store.
            if ((subscriptionState == SubscriptionState.Expired.getKey() || subscriptionState == SubscriptionState.SubscriptionTierInsufficient.getKey())) {

                doThisLetter_btn.setVisibility(View.GONE);
                alert.setVisibility(View.GONE);
                textViewTitle.setText(getString(R.string.cloud_subscription));
                textViewSubsMessage.setText(String.format(getString(R.string.proceed_subscription), "Play Store"));

                LogDebug.i(TAG, "SubscriptionState.Canceled OR  SubscriptionState.Expired ");
                LogDebug.i(TAG, "customizeSubscriptionUi: =" + basicAccess);

            } else {
                if (subscriptionState == SubscriptionState.OnGrace.getKey()) {
                    alert.setVisibility(View.VISIBLE);
                    calculateGrace(basicAccess);
                    LogDebug.i(TAG, "SubscriptionState.OnGrace ");
                } else if (subscriptionState == SubscriptionState.Canceled.getKey()) {
                    alert.setVisibility(View.VISIBLE);
                    textViewSevice.setVisibility(View.GONE);
                    try {
                        Date subscriptionDate = sdf.parse(basicAccess.getSubscriptionExpireDate());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
                        textViewSubsMessage.setText(String.format(subscriptionExpirationRemainder, simpleDateFormat.format(subscriptionDate)));

                        textViewTitle.setText(cancelSubsTitle);
                    } catch (Exception e) {
                        LogDebug.i(TAG, "customizeSubscriptionUi: " + e);
                    }
                    calculateCancelPeriod(basicAccess);
                } else {
                    doThisLetter_btn.setVisibility(View.VISIBLE);
                    alert.setVisibility(View.VISIBLE);
                }
            }
            if (designController != null && !(designController instanceof DefaultDesignController)) {
                designController.styleMainButton(subscribeBtn);
                designController.setGeneralTextColor(textViewTitle);
                designController.setGeneralTextColor(textViewSevice);
                designController.setGeneralTextColor(textViewSubsMessage);
                designController.setGeneralTextColor(doThisLetter_btn);
            }
            CommonUtils.supportRTL(alert);
        }

    }

    /**
     * Shows the days left until the grace period ends and makes the alert more urgent as that date
     * nears. For example, 5 days shows the plural text with no animation, 3 or 2 days give a slow
     * 1000 ms blink, and 1 day sets a slow blink first and then replaces it with a fast 500 ms
     * one.
     */
    private void calculateGrace(BasicAccess basicAccess) {
        if (basicAccess.getGracePeriodEndDate() == null) {
            LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");
            // INVISIBLE rather than GONE keeps the alert's layout space.
            alertText.setVisibility(View.INVISIBLE);
            alertClock.setVisibility(View.INVISIBLE);

        } else {
            LogDebug.i(TAG, "Grace Period Date from the server " + basicAccess.getGracePeriodEndDate());

            try {

                Date date = sdf.parse(basicAccess.getGracePeriodEndDate());
                long dayBetween = RiscoPay.dayDifference(new Date(), date);
                // A result of 0 or less becomes 1, so an overdue grace period still reads as one
                // day left.
                dayBetween = dayBetween <= 0 ? 1 : dayBetween;
                String daysStr = "";

                if (dayBetween <= 1) {
                    // getString fills the count into the resource text, and the outer format call
                    // gets no further arguments.
                    daysStr = String.format(getString(R.string.day_left, 1));
                } else {
                    daysStr = String.format(getString(R.string.days_left, dayBetween));
                }
                alertText.setText(daysStr.toLowerCase());
                // For 1 to 3 days this first sets a slow blink; the chain below then applies the
                // alert again and ends on the fast speed for 1 day.
                if (dayBetween <= 3) {
                    alertText.setTextColor(R.color.red);
                    setAnimationSlow(true);
                    setAlert();
                }
                if (dayBetween == 2) {
                    setAnimationSlow(true);
                    setAlert();
                } else if (dayBetween == 1) {
                    setAnimationSlow(false);
                    setAlert();
                } else if (dayBetween == 3) {
                    setAnimationSlow(true);
                    setAlert();
                }
            } catch (ParseException e) {
                e.printStackTrace();
                LogDebug.e(TAG, "Unable to parse the date from the server " + e);
            }


        }

    }

    /**
     * Runs the same countdown against the subscription expiry date but with milder urgency: 2 days
     * blink slowly, 1 day or a past date blinks fast, 3 days only turn the clock and text red
     * without animation, and more than 3 leave them as laid out.
     */
    private void calculateCancelPeriod(BasicAccess basicAccess) {
        if (basicAccess.getSubscriptionExpireDate() == null) {
            // A missing expiry date leaves the alert exactly as laid out.
            LogDebug.i(TAG, "calculateGrace: GRACE PERIOD IS EMPTY");
        } else {
            LogDebug.i(TAG, "Expiry Date from the server " + basicAccess.getGracePeriodEndDate());

            try {

                Date date = sdf.parse(basicAccess.getSubscriptionExpireDate());
                long dayBetween = RiscoPay.dayDifference(new Date(), date);
                dayBetween = dayBetween <= 0 ? 1 : dayBetween;
                String daysStr = "";

                if (dayBetween <= 1) {
                    daysStr = String.format(getString(R.string.day_left, 1));
                } else {
                    daysStr = String.format(getString(R.string.days_left, dayBetween));
                }
                alertText.setText(daysStr.toLowerCase());
                if (dayBetween <= 1) {
                    alertText.setTextColor(R.color.red);
                }
                if (dayBetween == 2) {
                    setAnimationSlow(true);
                    setAlert();
                } else if (dayBetween == 1) {
                    setAnimationSlow(false);
                    setAlert();

                } else if (dayBetween == 3) {
                    ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
                    alertText.setTextColor(getResources().getColor(R.color.red));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Sets the blink cycle from animationSlow and shares one Animation between clock and text so
     * they blink together, then tints both red. Each call replaces the animation set by an earlier
     * call.
     */
    public void setAlert() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.record_indicator_animation);
        if (isAnimationSlow()) {
            animation.setDuration(1000);
        } else {
            animation.setDuration(500);
        }
        alertClock.setAnimation(animation);
        alertText.setAnimation(animation);
        ImageViewCompat.setImageTintList(alertClock, ColorStateList.valueOf(getResources().getColor(R.color.red)));
        alertText.setTextColor(getResources().getColor(R.color.red));

    }

    /**
     * Decides what leaving the popup means. With billing details present, a visible letter button
     * always wins and hands control to the listener. With no grace end date, the host decides:
     * AppLaunchActivity logs out and goes back, LoginActivity logs out and goes back, MainScreen
     * only goes back, and any other host logs out and removes the fragment. With a grace end date,
     * or with no billing details at all, it goes back, logging out first only for
     * AppLaunchActivity without details.
     */
    private void backButtonWasPressed() {
        if (siteBillingDetails != null ) {
            // Null and empty grace end dates are treated alike; getBasicAccess must return
            // non-null here.
            if((siteBillingDetails.getBasicAccess().getGracePeriodEndDate()==null)|| (siteBillingDetails.getBasicAccess().getGracePeriodEndDate().isEmpty())) {
                if (activity instanceof AppLaunchActivity) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    }
                    RiscoPay.logout();
                    activity.onBackPressed();
                }
                // This is not an else-if of the AppLaunchActivity check, so after that branch logs
                // out and goes back, this chain is still evaluated for the same activity.
                if (activity instanceof LoginActivity) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    }
                    RiscoPay.logout();
                } else if (activity instanceof MainScreen) {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    }
                    activity.onBackPressed();
                    return;
                } else {
                    if (doThisLetter_btn.getVisibility() == View.VISIBLE) {
                        subClickListener.onClickOnDoItLetter(this);
                        return;
                    }
                    RiscoPay.logout();
                    FragmentUtils.removeFromStack(this);
                    return;
                }
            }else{
                if(doThisLetter_btn.getVisibility() == View.VISIBLE)  {
                    subClickListener.onClickOnDoItLetter(this);
                    return;
                }
            }
        } else if (activity instanceof AppLaunchActivity) {
            RiscoPay.logout();
        }
        // Reached by LoginActivity without a grace date, by any host with a grace date and no
        // visible letter button, and by every host when the billing details are null.
        activity.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides and locks the MainScreen action bar while the popup is resumed; onStop reverses
        // this, so the two hooks must stay paired.
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarHide();
            ((MainScreen) activity).actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
            ((MainScreen) activity).actionBarLock(false);
        }
    }


}
