package com.alvolia.android.dating.doodoo.Service;

import com.a.b.a.o;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.i;
import com.google.firebase.iid.r;
import com.a.b.p;
import com.a.b.u;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the refreshed push token to the server together with the stored login id and token.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        //Getting registration token
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        r tokenEntry = instanceId.c();
        if (tokenEntry == null || tokenEntry.b(i.c)) {
            FirebaseInstanceIdService.a(instanceId.a.a());
        }
        // Null when no token entry exists yet; the null is then stored and posted as it is.
        String refreshedToken = tokenEntry != null ? tokenEntry.a : null;


        //Saving token to preferences
        PreferenceUtils.putString(getApplicationContext(), "token_push", refreshedToken);

        //토큰값 업데이트
        final String token = refreshedToken;
        // These default to empty strings when nothing has been stored, and the update is sent
        // anyway.
        final String userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        final  String userToken = PreferenceUtils.getString(getBaseContext(), "token", "");
        String buildUrl = CommonUtils.buildApiUrl(getBaseContext(), "/other/token_update.php");
        o strequest = new o(buildUrl, new p.b<String>() {
            @Override
            public void a(String response) {

            }
        }, new p.a() {
            @Override
            public void a(u error) {

            }
        }
        ) {
            @Override
            protected Map<String, String> f() {
                // Posting params to token update url
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", userToken);
                params.put("token_push", token);

                return params;
            }

        };

        // Success and error replies are both ignored, so a failed update is not retried here.
        StartApplication.getInstance().addToRequestQueue(strequest);


    }
}
