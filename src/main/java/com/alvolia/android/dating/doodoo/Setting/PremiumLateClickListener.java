/*
 * Click handler on the premium dialog's later button that only dismisses the dialog from
 * getPremiumDialog and leaves the location screen as it is.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;

/**
 * "Later" button of the premium dialog: dismisses it.
 */
final class PremiumLateClickListener implements View.OnClickListener {
    final LocationActivity activity;

    PremiumLateClickListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        LocationActivity.getPremiumDialog(activity).dismiss();
    }
}
