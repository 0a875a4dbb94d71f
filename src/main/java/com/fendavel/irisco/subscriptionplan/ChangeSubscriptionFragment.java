/*
 * Lets the user pick a different subscription plan, buy it through the Play Billing library,
 * report the purchase to the server and reload the site's billing details. When the view is
 * created the billing connection is opened. Once it is ready, the product details for the helper's
 * SKU list become Subscription rows in a selectable list, with the site's current product
 * preselected. The change button starts the purchase flow for the selected row, and results arrive
 * in onPurchasesUpdated. That method switches to the home screen, then on a background task
 * authenticates, verifies the token with the server, stores and acknowledges it, and reloads site
 * data.
 */
package com.fendavel.irisco.subscriptionplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.fragments.SecurityScreenFragment;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteGetAll;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeSubscriptionFragment extends Fragment implements View.OnClickListener, PurchasesUpdatedListener {
    private String TAG = ChangeSubscriptionFragment.class.getSimpleName();
    FragmentActivity activity;
    String productId;
    RecyclerView recyclerViewSubscriptionList;
    SubscriptionAdapter adapter;
    RiscoPay riscoPay;
    private Button changeSubscription;
    /**
     * Row index of the site's current product in the product details list, or -1 when no SKU
     * matches; it is handed to the adapter as the initial selection.
     */
    int defaultProductPosition = -1;

    private ImageView backButton;

    private DesignController designController;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // The helper is obtained with this fragment passed as its purchase listener, so purchase
        // results come back through onPurchasesUpdated.
        riscoPay = RiscoPay.getInstance(activity, this);
        // Read once per creation and compared with each SKU below; the chain needs a current site
        // with billing details and basic access, and a null link throws here.
        productId = RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getProductId();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_subscription, container, false);
        designController = DesignController.getInstance(getActivity());
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            // Only a non-default design controller restyles the screen; the default one keeps the
            // layout's own background.
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with detach in onStop, so the helper holds this fragment only between resume and
        // stop.
        riscoPay.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        riscoPay.detach(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        riscoPay.connect(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Only an OK setup loads products; on any other code the adapter stays null and
                // the change button does nothing.
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = riscoPay.getSKList();
                    riscoPay.getProductDetail(skuList, (billingResult1, list) -> {
                        List<Subscription> upgradeSubscriptionList
                                = new ArrayList<>();
                        // Example: with three SKUs where the second equals productId,
                        // defaultProductPosition becomes 1; if several matched, the last would
                        // win; if none match it stays -1.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getSku().equals(productId)) {
                                defaultProductPosition = i;
                            }
                            Subscription plan = new Subscription();
                            plan.parseFromSkuDetail(list.get(i));
                            upgradeSubscriptionList.add(plan);
                        }
                        adapter = new SubscriptionAdapter(activity, upgradeSubscriptionList,
                                defaultProductPosition);
                        // Selection must be enabled, because callChangePlanFragment buys whatever
                        // row the adapter reports as selected.
                        adapter.setEnableSelection(true);
                        recyclerViewSubscriptionList.setLayoutManager(new LinearLayoutManager(getContext()));
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                                DividerItemDecoration.VERTICAL);
                        recyclerViewSubscriptionList.addItemDecoration(dividerItemDecoration);
                        recyclerViewSubscriptionList.setHasFixedSize(true);
                        recyclerViewSubscriptionList.setAdapter(adapter);
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // The list view is assigned here, and the product-details callback above reads it when it
        // builds the adapter.
        recyclerViewSubscriptionList = getView().findViewById(R.id
                .recyclerViewSubscriptionList);
        backButton = getView().findViewById(R.id.imageButtonBack);
        changeSubscription = getView().findViewById(R.id.buttonChangePlan);
        backButton.setOnClickListener(this);
        changeSubscription.setOnClickListener(this);
        // Passing true makes the background refresh call updateUI, so list rows are redrawn after
        // site data reloads.
        updateBillingDetails(true);

        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
            designController.styleMainButton(changeSubscription);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            TextView title = view.findViewById(R.id.textViewTitleVideoDoorBell);
            // The title keeps its layout colour when the colour map has no entry for this key.
            ComplexColor color = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (color != null) {
                title.setTextColor(color.getHexColor());
            }

        }
    }

    private void backButtonWasPressed() {
        // MainScreen hides its action bar for this screen, so leaving restores it.
        activity.onBackPressed();
        if (activity instanceof MainScreen) {
            ((MainScreen) activity).actionBarShow();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonChangePlan) {
            callChangePlanFragment();
        } else if (id == R.id.imageButtonBack) {
            backButtonWasPressed();
        }
    }

    private void callChangePlanFragment() {
        // the plan list is not loaded until billing setup finishes
        if (adapter == null) {
            return;
        }
        Subscription subscriptionPlan = adapter.getSelectedItem();
        UserInfo userInfo = RGSystem.getInstance().getUserInfo();
        // The selected plan's billing data and the user id as text start the purchase; the outcome
        // arrives later in onPurchasesUpdated.
        riscoPay.purchaseFlow(subscriptionPlan.getBilling(), Integer.toString(userInfo.getUserId()));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.i(TAG, "onPurchasesUpdated: ");
        updatePurchase(list);
    }

    /**
     * Only the first purchase in a non-empty list is verified, stored and acknowledged; a null or
     * empty list is just logged.
     */
    public void updatePurchase(@Nullable List<Purchase> list) {
        // The background task holds the fragment weakly and gives up if it has been collected.
        WeakReference<ChangeSubscriptionFragment> fragmentWeakReference = new WeakReference<>(this);
        if (list != null && !list.isEmpty()) {
            // Navigation to the home screen happens before verification starts, so the rest runs
            // while another screen is shown.
            calHomeFragment();
            Log.i(TAG, "onPurchasesUpdated: PRODUCT LIST  " + list.size());
            Log.i(TAG, "updatePurchase: RESPONSE FROM THE GOOGLE (FROM PRODUCT LIST ) :: " + list.get(0).getOriginalJson());
            ICAPI.execute(() -> {
                ChangeSubscriptionFragment activity = fragmentWeakReference.get();
                if (activity == null)
                    return;
                RGSystem rgSystem = RGSystem.getInstance();
                RGUser rgUser = RGUser.getInstance();
                ICAPI icapi = new ICAPI();
                // If authentication fails the task ends without verifying, saving or acknowledging
                // the purchase.
                if (!icapi.authenticate(activity.getActivity(), rgUser.getUserName(), rgUser.getPassword()))
                    return;
                Context context = activity.getActivity();
                String packageName = context.getPackageName();
                // The server checks the purchase by app package name, SKU and purchase token,
                // using the stored authorization token type, token and session id.
                ResponseJson responseJson = icapi.verifyGooglePurchase(rgSystem.getElasURL(),
                        rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                        rgUser.getAuthorizationToken(rgUser.getUserName()),
                        rgUser.getICAPISessionId(rgUser.getUserName()),
                        packageName,
                        list.get(0).getSku(), list.get(0).getPurchaseToken());
                // The token is saved whatever the verification response holds; the response is
                // only logged.
                riscoPay.savePurchaseKey(list.get(0).getPurchaseToken());
                Log.i(TAG, "Response : " + responseJson);
                riscoPay.purchaseAcknowledgement(list.get(0).getPurchaseToken(), billingResult -> {
                    Log.i(TAG, String.format("BILLING  API Response code %d  and Debug Message %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    // The refresh passes false, so site data reloads without redrawing this list.
                    updateBillingDetails(false);

                });
            });
        } else {
            Log.i(TAG, "updatePurchase: PURCHASE LIST IS EMPTY");
        }
    }

    /**
     * Inside MainScreen the home fragment replaces this one; otherwise MainScreen is started
     * single-top and the current activity is finished.
     */
    private void calHomeFragment() {
        if (activity != null && activity instanceof MainScreen) {
            Fragment fragment = new SecurityScreenFragment();
            ((MainScreen) activity).applyFragment(fragment, 0);
        } else {
            Log.i(TAG, "calHomeFragment: ");
            Intent intent = new Intent(activity, MainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Counts each value, then returns true when two distinct values share the same count; for
     * example [1,2,2,3] gives counts 1,2,1, so it returns true.
     */
    public boolean uniqueOccurrences(int[] arr) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int i = 0; i < arr.length; i++) {
            if (!map.containsKey(arr[i])) {
                map.put(arr[i], 1);
            } else {
                map.put(arr[i], map.get(arr[i]) + 1);
            }
        }
        List<Integer> list = new ArrayList<>();
        for (Integer i : map.values()) {
            list.add(i);
        }

        Set<Integer> set = new HashSet<Integer>(list);
        if (set.size() < list.size()) {
            return true;
        }
        return false;

    }

    /**
     * Runs on the ICAPI executor: authenticates, fetches all sites, stores them in RGSystem and
     * reloads the current site's data; update decides whether the list is redrawn.
     */
    private void updateBillingDetails(boolean update) {
        Log.i("RiscoBilling", "updateBillingDetails: ");
        WeakReference<FragmentActivity> activityWeakRef = new WeakReference<>(activity);
        ICAPI.execute(() -> {
            FragmentActivity activity = activityWeakRef.get();
            if (activity == null)
                return;
            boolean res;
            SiteGetAll siteGetAll = null;
            RGSystem rgSystem = RGSystem.getInstance();
            RGUser rgUser = RGUser.getInstance();
            ICAPI icapi = new ICAPI();
            //authenticated state
            res = icapi.authenticateApi(activity, rgUser.getUserName(), rgUser.getPassword());
            if (res) {

                // use a cached site response if there is one
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String siteResponse = "";
                if (TextUtils.isEmpty(siteResponse)) {
                    // execute site request
                    siteGetAll = icapi.siteGetAll(
                            rgSystem.getElasURL(),
                            rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                            rgUser.getAuthorizationToken(rgUser.getUserName()));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(siteResponse);
                        siteGetAll = new SiteGetAll();
                        siteGetAll.fromJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // execute site request
                        siteGetAll = icapi.siteGetAll(
                                rgSystem.getElasURL(),
                                rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                                rgUser.getAuthorizationToken(rgUser.getUserName()));
                    }
                }
                // An error response ends the task before the stored site list is touched.
                if (ICAPI.isError(null, siteGetAll.getResponseState())) {
                    return;
                }
                // load site data on switch
                ArrayList<Site> siteArrayList = siteGetAll.getSites();
                // The site list is stored first because the reload that follows looks up the
                // current site id.
                rgSystem.setArraySites(siteArrayList);
                RGSystem.getInstance().loadSiteDataOnSwitch(activity, rgSystem.getSite().getId(), false);
                // This loop only logs the server-side subscription state of the current site for
                // comparison with the local one below.
                for (int i = 0; i < siteArrayList.size(); i++) {
                    if (siteArrayList.get(i).getId() == rgSystem.getSite().getId()) {
                        Log.e(RiscoPay.TAG, String.format("Server Selected Site %s \n   Selected Site Subscription state  %d ", rgSystem.getSite().getId(), siteArrayList.get(i).getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState()));
                    }

                }
                Log.e(RiscoPay.TAG, String.format("Local Selected Site %s \n   Selected Site Subscription state  %d ", rgSystem.getSite().getId(), rgSystem.getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState()));
                if (update) {
                    updateUI();
                }

            }

        });
    }

    private void updateUI() {
        if (activity != null) {
            // The adapter is notified on the UI thread because this method is called from the
            // background task; before billing setup the adapter is null and nothing happens.
            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }


}
