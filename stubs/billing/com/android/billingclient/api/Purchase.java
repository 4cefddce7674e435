// Stand-in for the Play Billing client: Purchase, one bought product, with its order id, token,
// renewal state and the purchase data as JSON; and PurchasesResult, the answer of
// BillingClient.queryPurchases. The stand-in signs nothing.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Purchase {

    private final String orderId;
    private final String sku;
    final String type;
    private final String purchaseToken;
    boolean autoRenewing;

    Purchase(String orderId, String sku, String type, String purchaseToken, boolean autoRenewing) {
        this.orderId = orderId;
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** The purchase data as the store sends it, with the current renewal state. */
    public String getOriginalJson() {
        // This is built anew on each call. The real string is the store's own, fixed at purchase,
        // and also carries packageName and purchaseTime, which are left out here.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", orderId);
        json.put("productId", sku);
        json.put("purchaseState", 0);
        json.put("purchaseToken", purchaseToken);
        json.put("autoRenewing", autoRenewing);
        return new JSONObject(json).toString();
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
