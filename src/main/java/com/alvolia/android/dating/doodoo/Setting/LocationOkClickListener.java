/*
 * Click handler that POSTs the chosen location to setting_edit_ok.php through the app's shared
 * request queue. It builds an anonymous StringRequest whose params read the activity's id and
 * token and the adapter's selectedCode when Volley builds the body. The reply goes to the
 * activity's shared success and error listeners from its static accessors.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirm button of the location dialog: sends the picked location's code as setting edit type
 * "8" (type "5" is ProfileInfoActivity's top switch). The success listener closes the screen.
 */
final class LocationOkClickListener implements View.OnClickListener {
    final LocationActivity activity;

    LocationOkClickListener(LocationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(activity.getBaseContext(), "/setting/setting_edit_ok.php"),
                LocationActivity.getSuccessListener(activity), LocationActivity.getErrorListener(activity)) {
            @Override
            protected final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", activity.userId);
                params.put("token", activity.token);
                params.put("edit_type", "8");
                // selectedCode is read from the adapter at send time, so the row chosen last
                // before the request leaves is the one sent.
                params.put("val1", activity.locationAdapter.selectedCode);
                // val2 is sent as an empty string; only val1 carries a value for this edit.
                params.put("val2", "");
                params.put("language", CommonUtils.getLanguage(activity.getBaseContext()));
                return params;
            }
        };
        StartApplication.getInstance().addToRequestQueue(request);
    }
}
