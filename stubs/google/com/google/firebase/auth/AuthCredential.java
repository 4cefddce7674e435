// Stand-in for Firebase Authentication: AuthCredential, a provider's proof of sign-in (here the
// Google id token and access token).
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
