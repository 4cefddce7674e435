/*
 * Parses the JSON reply to the renewal report that PremiumActivity sends: a nonzero return_code
 * shows the server's return_msg as a long toast, and zero shows nothing.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONObject;

/**
 * Handles the reply to a renewal-state report: only a refusal is shown, as a toast.
 */
public final class UpdateOkListener implements Response.Listener<String> {
    final PremiumActivity activity;

    public UpdateOkListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // return_code arrives as a string, so a missing key, a non-numeric code or malformed
            // JSON all land in the catch and show the connect-failure toast instead.
            int resultCode = Integer.parseInt(jsonResponse.getString("return_code"));
            String resultMsg = jsonResponse.getString("return_msg");

            if (resultCode != 0) {
                Toast.makeText(activity, resultMsg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
