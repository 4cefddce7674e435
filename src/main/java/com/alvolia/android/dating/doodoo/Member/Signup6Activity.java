/*
 * Collects the "want" keyword selection for this signup step and submits it. Tapping the view
 * opens PopupKeywordActivity under request 13. Its result stores display text as the view's text
 * and codes as the view's tag, and that tag is sent back as select_data the next time the popup
 * opens. The signup button requires the tag to contain a comma, then posts id, token, want and
 * language, and on return_code 0 opens MatchingActivity and finishes. submitting keeps a second
 * post from going out until the response or error arrives.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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
import com.alvolia.android.dating.doodoo.Other.PopupKeywordActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 회원가입 6단계
 */
public class Signup6Activity extends BaseActivity implements View.OnClickListener {

	String userId;
	String token;

	/**
	 * Its text shows the chosen labels and its tag holds the codes; the tag stays null until the
	 * first popup result.
	 */
	TextView wantView;

	/**
	 * 종료처리용
	 */
	private boolean exitPending = false;
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg){
			// Clears exitPending when message 0 arrives, which onBackPressed posts with a 2000 ms
			// delay.
			if(msg.what == 0 )exitPending = false;
		}
	};

	/**
	 * 이벤트 서버 전송 중 플래그
	 */
	Boolean submitting = false;

	//***********************************************************************************
	// onActivityResult
	//***********************************************************************************
	/*
	 * 키워드 선택 팝업의 결과를 받아 처리
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // A cancelled popup leaves the previous selection and tag as they were.
	    if(resultCode == RESULT_OK){
	    	switch( requestCode ) {
				// Code 11 is accepted but changes nothing.
				case 11: {
					break;
				}
				case 13: {
					// result_data becomes the visible text and result_code the tag that is
					// validated and submitted.
					wantView.setText(data.getStringExtra("result_data"));
					wantView.setTag(data.getStringExtra("result_code"));
					break;
				}
	    	}
	    }
	}

	/**
	 * 백버튼 입력 처리
	 */
	@Override
	public void onBackPressed() {
		if ( exitPending == false ) {
			Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
			exitPending = true;
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {

        switch (view.getId()) {
        case R.id.tvw_want: {

    		Intent intent = new Intent(this,PopupKeywordActivity.class);
    		intent.putExtra("code_type", "1");
    	    // The popup receives limits of 3 and 10 as min_count and max_count, plus the current
    	    // codes, or an empty string before any choice.
    	    intent.putExtra("min_count", 3);
    	    intent.putExtra("max_count", 10);
    	    intent.putExtra("select_data", wantView.getTag()!=null?wantView.getTag().toString():"");
    		startActivityForResult(intent, 13);

        } break;
        case R.id.btn_signup: {

        	// 유효성 검사
        	if ( wantView.getTag() == null || !wantView.getTag().toString().contains(",") ) {
        		CommonUtils.createMessageDialog(this, getResources().getString(R.string.valid_want_empty), getResources().getString(R.string.common_done),null).show();
        		return;
        	}

        	// 응답값 확인하여 정상이면 다음페이지로...
        	if ( !submitting ) {

        		// Set before queueing and reset by both listeners, so a tap while a post is
        		// pending does nothing.
        		submitting = true;

		 		// 네트워크 전송
		    	StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup6.php"),
					// 성공시 콜백 메소드
		    	    new Response.Listener<String>() {
			            @Override
			            public void onResponse(String response) {

			            	// Reset before parsing, so a failed or rejected response still lets
			            	// the user retry.
			            	submitting = false;
			    			try {

			    				JSONObject object = new JSONObject(response);
			    				int returnCode = Integer.parseInt(object.getString("return_code"));
			    				String returnMsg = object.getString("return_msg");

			    				if ( returnCode == 0 ) {
			    				    // 매칭화면전환
			    					Intent intent = new Intent(getApplicationContext(), MatchingActivity.class);
	                                startActivity(intent);
	                                // Finishing keeps Back from returning to signup after matching
	                                // opens.
	                                finish();
			    				} else {
			    					// 오류(오류메시지가 있으면 표시해준다)
			    					CommonUtils.createMessageDialog(Signup6Activity.this, returnMsg, getResources().getString(R.string.common_done),null).show();
				                    return;
			    				}

			    			} catch(Exception e) {
			    				Toast.makeText(Signup6Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
			    			}

			            }
		            },
		            // 실패시 콜백 메소드
		            new Response.ErrorListener() {
		                @Override
		                public void onErrorResponse(VolleyError error) {
		                	submitting = false;
		                	// 응답 오류메시지 표시
			    			try {
			    				CommonUtils.createMessageDialog(Signup6Activity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done),null).show();
			    			} catch(Exception e) {
			    				Toast.makeText(Signup6Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
			    			}

		                }
		            })
			         // 전송할 파라메터 추가
		        {
				@Override
		        protected Map<String, String> getParams() {

		            // 전송 파라메미터 설정/
		            Map<String, String> params = new HashMap<String, String>();
		            params.put("id", userId);
		            params.put("token", token);
		            // Reads the tag at send time; it was checked for null and a comma before the
		            // request was queued.
		            params.put("want", wantView.getTag().toString());

		            params.put("language", CommonUtils.getLanguage(getBaseContext()));

		            return params;
		        }
				};

		        // Request를 추가한다.
		        StartApplication.getInstance().addToRequestQueue(request);

        	}

        } break;
        }
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_member_signup6);

		// Both default to an empty string when not stored, and are sent as id and token.
		userId = PreferenceUtils.getString(getBaseContext(), "id", "");
		token = PreferenceUtils.getString(getBaseContext(), "token", "");

		wantView = (TextView) findViewById(R.id.tvw_want);

		// 컨트롤 처리
        Button btn_signup = (Button) findViewById(R.id.btn_signup);
		wantView.setOnClickListener(this);
        btn_signup.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
