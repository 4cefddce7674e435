/*
 * DialogInterface listener held in PremiumActivity.dialogListener and used as the button action of
 * the store's error dialogs; any button, whatever which is, finishes the activity.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.content.DialogInterface;

import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

/**
 * The store's dialog button: it closes the store.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    final PremiumActivity activity;

    public DialogClickListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
