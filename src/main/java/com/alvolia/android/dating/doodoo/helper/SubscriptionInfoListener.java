/*
 * Volley listener for the store-info reply and the gate for the rest of the purchase flow. On
 * return_code 0 it reads return_data, sets productId, writes the sixteen title and content views,
 * and saves member_type. It creates the BillingManager last. A non-zero code shows return_msg with
 * the closing dialog listener. Any parse error toasts and finishes the activity.
 */
package com.alvolia.android.dating.doodoo.helper;

import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.BillingManager;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONObject;

/**
 * Shows the server's offer, stores the member type, and only then starts billing, which calls
 * refreshProducts for the productId set here.
 */
public final class SubscriptionInfoListener implements Response.Listener<String> {
    final PremiumActivity activity;

    public SubscriptionInfoListener(PremiumActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // return_code is sent as a string, so "0" parses to 0; a non-numeric value throws into
            // the catch.
            int resultCode = Integer.parseInt(jsonResponse.getString("return_code"));
            String resultMsg = jsonResponse.getString("return_msg");

            if (resultCode == 0) {
                JSONObject resultData = jsonResponse.getJSONObject("return_data");

                // productId is set before billing is created, so the product query made through
                // the activity's callbacks finds it.
                activity.productId = resultData.getString("product_id");

                // Every title and content key must be present. getString throws on a missing one,
                // which finishes the activity through the catch and leaves billing null.
                activity.title1View.setText(resultData.getString("title1"));
                activity.title2View.setText(resultData.getString("title2"));
                activity.title3View.setText(resultData.getString("title3"));
                activity.title4View.setText(resultData.getString("title4"));
                activity.title5View.setText(resultData.getString("title5"));
                activity.title6View.setText(resultData.getString("title6"));
                activity.title7View.setText(resultData.getString("title7"));
                activity.title8View.setText(resultData.getString("title8"));

                activity.content1View.setText(resultData.getString("content1"));
                activity.content2View.setText(resultData.getString("content2"));
                activity.content3View.setText(resultData.getString("content3"));
                activity.content4View.setText(resultData.getString("content4"));
                activity.content5View.setText(resultData.getString("content5"));
                activity.content6View.setText(resultData.getString("content6"));
                activity.content7View.setText(resultData.getString("content7"));
                activity.content8View.setText(resultData.getString("content8"));

                // CommonUtils.getMemberType reads it back for the price wording.
                PreferenceUtils.putString(activity.getBaseContext(), "member_type", resultData.getString("member_type"));

                // Created last, so a failure at any earlier key means no BillingManager exists.
                // The activity fills both constructor arguments and serves as the
                // BillingManager.Listener for its callbacks.
                activity.billing = new BillingManager(activity, activity);
            } else {
                // The message's button closes the store.
                CommonUtils.createMessageDialog(activity,
                        resultMsg,
                        activity.getResources().getString(R.string.common_done),
                        PremiumActivity.getDialogListener(activity)).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            // A malformed reply closes the store rather than leaving partly filled texts with no
            // billing.
            activity.finish();
        }
    }
}
