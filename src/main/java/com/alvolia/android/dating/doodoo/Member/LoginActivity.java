/*
 * Runs the sign-in screen: a tap on the login row launches Google sign-in, the account's ID token
 * signs into Firebase, and the Google ID and token are then POSTed to the app server's member
 * login endpoint. The server's reply picks the next step: store the session and open a screen
 * chosen by member status, continue sign-up with the Google credentials the server returns, or
 * show a message dialog and stay here. The signingIn flag blocks a second sign-in intent until the
 * first one returns. The progress dialog opened after Firebase succeeds is dismissed on every
 * server outcome, and Back needs two presses within two seconds to leave.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered as the click listener for the login row; the Google client is built in onCreate and
 * must exist before onClick can use it.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private GoogleApiClient googleApiClient;
    private FirebaseAuth firebaseAuth;
    /**
     * Null until the first Firebase success; shared by the response and error listeners, which
     * dismiss it only if it is showing.
     */
    ProgressDialog progressDialog;

    /**
     * True during the two seconds after the first Back press; while true, a second press really
     * leaves the screen.
     */
    private boolean exitPending = false;
    /**
     * Message 0 is posted with a 2000 ms delay by onBackPressed and clears exitPending, ending the
     * double-press window.
     */
    Handler exitHandler = new Handler(){
        @Override
        public final void handleMessage(Message msg) {
            if(0 == msg.what) exitPending = false;
        }
    };

    /**
     * Set when the sign-in intent is launched and cleared in onActivityResult for any request
     * code, and again in both server listeners, so a tap is accepted once per returned attempt.
     */
    Boolean signingIn = false;
    /**
     * Request code that onActivityResult matches to tell the Google sign-in result apart from
     * other activity results.
     */
    private int signInRequestCode = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_member_login);

        ((LinearLayout) this.findViewById(R.id.lin_login)).setOnClickListener(this);

        // Google sign-in options
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Google API client for sign-in
        // Connection failures are ignored, and the user sees nothing for them on this screen.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override public final void onConnectionFailed(ConnectionResult connectionResult) {}
        };
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle,
        // so no explicit connect or disconnect calls appear here.
        this.googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, connectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onBackPressed() {
        // For example, a press at 0 s shows the toast, a press at 1.5 s exits, but a press at 2.5
        // s shows the toast again because the delayed message has reset the flag.
        if(!this.exitPending){
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            this.exitPending = true;
            this.exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.lin_login : {
                // Ignores repeated taps while a sign-in intent is already open, so only one
                // startActivityForResult is in flight.
                if(!this.signingIn){
                    this.signingIn = true;
                    try{
                        // Signing out first clears the remembered Google account so the chooser is
                        // offered again; any RuntimeException from this call is swallowed so the
                        // sign-in intent still launches.
                        Auth.GoogleSignInApi.signOut(this.googleApiClient);
                    } catch (RuntimeException re){
                    }
                    this.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(this.googleApiClient), this.signInRequestCode);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Reset before checking the request code so the login row becomes usable again whether
        // sign-in succeeded, failed or was cancelled.
        this.signingIn = false;
        if(requestCode == this.signInRequestCode){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // When Google sign-in does not succeed, nothing is shown and the user can simply tap
            // the row again.
            if (result.isSuccess()) {

                GoogleSignInAccount acct = result.getSignInAccount();
                // Kept final because the getParams override below reads both values when Volley
                // builds the POST body.
                final String sUserGoogleId = acct.getId();
                final String sUserGoogleToken = acct.getIdToken();
                // Only the ID token is passed; the access-token argument is null.
                AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

                // Firebase sign-in with the account's token
                this.firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public final void onComplete(Task<AuthResult> task) {
                                // The listener is bound to this activity, so it runs on the main
                                // thread and can show dialogs directly.
                                if (task.isSuccessful()) {
                                    //login
                                    progressDialog = ProgressDialog.show(LoginActivity.this, "", getResources().getString(R.string.msg_info_waiting), true, false);

                                    // The request goes through the app-wide Volley queue; the
                                    // server gets the Google ID and ID token, not anything from
                                    // the Firebase result.
                                    StartApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/login.php"),
                                            new Response.Listener<String>() {
                                                @Override
                                                public final void onResponse(String response) {
                                                    signingIn = false;
                                                    try {
                                                        JSONObject jo = new JSONObject(response);
                                                        // return_code arrives as a string; a non-numeric
                                                        // value throws NumberFormatException, which lands in
                                                        // the generic Exception catch below and shows a
                                                        // toast instead of a dialog.
                                                        int iResultCode = Integer.parseInt(jo.getString("return_code"));
                                                        String sResultMessage = jo.getString("return_msg");
                                                        if(0 == iResultCode){
                                                            JSONObject joReturnData = jo.getJSONObject("return_data");
                                                            String sUserId = joReturnData.getString("id");
                                                            String sUserToken = joReturnData.getString("token");
                                                            int iMemberStatus = Integer.parseInt(joReturnData.getString("status"));
                                                            // The server-issued id and token are stored in
                                                            // preferences before navigating, so the next screen
                                                            // can read the session.
                                                            PreferenceUtils.putString(getApplicationContext(), "id", sUserId);
                                                            PreferenceUtils.putString(getApplicationContext(), "token", sUserToken);
                                                            if (progressDialog != null) {
                                                                if(progressDialog.isShowing()){
                                                                    progressDialog.dismiss();
                                                                }
                                                            }
                                                            Intent nextActivityIntent;

                                                            // Status routing: 0–4, 9 and 21 open
                                                            // MatchingActivity, and 12–15 open Signup3–Signup6
                                                            // in order, so status 13 opens Signup4Activity. 22–24
                                                            // open the gender, introduction and birthday retry
                                                            // screens, as the start screen does. Any other
                                                            // status opens a new LoginActivity.
                                                            if(         0 == iMemberStatus || 1 == iMemberStatus || 2 == iMemberStatus || 3 == iMemberStatus || 4 == iMemberStatus
                                                                    ||  9 == iMemberStatus
                                                                    || 21 == iMemberStatus
                                                            ){
                                                                nextActivityIntent = new Intent(getApplicationContext(), MatchingActivity.class);
                                                            } else if(12 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), Signup3Activity.class);
                                                            } else if(13 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), Signup4Activity.class);
                                                            } else if(14 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), Signup5Activity.class);
                                                            } else if(15 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), Signup6Activity.class);
                                                            } else if(22 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), GenderRetryActivity.class);
                                                            } else if(23 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), IntroductionRetryActivity.class);
                                                            } else if(24 == iMemberStatus){
                                                                nextActivityIntent = new Intent(getApplicationContext(), BirthdayRetryActivity.class);
                                                            } else {
                                                                nextActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                                            }
                                                            startActivity(nextActivityIntent);
                                                            // Finishing removes the login screen from the back
                                                            // stack, so Back on the next screen does not return
                                                            // here.
                                                            finish();
                                                        } else {
                                                            // Code 1 sends the user into sign-up: the id and
                                                            // google_token returned by the server are passed on
                                                            // to Signup2Activity as extras, and the login screen
                                                            // finishes.
                                                            if(1 == iResultCode){
                                                                if (progressDialog != null) {
                                                                    if(progressDialog.isShowing()){
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }

                                                                JSONObject joReturnData = jo.getJSONObject("return_data");
                                                                String sUserGoogleId = joReturnData.getString("id");
                                                                String sUserGoogleToken = joReturnData.getString("google_token");

                                                                Intent signupIntent = new Intent(getApplicationContext(), Signup2Activity.class);
                                                                signupIntent.putExtra("google_id", sUserGoogleId);
                                                                signupIntent.putExtra("google_token", sUserGoogleToken);
                                                                startActivity(signupIntent);
                                                                finish();
                                                            } else {
                                                                if (progressDialog != null) {
                                                                    if(progressDialog.isShowing()){
                                                                        progressDialog.dismiss();
                                                                    }
                                                                }
                                                                CommonUtils.createMessageDialog(LoginActivity.this, sResultMessage, getResources().getString(R.string.common_done), null).show();
                                                            }
                                                        }
                                                    } catch(JSONException je){
                                                        if (progressDialog != null) {
                                                            if(progressDialog.isShowing()){
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                        CommonUtils.createMessageDialog(LoginActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                                                        je.printStackTrace();
                                                    } catch(Exception e){
                                                        if (progressDialog != null) {
                                                            if(progressDialog.isShowing()){
                                                                progressDialog.dismiss();
                                                            }
                                                        }
                                                        Toast.makeText(LoginActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public final void onErrorResponse(VolleyError error) {
                                                    signingIn = false;
                                                    if (progressDialog != null) {
                                                        if(progressDialog.isShowing()){
                                                            progressDialog.dismiss();
                                                        }
                                                    }
                                                    // If building or showing the dialog throws, a long
                                                    // toast with the same message is shown instead.
                                                    try{
                                                        CommonUtils.createMessageDialog(LoginActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                                                    } catch(Exception e){
                                                        Toast.makeText(LoginActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }){
                                        @Override
                                        protected final Map<String, String> getParams(){
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("id", sUserGoogleId);
                                            params.put("google_token", sUserGoogleToken);
                                            params.put("language", CommonUtils.getLanguage(getBaseContext()));
                                            return params;
                                        }
                                    });

                                } else {
                                    // Firebase sign-in failed, so no progress dialog was opened
                                    // and no server request is sent; only a message dialog built
                                    // from the connection-failure and Google-auth-failure strings
                                    // is shown.
                                    CommonUtils.createMessageDialog(LoginActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.msg_login_google_auth_fail), null).show();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
