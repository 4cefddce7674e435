// Stand-in for Google Mobile Ads: MobileAds, which starts the ads SDK for an app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Empty body: nothing is started here.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
