/*
 * Handles the menu icon of a like row. Each click stores the tapped row's member id and replaces
 * the activity's like dialog with a new one. The dialog buttons later read likeUserId back through
 * LikeActivity.getMenuClickListener.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.view.View;

import com.alvolia.android.dating.doodoo.Common.Dialogs.MessageDialog;
import com.alvolia.android.dating.doodoo.R;

/**
 * A row's menu: keeps the row's member (the view's tag) and opens the choice dialog, whose two
 * buttons both go to the setting listener.
 */
final class LikeMenuClickListener implements View.OnClickListener {
    final LikeActivity activity;

    /**
     * The member the open dialog is about.
     */
    String likeUserId;

    LikeMenuClickListener(LikeActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Overwritten on every tap, so only the most recently tapped row's member can be answered.
        likeUserId = v.getTag().toString();

        // A new dialog is made for each tap and stored on the activity, so the setting listener
        // dismisses the one that is showing.
        LikeActivity.setLikeDialog(activity, new MessageDialog(activity, null,
                activity.getResources().getString(R.string.like_choice_msg),
                activity.getResources().getString(R.string.like_choice_like),
                activity.getResources().getString(R.string.like_choice_pass),
                LikeActivity.getSettingClickListener(activity), LikeActivity.getSettingClickListener(activity)));
        LikeActivity.getLikeDialog(activity).show();
    }
}
