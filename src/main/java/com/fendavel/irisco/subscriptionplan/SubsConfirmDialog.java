/*
 * Shows a full-screen confirmation whose message, title, image, button texts and visibility come
 * from a ParamBuilder, or from the "message", "actionButton1" and "actionButton2" arguments when
 * no builder is set. Yes, cancel and close remove the fragment first, then report onAction(null)
 * or onCancel to the optional listener. Between onResume and onStop it is attached to RiscoPay and
 * handles billing purchase updates. A null purchase list leads to the cancel-subscription screen.
 * Otherwise, while RiscoPay's inProcess flag is set, it verifies the first purchase, first
 * resigning from any sites stored by SitesToKeepFragment, and then navigates.
 */
package com.fendavel.irisco.subscriptionplan;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;

import java.util.List;

public class SubsConfirmDialog extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {

    private String TAG = SubsConfirmDialog.class.getSimpleName();
    private TextView message, cancelBtn;

    private View closeBtn;
    private Button yeslBtn;
    private FragmentActivity activity;
    private ActionListener actionListener;
    private RiscoPay riscoPay;
    private TextView title;
    private ImageView alertImage;
    /**
     * When left null, initMessage reads its texts from the fragment arguments instead.
     */
    ParamBuilder builder;

    /**
     * Identifiers accepted by setButtonVisibility to pick the yes or the cancel button; any other
     * value is only logged.
     */
    public static final int ACTION_DONE = 312312;
    public static final int ACTION_CANCEL = 53454;

    private DesignController designController;

    public void setBuilder(ParamBuilder builder) {
        this.builder = builder;
    }

    /**
     * Changes the button views directly, so it must be called after onViewCreated has assigned
     * them.
     */
    public void setButtonVisibility(int button, boolean isVisible) {
        switch (button) {
            case ACTION_CANCEL:
                cancelBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            case ACTION_DONE:
                yeslBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                break;
            default:
                LogDebug.i(TAG, "button is not implemented");
                break;
        }
    }

    /**
     * Helper that pops the top entry of the given manager's back stack.
     */
    public static void onBack(FragmentManager manager) {
        manager.popBackStack();
    }

