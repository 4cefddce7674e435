/*
 * Shows the user's current self-introduction and lets them submit a new one, opening the matching
 * screen when the server accepts it. onCreate reads the stored id and token, then at once POSTs
 * them to fetch the existing text into introductionView. The click handler POSTs the edited text
 * from introductionInput. Both requests get their error listener from createErrorListener.
 * requestPending stops repeat taps from queueing a second submit until a callback clears it, and
 * back presses follow a press-twice-to-exit rule timed by exitHandler.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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

public class IntroductionRetryActivity extends BaseActivity implements View.OnClickListener {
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
    		// exit window.
    		if(msg.what == 0) {
    			exitPending = false;
    		};
    	}
	};

	/**
	 * Holds the new text the user types; it is read only when the submit request builds its body.
	 */
	EditText introductionInput;
	/**
	 * Shows the introduction fetched in onCreate.
	 */
	TextView introductionView;
	
    /**
     * Only the submit click sets this; its success callback and the shared error listener clear
     * it, and the listener also runs for the initial fetch, where the flag is already false.
     */
    Boolean requestPending = false;
	
	String userId;
	String token;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_introduction_retry);

        // 로그인 정보 확인
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        // Both fall back to an empty string when the key is absent, and are sent unchanged with
        // each request.
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        introductionInput = (EditText)findViewById(R.id.edt_introduction);
        introductionView = (TextView)findViewById(R.id.tvw_introduction);

		((Button)findViewById(R.id.btn_signup)).setOnClickListener(this);
        
        // Loads the current introduction as soon as the screen opens, without touching
        // requestPending.
        StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/introduction_retry_edit.php"),
            new Response.Listener<String>() {
				@Override
				public final void onResponse(String response) {
					try {
						JSONObject jobResult = new JSONObject(response);
						// Expects return_data.introduction and does not check return_code, so any
						// reply without those keys goes to the catch and shows the
						// connection-failure dialog.
						JSONObject jobData = jobResult.getJSONObject("return_data");

						introductionView.setText(jobData.getString("introduction"));
					} catch (JSONException e) {
						CommonUtils.createMessageDialog(IntroductionRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();

						e.printStackTrace();
					}
				}
            },
            createErrorListener()) {
				@Override
				protected final Map<String, String> getParams() {
					Map<String, String> map = new HashMap<String, String>();

					map.put("id", userId);
					map.put("token", token);
            		map.put("language", CommonUtils.getLanguage(getBaseContext()));

					return map;
				}
        };

        StartApplication.getInstance().addToRequestQueue(request);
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
    
	/**
	 * Builds a new listener for each request. It resets requestPending, shows a failure dialog,
	 * and swallows BadTokenException raised when the window is already gone.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestPending = false;

				try {
					CommonUtils.createMessageDialog(IntroductionRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
				} catch (WindowManager.BadTokenException e) {
				}
			}
		};
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_signup:
				if (requestPending == false) {
					requestPending = true;

					StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/introduction_retry_edit_ok.php"),
						new Response.Listener<String>() {
							@Override
							public final void onResponse(String response) {
								// Cleared before parsing so the button works again whatever the
								// outcome.
								requestPending = false;

								try {
									JSONObject jobResult = new JSONObject(response);

									// return_code arrives as a string, and 0 means success; a
									// non-numeric value throws NumberFormatException, which the
									// generic catch turns into a toast.
									int returnCode = Integer.parseInt(jobResult.getString("return_code"));
									String message = jobResult.getString("return_msg");

									// On success the matching screen starts and this one finishes,
									// so Back does not return here.
									if (returnCode == 0) {
										Intent i = new Intent(getApplicationContext(), MatchingActivity.class);

										startActivity(i);
										finish();
									} else {
										CommonUtils.createMessageDialog(IntroductionRetryActivity.this, message, getResources().getString(R.string.common_done), null).show();
									}
								} catch (JSONException e) {
									// Malformed JSON or a missing return_code or return_msg key
									// lands here.
									CommonUtils.createMessageDialog(IntroductionRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
								} catch (Exception e) {
									Toast.makeText(IntroductionRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
								}
							}
						},
						createErrorListener()) {
							@Override
							protected final Map<String, String> getParams() {
								Map<String, String> map = new HashMap<>();

								map.put("id", userId);
								map.put("token", token);
								// The text is read as typed at the moment Volley builds the body,
								// and an empty field is sent as an empty string.
								map.put("introduction", introductionInput.getText().toString());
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
    public void onDestroy() {
		super.onDestroy();
	}
}
