// Stand-in for Google Play Billing Library 3.x: BillingClient, answering from PlayStore (no real store here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's connection to the store. Answers come on the main thread, as the store library gives them:
 * products from the store's list, the account's purchases (none unless a test paid), and purchase flows that end
 * cancelled by the user, so nothing is bought.
 */
public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Result codes of the store's answers. */
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public boolean isReady() {
        return connected;
    }

    /** Connects and reports success on the main thread. */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    /** The account's purchases of the type (an empty list when it bought nothing). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        synchronized (PlayStore.class) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(PlayStore.owned));
        }
    }

    /** The account's latest purchase of each product it bought. */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        try {
            for (Purchase p : queryPurchases(skuType).getPurchasesList()) history.add(new PurchaseHistoryRecord(p.getOriginalJson(), ""));
        } catch (Exception e) {
            history = null;
        }
        List<PurchaseHistoryRecord> answer = history;
        main.post(() -> listener.onPurchaseHistoryResponse(result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), answer));
    }

    /** The store's details of the asked products that it sells with the asked type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (JSONObject product : PlayStore.products()) {
            if (params.getSkusList().contains(product.optString("productId")) && product.optString("type").equals(params.getSkuType())) {
                try {
                    details.add(new SkuDetails(product.toString()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        main.post(() -> listener.onSkuDetailsResponse(result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), details));
    }

    /**
     * Starts the purchase screen: OK when it could start. The flow then ends on the main thread through the
     * PurchasesUpdatedListener: cancelled by the user (nothing bought), or paid when a test turned paying on.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (params.getSkuDetails() == null) return result(BillingResponseCode.DEVELOPER_ERROR);
        main.post(() -> {
            System.out.println("[play store stand-in] purchase of " + params.getSku() + (PlayStore.paying ? ": paid" : ": cancelled, nothing bought"));
            if (!PlayStore.paying) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            List<Purchase> bought = new ArrayList<>();
            try {
                bought.add(PlayStore.buy(params.getSku(), params.getObfuscatedAccountId()));
            } catch (Exception e) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
                return;
            }
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        });
        return result(BillingResponseCode.OK);
    }

    /** Acknowledges the account's purchase with the token; ITEM_NOT_OWNED when it holds none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code;
        try {
            code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                    : PlayStore.acknowledge(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        } catch (Exception e) {
            code = BillingResponseCode.ERROR;
        }
        int answer = code;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Stand-in store answered " + code);
    }

    /** Builds a client. */
    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
