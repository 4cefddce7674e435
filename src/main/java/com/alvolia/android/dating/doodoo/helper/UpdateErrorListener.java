/*
 * Volley error listener for the renewal report queued by PremiumActivity.onUpdate. Unlike
 * RequestErrorListener it shows only a toast, with no closing dialog. The store stays open, and
 * the failed report is not sent again here.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

/**
 * Handles network failure of the renewal-state report with a toast; the purchase flow is left
 * as it is.
 */
public final class UpdateErrorListener implements Response.ErrorListener {
    final PremiumActivity activity;

    public UpdateErrorListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
    }
}
