/*
 * Click handler on the premium dialog's buy button. It takes the dialog from LocationActivity's
 * static getPremiumDialog and dismisses it first. It then starts PremiumActivity on top of the
 * location screen, which this code does not finish.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.content.Intent;
import android.view.View;

import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

/**
 * Buy button of the premium dialog: dismisses it and opens the store screen.
 */
final class PremiumBuyClickListener implements View.OnClickListener {
    final LocationActivity activity;

    PremiumBuyClickListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        LocationActivity.getPremiumDialog(activity).dismiss();

        Intent intent = new Intent(activity, PremiumActivity.class);
        activity.startActivity(intent);
    }
}
