// Stand-in for Firebase Instance ID: FirebaseInstanceIdService, the service told when this
// install's push token changes. Nothing changes it here; a test creates the service and calls
// onTokenRefresh itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
