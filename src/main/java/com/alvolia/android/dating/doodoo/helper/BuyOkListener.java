/*
 * Volley listener for the purchase report. It reads only return_msg, never return_code, and shows
 * it in a dialog whose done button has no listener. Malformed JSON or a missing return_msg shows a
 * connection-failure toast instead. Neither the purchasing nor the exitConfirm flag is touched.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONObject;

/**
 * Shows the server's answer to a reported purchase. The screen stays open either way.
 */
public final class BuyOkListener implements Response.Listener<String> {
    final PremiumActivity activity;

    public BuyOkListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String resultMsg = jsonResponse.getString("return_msg");

            CommonUtils.createMessageDialog(activity,
                    resultMsg,
                    activity.getResources().getString(R.string.common_done),
                    null).show();
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
