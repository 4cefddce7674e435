// Stand-in for the Play Billing client: the test-facing side of the stand-in, the store that
// BillingClient answers from. Only a test's own call sets it; nothing in the app, a setting or a
// start calls it, so the app always meets an unpaid store with no products.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStandIn {

    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static boolean completeNext;
    static int orders;

    private BillingStandIn() {
    }

    /** The store sells the subscription sku at price, the text shown as its price. */
    public static void addProduct(String sku, String price) {
        products.put(sku, new SkuDetails(sku, BillingClient.SkuType.SUBS, price));
    }

    /** true: the next launched purchase completes (auto-renewing); false: it ends cancelled. */
    public static void completeNextPurchase(boolean complete) {
        completeNext = complete;
    }

    /** Changes the renewal state of the owned purchases of sku, as a user's change in the store would. */
    public static void setAutoRenewing(String sku, boolean autoRenewing) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) {
                purchase.autoRenewing = autoRenewing;
            }
        }
    }

    /** No products, no purchases, the next purchase cancelled. */
    public static void reset() {
        products.clear();
        purchases.clear();
        completeNext = false;
        orders = 0;
    }
}