    public void setActionListener(ActionListener actionListener) {
        // toString is called on the argument, so the listener passed in must not be null.
        LogDebug.i(TAG, "" + actionListener.toString());
        this.actionListener = actionListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity and RiscoPay instance are cached here for the billing callback and
        // navigation calls.
        activity = getActivity();
        riscoPay = RiscoPay.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subs_confirm_dialog, container, false);
        //handle design controls
        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootView));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        message = view.findViewById(R.id.subs_message);
        cancelBtn = view.findViewById(R.id.cancel_btn);
        closeBtn = view.findViewById(R.id.close);
        yeslBtn = view.findViewById(R.id.yes_btn);
        alertImage = view.findViewById(R.id.alert_iv);
        title = view.findViewById(R.id.title);

        closeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        yeslBtn.setOnClickListener(this);
        // Texts are filled before styling, which changes only colors and button looks.
        initMessage();
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.rootView));
            designController.styleMainButton(yeslBtn);
            designController.setGeneralTextColor(title);
            designController.setGeneralTextColor(message);
            cancelBtn.setTextColor(designController.getGrayedOutTextColor());
        }
    }

    private void initMessage() {

        // Argument path: the message is always set from the arguments, while button texts change
        // only when present. Title, image and visibility keep their layout values, and
        // getArguments must not be null here.
        if (builder == null) {
            String args = getArguments().getString("message");
            message.setText(args);

            args = getArguments().getString("actionButton1");
            if (args != null) {
                yeslBtn.setText(args);
            }
            args = getArguments().getString("actionButton2");
            if (args != null) {
                cancelBtn.setText(args);
            }
        } else {
            // Builder path: each non-null text or image replaces the layout default, and the three
            // visibility flags are always applied.
            if (builder.getTextMessage() != null) {
                message.setText(builder.getTextMessage());
            }

            if (builder.getTextActiontDone() != null) {
                yeslBtn.setText(builder.getTextActiontDone());
            }

            if (builder.getTextActionCancel() != null) {
                cancelBtn.setText(builder.getTextActionCancel());
            }
            if (builder.getDialogImage() != null) {
                alertImage.setImageDrawable(builder.getDialogImage());
            }
            if (builder.getTextTitle() != null) {
                title.setText(builder.getTextTitle());
            }
            cancelBtn.setVisibility(builder.isShowActionCancel() ? View.VISIBLE : View.GONE);
            yeslBtn.setVisibility(builder.isShowActionDone() ? View.VISIBLE : View.GONE);
            alertImage.setVisibility(builder.isShowDialogImage() ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        // Both exits remove the fragment before the listener is called.
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.close:
                onBackPressed();
                if (actionListener != null) {
                    actionListener.onCancel();
                }
                break;
            case R.id.yes_btn:
                onBackPressed();
                if (actionListener != null) {
                    // The yes action carries no payload, so onAction receives null.
                    actionListener.onAction(null);
                }
                break;
        }
    }

    /**
     * Not a framework override; it only removes this fragment through FragmentUtils.
     */
    public void onBackPressed() {
        FragmentUtils.removeFromStack(this);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // A null list is handled as a user cancel, and the method returns before the inProcess
        // reset at the end.
        if (list == null) {
            // user cancel
            RiscoPayNavigation.getNavigation().navigateCancelSubscription(activity);
            return;
        }
        // Shown for any non-null update; the verify callbacks that call dismissDialog clear it.
        DialogManager.getInstance()
                .showLoadingDialog(activity, "");

        // Purchases are processed only while RiscoPay marks a purchase flow as running.
        if (riscoPay.inProcess.get()) {
            List<Site> resignSites = RiscoPay.getResignSites();
            // No stored resign list means a plain purchase; only the first purchase in the list is
            // verified.
            if (resignSites == null) {
                //purchase condition
                riscoPay.verifyRiscoPurchase(activity, list.get(0).getSku(), list.get(0).getPurchaseToken(), () -> {
                    FragmentUtils.removeFromStack(SubsConfirmDialog.this);
                    RiscoPayNavigation.getNavigation().navigateToUserSubscription(activity);
                    DialogManager.getInstance().dismissDialog();

                });
            } else {
                //upgrade condition: resign from the unselected sites, then verify the purchase
                riscoPay.resignFromSites(resignSites, activity, b -> {
                    riscoPay.verifyRiscoPurchase(activity, list.get(0).getSku(), list.get(0).getPurchaseToken(), () -> {
                        Site workedSite = RiscoPay.getWorkedSite();
                        FragmentUtils.removeFromStack(SubsConfirmDialog.this);
                        // If the worked site was among those given up, the user goes to the sites
                        // screen instead of the subscription screen.
                        if (resignSites.contains(workedSite)) {
                            RiscoPayNavigation.getNavigation().navigateSitesFragment(activity);
                        } else {
                            RiscoPayNavigation.getNavigation().navigateToUserSubscription(activity);
                            DialogManager.getInstance().dismissDialog();
                        }
                    });

                });

            }

        }
        // Cleared after the branch above is started, including when inProcess was already false.
        riscoPay.inProcess.set(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Attach and detach are paired with onResume and onStop, so purchase updates reach this
        // fragment only while it is resumed.
        RiscoPay.attach(this);
        if (getActivity() instanceof MainScreen) {
            MainScreen currentActivity = ((MainScreen) getActivity());
            currentActivity.actionBarLock(false);
            currentActivity.actionBarHide();
            currentActivity.actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        if (getActivity() instanceof MainScreen) {
            MainScreen currentActivity = ((MainScreen) getActivity());
            currentActivity.actionBarLock(false);
            currentActivity.actionBarShow();
        }
    }

    /**
     * Fluent holder for the dialog content. All three show flags default to true, so only hiding
     * needs a call, and a null text or image leaves the layout default.
     */
    public static class ParamBuilder {
        private String textMessage;
        private String textTitle;
        private String textActiontDone;
        private String textActionCancel;
        private boolean showActionDone = true;
        private boolean showActionCancel = true;
        private Drawable dialogImage;
        private boolean showDialogImage = true;

        public ParamBuilder setTextMessage(String textMessage) {
            this.textMessage = textMessage;
            return this;
        }

        public ParamBuilder setTextTitle(String textTitle) {
            this.textTitle = textTitle;
            return this;
        }

        public ParamBuilder setTextActiontDone(String textActiontDone) {
            this.textActiontDone = textActiontDone;
            return this;
        }

        public ParamBuilder setTextActionCancel(String textActionCancel) {
            this.textActionCancel = textActionCancel;
            return this;
        }

        public ParamBuilder setShowActionDone(boolean showActionDone) {
            this.showActionDone = showActionDone;
            return this;
        }

        public ParamBuilder setShowActionCancel(boolean showActionCancel) {
            this.showActionCancel = showActionCancel;
            return this;
        }

        public ParamBuilder setDialogImage(Drawable dialogImage) {
            this.dialogImage = dialogImage;
            return this;
        }

        public ParamBuilder setShowDialogImage(boolean showDialogImage) {
            this.showDialogImage = showDialogImage;
            return this;
        }

        public String getTextMessage() {
            return textMessage;
        }

        public String getTextTitle() {
            return textTitle;
        }

        public String getTextActiontDone() {
            return textActiontDone;
        }

        public String getTextActionCancel() {
            return textActionCancel;
        }

        public boolean isShowActionDone() {
            return showActionDone;
        }

        public boolean isShowActionCancel() {
            return showActionCancel;
        }

        public Drawable getDialogImage() {
            return dialogImage;
        }

        public boolean isShowDialogImage() {
            return showDialogImage;
        }
    }

}
