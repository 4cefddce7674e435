/*
 * Turns a tap on either button of the choice dialog into a like choice request.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.view.View;

import com.alvolia.android.dating.doodoo.R;

/**
 * Buttons of the choice dialog: the confirm button sends like_choice "1" (like), the other "0"
 * (pass), for the member the menu kept.
 */
final class LikeSettingClickListener implements View.OnClickListener {
    final LikeActivity activity;

    LikeSettingClickListener(LikeActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Dismissed first, so the dialog closes before the send is attempted.
        LikeActivity.getLikeDialog(activity).dismiss();

        String likeUserId = ((LikeMenuClickListener) LikeActivity.getMenuClickListener(activity)).likeUserId;
        // Any button other than btn_done counts as a pass, so "0" is sent for it.
        activity.sendLikeChoice(likeUserId, v.getId() == R.id.btn_done ? "1" : "0");
    }
}
