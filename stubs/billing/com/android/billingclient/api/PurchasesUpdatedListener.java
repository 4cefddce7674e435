// Stand-in for the Play Billing client: PurchasesUpdatedListener, told how a purchase flow
// started by BillingClient.launchBillingFlow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
