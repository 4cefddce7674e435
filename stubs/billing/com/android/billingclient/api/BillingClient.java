// Stand-in for the Play Billing client: BillingClient, the client an app builds with a
// PurchasesUpdatedListener, connects and asks for products, purchases and purchase flows. It
// answers from BillingStandIn's in-memory store: no product or purchase unless a test's own call
// adds one, and a launched purchase ends cancelled unless a test's own call completes it. Answers
// come on the main thread, after the call returns, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    /** Response codes, as ints. */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** Product types. */
    public @interface SkuType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here. The real Builder throws IllegalArgumentException at
         * build, whereas here the null fails only when a finished purchase flow calls it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is always OK; the real client can report the billing service as unavailable
                // instead.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // Only the asked products of the asked type that the store knows are answered.
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = BillingStandIn.products.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : BillingStandIn.purchases) {
            if (purchase.type.equals(skuType)) {
                owned.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    /**
     * Starts the flow and returns OK; its end reaches the PurchasesUpdatedListener: a purchase
     * only when a test's own call completes the next one, otherwise USER_CANCELED.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        final int responseCode;
        final List<Purchase> purchases;

        // The owned sku is not checked: a second completed purchase adds another Purchase, where
        // the real store answers ITEM_ALREADY_OWNED.
        if (BillingStandIn.completeNext) {
            BillingStandIn.completeNext = false;
            BillingStandIn.orders++;
            Purchase purchase = new Purchase(String.format("GPA.0000-0000-0000-%05d", BillingStandIn.orders),
                    details.getSku(), details.getType(), UUID.randomUUID().toString(), true);
            BillingStandIn.purchases.add(purchase);
            responseCode = BillingResponse.OK;
            purchases = Collections.singletonList(purchase);
        } else {
            responseCode = BillingResponse.USER_CANCELED;
            purchases = null;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return BillingResponse.OK;
    }
}
