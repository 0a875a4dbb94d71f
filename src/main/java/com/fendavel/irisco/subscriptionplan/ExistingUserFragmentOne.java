/*
 * Shows an existing user a two-part billing notice built from the end user billing context. The
 * first message gives the date the current state was entered, with a follow-up sentence drawn in
 * another colour. The second gives the state's end date and a date 90 days after it, with bullets
 * and highlighted phrases. The host supplies one click listener that the done and close buttons
 * and the alarm start all forward to. The terms dialog opens when the view is created, and the
 * action bar is unlocked and hidden on resume.
 */
package com.fendavel.irisco.subscriptionplan;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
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
import com.fendavel.irisco.utils.AlarmManagerFragment;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.RiscoFontSizeCalculator;
import com.fendavel.irisco.utils.RiscoString;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.EndUserBillingContext;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.Date;

public class ExistingUserFragmentOne extends AlarmManagerFragment {
    private TextView textViewMessage1;
    private TextView textViewMessage2;
    private DesignController designController;
    private EndUserBillingContext billingContext;
    private ScrollView scrollView;
    private View.OnClickListener onClickListener;
    private FragmentActivity activity;
    private Button buttonDone;
    private View buttonClose;

    /**
     * The buttons receive the listener only when it is set before onViewCreated; a later call
     * still affects onAlarmStarted.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; both messages take their dates from this context.
        billingContext = RGSystem.getInstance().getEndUserBillingContext();
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.existing_user_fragment_one_ex, container, false);
        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootRelativeLayout));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onAttached assigns buttonDone, so it must run before the button is styled below.
        onAttached(view);
        if (designController != null) {
            TextView title = view.findViewById(R.id.title);
            designController.setGeneralTextColor(title);
            designController.styleMainButton(buttonDone);
        }

        // The terms dialog opens each time the view is created.
        MainScreen.termsAndConditionsDialog(activity);
    }

    private void onAttached(@NonNull View root) {
        RiscoFontSizeCalculator.calculateFont(20);
        // Server dates in "yyyy-MM-dd'T'HH:mm:ss" form are shown as "dd MMM yyyy".
        String formattedStateExpireDate = CommonUtils.getInstance().changeDateFormat(billingContext.getStateEnteredAt(),
                "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy");

        textViewMessage1 = root.findViewById(R.id.message_1);

        String exisingUserOnExpose_billing1 = getString(R.string.existing_user_on_expose_billing1);
        String message1 = String.format(exisingUserOnExpose_billing1, formattedStateExpireDate);
        String secondMessage1 = getString(R.string.subscription_acknowledgement_desc_2);
        String concatenatedMsg = message1 + " " + secondMessage1;
        // Only the second sentence is recoloured, found by its text within the joined message.
        RiscoString riscoString = new RiscoString(concatenatedMsg).setColor(secondMessage1, getContext().getColor(R.color.white_fb_fb_fb));
        textViewMessage1.setText(riscoString.build());

        formattedStateExpireDate = CommonUtils.getInstance().changeDateFormat(billingContext.getStateEndsAt(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy");
        textViewMessage2 = root.findViewById(R.id.message_2);

        // The second date in message two is next90Days applied to the state's end date.
        Date date90days = billingContext.next90Days(CommonUtils.getInstance().
                getDateByFormatFormat(billingContext.getStateEndsAt(), "yyyy-MM-dd'T'HH:mm:ss"));

        String formatted90days = CommonUtils.getInstance().changeDateFormat(date90days, "dd MMM yyyy");
        String message2 = getString(R.string.subscription_acknowledgement_desc_3);
        message2 = String.format(message2, formattedStateExpireDate, formatted90days);
        // The second bullet goes on the character after the first blank line; with no "\n\n",
        // indexOf gives -1 and the bullet lands on character 1.
        int requestionPointPos = message2.indexOf("\n\n");
        int rightPointPos = requestionPointPos + 2;
        SpannableString question = new SpannableString(message2);

        try {

            // BulletSpan's radius argument exists only from API 28; older versions get a 40-pixel
            // gap with the default bullet size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                question.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null), 5),
                        0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                question.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null), 5),
                        rightPointPos, rightPointPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                question.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null)),
                        0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                question.setSpan(new BulletSpan(40, getResources().getColor(R.color.white, null)),
                        rightPointPos, rightPointPos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }


        } catch (Exception e) {
            // setSpan throws when a range passes the text end, for example on a one-character
            // message; the text is then shown with whatever spans were already set.
            e.printStackTrace();
        }


        String _90daysfree = activity.getString(R.string._90daysfree);
        String only = activity.getString(R.string.only);
        // Highlighting needs both phrases present and marks only the first occurrence of each.
        if (message2.indexOf(_90daysfree) != -1 && message2.indexOf(only) != -1) {
            int index = message2.indexOf(_90daysfree);
            int _90dayslength = _90daysfree.length() + index;
            question.setSpan(new ForegroundColorSpan(activity.getColor(R.color.white_fb_fb_fb)), index, _90dayslength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = message2.indexOf(only);
            int onlyLength = only.length() + index;
            question.setSpan(new ForegroundColorSpan(activity.getColor(R.color.white_fb_fb_fb)), index, onlyLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textViewMessage2.setText(question);

        buttonDone = root.findViewById(R.id.doneBtn);

        buttonClose = root.findViewById(R.id.close);

        if (onClickListener != null) {
            buttonDone.setOnClickListener(onClickListener);
            buttonClose.setOnClickListener(onClickListener);
        }

    }

    @Override
    protected void onAlarmStarted() {
        if (onClickListener != null) {
            // An alarm start acts like a tap on close, so the listener gets the close view.
            onClickListener.onClick(buttonClose);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a MainScreen host has its action bar unlocked and hidden.
        if (activity instanceof MainScreen) {
            MainScreen mainScreen = ((MainScreen) activity);
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }
    }
}
