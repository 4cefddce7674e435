// Stand-in for Google Mobile Ads: AdListener, the callbacks of an ad; only onAdClosed is used.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
