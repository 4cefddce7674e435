/*
 * Parses the server's JSON answer to a like choice. return_code "0" means success; otherwise
 * return_msg is shown in a dialog.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONObject;

/**
 * Answer to a like choice: frees the next choice, then reloads the list on success.
 */
final class LikeChoiceResponseListener implements Response.Listener<String> {
    final LikeActivity activity;

    LikeChoiceResponseListener(LikeActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        // Cleared before parsing, so a malformed answer that ends in the catch still lets the next
        // choice be sent.
        activity.requestInProgress = false;

        try {
            JSONObject jsonObject = new JSONObject(response);
            // return_code arrives as a string. A missing key or a non-number throws and ends in
            // the toast.
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                // On success the whole list is reloaded from the server rather than the row being
                // removed locally.
                LikeActivity.refreshLikeList(activity);
            } else {
                CommonUtils.createMessageDialog(activity, returnMsg,
                        activity.getResources().getString(R.string.common_done), null).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
