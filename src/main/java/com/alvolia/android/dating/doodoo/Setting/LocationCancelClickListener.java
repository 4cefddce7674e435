/*
 * Closes the dialog that LocationActivity keeps, reached through its static accessor, without
 * sending anything.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;

/**
 * Cancel button of the location dialog: dismisses it.
 */
final class LocationCancelClickListener implements View.OnClickListener {
    final LocationActivity activity;

    LocationCancelClickListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        LocationActivity.getAlertDialog(activity).dismiss();
    }
}
