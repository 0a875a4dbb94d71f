// Stand-in for Google Play Billing Library 3.x: SkuDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

/** Receives the store's details of the products asked for. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
