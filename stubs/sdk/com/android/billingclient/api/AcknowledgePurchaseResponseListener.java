// Stand-in for Google Play Billing Library 3.x: AcknowledgePurchaseResponseListener.
package com.android.billingclient.api;

/** Told whether a purchase was acknowledged. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
