/*
 * Volley success listener for the location edit request. It parses return_code from the JSON
 * reply. On 0 it dismisses the alert dialog, reached through LocationActivity's static
 * getAlertDialog, and then finishes the activity. Other codes show return_msg in a dialog with a
 * plain done button, and malformed JSON shows a connection-failure toast.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONObject;

/**
 * Answer to a location pick: on success the dialog is dismissed and the screen closes, else the
 * server's message is shown.
 */
final class LocationSuccessListener implements Response.Listener<String> {
    final LocationActivity activity;

    LocationSuccessListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                LocationActivity.getAlertDialog(activity).dismiss();
                activity.finish();
            } else {
                CommonUtils.createMessageDialog(activity, returnMsg,
                        activity.getResources().getString(R.string.common_done), null).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
