/*
 * Reads return_code and, on success, birthday_guide from inside the return_data object.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.widget.TextView;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.R;

import org.json.JSONObject;

/**
 * Fills the form's birthday guide from return_data. An empty guide, a non-zero return_code or a
 * parse failure leaves the layout's text in place.
 */
final class BirthdayRetryEditResponseListener implements Response.Listener<String> {
    final InfoRetryActivity activity;

    BirthdayRetryEditResponseListener(InfoRetryActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A non-zero return_code is dropped without any message, unlike the other answers of
            // this screen.
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));

            if (returnCode == 0) {
                JSONObject returnData = jsonObject.getJSONObject("return_data");
                // A missing return_data or birthday_guide key throws into the empty catch.
                String guide = returnData.getString("birthday_guide");

                if (!guide.equals("")) {
                    ((TextView) activity.findViewById(R.id.tvw_birthday_guide)).setText(guide);
                }
            }
        } catch (Exception ex) {
        }
    }
}
