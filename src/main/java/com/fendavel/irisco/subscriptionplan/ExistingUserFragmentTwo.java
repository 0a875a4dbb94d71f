/*
 * Shows the existing-user subscription offer, whose message joins several string resources and
 * tints two of them. The subscribe, later and close buttons go to a listener that the host
 * supplies. onViewCreated builds the message, sizes the scroll area from the screen height and
 * wires the buttons and back key. It then uses the worked site's billing dates to decide whether
 * the alert header shows. setClickListener must be called before the view is created, since the
 * listener is read there and later by the back key and the alarm hook.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.fendavel.irisco.utils.RiscoString;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExistingUserFragmentTwo extends AlarmManagerFragment {

    private DesignController designController;
    private TextView textViewMessage;

    private View.OnClickListener clickListener;
    private Button subscribeBtn;
    private View closeBtn;
    private Activity activity;
    private View alert;
    private View doThisLetterBtn;
    private ScrollView scrollView;
    private int height = 0;

    /**
     * Same pattern as the worked site's billing dates, parsed in the device's default time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    protected void onAlarmStarted() {
        if (clickListener != null)
            clickListener.onClick(closeBtn);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.existing_user_fragment_two, container, false);

        designController = DesignController.getInstance(getActivity());
        if (designController != null &&
                !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(root.findViewById(R.id.rootRelativeLayout));
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewMessage = view.findViewById(R.id.message_1);
        // The message is five resource strings joined by single spaces and ended with a period.
        // Two of those strings are passed again to setColor as the exact text to tint, and build()
        // produces the styled text.
        String string = getString(R.string.subscription_existing_on_grace_desc_1 ) + " "  +
                getString(R.string._90daysfree)             + " " +
                getString(R.string.subscription_existing_on_grace_desc_3)        + " " +
                getString(R.string.existing_user_on_expose_billing4)   + " " +
                getString(R.string.existing_user_on_expose_billing5)           + ".";
        RiscoString text = new RiscoString(string)
                .setColor(getString(R.string._90daysfree), getContext().getColor(R.color.white_fb_fb_fb))
                .setColor(getString(R.string.existing_user_on_expose_billing4), getContext().getColor(R.color.white_fb_fb_fb));
        textViewMessage.setText(text.build());


        //region layout objects
        subscribeBtn = view.findViewById(R.id.subscribeBtn);
        doThisLetterBtn = view.findViewById(R.id.doThisLetter_btn);
        alert = this.getView().findViewById(R.id.alert_view);
        // Hidden by default; only the date check further down turns it on.
        alert.setVisibility(View.GONE);
        scrollView = getView().findViewById(R.id.scrollView_h);
        // The height is 38 percent of the screen height that getScreenWidth returns: a 2000 px
        // tall screen gives (int)(2000 * 0.38) = 760 px.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (getScreenWidth(getContext()) * 0.38)));
        CommonUtils.supportRTL(alert);
        closeBtn = view.findViewById(R.id.close);
        //endregion

        if(clickListener != null){
            subscribeBtn.setOnClickListener(clickListener);
            doThisLetterBtn.setOnClickListener(clickListener);
            closeBtn.setOnClickListener(clickListener);

        }

        // The root needs focus in touch mode for its key listener to receive the back key.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        getView().setOnKeyListener( ( v, keyCode, event ) -> {
            // On key release only, a close click is forwarded and the key is consumed; the press
            // itself returns false.
            if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK  ) {
                clickListener.onClick(closeBtn);
                return true;
            }
            return false;
        });
        try{
            Date currentDate = new Date();
            // The grace end date takes priority: when it is non-null and non-empty it alone
            // decides. The subscription expiry date is used only when the grace date is null or
            // empty.
            if(RiscoPay.getWorkedSite() != null && RiscoPay.getWorkedSite().getSiteBillingDetails()!=null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess()!=null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate().length() > 0){

                Date date = sdf.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getGracePeriodEndDate());
                // For example, a dayDifference of 3 shows the alert, and 10 keeps it hidden.
                if(RiscoPay.dayDifference(currentDate, date) <= 7) {
                    alert.setVisibility(View.VISIBLE);  //show the header alert only when 7 days or fewer remain
                    calculateGrace(alert);
                }
            }

            else if(RiscoPay.getWorkedSite() != null && RiscoPay.getWorkedSite().getSiteBillingDetails()!=null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess()!= null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate() != null &&
                    RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate().length() > 0){
                // Here the expiry date alone decides visibility, while calculateGrace still reads
                // the grace end date from RGSystem's current site.
                Date date = sdf.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate());
                if(RiscoPay.dayDifference(currentDate, date) <= 7) {
                    alert.setVisibility(View.VISIBLE);  //show the header alert only when 7 days or fewer remain
                    calculateGrace(alert);
                }
            }

        }catch (Exception e){
            // Any exception from the lookup or parsing is printed, and onViewCreated goes on to
            // styling and the terms dialog.
            e.printStackTrace();
        }

        // Unlike the background set in onCreateView, the title colour and button style apply to
        // any controller, including the default one.
        if (designController != null) {
            TextView title = view.findViewById(R.id.title);
            designController.setGeneralTextColor(title);
            designController.styleMainButton(subscribeBtn);

        }
        //region termAndCondition
        MainScreen.termsAndConditionsDialog((FragmentActivity) activity);
        //endregion
    }

    /**
     * Reads the grace end date from RGSystem's current site, not the worked site, and passes it
     * with the alert view to RiscoPay.showDaysDiffsUi. Only ParseException is handled here.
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
        super.onResume();
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = (MainScreen) activity;
            // When the host is MainScreen, the action bar is unlocked and hidden while resumed;
            // onStop unlocks and shows it again.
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

    // returns the screen height in pixels
    public static int getScreenWidth(Context context) {
        // The cast requires context to be an Activity, because its window manager supplies the
        // default display's metrics.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        return height;
    }


}
