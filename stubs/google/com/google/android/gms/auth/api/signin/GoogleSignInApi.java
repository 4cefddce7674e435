// Stand-in for Google Play services sign-in: GoogleSignInApi, which makes the account chooser's
// intent and reads the chosen account back from its result.
//
// The chooser intent has the action ACTION_SIGN_IN, which nothing on this machine answers. Its
// result (the data of the caller's onActivityResult) carries the chosen account as two string
// extras: EXTRA_ID, the account's Google id, and EXTRA_ID_TOKEN, its id token. Without EXTRA_ID
// (or with no data at all) the sign-in failed: isSuccess() is false and the account is null.
// EXTRA_ID_TOKEN may be left out, giving an account whose getIdToken() is null.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "com.google.android.gms.auth.EXTRA_ID";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.EXTRA_ID_TOKEN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN)));
    }

    /**
     * The stand-in keeps no signed-in account between sign-ins (each one asks the chooser), so
     * there is nothing to forget.
     */
    public void signOut(GoogleApiClient client) {
    }
}
