// Stand-in for Firebase Authentication: AuthCredential, a provider's proof of sign-in (here the
// Google id token).
package com.google.firebase.auth;

/**
 * The real AuthCredential is abstract and offers getProvider(), with no idToken field.
 */
public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
