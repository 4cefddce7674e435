/*
 * Shows the connection-fail dialog on the info retry screen for any Volley error, whatever its
 * cause, and changes no state of the activity.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

/**
 * Handles network failure of the info retry screen's requests.
 */
final class InfoRetryErrorListener implements Response.ErrorListener {
    final InfoRetryActivity activity;

    InfoRetryErrorListener(InfoRetryActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        try{
            CommonUtils.createMessageDialog(activity,
                    activity.getResources().getString(R.string.msg_service_connect_fail)
                    , activity.getResources().getString(R.string.common_done),
                    null).show();
        } catch (Exception ex) {
            // The toast carries the same text when the dialog cannot be created or shown.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
