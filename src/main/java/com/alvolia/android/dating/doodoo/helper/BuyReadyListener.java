/*
 * Volley listener for the buy-ready check, the middle step of a buy tap. A return_code of 0 hands
 * over to PremiumActivity.startPurchase. Any other code shows return_msg in a dialog with a plain
 * done button. Parse failures, such as a non-numeric return_code or a missing field, are caught
 * and shown as a connection-failure toast.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONObject;

/**
 * Starts the billing purchase once the server is ready for it. On any failure the purchasing
 * flag is cleared so the buy button works again.
 */
public final class BuyReadyListener implements Response.Listener<String> {
    final PremiumActivity activity;

    public BuyReadyListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int resultCode = Integer.parseInt(jsonResponse.getString("return_code"));
            String resultMsg = jsonResponse.getString("return_msg");

            // On code 0 purchasing stays true, so further taps are still ignored while the billing
            // flow runs.
            if (resultCode == 0) {
                activity.startPurchase();
            } else {
                activity.purchasing = false;
                CommonUtils.createMessageDialog(activity,
                        resultMsg,
                        activity.getResources().getString(R.string.common_done),
                        null).show();
            }
        } catch (Exception ex) {
            activity.purchasing = false;
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
