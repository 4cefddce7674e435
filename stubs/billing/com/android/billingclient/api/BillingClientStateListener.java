// Stand-in for the Play Billing client: BillingClientStateListener, told when the connection
// started by BillingClient.startConnection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    // Never called by the stand-in, whose connection does not drop; the real interface asks
    // every client to implement it.
    void onBillingServiceDisconnected();
}
