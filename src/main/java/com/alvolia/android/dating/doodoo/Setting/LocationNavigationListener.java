/*
 * Click listener for the location screen's toolbar navigation icon; it only calls finish, with no
 * request or state change.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;

/**
 * Toolbar navigation button of the location screen: closes it.
 */
final class LocationNavigationListener implements View.OnClickListener {
    final LocationActivity activity;

    LocationNavigationListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
