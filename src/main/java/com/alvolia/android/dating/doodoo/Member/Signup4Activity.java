/*
 * Signup step that takes a nickname, posts it to the server along with the stored id and token,
 * and on success opens the next step. onCreate loads the credentials and wires the button. onClick
 * validates the field, checks the requesting flag, and sends the request through the
 * application-wide queue. Leaving by back press needs two presses within two seconds.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Signup4Activity extends BaseActivity implements View.OnClickListener {

    String userId;
    String token;
    private boolean exitPending = false;
    /**
     * True while the nickname POST is in flight so extra taps don't queue another; the success and
     * error listeners both set it back to false.
     */
    Boolean requesting = false;

    // The first back press only warns; a second one within two seconds leaves.
    @Override
    public void onBackPressed() {
        if (!exitPending) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        }
        else
            super.onBackPressed();
    }

    /**
     * The delayed message with what 0, sent on the first back press, re-arms the exit warning
     * after 2000 ms.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                exitPending = false;
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_signup:
                // Looked up on each click and made final so getParams can read its text later.
                final EditText nickname = (EditText) findViewById(R.id.edt_nickname);

                // The request is only built when validateEditText returns true; it is given the
                // nickname-empty message for the invalid case.
                if (CommonUtils.validateEditText(this, nickname, getResources().getString(R.string.valid_nickname_empty))) {
                    if (!requesting) {
                        requesting = true;
                        StringRequest jsonReq = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup4.php"),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object result) {
                                        String jsonStr = (String) result;

                                        requesting = false;

                                        try {
                                            JSONObject json_resp = new JSONObject(jsonStr);
                                            int return_code = Integer.parseInt(json_resp.getString("return_code"));
                                            String return_msg = json_resp.getString("return_msg");

                                            // A return_code of 0 opens the next step and finishes
                                            // this screen; any other code shows the server's
                                            // return_msg, and the user can resubmit because
                                            // requesting is already cleared.
                                            if (return_code == 0) {
                                                Intent intent = new Intent(getApplicationContext(), Signup5Activity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                            else {
                                                CommonUtils.createMessageDialog(Signup4Activity.this, return_msg,
                                                        getResources().getString(R.string.common_done), null).show();
                                            }
                                        } catch (Exception e) {
                                            // An unparseable reply only shows a toast; requesting
                                            // was cleared before parsing, so another submit is
                                            // allowed.
                                            Toast.makeText(Signup4Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Cleared first so a failed request doesn't leave the button
                                // locked.
                                requesting = false;
                                try {
                                    CommonUtils.createMessageDialog(Signup4Activity.this,
                                                        getResources().getString(R.string.msg_service_connect_fail),
                                                        getResources().getString(R.string.common_done), null).show();
                                } catch (Exception e) {
                                    Toast.makeText(Signup4Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        }) {

                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("id", userId);
                                params.put("token", token);
                                // Read when Volley builds the request body, so it holds the
                                // field's text at send time.
                                params.put("nickname", nickname.getText().toString());
                                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                                return params;
                            }
                        };
                        StartApplication.getInstance().addToRequestQueue(jsonReq);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_signup4);

        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");
        Button signupBtn = (Button) findViewById(R.id.btn_signup);

        signupBtn.setOnClickListener(this);
    }
}
