// Stand-in for Firebase Instance ID: FirebaseInstanceId, which gives this install's push token.
// The token is made once (a random UUID) on first use and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null) {
                // Never null and new per process; the real token persists and may start null.
                token = UUID.randomUUID().toString();
            }
            return token;
        }
    }
}
