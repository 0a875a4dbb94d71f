// Stand-in for Google Play Billing Library 3.x: PurchaseHistoryResponseListener.
package com.android.billingclient.api;

import java.util.List;

/** Receives the account's purchase history of a product type. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
