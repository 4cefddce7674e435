/*
 * Handles a failed app-start request, such as a timeout or a network or server error. It clears
 * login info through CommonUtils, shows a connection-failure toast and closes the start screen.
 */
package com.alvolia.android.dating.doodoo;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

final class StartErrorListener implements Response.ErrorListener {
    final StartActivity activity;

    StartErrorListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        CommonUtils.clearLoginInfo(activity.getApplicationContext());

        Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
