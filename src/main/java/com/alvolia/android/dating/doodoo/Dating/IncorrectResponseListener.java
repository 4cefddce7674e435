/*
 * Handles the server's reply to a report sent from MatchingActivity's incorrectDialog. It parses
 * return_code and return_msg from the JSON body and closes that dialog, then shows the message as
 * a long toast on code 0 or in a message dialog on any other code.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class IncorrectResponseListener implements Response.Listener<String> {

    public IncorrectResponseListener(MatchingActivity matchingActivity) {
        this.activity = matchingActivity;
    }

    @Override
    public final void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // return_code arrives as a string. A non-numeric value throws NumberFormatException,
            // which lands in the generic catch below.
            int returnCode = Integer.parseInt(json.getString("return_code"));
            String returnMsg = json.getString("return_msg");
            if (returnCode == 0) {
                this.activity.incorrectDialog.dismiss();
                Toast.makeText(this.activity, returnMsg, Toast.LENGTH_LONG).show();
                return;
            }
            this.activity.incorrectDialog.dismiss();
            CommonUtils.createMessageDialog(this.activity, returnMsg, this.activity.getResources().getString(R.string.common_done), null).show();
        } catch (JSONException e) {
            e.printStackTrace();
            this.activity.incorrectDialog.dismiss();
            Toast.makeText(this.activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // This path shows the failure toast but leaves incorrectDialog as it is, unlike the
            // JSON branch above.
            Toast.makeText(this.activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }

    final MatchingActivity activity;
}
