// Stand-in for Firebase Authentication: GoogleAuthProvider, which makes a credential from a Google
// sign-in's tokens.
package com.google.firebase.auth;

public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is ignored; the real Google credential keeps both tokens.
        return new AuthCredential(idToken);
    }
}
