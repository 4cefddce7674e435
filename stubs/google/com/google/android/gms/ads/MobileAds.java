// Stand-in for Google Mobile Ads: MobileAds, which starts the ads SDK for an app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        appId = applicationCode;
    }
}
