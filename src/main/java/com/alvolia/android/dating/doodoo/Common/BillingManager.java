/*
 * Wraps one Play Billing client and reports every result to a single Listener. The constructor
 * registers this object for purchase results and opens the connection; a successful setup calls
 * refreshProducts, from which the caller can query products, check owned subscriptions or start a
 * purchase. Product answers go to onSkuDetails, finished flows to onPurchase, owned subscriptions
 * to onUpdate, and every failure to onError. All calls go through the one billingClient created
 * here.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * The app's own layer over the Play Billing client. It connects when built and then asks its
 * listener to refresh the products; every answer of the client goes to the listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface Listener {
        void refreshProducts();

        void onSkuDetails(List<SkuDetails> detailsList);

        void onPurchase(Purchase purchase);

        /**
         * token is the purchase token; autorenewing is Purchase.isAutoRenewing boxed to a Boolean.
         */
        void onUpdate(String token, Boolean autorenewing);

        /**
         * status is the client's response code; every call from this class passes a null Throwable
         * and an empty message.
         */
        void onError(int status, Throwable e, String message);
    }

    final Listener listener;
    final BillingClient billingClient;

    public BillingManager(Context context, Listener listener) {
        this.listener = listener;

        // setListener(this) routes the result of every launched flow to onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Only OK counts as ready; any other code goes to onError, and refreshProducts is
                // not called.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingManager.this.listener.refreshProducts();
                } else {
                    BillingManager.this.listener.onError(responseCode, null, "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Not retried: the next store screen connects again.
            }
        });
    }

    public void querySkuDetails(List<String> skuList, String itemType) {
        // skuList names the products to look up; itemType is a BillingClient.SkuType value such as
        // INAPP or SUBS.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // The listener reads the first entry, so a failed or empty answer is passed as null.
                listener.onSkuDetails(responseCode == BillingClient.BillingResponse.OK
                        && !skuDetailsList.isEmpty() ? skuDetailsList : null);
            }
        });
    }

    /**
     * Reports the auto-renewing state of each owned subscription of sku.
     */
    public void queryPurchase(String sku) {
        // queryPurchases returns its result directly rather than through a callback. Only
        // subscriptions are asked for, so in-app products never reach onUpdate.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : result.getPurchasesList()) {
                // There is one callback per matching purchase. No match, or a non-OK result,
                // produces no callback at all, not even onError.
                if (purchase.getSku().equals(sku)) {
                    listener.onUpdate(purchase.getPurchaseToken(), purchase.isAutoRenewing());
                }
            }
        }
    }

    public void launchPurchase(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        // This code only tells whether the flow could start; the purchase outcome arrives later in
        // onPurchasesUpdated.
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode != BillingClient.BillingResponse.OK) {
            listener.onError(responseCode, null, "");
        }
    }

    /**
     * End of a purchase flow: each completed purchase is reported; a cancelled or failed flow is an
     * error with no message of its own.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK with a null list is treated as a failure and sent to onError.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                listener.onPurchase(purchase);
            }
        } else {
            listener.onError(responseCode, null, "");
        }
    }
}
