/*
 * Asks a signed-in user to pick a gender again and posts the choice to the server, then opens the
 * matching screen when the server accepts it. onCreate reads the stored id and token, and the
 * click handler sends them with the choice. requestPending stops a second tap from queueing
 * another POST until the success or error callback clears it. Back presses follow a
 * press-twice-to-exit rule timed by exitHandler.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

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

public class GenderRetryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True for two seconds after the first back press; while it is set, the next back press goes
     * through.
     */
    private boolean exitPending = false;
    Handler exitHandler = new Handler() {
        @Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    		// Message 0 is the one onBackPressed posts with a 2000 ms delay, so this closes the
    		// window opened by the first press.
    		if (msg.what == 0) {
    			exitPending = false;
    		};
    	}
	};
	
    /**
     * Set when a POST is queued and cleared in both callbacks, so this screen has at most one
     * gender request in flight.
     */
    Boolean requestPending = false;

	String userId;
	String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_gender_retry);

        // 로그인 정보 확인
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        // Both fall back to an empty string when the key is absent, and are sent unchanged as id
        // and token.
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

		((Button)findViewById(R.id.btn_signup)).setOnClickListener(this);
    }

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_signup:
				RadioButton rdoMale = (RadioButton) findViewById(R.id.rdo_male);
				RadioButton rdoFemale = (RadioButton) findViewById(R.id.rdo_female);

				// With neither option chosen, a dialog explains the problem and nothing is sent.
				if (rdoMale.isChecked() == false && rdoFemale.isChecked() == false) {
					CommonUtils.createMessageDialog(GenderRetryActivity.this, getResources().getString(R.string.valid_gender_empty), getResources().getString(R.string.common_done), null).show();

					return;
				}

				if (requestPending == false) {
					requestPending = true;

					StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/gender_retry_edit_ok.php"),
						new Response.Listener<String>() {
							@Override
							public final void onResponse(String response) {
								// Cleared before parsing so the button works again whatever the
								// outcome.
								requestPending = false;

								try {
									JSONObject jobResult = new JSONObject(response);

									// return_code arrives as a string, and 0 means success; a
									// non-numeric value throws NumberFormatException, which falls
									// to the generic catch and shows a toast instead of a dialog.
									int returnCode = Integer.parseInt(jobResult.getString("return_code"));
									String message = jobResult.getString("return_msg");

									// On success the matching screen starts and this one finishes,
									// so Back does not return here.
									if (returnCode == 0) {
										Intent i = new Intent(getApplicationContext(), MatchingActivity.class);

										startActivity(i);
										finish();
									} else {
										CommonUtils.createMessageDialog(GenderRetryActivity.this, message, getResources().getString(R.string.common_done), null).show();
									}
								} catch (JSONException e) {
									// Malformed JSON or a missing return_code or return_msg key
									// lands here.
									CommonUtils.createMessageDialog(GenderRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
								} catch (Exception e) {
									Toast.makeText(GenderRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								requestPending = false;

								try {
									// Showing a dialog after this activity's window is gone throws
									// BadTokenException; it is swallowed so a late error callback
									// does not crash.
									CommonUtils.createMessageDialog(GenderRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
								} catch (WindowManager.BadTokenException e) {
								}
							}
						}) {
							@Override
							protected final Map<String, String> getParams() {
								Map<String, String> map = new HashMap<>();

								map.put("id", userId);
								map.put("token", token);
								// Volley calls this when it builds the body, so the radio state is
								// read then: female checked gives "2", otherwise male and "1".
								map.put("sex", rdoFemale.isChecked() ? "2" : "1");
								map.put("language", CommonUtils.getLanguage(getBaseContext()));

								return map;
							}
						};

					StartApplication.getInstance().addToRequestQueue(request);
				}
				break;
		}
	}

    @Override
    public void onBackPressed() {
        // On the first press, warn, arm exitPending and post message 0 to disarm it after 2000 ms;
        // a second press before then runs the normal back handling.
        if (exitPending == false) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            exitHandler.sendEmptyMessageDelayed(0, 2000); 
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
		super.onDestroy();
	}
}
