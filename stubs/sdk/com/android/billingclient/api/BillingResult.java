// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing), which is not served: BillingResult.
package com.android.billingclient.api;

/** The outcome of a billing call: a response code of {@link BillingClient.BillingResponseCode} and a message. */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
