// Stand-in for Google Play Billing Library 3.x: PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

/** Told how a purchase flow ended: the result and the purchases it made (null when none). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
