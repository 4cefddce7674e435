/*
 * Holds the license activity and finishes it on a tap, which returns to the screen below it.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;

/**
 * Toolbar navigation button of the license screen: closes it.
 */
final class LicenseNavigationListener implements View.OnClickListener {
    final LicenseActivity activity;

    LicenseNavigationListener(LicenseActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
