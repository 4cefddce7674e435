/*
 * Handles the server's reply to a report sent about a profile shown in ProfileActivity. It parses
 * the JSON, dismisses the activity's report dialog, and shows the server message: as a toast when
 * return_code is 0, or in a message dialog otherwise. Both of those branches return early, so the
 * generic connection-failure toast is reached only when parsing or handling throws.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class IncorrectReportListener implements Response.Listener<String> {

	
    @Override
    public void onResponse(String response) {
        try
        {
            // The reply must be a JSON object with string fields return_code and return_msg; a
            // missing field or a non-numeric code throws and leads to the failure toast below.
            JSONObject json = new JSONObject(response);
            int return_code = Integer.parseInt(json.getString("return_code"));
            String return_msg = json.getString("return_msg");

			if (return_code == 0) {
				// activity.dialog is the IncorrectDialog that ProfileActivity stores when the
				// report button is tapped, so it must be set before this reply arrives.
				activity.dialog.dismiss();
                Toast.makeText(activity, return_msg, Toast.LENGTH_LONG).show();
                return;
            } else {
				activity.dialog.dismiss();
                CommonUtils.createMessageDialog(
                        activity,
                        return_msg,
                        activity.getResources().getString(R.string.common_done),
                        null).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activity.dialog.dismiss();
        } catch (Exception e) {}

        // Reached only after an exception; the server message could not be read, so a fixed
        // connection-failure message is shown instead.
        Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
    }

    final ProfileActivity activity;
    public IncorrectReportListener(ProfileActivity activity) {
        this.activity = activity;
    }
}
