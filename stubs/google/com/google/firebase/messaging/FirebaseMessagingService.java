// Stand-in for Firebase Cloud Messaging: FirebaseMessagingService, the service a push is handed to.
// Nothing delivers pushes here; a test creates the service and calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
