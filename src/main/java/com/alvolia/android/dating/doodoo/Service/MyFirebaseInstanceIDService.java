/*
 * When the push registration token changes, this stores the new token locally and posts it to the
 * server along with the saved user id and session token. onTokenRefresh reads the token and writes
 * it under "token_push". It then queues a Volley POST whose getParams supplies the three values,
 * held as final locals.
 */
package com.alvolia.android.dating.doodoo.Service;

import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        //Getting registration token
        // Null when no token exists yet; the null is then stored and posted as it is.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();


        //Saving token to preferences
        PreferenceUtils.putString(getApplicationContext(), "token_push", refreshedToken);

        //토큰값 업데이트
        final String pushToken = refreshedToken;
        // The user id and session token are read from preferences. Either is sent as an empty
        // string when it is not stored.
        final String userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        final  String userToken = PreferenceUtils.getString(getBaseContext(), "token", "");
        String buildUrl = CommonUtils.buildApiUrl(getBaseContext(), "/other/token_update.php");
        StringRequest strRequest = new StringRequest(Request.Method.POST, buildUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        ) {
            // Volley calls getParams when it encodes the form body. The anonymous subclass can
            // read pushToken, userId and userToken only because they are final locals.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to token update url
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", userToken);
                params.put("token_push", pushToken);

                return params;
            }

        };

        // Sending is handed to the application-wide request queue. Both listeners above are empty,
        // so the server's reply and any error are ignored.
        StartApplication.getInstance().addToRequestQueue(strRequest);


    }
}
