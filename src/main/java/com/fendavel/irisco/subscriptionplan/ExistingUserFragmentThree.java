/*
 * Shows the subscription prompt for an existing user and reports its close, later and subscribe
 * buttons to a listener that the host supplies. The host must call setOnClickListener and
 * setOnGrace before the view is created, because onViewCreated reads both once. It uses them to
 * wire the buttons and to decide whether the later button shows. In grace mode the worked site's
 * grace end date is parsed with sdf, and when the end is near, calculateGrace fills the alert
 * header. The back key, the alarm hook and the three buttons all lead to that one listener, while
 * resume and stop hide and then restore the host's action bar.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExistingUserFragmentThree extends AlarmManagerFragment {

    private View.OnClickListener onClickListener;
    private View closeButton, dothisLatterButton;
    private Button subscribeNowButton;
    private Activity activity;
    private ScrollView scrollView;
    private boolean onGrace;
    private DesignController designController;

    /**
     * Parses the server's date text as local time in the device's default zone.
     * DateFormat.parse(String) reads from the start of the text and ignores trailing characters,
     * while text that does not match from the start throws ParseException.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private View alert;

    public void setOnClickListener(View.OnClickListener onClickListener) { this.onClickListener = onClickListener; }

    public void setOnGrace(boolean onGrace) {
        this.onGrace = onGrace;
    }

    private String TAG = "ExistingUserFragmentThree";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View views = inflater.inflate(R.layout.existing_user_three_fragment_ex, container, false);
        designController = DesignController.getInstance(getActivity());
        if (designController != null &&
                !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(views.findViewById(R.id.rootRelativeLayout));
        }

        return views;
    }


    /**
     * Base-class hook that passes an alarm to the host as a tap on the later button; with no
     * listener set it does nothing.
     */
    @Override
    protected void onAlarmStarted() {
        if(onClickListener != null)
        onClickListener.onClick(dothisLatterButton);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(R.id.close);
        dothisLatterButton = view.findViewById(R.id.doThisLetter_btn);
        subscribeNowButton = view.findViewById(R.id.subscribeBtn);
        // getView() here is the same view passed in, since onCreateView returned it.
        alert = this.getView().findViewById(R.id.alert_view);
        CommonUtils.supportRTL(alert);

        // Buttons get the listener only if it was set before this point; a listener set later
        // never reaches them.
        if (onClickListener != null) {
            closeButton.setOnClickListener(onClickListener);
            dothisLatterButton.setOnClickListener(onClickListener);
            subscribeNowButton.setOnClickListener(onClickListener);
        }
        if (onGrace) {
            dothisLatterButton.setVisibility(View.VISIBLE);
            try {
                Date date = new Date();
                Site site = RiscoPay.getWorkedSite();
                SiteBillingDetails siteBillingDetails = site != null ? site.getSiteBillingDetails() : null;
                BasicAccess basicAccess = siteBillingDetails != null ? siteBillingDetails.getBasicAccess() : null;
                String graceEndDateStr = basicAccess != null ? basicAccess.getGracePeriodEndDate() : null;
                // Each link from site to date string is checked for null, so a missing billing
                // record skips the alert instead of throwing.
                if (site != null && siteBillingDetails != null && basicAccess != null&&graceEndDateStr != null) {

                    Date gracePeriodEndDate = sdf.parse(graceEndDateStr);

                    // For example, a dayDifference of 5 shows the alert, and 8 leaves it as the
                    // layout defines it.
                    if(RiscoPay.dayDifference(date, gracePeriodEndDate) <= 7) {
                        alert.setVisibility(View.VISIBLE);  //show the header alert only when 7 days or fewer remain
                        calculateGrace(alert);
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            dothisLatterButton.setVisibility(View.GONE);
        }

        //region announcement
        TextView textView2 = view.findViewById(R.id.message_2);
        String string = getString( R.string.proceed_subscription);
        // message_2 shows proceed_subscription with the store name filled into its format
        // argument.
        String format = String.format(getString(R.string.proceed_subscription), "Play Store" );
        textView2.setText(format);
        //endregion

        if ((designController != null)&&(!(designController instanceof DefaultDesignController))) {
            // Only a custom design controller restyles the title and texts and replaces message_1
            // with risco_cloud_service; the default controller keeps the layout's own text.
            TextView titleTextView = view.findViewById(R.id.title);
            designController.setGeneralTextColor(titleTextView);
            TextView textViewMessage = view.findViewById(R.id.message_1);
            String format1 = String.format(getString(R.string.risco_cloud_service));
            textViewMessage.setText(format1);
            designController.setGeneralTextColor(textViewMessage);
            designController.setGeneralTextColor(textView2);

            designController.styleMainButton(subscribeNowButton);
        }



        // The root must be focusable in touch mode and hold focus so that its key listener below
        // receives the back key.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        getView().setOnKeyListener( ( v, keyCode, event ) -> {
            // Acts on key release only; the press returns false and passes on, so one back press
            // sends one close click and consumes the key.
            if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK  ) {
                onClickListener.onClick(closeButton);
                return true;
            }
            return false;
        });
        //region termAndCondition
        MainScreen.termsAndConditionsDialog((FragmentActivity) activity);
        //endregion
    }

    /**
     * Parses the grace end date again, this time from RGSystem's current site, and hands it with
     * the alert view to RiscoPay.showDaysDiffsUi. A date that fails to parse is printed and leaves
     * the view unfilled.
     */
    private void calculateGrace(View view){
            try {
                Date graceEndData = sdf.parse(RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate());
                RiscoPay risco = RiscoPay.getInstance(activity);
                risco.showDaysDiffsUi(graceEndData,view);
            } catch (ParseException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onResume() {
        // When the host is MainScreen, the action bar is unlocked and hidden while this screen is
        // resumed; onStop unlocks it and shows it again, so leaving the screen restores the bar.
        super.onResume();
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }
}
