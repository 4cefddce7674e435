/*
 * Turns a like list answer into rows. It checks return_code, creates the adapter on the first
 * success, replaces the list contents with the return_data entries, and switches between the list
 * and the no-data view. Any exception, such as a bad JSON body, a missing key or a non-numeric
 * return_code, ends in a connection-fail toast.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.LikeItem;
import com.alvolia.android.dating.doodoo.Common.LikeListAdapter;
import com.alvolia.android.dating.doodoo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the like list from return_data, or shows the no-data view when it is empty.
 */
final class LikeListResponseListener implements Response.Listener<String> {
    final LikeActivity activity;

    LikeListResponseListener(LikeActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                // Read before any view change, so a missing array leaves the current list as it
                // was.
                JSONArray jArray = jsonObject.getJSONArray("return_data");

                // The first answer builds the list and its adapter; later answers refill that
                // same list.
                if (activity.likeAdapter == null) {
                    // The adapter wraps this same ArrayList, which is why later answers refill it
                    // instead of replacing it.
                    activity.likeList = new ArrayList<>();
                    activity.likeAdapter = new LikeListAdapter(activity.likeList);
                    activity.recyclerLike.setLayoutManager(new LinearLayoutManager(activity));
                    activity.recyclerLike.setAdapter(activity.likeAdapter);
                }

                // Cleared in place; assigning a new list object would leave the adapter showing
                // the old one.
                activity.likeList.clear();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject object = jArray.getJSONObject(i);

                    // photo1 becomes the row's photo url; the other keys fill the fields of the
                    // same name.
                    activity.likeList.add(new LikeItem(object.getString("seq"), object.getString("nickname"),
                            object.getString("profile"), object.getString("photo1")));
                }

                activity.likeAdapter.notifyDataSetChanged();

                // An empty list hides the list and shows the no-data view.
                if (jArray.length() == 0) {
                    activity.listLayout.setVisibility(View.GONE);
                    activity.noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    activity.listLayout.setVisibility(View.VISIBLE);
                    activity.noDataLayout.setVisibility(View.GONE);
                }
            } else {
                // A non-zero return_code leaves the list and both views unchanged and shows
                // return_msg.
                CommonUtils.createMessageDialog(activity, returnMsg,
                        activity.getResources().getString(R.string.common_done), null).show();
            }
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
