/*
 * Parses the location-list reply and rebuilds the LocationActivity's list and RecyclerView from
 * it. On return_code 0 it stores premium_state from extra_data and turns each return_data entry
 * into a LocationItem of code, name and premium. It then installs a fresh LocationListAdapter with
 * a vertical LinearLayoutManager. Any other code shows return_msg in a dialog with a plain done
 * button, and a parse failure shows a connection-failure toast.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.LocationItem;
import com.alvolia.android.dating.doodoo.Common.LocationListAdapter;
import com.alvolia.android.dating.doodoo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the location list from return_data and premiumState from extra_data.
 */
final class LocationListResponseListener implements Response.Listener<String> {
    final LocationActivity activity;

    LocationListResponseListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // return_code arrives as a string and is parsed to an int, so "0" becomes 0; a
            // non-numeric value throws into the catch.
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                JSONArray jArray = jsonObject.getJSONArray("return_data");
                JSONObject extraData = jsonObject.getJSONObject("extra_data");

                activity.premiumState = extraData.getString("premium_state");
                // A new list replaces any earlier one, so a repeated reply rebuilds the list
                // rather than appending duplicates.
                activity.locationList = new ArrayList<>();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);

                    activity.locationList.add(new LocationItem(object.getString("code"), object.getString("name"),
                            object.getString("premium")));
                }

                // The search watcher only filters once locationAdapter is non-null, so typed text
                // has no effect until this line runs.
                activity.locationAdapter = new LocationListAdapter(activity.locationList);
                activity.recyclerLocation.setLayoutManager(new LinearLayoutManager(activity));
                activity.recyclerLocation.setAdapter(activity.locationAdapter);
            } else {
                CommonUtils.createMessageDialog(activity, returnMsg,
                        activity.getResources().getString(R.string.common_done), null).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
