package com.fendavel.irisco.subscriptionplan.pay;

/**
 * Billing state of a site, as the cloud sends it in siteBillingDetails.basicAccess
 * .siteSubscriptionState (the key).
 */
public enum SubscriptionState {
    NotRequired(0),
    Active(1),
    OnFreeTrial(2),
    OnGrace(3),
    Expired(4),
    Canceled(5),
    Suspended(6),
    OwnerHasToPay(7),
    OwnerHasToPayCurrentlyOnGrace(8),
    OwnerHasToPaySubscriptionCanceled(9),
    SubscriptionTierInsufficient(10);

    SubscriptionState(int key) {
        this.key = key;
    }

    private int key;

    public int getKey() {
        return key;
    }
}
