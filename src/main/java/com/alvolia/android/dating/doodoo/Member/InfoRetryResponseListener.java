/*
 * Parses the retry answer. return_code "0" means success; otherwise return_msg is the text shown.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONObject;

/**
 * Answer to the info retry: on success opens matching and closes the screen, else shows the
 * server's message.
 */
final class InfoRetryResponseListener implements Response.Listener<String> {
    final InfoRetryActivity activity;

    InfoRetryResponseListener(InfoRetryActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                // The application context is enough here because the intent only names the target
                // class.
                Intent intent = new Intent(activity.getApplicationContext(), MatchingActivity.class);
                activity.startActivity(intent);
                // finish removes the retry screen, so Back from matching does not return to it.
                activity.finish();
            } else {
                CommonUtils.createMessageDialog(activity, returnMsg,
                        activity.getResources().getString(R.string.common_done), null).show();
            }
        } catch (Exception ex) {
            // Any parse error, including a missing return_msg, ends here with the connection-fail
            // toast.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
