/*
 * Volley error listener that ignores the VolleyError itself: every failure, whatever its status,
 * gets the same connection-failure text. When the dialog cannot be created or shown, the catch
 * falls back to a toast, and in that case the activity stays open.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

/**
 * Handles network failure of the store's info, buy-ready and buy-ok requests.
 */
public final class RequestErrorListener implements Response.ErrorListener {
    final PremiumActivity activity;

    public RequestErrorListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // The flag is cleared first so the buy button can be used again after a failure.
        activity.purchasing = false;
        try{
            // The message's button closes the store.
            CommonUtils.createMessageDialog(activity,
                    activity.getResources().getString(R.string.msg_service_connect_fail)
                    , activity.getResources().getString(R.string.common_done),
                    PremiumActivity.getDialogListener(activity)).show();
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
