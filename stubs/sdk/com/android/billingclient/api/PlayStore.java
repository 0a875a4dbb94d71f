// Stand-in for the Google Play store behind the Billing Library 3.x: its product list and this account's purchases.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the store knows: the products on sale, read once from the data file named by the system property
 * "play.store.data" (default stubs/data/play-store.json; none when absent), and the purchases of this device's
 * account. The account pays for nothing: a purchase flow ends cancelled unless a test turned {@link #paying} on.
 */
final class PlayStore {
    private static List<JSONObject> products;
    static final List<Purchase> owned = new ArrayList<>();
    /** Set by tests only: purchase flows then end paid. */
    static boolean paying;

    private PlayStore() {
    }

    /** The products on sale, loaded on first use. */
    static synchronized List<JSONObject> products() {
        if (products == null) {
            products = new ArrayList<>();
            File file = new File(System.getProperty("play.store.data", "stubs/data/play-store.json"));
            try {
                JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray("products");
                for (int i = 0; i < array.length(); i++) products.add(array.getJSONObject(i));
            } catch (Exception e) {
                System.out.println("[play store stand-in] no products: " + e);
            }
        }
        return products;
    }

    /** Records a purchase of the product by this account and returns it (not yet acknowledged). */
    static synchronized Purchase buy(String sku, String accountId) throws Exception {
        JSONObject p = new JSONObject();
        p.put("orderId", "GPA.STANDIN-" + (owned.size() + 1));
        p.put("productId", sku);
        p.put("purchaseToken", UUID.randomUUID().toString());
        p.put("purchaseTime", System.currentTimeMillis());
        p.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        p.put("acknowledged", false);
        p.put("obfuscatedAccountId", accountId == null ? "" : accountId);
        Purchase purchase = new Purchase(p.toString(), "");
        owned.add(purchase);
        return purchase;
    }

    /** Marks the purchase with this token acknowledged; false when the account holds no such purchase. */
    static synchronized boolean acknowledge(String token) throws Exception {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(token)) {
                JSONObject p = new JSONObject(owned.get(i).getOriginalJson());
                p.put("acknowledged", true);
                owned.set(i, new Purchase(p.toString(), ""));
                return true;
            }
        }
        return false;
    }
}
