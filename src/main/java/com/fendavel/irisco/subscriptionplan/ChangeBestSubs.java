/*
 * Lets the user pick a different subscription plan from the store's product list and carries the
 * purchase through. fillSubscriptionList connects to billing, loads the product details and
 * highlights either the user's earlier pick or the first optimal plan. The Select button compares
 * the chosen plan with the user's current one and either buys it at once or opens a confirmation
 * screen; for a smaller plan it first asks which sites to keep. The fragment is itself the
 * purchases listener, so onPurchasesUpdated resigns any chosen sites, verifies the purchase and
 * leaves the screen. subscriptionSelectedByUser and sitesToResign carry state between these steps.
 */
package com.fendavel.irisco.subscriptionplan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay.SubscriptionCampationState;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChangeBestSubs extends Fragment implements PurchasesUpdatedListener, View.OnClickListener{
    private String TAG = ChangeBestSubs.class.getSimpleName();
    RiscoPay riscoPay;
    FragmentActivity activity;
    SubscriptionAdapter adapter;
    private SubsConfirmDialog subsConfirmDialog;
    private RiscoPayNavigation riscoPayNavigation;
    /**
     * Plan the user chose from the list. It is set before buying a bigger or smaller plan, and a
     * null purchase list in onPurchasesUpdated clears it again. While set, fillSubscriptionList
     * highlights it instead of the optimal plan.
     */
    Subscription subscriptionSelectedByUser;
    /**
     * Sites picked in SitesToKeepFragment for a smaller plan. When non-null, onPurchasesUpdated
     * resigns from these sites before it verifies the purchase.
     */
    private ArrayList<Site> sitesToResign;

    private ImageView imageMenu;
    private TextView captionTitle;
    private Button selecBtn;
    /**
     * Index of the highlighted plan in the loaded list. It starts at -1 and is only overwritten
     * when a product id matches the wanted plan.
     */
    int bestPos = -1;
    RecyclerView recyclerView;
    private DesignController designController;
    private ImageButton imageButtonBack;

    /**
     * Counts reconnect attempts in onBillingServiceDisconnected. It is created once per fragment
     * instance and never reset in this class, so the limit covers every call of
     * fillSubscriptionList.
     */
    AtomicInteger attemp;

    public ChangeBestSubs() {
        attemp = new AtomicInteger(0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_best_subs, container, false);
        designController = DesignController.getInstance(getActivity());
        // Only a custom design controller restyles the screen; the default one leaves the layout's
        // own background.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Passes this fragment, which implements PurchasesUpdatedListener, so purchase results
        // come back to onPurchasesUpdated.
        riscoPay = RiscoPay.getInstance(activity, this);
        riscoPayNavigation = RiscoPayNavigation.getNavigation();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = getView().findViewById(R.id.recyclerViewSubscriptionList);
        selecBtn = getView().findViewById(R.id.select);
        imageMenu = getView().findViewById(R.id.image_menu);

        captionTitle = getView().findViewById(R.id.textViewTitleVideoDoorBell);
        imageButtonBack = getView().findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener(this);
        selecBtn.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Custom theme: styles the Select button and header, and applies the theme's title color
        // only when the color map has an entry for it.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground( view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(selecBtn);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            TextView navigationBarTitle = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
            ComplexColor navigationBarTitleColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarTitleColor != null)
                navigationBarTitle.setTextColor(navigationBarTitleColor.getHexColor());

        }
        // The list is loaded each time the view is created, which needs riscoPay from onCreate and
        // the layout manager set just above.
        fillSubscriptionList();
        setAppLogo();

    }
    private void setAppLogo() {
        // With a custom design, the stored logo is used. One that fits within 260x100 is loaded as
        // is, and a larger one is requested at 181x61. If no stored size exists, no logo drawable
        // is set, although the view is still made visible.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher storedImageFetcher = new StoredImageFetcher(getContext());
            Size logoSize = storedImageFetcher.getImageSize("navigation_bar_logo");
            if (logoSize != null) {
                if (logoSize.getWidth() <= 260 && logoSize.getHeight() <= 100) {
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo");
                    // A null stored image falls back to the design controller's small-logo method.
                    if (drawable == null)
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    imageMenu.setBackground(drawable);
                } else {
                    Size huaweiSize = new Size(181, 61);
                    Drawable drawable = storedImageFetcher.getImage("navigation_bar_logo", huaweiSize);
                    if (drawable == null)
                        drawable = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", drawable);
                    imageMenu.setBackground(drawable);
                }
            }
            designController.setGeneralTextColor(captionTitle);
            ComplexColor navigationBarTitleColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarTitleColor != null)
                captionTitle.setTextColor(navigationBarTitleColor.getHexColor());
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

        } else {


            imageMenu.setVisibility(View.VISIBLE);
            // The default design shows the built-in small logo sized to its own content.
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
            rp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            rp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(rp);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
    }






    final void fillSubscriptionList() {
        DialogManager.getInstance().showLoadingDialog(activity, "");
        riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The first entry of the optimal list is the default highlight; a plan the user
                // already picked takes priority over it.
                String optimalSub = riscoPay.getOptimalSubs().get(0);
                String best;
                if (subscriptionSelectedByUser != null)
                    best = subscriptionSelectedByUser.getId();
                else
                    best = optimalSub;

                String finalBest = best;
                DialogManager.getInstance().showLoadingDialog(activity, "");

                // Product details arrive in this callback. Each one is turned into a Subscription,
                // and the index whose id matches finalBest, ignoring case, becomes the adapter's
                // preselected position.
                riscoPay.getProductDetail(riscoPay.getSKList(), (billingResult1, list) -> {
                    ArrayList<Subscription> subscriptionList = new ArrayList<>();

                    for (int i = 0; i < list.size(); i++) {
                        Subscription subscription = new Subscription();
                        subscription.parseFromSkuDetail(list.get(i));
                        subscriptionList.add(subscription);
                        if (subscription.getId().equalsIgnoreCase(finalBest)) {
                            bestPos = i;
                            break;
                        }
                    }
                    adapter = new SubscriptionAdapter(activity, subscriptionList, bestPos);
                    adapter.setEnableSelection(true);
                    recyclerView.setAdapter(adapter);

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();


                    // Offsets the highlighted row 60 pixels from the top instead of scrolling it
                    // flush to the edge.
                    if (layoutManager instanceof LinearLayoutManager)
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(bestPos, 60);


                });

                DialogManager.getInstance().dismissDialog();

            }

            @Override
            public void onBillingServiceDisconnected() {

                // Without a network no retry is tried, and only the no-network error is shown.
                // With a network, a fourth disconnect (the counter reaching 4) ends the retries
                // and shows the store error.
                if (!ICAPI.isNetworkConnected()) {
                    DialogManager.getInstance().showErrorDialog(getString(R.string.no_network_error), getString(R.string.general_error));
                } else {
                    // reconnect to the store up to three times before giving up
                    if (attemp.incrementAndGet() <= 3) {
                        fillSubscriptionList();
                    } else {
                        DialogManager.getInstance().showErrorDialog(activity.getString(R.string.app_store_not_responding), activity.getString(R.string.general_error));
                    }
                }
                DialogManager.getInstance().dismissDialog();

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
            case R.id.imageButtonBack:
                backPressed();
                break;
            case R.id.select:
                // The whole Select action stops when riscoPay reports a platform conflict.
                if (riscoPay.checkPlatformConflict(activity))
                    return;
                Subscription selectedItem = adapter.getSelectedItem();
                RiscoPay.SubscriptionCampationState compareResult = riscoPay.compareWithUser(selectedItem);
                // Equal plan: buy only if the user has no subscription or has cancelled it;
                // otherwise the tap does nothing. Optimal plan: buy at once without asking.
                if (compareResult == SubscriptionCampationState.SubscriptionAreEqual) {


                        if (!riscoPay.isUserHaveSubscription() || riscoPay.isUserHaveSubscriptionCanceled()) {
                            LogDebug.i(TAG, "onAction: Package is optimal");
                            this.buySubscription(selectedItem);
                        }


                } else if (compareResult == SubscriptionCampationState.SubscriptionOptimal) {
                    LogDebug.i(TAG, "onAction: Package is optimal");
                    this.buySubscription(selectedItem);
                } else {

                    // Bigger or smaller plan: a confirmation screen is shown first, and its action
                    // either buys the bigger plan or goes on to pick sites for the smaller one.
                    subsConfirmDialog = new SubsConfirmDialog();
                    subsConfirmDialog.setActionListener(new ActionListener() {
                        @Override
                        public void onAction(Object obj) {
                            if (compareResult == SubscriptionCampationState.SubscriptionIsSmaller) {
                                showListOfSitesToResign(selectedItem);
                            } else if (compareResult == SubscriptionCampationState.SubscriptionIsBigger) {
                                LogDebug.i(TAG, "onAction: Package is greater");
                                // Remembered so that a purchase flow ending with a null list can
                                // clear it and reload the list.
                                subscriptionSelectedByUser = selectedItem;
                                ChangeBestSubs.this.buySubscription(selectedItem);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    LogDebug.i(TAG, "Subscription Id " + selectedItem.getId());

                    // The description string is formatted with the site count for the selected
                    // plan id. For example, a format with one %d placeholder and a plan allowing 3
                    // sites gives a message naming 3.
                    String des = getDes(compareResult);
                    des = String.format(des, RiscoPay.getSiteNumber(selectedItem.getId()));
                    SubsConfirmDialog.ParamBuilder builder = new SubsConfirmDialog.ParamBuilder();
                    if (compareResult == SubscriptionCampationState.SubscriptionIsBigger) {
                        builder.setTextMessage(des).setTextActiontDone(activity.getString(R.string.yes_i_want_to_buy_largest));


                    } else if (compareResult == SubscriptionCampationState.SubscriptionIsSmaller) {
                        builder.setTextMessage(des)
                                .setTextActiontDone(activity.getString(R.string.keep_me_this_site_only));
                    }

                    subsConfirmDialog.setBuilder(builder);

                    replaceFragment(subsConfirmDialog);
                }
                break;
        }
    }

    private void replaceFragment(Fragment fragment) {
        // The container depends on the host: frame_container in MainScreen,
        // relativeLayoutAppLaunch in AppLaunchActivity, otherwise the login root.
        int id = R.id.relativeLayoutRootLogin;
        if (activity instanceof MainScreen)
            id = R.id.frame_container;
        else if (activity instanceof AppLaunchActivity)
            id = R.id.relativeLayoutAppLaunch;

        FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
        ft.replace(id, fragment);
        // Added to the back stack so Back returns here. commitAllowingStateLoss lets the commit go
        // through even after the activity's state was saved.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }


    /**
     * Second step for a smaller plan: the user chooses the sites to keep, and the resulting list
     * goes on to the final warning.
     */
    private void showListOfSitesToResign(Subscription selectedItem) {
        SitesToKeepFragment sitesToKeepFragment = new SitesToKeepFragment(selectedItem);
        sitesToKeepFragment.setActionListener(new ActionListener<ArrayList<Site>>() {
            @Override
            public void onAction(ArrayList<Site> obj) {
                showResignAlert(selectedItem, obj);
            }

            @Override
            public void onCancel() {

            }
        });
        replaceFragment(sitesToKeepFragment);
    }

    /**
     * Last confirmation for a smaller plan. Only when the user accepts are the plan and site list
     * stored and the purchase started, so a cancel leaves the earlier state untouched.
     */
    private void showResignAlert(Subscription selectedItem, ArrayList<Site> obj) {
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();
        subsConfirmDialog.setActionListener(new ActionListener() {
            @Override
            public void onAction(Object o) {
                subscriptionSelectedByUser = selectedItem;
                sitesToResign = obj;
                ChangeBestSubs.this.buySubscription(selectedItem);
            }

            @Override
            public void onCancel() {

            }
        });



        String des = activity.getString(R.string.smaller_package_warning_description);
        SubsConfirmDialog.ParamBuilder builder = new SubsConfirmDialog.ParamBuilder();
        builder.setTextMessage(des).setTextActiontDone(activity.getString(R.string.yes_subscribe_now));
        subsConfirmDialog.setBuilder(builder);

        replaceFragment(subsConfirmDialog);
    }




    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // A null list with a pending user choice resets the highlight to the optimal plan and
        // reloads the list. With no pending choice, nothing happens.
        if (list == null) {
            if (subscriptionSelectedByUser != null) {
                subscriptionSelectedByUser = null;
                fillSubscriptionList();
            }
        } else {
            DialogManager.getInstance().showLoadingDialog(activity, "");
            // Only the first purchase in the list is verified. When sites were chosen, resigning
            // runs first and verification starts from its callback, whatever its success flag.
            if (sitesToResign != null) {

                riscoPay.resignFromSites(sitesToResign, activity, (isSuccess) ->
                        riscoPay.verifyRiscoPurchase(activity,
                        list.get(0).getSku(),
                        list.get(0).getPurchaseToken(),
                        () -> {
                            DialogManager.getInstance().dismissDialog();
                            Site issuingSite = RiscoPay.getWorkedSite();
                            // If the site being worked on was among the resigned ones, the user
                            // goes to the sites screen; otherwise the stack is unwound to
                            // BestSubscriptionFragment.
                            if (sitesToResign.contains(issuingSite)) {
                                RiscoPayNavigation.getNavigation().navigateSitesFragment(activity);
                            } else {
                                FragmentUtils.removeFromStack(ChangeBestSubs.this, BestSubscriptionFragment.class);
                            }
                        }));
            } else {

                riscoPay.verifyRiscoPurchase(activity, list.get(0).getSku(),
                        list.get(0).getPurchaseToken(),
                        () -> {
                            DialogManager.getInstance().dismissDialog();
                            FragmentUtils.removeFromStack(ChangeBestSubs.this, BestSubscriptionFragment.class);
                        });
            }
        }
    }

    private void buySubscription(Subscription selectedItem) {
        // A null result means the purchase flow was not started, so inProcess stays as it was; any
        // other result marks the purchase as in progress.
        BillingResult billingResult = riscoPay.purchase(selectedItem);
        if (billingResult == null)
            return;
        riscoPay.inProcess.set(true);
    }

    /**
     * Maps the comparison to its alert text. Smaller and bigger each have a string, and any other
     * state returns null.
     */
    private String getDes(RiscoPay.SubscriptionCampationState compareResult) {
        String des = null;
        if (compareResult == SubscriptionCampationState.SubscriptionIsSmaller) {
            LogDebug.i(TAG, "Selected Plan is smaller");
            des = activity.getString(R.string.small_package_alert_description);
        } else if (compareResult == SubscriptionCampationState.SubscriptionIsBigger) {
            LogDebug.i(TAG, "Selected Plan is greater");
            des = activity.getString(R.string.large_package_alert_description);
        } else {
            LogDebug.i(TAG, "No Change ");
        }
        return des;
    }


    private void backPressed() {
        activity.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches to RiscoPay while visible and hides the action bar on MainScreen; onStop
        // reverses both.
        RiscoPay.attach(this);
        if (getActivity() instanceof MainScreen ) {
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            mainScreen.actionBarHide();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        if (getActivity() instanceof MainScreen ) {
            MainScreen mainScreen = (MainScreen) getActivity();
            mainScreen.actionBarLock(false);
            mainScreen.actionBarShow();
        }
    }

    /**
     * Pops every entry above the back stack entry named BestSubscriptionFragment and keeps that
     * entry, since the flags are 0 and not POP_BACK_STACK_INCLUSIVE.
     */
    public static void onBack(FragmentManager supportFragmentManager) {
        supportFragmentManager.popBackStack("BestSubscriptionFragment", 0);
    }
}
