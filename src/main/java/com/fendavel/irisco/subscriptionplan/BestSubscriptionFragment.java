/*
 * Shows the subscription plan a user should buy, or the plan they already hold, and lets them buy
 * or change it through the Play Billing library. onCreate stores the activity and may reset the
 * current site; onCreateView takes the design controller; onViewCreated depends on both. It picks
 * product ids, connects to billing, turns the returned product details into Subscription rows for
 * the list, and then shows notices. The proceed button's tag, "0" or "1", decides between buying
 * the first listed plan and handing the choice to the BestSubListener. Purchase results come back
 * through onPurchasesUpdated, are verified, and then lead to the home or previous screen.
 */
package com.fendavel.irisco.subscriptionplan;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.BestSubListener;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.utils.RiscoHtml;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Shows the suggested or current subscription plan and lets the user buy or change it.
 **/

public class BestSubscriptionFragment extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Static, so every instance shares it. createSubscription reads it to limit the list to this
     * one plan, and onResume buys it once and clears it.
     */
    private static Subscription selectedForBuySubscription = null;

    private Site siteInWork;
    private int userId;
    private String TAG = BestSubscriptionFragment.class.getSimpleName();
    private View changeSubscription;
    Button playToProceed;
    FragmentActivity mActivity;
    private ImageButton imageButtonBack;
    RecyclerView recyclerView;
    SubscriptionAdapter adapter;
    /**
     * Counts billing reconnect attempts for this instance. It is never reset, so the retry limit
     * in onBillingServiceDisconnected covers the fragment's whole life.
     */
    AtomicInteger attemp = new AtomicInteger(0);
    /**
     * Product ids sent to the billing query; built once by createSubscription.
     */
    List<String> bestSub;
    /**
     * Plans built from the billing product details, kept in the order returned. Index 0 is the
     * plan that a tag "0" purchase buys and that the "smaller than needs" notice names.
     */
    List<Subscription> sublist;
    RiscoPay riscoPay;
    private BestSubListener subClickListener;
    private ArrayList<Site> resignSites;
    private DesignController designController;
    private ImageView imageMenu;
    private TextView captionTitle;
    private TextView doThisLatter;
    private TextView import_notice_title, import_notice_description;

    /**
     * Lets another screen queue a plan so it is bought on the next onResume of any instance.
     */
    public static void setSelectedForBuy(Subscription selectedForBuy) {
        selectedForBuySubscription = selectedForBuy;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // riscoPay must be set before createSubscription, hideIfSingle and showImportantNotice,
        // because all three query it.
        this.riscoPay = RiscoPay.getInstance(mActivity, this);
        this.bestSub = createSubscription();
        this.playToProceed = getView().findViewById(R.id.play_to_proceed);
        doThisLatter = getView().findViewById(R.id.doThisLetter_btn);
        imageButtonBack = getView().findViewById(R.id.imageButtonBack);
        import_notice_title = getView().findViewById(R.id.import_notice_title);
        import_notice_description = getView().findViewById(R.id.import_notice_description);
        changeSubscription = getView().findViewById(R.id.changeSubs);
        imageButtonBack.setOnClickListener(this);
        doThisLatter.setOnClickListener(this);
        playToProceed.setOnClickListener(this);
        changeSubscription.setOnClickListener(this);
        imageMenu = getView().findViewById(R.id.image_menu);
        captionTitle = getView().findViewById(R.id.textViewTitleVideoDoorBell);
        recyclerView = getView().findViewById(R.id.recyclerViewSubscriptionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Default tag meaning "buy the first listed plan"; changeTitleOfPlan overwrites it.
        this.playToProceed.setTag("0");

        TextView title = view.findViewById(R.id.title);
        boolean suggestedView = isSuggestedView();

        // Custom styling applies only to a non-default design controller; the default layout keeps
        // its own colours.
        if (designController != null && (!(designController instanceof DefaultDesignController))) {

            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(playToProceed);
            designController.setGeneralTextColor(title);
            designController.setGeneralTextColor(import_notice_title);
            designController.setGeneralTextColor(import_notice_description);
            doThisLatter.setTextColor(designController.getGrayedOutTextColor());
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            TextView captionText = (TextView) view.findViewById(R.id.textViewTitleVideoDoorBell);
            ComplexColor cc = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (cc != null) {
                captionText.setTextColor(cc.getHexColor());
            }

        }

        // Must run before hideIfSingle, which reads the button tag set here.
        changeTitleOfPlan(title, suggestedView);

        // Runs asynchronously. The list and the notice that depends on sublist are filled later in
        // the billing callback.
        fillSubscriptionList();

        setAppLogo();
        // At this point sublist is usually still null, so the "smaller than needs" notice cannot
        // appear yet. It is shown again after the list loads.
        showImportantNotice();
        hideIfSingle();
        // The view must be focusable and focused, or the key listener below never receives the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        final BestSubscriptionFragment fragment = this;
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key release is consumed, so one back press triggers backPressed once.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                fragment.backPressed();
                return true;
            }

            return false;
        });

    }

    /**
     * Hides a button when only one site-count option exists. A subscriber whose plan is too large
     * or too small keeps both buttons. For example, in plan view with an optimal count of 1 and
     * tag "1", the proceed ("change") button is hidden.
     */
    private void hideIfSingle() {
        if (riscoPay.isUserHaveSubscription()) {
            if (riscoPay.isUserHaveLargestThenHisNeeds() || riscoPay.isUserHaveSmallerThenHisNeeds()) {
                return;
            }
        }
        if(isSuggestedView() || riscoPay.isUserHaveCanceledSubscription() ) {

            // This unbraced if governs the next statement only. A canceled subscription outside
            // the suggested view therefore hides nothing.
            if(isSuggestedView() )
            if(riscoPay.getOptimalPayedCountSiteNum() == 1) {
                changeSubscription.setVisibility(View.INVISIBLE);
            }
        }else  {
            if(riscoPay.getOptimalPayedCountSiteNum() <= 1) {
               if(((String) playToProceed.getTag()).equalsIgnoreCase("1")){
                   playToProceed.setVisibility(View.INVISIBLE);
               }else
                   changeSubscription.setVisibility(View.INVISIBLE);
            }


        }
    }

    /**
     * Both notice views are hidden first, so each call starts fresh. Only one branch can then show
     * them, checked in order: plan smaller than needs, plan larger than needs, canceled but
     * auto-renewed.
     */
    final void showImportantNotice() {
        try {
            import_notice_title.setVisibility(View.INVISIBLE);
            import_notice_description.setVisibility(View.INVISIBLE);

            if (isSuggestedView()) return;
            if (riscoPay.isUserHaveSubscription()) {
                if (riscoPay.isUserHaveSmallerThenHisNeeds() && sublist != null && !sublist.isEmpty()) {
                    import_notice_title.setVisibility(View.VISIBLE);
                    import_notice_description.setVisibility(View.VISIBLE);
                    // The first offered plan's title is bolded through HTML and inserted into the
                    // localized message.
                    import_notice_description.setText(RiscoHtml.fromHtml(String.format(getString(R.string.current_subscription_plan_is_not_optimal_is_bigger),
                            "<b>" + sublist.get(0).getTitle() + "</b>"), 0));
                } else {
                    if (riscoPay.isUserHaveLargestThenHisNeeds() && sublist != null) {
                        import_notice_title.setVisibility(View.VISIBLE);
                        import_notice_description.setVisibility(View.VISIBLE);
                        import_notice_description.setText(R.string.current_subscription_plan_is_not_optimal_is_smaller);
                    } else {
                        if (riscoPay.isUserHaveCanceledSubscription() && riscoPay.isUserHaveAutoRenewedSubscription()) {
                            import_notice_title.setVisibility(View.VISIBLE);
                            import_notice_description.setVisibility(View.VISIBLE);
                            try {
                                // The stored expiry is read as an ISO-like local timestamp without
                                // a zone and shown as day, short month and year. If parsing fails,
                                // the exception is only logged and the notice stays visible with
                                // its previous text.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date result = format.parse(billingDetails().getBasicAccess().getSubscriptionExpireDate());
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                String message = getString(R.string.subscription_expiration_reminder_gm);
                                import_notice_description.setText(String.format(message, sdf.format(result)));
                            } catch (Exception ex) {
                                LogDebug.i(TAG, "customizeSubscriptionUi: " + ex);
                            }

                        } else if (riscoPay.isUserHaveAutoRenewedSubscription()) {
                            riscoPay.isAutoRenewedSubscritionInFeature();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure here, including a null billing detail, leaves the notice hidden or half
            // set rather than crashing the screen.
            ex.printStackTrace();
        }
    }

    /**
     * Switches between the two modes. Suggested mode has tag "0", which buys, and shows the change
     * link. Plan mode has tag "1", which delegates to the listener, hides the change link and
     * relabels the button.
     */
    private void changeTitleOfPlan(TextView title, boolean suggestedView) {
        if (suggestedView) {
            title.setText(R.string.your_suggested_plan);
            playToProceed.setTag("0");
            changeSubscription.setVisibility(View.VISIBLE);
        } else {
            playToProceed.setTag("1");
            changeSubscription.setVisibility(View.GONE);
            title.setText(R.string.your_plan);
            playToProceed.setText(R.string.change);
        }
    }

    private boolean isSuggestedView() {
        // The argument defaults to true when it is absent.
        boolean suggestedView = getArguments().getBoolean("SUBSCRPTION_VIEW", true);
        // Both branches give the same result: true when the site has no subscription or the
        // product id's "_fc" marker agrees with the app name, and false when a subscription exists
        // that does not agree.
        if (suggestedView) {
            // The product id of the existing subscription must fit the app name ("_fc" products belong to iRisco)
            if (billingDetails().getBasicAccess().isUserHaveSubscription()) {
                String id = billingDetails().getBasicAccess().getProductId();
                String appName = getString(R.string.name_of_app);
                if (id.contains("_fc") && (appName.equalsIgnoreCase("iRisco"))) {
                    suggestedView = true;
                }else{
                    if (!id.contains("_fc") && !appName.equalsIgnoreCase("iRisco")) {
                        suggestedView = true;
                    }else {
                        suggestedView = false;
                    }
                }
            }
        } else {
            if (billingDetails().getBasicAccess().isUserHaveSubscription()) {
                String id = billingDetails().getBasicAccess().getProductId();
                String appName = getString(R.string.name_of_app);
                if (id.contains("_fc") && (appName.equalsIgnoreCase("iRisco"))) {
                    suggestedView = true;
                }else{
                    if (!id.contains("_fc") && !appName.equalsIgnoreCase("iRisco")) {
                        suggestedView = true;
                    }
                }
            } else {
                suggestedView = true;
            }
        }
        return suggestedView;
    }


    /**
     * Themed builds tint the back icon, defaulting to white, and load the stored logo. Other
     * builds show the bundled logo at its natural size.
     */
    private void setAppLogo() {
        if (designController != null && (!(designController instanceof DefaultDesignController))) {
            //Setting back icon color from color map.
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);

            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher stored = new StoredImageFetcher(getContext());
            Size size = stored.getImageSize("navigation_bar_logo");
            Drawable logo;
            // With no stored size, no logo background is set.
            if (size != null) {
                // A logo wider than 260 or taller than 100 is loaded scaled to 181 by 61. A 300 by
                // 80 logo is scaled, while a 200 by 90 logo loads at its own size.
                if ((size.getWidth() > 260) || (size.getHeight() > 100)) {

                    logo = stored.getImage("navigation_bar_logo", new Size(181, 61));
                    if (logo == null) {
                        // When the stored image cannot be loaded, the design controller supplies a
                        // fallback drawable.
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);

                } else {
                    logo = stored.getImage("navigation_bar_logo");
                    if (logo == null) {
                        logo = designController.huaweiWorkAroundSmallLogo("navigation_bar_logo", logo);
                    }
                    imageMenu.setBackground(logo);
                }
            }

            designController.setGeneralTextColor(captionTitle);
            ComplexColor cc = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (cc != null) {
                captionTitle.setTextColor(cc.getHexColor());
            }
            designController.setActionBarHamburgerIconColor(R.drawable.chevron_left_2);

        } else {

            imageMenu.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(layoutParams);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }


    }

    private void changeNextPlan() {
        riscoPay.nextPlan(billingDetails());
    }


    /**
     * setting up Subscription list
     */
    final void fillSubscriptionList() {

        DialogManager.getInstance().showLoadingDialog(mActivity, "");
        this.riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                riscoPay.getProductDetail(bestSub, (result, details) -> {
                    // No details means the store gave nothing. The buy button is disabled, and
                    // closing the error dialog leaves the screen.
                    if (details == null) {
                        playToProceed.setEnabled(false);
                        DialogManager.getInstance().dismissDialog();
                        DialogManager.getInstance().showErrorDialog(mActivity, mActivity.getString(R.string.app_store_not_responding),
                                mActivity.getString(R.string.general_error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        backPressed();
                                    }
                                });
                        return;
                    }
                    // The list is rebuilt on each successful callback, and the adapter is replaced
                    // with it.
                    sublist = new ArrayList<>();
                    for (int i = 0; i < details.size(); i++) {
                        Subscription sub = new Subscription();
                        sub.parseFromSkuDetail(details.get(i));
                        sublist.add(sub);
                    }
                    adapter = new SubscriptionAdapter(mActivity, sublist);
                    recyclerView.setAdapter(adapter);
                    DialogManager.getInstance().dismissDialog();

                     // Run again now that sublist exists, so notices that need plan titles can
                     // appear.
                     showImportantNotice();

                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // With no network there is no retry; only an error is shown.
                if (!ICAPI.isNetworkConnected()) {
                    DialogManager.getInstance().showErrorDialog(mActivity.getString(R.string.no_network_error), mActivity.getString(R.string.general_error));
                } else {
                    // Up to three reconnects are made, when the counter reaches 1, 2 and 3. The
                    // fourth disconnect goes to the billing error navigation instead.
                    if (attemp.incrementAndGet() <= 3) {
                        fillSubscriptionList();
                    } else {
                        RiscoPayNavigation.getNavigation().billingError(mActivity,mActivity.getString(R.string.app_store_not_responding),
                                mActivity.getString(R.string.try_again), 312312, false);
                    }
                }

                // Dismisses the dialog after any branch. A retry opens its own new loading dialog
                // first.
                DialogManager.getInstance().dismissDialog();
            }
        });
    }

    /**
     * Chooses the ids to query in priority order. A queued plan comes first. Otherwise, in
     * suggested view, the stored RiscoPay subscription is used, or the best-suitable list when
     * there is none. Otherwise the user's current subscriptions are used.
     */
    private List<String> createSubscription() {
        List<String> bestSub = new ArrayList<>();
        Subscription subscription = RiscoPay.getSubscription();
        boolean isSuggestedView = isSuggestedView();
        //set subscription from last user state if we need it
        if (selectedForBuySubscription == null) {
            //set best subscription
            if (isSuggestedView) {
                if (subscription == null) {
                    bestSub = riscoPay.getBestSuitableSubs();
                } else {
                    bestSub.add(subscription.getId());
                }
            } else {
                bestSub = riscoPay.getUserSubs();
                // The user list is handed to getOptimalSubs before being returned.
                riscoPay.getOptimalSubs(bestSub);
            }
        } else {
            bestSub.add(selectedForBuySubscription.getId());
        }
        return bestSub;
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.best_subs_fragment, container, false);
        // Stored here for onViewCreated and setAppLogo; it may be null, and both check for that.
        designController = DesignController.getInstance(getActivity());
        if (designController != null && (!(designController instanceof DefaultDesignController))) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        RGSystem systemRoot = RGSystem.getInstance();
        UserInfo userRoot = systemRoot.getUserInfo();
        if (userRoot != null) {
            this.userId = userRoot.getUserId();
            // mActivity is set only when user info exists. Later code calls through it, so it
            // assumes a logged-in user.
            this.mActivity = getActivity();
        }
        if (systemRoot.getSite() != null) {
            SiteBillingDetails info = systemRoot.getSite().getSiteBillingDetails();
            if (info != null) {
                int subState = info.getBasicAccess().getSiteSubscriptionState();
                // A site whose tier is insufficient is always reset, while an expired site is
                // reset only for a grand master user. In both cases the current site is cleared
                // before the screen is built.
                if (subState == SubscriptionState.SubscriptionTierInsufficient.getKey())
                    systemRoot.resetSite();
                else {
                    if (subState == SubscriptionState.Expired.getKey() && systemRoot.getSite().isUserGrandMaster())
                        systemRoot.resetSite();
                }
            }
        }
    }

    /**
     * Returns null when the worked site lookup throws, after printing the trace. Callers then
     * dereference the result directly.
     */
    private SiteBillingDetails billingDetails() {
        SiteBillingDetails details = null;
        try {
            details = RiscoPay.getWorkedSite().getSiteBillingDetails();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return details;
    }

    public void setSubClickListener(BestSubListener subClickListener) {
        this.subClickListener = subClickListener;
    }


    @Override
    public void onClick(View view) {
        // The views are told apart by id. An id that is not listed is ignored.
        switch (view.getId()) {
            case R.id.imageButtonBack:
                backPressed();
                break;
            case R.id.doThisLetter_btn:
                // Without a listener, "do it later" does nothing.
                if(subClickListener != null)
                subClickListener.onClickOnDoItLetter(this);

                break;
            case R.id.play_to_proceed:

                // The tag comes from changeTitleOfPlan. "0" buys the first listed plan, which
                // needs sublist to be loaded, and anything else asks the listener to choose plans.
                if (((String)(playToProceed.getTag())).equalsIgnoreCase("0")) {
                    riscoPay.purchase(sublist.get(0));
                } else {
                    if(subClickListener != null)
                    subClickListener.selectBestSubs();
                }
                break;
            case R.id.changeSubs:
                if(subClickListener != null)
                subClickListener.selectBestSubs();
                break;
        }

    }

    /**
     * Navigation depends on the host activity. MainScreen and unknown hosts simply go back. Launch
     * and login hosts first let a visible "do it later" button decide through the listener. If no
     * listener is set, the press is swallowed.
     */
    final void backPressed() {
        if (mActivity instanceof MainScreen) {
            mActivity.onBackPressed();

        } else if (mActivity instanceof AppLaunchActivity) {
            if (doThisLatter.getVisibility() == View.VISIBLE) {
                if(subClickListener != null)
                subClickListener.onClickOnDoItLetter(this);
                return;
            }

            AppLaunchActivity ld = (AppLaunchActivity) mActivity;
            // From the launch flow, leaving goes to the sites screen instead of back.
            ld.openSitesScreen(false);
        }
        else if (mActivity instanceof LoginActivity) {
            if (doThisLatter.getVisibility() == View.VISIBLE) {
                if(subClickListener != null)
                    subClickListener.onClickOnDoItLetter(this);
                return;
            }
             mActivity.onBackPressed();
        }
        else {
            mActivity.onBackPressed();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

        // A null list, as when the purchase is canceled or fails, is ignored. Otherwise only the
        // first purchase is verified.
        if (list == null) return;
        DialogManager.getInstance().showLoadingDialog(mActivity, "");
        final BestSubscriptionFragment fragment = this;
        riscoPay.verifyRiscoPurchase(mActivity, list.get(0).getSku(), list.get(0).getPurchaseToken(), () -> {
            DialogManager.getInstance().dismissDialog();
            // After verification the screen switches to plan mode, so the button now delegates to
            // the listener instead of buying again.
            fragment.changeTitleOfPlan(fragment.getView().findViewById(R.id.title), false);
            // With no current site there is no home to open, so the activity goes back instead.
            if(RGSystem.getInstance().getSite() == null){
                fragment.getActivity().onBackPressed();
            }else {
                fragment.calHomeFragment();
            }
        });
    }

    /**
     * Replaces the current content with a new sites list fragment.
     */
    private void callSiteFragment() {
        SitesFragment sitesFragment = new SitesFragment();
        SitesFragment.replace(mActivity, sitesFragment);
    }

    private void calHomeFragment() {
        final BestSubscriptionFragment fragment = this;
        // Runs on the UI thread, whichever thread the verification callback arrives on, because it
        // touches the activity.
        mActivity.runOnUiThread(() -> {
            if (fragment.mActivity != null && fragment.mActivity instanceof MainScreen) {
                fragment.mActivity.onBackPressed();
            } else {
                Intent launchIntent;
                try {
                    Log.e(TAG, "calHomeFragment: Calling MainScreen");
                    launchIntent = new Intent(fragment.mActivity, MainScreen.class);
                    // SINGLE_TOP reuses an existing MainScreen at the top of the stack. Finishing
                    // this activity then removes the purchase screen from the back stack.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fragment.mActivity.startActivity(launchIntent);
                    fragment.mActivity.finish();
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Asks the server, on the caller's thread, to delete the site using the current user's auth
     * token type and token. An error response is passed to ICAPI.isError and logged.
     */
    private void resign(Site site) {
        LogDebug.i(TAG, "resign: with the site " + site);
        WeakReference<BestSubscriptionFragment> toThis = new WeakReference<>(this);
        WeakReference<FragmentActivity> activity = new WeakReference<>(mActivity);
        if (toThis.get() == null) return;
        RGSystem systemRoot = RGSystem.getInstance();
        RGUser userRoot = RGUser.getInstance();
        ICAPI icapi = new ICAPI();
        com.fendavel.irisco.wuws.response.SiteLogin login = site.getSiteLogin();
        ResponseJson response = icapi.siteDelete(systemRoot.getElasURL(), userRoot.getAuthorizationTokenType(userRoot.getUserName()), userRoot.getAuthorizationToken(userRoot.getUserName()), null, site.getId());
        LogDebug.i(TAG, "Response during the resign " + response.getResponse());
        if (ICAPI.isError(activity.get(), response.getResponseState())) {
            LogDebug.e(TAG, "Errror is " + response.getErrorText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with RiscoPay while visible; onStop detaches it again.
        RiscoPay.attach(this);
        if (getActivity() instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarLock(false);
            ((MainScreen) getActivity()).actionBarHide();
        }
        // Buys the queued plan and clears it, so the purchase flow starts only once even if
        // onResume runs again.
        if (selectedForBuySubscription != null) {
            riscoPay.purchase(selectedForBuySubscription);
            BestSubscriptionFragment.selectedForBuySubscription = null;
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        RiscoPay.detach(this);
        // Gives MainScreen its action bar back, which onResume had hidden.
        if (getActivity() instanceof MainScreen) {
            ((MainScreen) getActivity()).actionBarLock(false);
            ((MainScreen) getActivity()).actionBarShow();
        }
    }
}
