/*
 * Full-screen dialog that cannot be cancelled and tells the user the current subscription is not
 * the best fit, with three ways out. Subscribe removes the dialog and asks RiscoPayNavigation to
 * open the best subscription, do-not-show-again records the decline through RiscoPay before
 * removing it, and close only removes it. onCreateDialog shapes the window, and the show override
 * adds the fragment with a commit that tolerates state loss.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.SimpleDateFormat;

public class SubscriptionIsNotOptimalFragment extends DialogFragment {

    private SiteBillingDetails siteBillingDetails;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private DesignController designController;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RGSystem rgSystem = RGSystem.getInstance();

        // Loads billing details from the module's site only when none are set; once the singleton
        // exists, rgSystem.getSite() must be non-null.
        if (this.siteBillingDetails == null && rgSystem != null && rgSystem.getSite().getSiteBillingDetails() != null) {
            this.siteBillingDetails = rgSystem.getSite().getSiteBillingDetails();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.subs_pop_fragment_non_optimal, container, false);
        designController = DesignController.getInstance(getActivity());
        Button subscribeBtn = rootView.findViewById(R.id.subscribeBtn);
        final TextView doNotShowAgainView = rootView.findViewById(R.id.doNotShowAgain);
        final SubscriptionIsNotOptimalFragment fragment = this;
        // Removes the dialog, then navigates using its host activity.
        subscribeBtn.setOnClickListener((v) -> {
            FragmentUtils.removeFromStack(fragment);
            RiscoPayNavigation.getNavigation().navigateToBestSubscription(fragment.getActivity());
        });

        View rootLayout = rootView.findViewById(R.id.parent_layout);

        // Custom themes restyle the background, the button, the title and the do-not-show-again
        // text, which gets the grayed-out color.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(rootLayout);
            designController.styleMainButton(subscribeBtn);
            designController.setGeneralTextColor((TextView) rootView.findViewById(R.id.title));
            doNotShowAgainView.setTextColor(designController.getGrayedOutTextColor());
        }
        // The decline is recorded before the dialog is removed.
        doNotShowAgainView.setOnClickListener((v) -> {
            RiscoPay.declineDoNotShowAgain();
            FragmentUtils.removeFromStack(fragment);
        });
        ImageView btnClose = rootView.findViewById(R.id.close);
        btnClose.setOnClickListener((v) -> {
            FragmentUtils.removeFromStack(fragment);
        });

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before the dialog gets its content, which is why it
        // is done while the dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Neither back nor a tap outside closes the dialog, so only its three controls do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Sizes the window to the full display width and height in pixels, with the transparent
        // background showing around the layout's content.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
        // Also sets the fragment-level flag, which DialogFragment applies to its dialog.
        this.setCancelable(false);
        return dialog;
    }



    /**
     * Replaces the base show with a commitAllowingStateLoss, so showing after the host has saved
     * its state does not throw, but the add can be lost if the activity is later restored.
     */
    @Override
    public void show (@NonNull FragmentManager manager, @Nullable String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
