package com.android.billingclient.api;

import java.util.List;

/**
 * For tests only: makes the Play store stand-in's purchase flows end paid, gives the account a purchase, and
 * reads its purchases back. The app itself can't reach any of this.
 */
public final class PlayStoreForTests {

    private PlayStoreForTests() {
    }

    /** Purchase flows end paid (true) or cancelled (false, the store's default here). */
    public static void paying(boolean paying) {
        PlayStore.paying = paying;
    }

    /** The account buys the product outside the app (not yet acknowledged). */
    public static Purchase bought(String sku) throws Exception {
        return PlayStore.buy(sku, "");
    }

    /** The account's purchases as the store holds them now. */
    public static List<Purchase> purchases() {
        synchronized (PlayStore.class) {
            return new java.util.ArrayList<>(PlayStore.owned);
        }
    }

    /** Forgets the account's purchases and stops paying, for the next test. */
    public static void reset() {
        synchronized (PlayStore.class) {
            PlayStore.owned.clear();
        }
        PlayStore.paying = false;
    }
}
