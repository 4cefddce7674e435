/*
 * Handles the server's reply to a request sent from the activity's IncorrectDialog. It parses the
 * JSON and, when return_code is 0, dismisses the activity's progressDialog and toasts the server's
 * message; otherwise it dismisses the dialog and shows that message in a dialog. It reads the
 * activity's progressDialog field, which handleAction assigns, so that field must be set before a
 * reply arrives.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONObject;

// Response of the request sent from the incorrect dialog
public final class IncorrectDialogResponse implements Response.Listener {

    /**
     * The activity whose progressDialog is dismissed and on which the toasts and dialogs appear.
     */
    final MessageActivity activity;

    public IncorrectDialogResponse(final MessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(final Object response) {
        String response_string = (String) response;
        try {

            JSONObject inData = new JSONObject(response_string);
            // return_code arrives as a string; a non-numeric value throws NumberFormatException,
            // which lands in the general catch below.
            int return_code = Integer.parseInt(inData.getString("return_code"));
            String return_msg = inData.getString("return_msg");

            if (return_code == 0) {
                activity.progressDialog.dismiss();
                Toast.makeText(activity, return_msg, Toast.LENGTH_LONG).show();
            } else {
                activity.progressDialog.dismiss();
                CommonUtils.createMessageDialog(activity, return_msg,
                        activity.getResources().getString(R.string.common_done),
                        null).show();
            }
        } catch (org.json.JSONException e) {
            // Malformed JSON or a missing key dismisses the dialog and shows the
            // connection-failure toast.
            e.printStackTrace();
            activity.progressDialog.dismiss();
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Other failures end here with the same toast, such as a non-numeric return_code or a
            // response that is not a String.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
