/*
 * Second signup step: the user picks a gender and ticks both terms boxes, then signup2.php is
 * posted with the Google id and token from the launching intent and the push token from
 * preferences. On success the returned id and token go into preferences and the flow moves to
 * Signup3Activity. signingUp blocks a second request while one is in flight. Back exits only on a
 * second press within 2 seconds, and the two terms links open their own screens.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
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

public class Signup2Activity extends BaseActivity implements View.OnClickListener {

    String memberId;
    String token;

    // set on the first back press; cleared by exitHandler after 2 seconds
    private boolean backPending = false;

    /**
     * Set just before the request is queued and cleared first in both listeners; signup taps while
     * it is true do nothing.
     */
    Boolean signingUp = false;

    @Override
    public void onBackPressed() {

        // The first press shows a toast and schedules message 0 for 2000 ms later; a second press
        // before that message arrives performs the normal back.
        if (backPending == false) {

            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            backPending = true;

            exitHandler.sendEmptyMessageDelayed(0, 2000);

        } else
            super.onBackPressed();
    }

    /**
     * Created during construction, so it posts to the main thread's looper; message 0 ends the
     * window opened by onBackPressed.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                backPending = false;
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_signup:

                // Read at click time, so a push token stored after onCreate is still sent; empty
                // if none was ever stored.
                final String tokenPush = PreferenceUtils.getString(getBaseContext(), "token_push", "");

                final RadioButton maleButton = (RadioButton) findViewById(R.id.rdo_male);
                final RadioButton femaleButton = (RadioButton) findViewById(R.id.rdo_female);
                final CheckBox termsServiceCheck = (CheckBox) findViewById(R.id.chk_terms_service);
                final CheckBox termsPrivacyCheck = (CheckBox) findViewById(R.id.chk_terms_privacy);

                // Gender is required first; the two checkboxes are then validated in order, and &&
                // skips the privacy check when the service check fails.
                if(maleButton.isChecked() == true || femaleButton.isChecked() == true) {

                    if(CommonUtils.validateCheckBox(this, termsServiceCheck, true, getResources().getString(R.string.valid_terms_service_empty))
                            && CommonUtils.validateCheckBox(this, termsPrivacyCheck, true, getResources().getString(R.string.valid_terms_privacy_empty))) {

                        // A request is already in flight, so this tap leaves the switch without
                        // sending another.
                        if(signingUp == true)
                            break;

                        signingUp = true;

                        StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup2.php"),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        try {

                                            // Cleared before parsing so a malformed response still
                                            // lets the user retry.
                                            signingUp = false;

                                            String jsonString = (String) response;
                                            JSONObject jsonObject = new JSONObject(jsonString);

                                            int resultCode = Integer.parseInt(jsonObject.getString("return_code"));
                                            String resultMsg = jsonObject.getString("return_msg");

                                            if (resultCode == 0) {

                                                JSONObject jsonObjectSub = jsonObject.getJSONObject("return_data");
                                                String id = jsonObjectSub.getString("id");
                                                String token = jsonObjectSub.getString("token");

                                                // Saved through the application context so the next
                                                // signup screens can read them.
                                                PreferenceUtils.putString(getApplicationContext(), "id", id);
                                                PreferenceUtils.putString(getApplicationContext(), "token", token);

                                                Intent intent = new Intent(getApplicationContext(), Signup3Activity.class);
                                                startActivity(intent);
                                                // Closing this screen keeps back from returning to
                                                // it after signup.
                                                finish();

                                            } else {

                                                CommonUtils.createMessageDialog(Signup2Activity.this, resultMsg, getResources().getString(R.string.common_done), null).show();
                                            }

                                        } catch (Exception e) {

                                            Toast.makeText(Signup2Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        signingUp = false;

                                        try {

                                            CommonUtils.createMessageDialog(Signup2Activity.this,
                                                    getResources().getString(R.string.msg_service_connect_fail),
                                                    getResources().getString(R.string.common_done), null).show();

                                        } catch (Exception e) {

                                            Toast.makeText(Signup2Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {

                                // Since one of the two radios must be checked to get here, "2"
                                // means female and "1" means male.
                                String sex = femaleButton.isChecked()?"2":"1";

                                Intent intent = getIntent();
                                Map<String, String> params = new HashMap<String, String>();
                                // String.valueOf on a missing extra sends the text "null", not an
                                // empty value.
                                params.put("id", String.valueOf(intent.getStringExtra("google_id")));
                                params.put("token_push", tokenPush);
                                params.put("sex", sex);
                                params.put("google_token", String.valueOf(intent.getStringExtra("google_token")));

                                params.put("language",  CommonUtils.getLanguage(getBaseContext()));
                                return params;
                            }
                        };

                        StartApplication.getInstance().addToRequestQueue(request);
                    }

                } else {
                    CommonUtils.createMessageDialog(Signup2Activity.this, getResources().getString(R.string.valid_gender_empty), getResources().getString(R.string.common_done), null).show();
                }

                break;

            // The terms links only open their screens; whether the boxes are ticked is left
            // unchanged.
            case R.id.tvw_terms_service:
                Intent serviceIntent = new Intent(getApplicationContext(), TermsServiceActivity.class);
                startActivity(serviceIntent);
                break;

            case R.id.tvw_terms_privacy:
                Intent privacyIntent = new Intent(getApplicationContext(), TermsPrivacyActivity.class);
                startActivity(privacyIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_signup2);

        memberId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        Button signupButton = (Button) findViewById(R.id.btn_signup);
        TextView termsServiceView = (TextView) findViewById(R.id.tvw_terms_service);
        TextView termsPrivacyView = (TextView) findViewById(R.id.tvw_terms_privacy);

        signupButton.setOnClickListener(this);
        termsServiceView.setOnClickListener(this);
        termsPrivacyView.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
