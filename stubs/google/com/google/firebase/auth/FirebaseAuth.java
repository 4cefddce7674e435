// Stand-in for Firebase Authentication: FirebaseAuth, which signs in with a provider's credential.
// A credential carrying an id token signs in; one without fails. The task completes on the main
// thread, after the call returns, as the real one does.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any non-empty id token succeeds; the real call verifies it with Firebase.
        boolean signedIn = credential != null && credential.idToken != null && !credential.idToken.isEmpty();
        return new SignInTask(signedIn);
    }

    private static final class SignInTask extends Task<AuthResult> {
        private final boolean successful;

        SignInTask(boolean successful) {
            this.successful = successful;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Task<AuthResult> addOnCompleteListener(Activity activity, final OnCompleteListener<AuthResult> listener) {
            // The activity is ignored; the real task unregisters the listener when that activity
            // stops.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SignInTask.this);
                }
            });
            return this;
        }
    }
}
