/*
 * Reports any Volley failure as a connection-fail dialog on the like screen.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

/**
 * Handles network failure of the like list and like choice requests.
 */
final class LikeErrorListener implements Response.ErrorListener {
    /**
     * The screen whose in-progress flag is cleared and on which the dialog opens.
     */
    final LikeActivity activity;

    LikeErrorListener(LikeActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Cleared first so a choice can be sent again after a failure.
        activity.requestInProgress = false;
        // If building or showing the dialog throws, the same message is shown as a toast instead.
        try{
            CommonUtils.createMessageDialog(activity,
                    activity.getResources().getString(R.string.msg_service_connect_fail)
                    , activity.getResources().getString(R.string.common_done),
                    null).show();
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
