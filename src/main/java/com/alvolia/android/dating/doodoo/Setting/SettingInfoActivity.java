/*
 * Shows and edits the user's match settings. onCreate reads the id and token from preferences,
 * shows a modal loading dialog and posts a settings request; InfoResponseListener handles the
 * reply, fills the fields and widgets and attaches the listeners. After that, each change to age,
 * distance, sex or data saving goes through sendSettingEdit with an edit type from 1 to 4. The
 * dormancy switch posts its own request, the push switches are stored only locally, and the logout
 * link posts a logout request. Edit and dormancy replies share responseListener, and the requests
 * built here share errorListener.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Member.TermsPrivacyActivity;
import com.alvolia.android.dating.doodoo.Member.TermsServiceActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기본 설정 정보 보기
 */
public class SettingInfoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    ProgressDialog      progressDialog;
    /**
     * These are server values set by InfoResponseListener; distanceValue is recomputed by
     * onProgressChanged as distanceMin plus the bar's progress.
     */
    int age, ageMin, ageMax, distanceMin, distanceMax, ageStart, ageEnd, distance, sex, dataSaving, distanceValue;
    String userId, token;
    /**
     * These are boxed values from preferences and default to true when nothing is stored.
     */
    Boolean pushMatchingOn, pushMessageOn;

    Spinner ageStartSpinner, ageEndSpinner;
    Switch pushMatchingSwitch, pushMessageSwitch, dormancySwitch;
    TextView termsServiceView, termsPrivacyView, withdrawView, logoutView, ageText, distanceText;
    SeekBar distanceBar, savingSeekBar;
    CheckBox maleCheck, femaleCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_setting_info);

        // 로컬 저장소에서 사용자 ID, Token 읽기
        userId  = PreferenceUtils.getString(getBaseContext(), "id", "");
        token   = PreferenceUtils.getString(getBaseContext(), "token", "");
        pushMatchingOn = PreferenceUtils.getBoolean(getBaseContext(), "is_push_matching", true);
        pushMessageOn  = PreferenceUtils.getBoolean(getBaseContext(), "is_push_message", true);

        // Layout 객체 연결
        ageStartSpinner = (Spinner)findViewById(R.id.spn_age_start);
        ageEndSpinner   = (Spinner)findViewById(R.id.spn_age_end);
        distanceBar     = (SeekBar)findViewById(R.id.sbr_distance);
        pushMatchingSwitch  = (Switch)findViewById(R.id.swc_push_matching);
        pushMessageSwitch  = (Switch)findViewById(R.id.swc_push_message);
        dormancySwitch  = (Switch)findViewById(R.id.swc_dormancy);
        termsServiceView   = (TextView)findViewById(R.id.tvw_terms_service);
        termsPrivacyView   = (TextView)findViewById(R.id.tvw_terms_privacy);
        withdrawView       = (TextView)findViewById(R.id.tvw_withdraw);
        logoutView         = (TextView)findViewById(R.id.tvw_logout);
        ageText            = (TextView)findViewById(R.id.tvw_age);
        distanceText       = (TextView)findViewById(R.id.tvw_distance);
        maleCheck          = (CheckBox)findViewById(R.id.chk_age_male);
        femaleCheck        = (CheckBox)findViewById(R.id.chk_age_female);
        savingSeekBar      = (SeekBar)findViewById(R.id.sbr_saving);

        // The push switches are set before their listeners are attached, so restoring the stored
        // values writes nothing back.
        pushMatchingSwitch.setChecked(pushMatchingOn);
        pushMessageSwitch.setChecked(pushMessageOn);

        // OnClickListener를 Activity로 설정
        termsServiceView.setOnClickListener(this);
        termsPrivacyView.setOnClickListener(this);
        withdrawView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        pushMatchingSwitch.setOnCheckedChangeListener(this);
        // The dormancy switch, the distance and saving bars and the sex boxes get their listeners
        // only after the server reply, in InfoResponseListener.
        pushMessageSwitch.setOnCheckedChangeListener(this);

        // 처리 중 다이얼로그 보여주기
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.msg_info_waiting), true, false);

        // 정보 요청
        StringRequest infoRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/setting/setting_info.php"),
                new InfoResponseListener(this), errorListener()) {
            @Override
            protected final Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so userId and token are
                // read then and not when the request object is made.
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", token);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                return params;
            }
        };
        // The progress dialog above cannot be cancelled by the user. InfoResponseListener
        // dismisses it once the server values are applied, and a network error or leaving the
        // screen also closes it. If that response cannot be parsed, the screen is closed instead.
        StartApplication.getInstance().addToRequestQueue(infoRequest);
    }

    /**
     * Sends one setting change, where editType picks the setting. Type 1 is age, with val1 as
     * start and val2 as end; 2 is distance in km; 3 is the sex code; 4 is the data saving level.
     * Callers pass an empty val2 when only one value is needed. The reply goes to
     * responseListener, which reports only failures.
     */
    final void sendSettingEdit(final String editType, final String value1, final String value2){
        StringRequest settingEditRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/setting/setting_edit_ok.php"),
                responseListener(), errorListener()) {
            @Override
            protected final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", token);
                params.put("edit_type", editType);
                params.put("val1", value1);
                params.put("val2", value2);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                return params;
            }
        };
        StartApplication.getInstance().addToRequestQueue(settingEditRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shared network-failure handler. It closes the loading dialog; if the message dialog cannot
     * be shown, it falls back to a toast so the failure is still reported.
     */
    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // Closing the dialog here keeps the non-cancelable loading dialog from staying up
                // when the info request fails; for later requests it is already gone and this
                // check does nothing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try{
                    CommonUtils.createMessageDialog(SettingInfoActivity.this,
                            getResources().getString(R.string.msg_service_connect_fail)
                            , getResources().getString(R.string.common_done),
                            null).show();
                } catch (Exception ex) {
                    Toast.makeText(SettingInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * This is the shared reply handler for setting edits and dormancy changes. Success (code 0) is
     * silent, and the widget already shows the new value and is not reverted when the server
     * refuses it.
     */
    private Response.Listener<String> responseListener(){
        return new Response.Listener<String>() {
            @Override
            public final void onResponse(String response){
                // 설정 변경 결과 처리
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A non-numeric return_code raises NumberFormatException, which lands in the
                    // general catch and closes the screen; malformed JSON or a missing key only
                    // shows a toast.
                    int resultCode = Integer.parseInt(jsonResponse.getString("return_code"));
                    String resultMsg = jsonResponse.getString("return_msg");

                    // 오류 발생
                    if(resultCode != 0){
                        Toast.makeText(SettingInfoActivity.this, resultMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(SettingInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception ex) {
                    Toast.makeText(SettingInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Layout ID별 분기
        switch (view.getId()) {
            // 이용 약관 보여주기
            case R.id.tvw_terms_service:
                // intent is declared in this case, but because a switch shares one scope, the
                // cases below reuse it.
                Intent intent = new Intent(getApplicationContext(), TermsServiceActivity.class);
                startActivity(intent);
                break;

            case R.id.tvw_terms_privacy:
                intent = new Intent(getApplicationContext(), TermsPrivacyActivity.class);
                startActivity(intent);
                break;
            // Withdrawal happens in WithdrawActivity, which checks the nickname and posts the
            // request.
            case R.id.tvw_withdraw:
                intent = new Intent(getApplicationContext(), WithdrawActivity.class);
                startActivity(intent);
                break;

            // 로그아웃
            case R.id.tvw_logout:
                // 로그아웃하기
                StringRequest logoutRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/logout.php"),
                        new LogoutResponseListener(this), errorListener()) {
                    @Override
                    protected final Map<String, String> getParams() {
                        // Logout sends only id and token, without the language that the other
                        // requests send.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", userId);
                        params.put("token", token);
                        return params;
                    }
                };
                // Each tap posts a new logout request; the reply goes to LogoutResponseListener
                // and a network failure to errorListener.
                StartApplication.getInstance().addToRequestQueue(logoutRequest);

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked){
        switch (buttonView.getId()){
            // Push 매칭 알림을 수신합니다.
            case R.id.swc_push_matching :
                // Push preferences are saved locally on each toggle, and no server request is made
                // for them.
                PreferenceUtils.putBoolean(getApplicationContext(), "is_push_matching", isChecked);
                break;
            // Push 메시지 알림을 수신합니다.
            case R.id.swc_push_message :
                PreferenceUtils.putBoolean(getApplicationContext(), "is_push_message", isChecked);
                break;
            // 휴면계정
            case R.id.swc_dormancy :
                // Dormancy posts to its own endpoint with is_dormancy as 1 or 0; isChecked is
                // final so the anonymous request can read it.
                StringRequest dormancyRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/setting/setting_dormancy_ok.php"),
                        responseListener(), errorListener()) {
                    @Override
                    protected final Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", userId);
                        params.put("token", token);
                        params.put("is_dormancy", isChecked ? "1" : "0");
                        params.put("language", CommonUtils.getLanguage(getBaseContext()));
                        return params;
                    }
                };
                StartApplication.getInstance().addToRequestQueue(dormancyRequest);
                break;

            // 여성 체크
            case R.id.chk_age_female:
            // 남성 체크
            case R.id.chk_age_male:
                // 둘 다 체크되어 있지 않은 경우, 체크 해제하지 못하도록 막고 다시 체크시킵니다.
                if(!maleCheck.isChecked() && !femaleCheck.isChecked()){
                    // Unchecking the last checked box is undone. The box just cleared is checked
                    // again with its listener removed, so setChecked does not re-enter this
                    // method, and no edit is sent. As a result, at least one box always stays
                    // checked.
                    if(buttonView.getId() == R.id.chk_age_male){
                        maleCheck.setOnCheckedChangeListener(null);
                        maleCheck.setChecked(true);
                        maleCheck.setOnCheckedChangeListener(this);
                    } else {
                        femaleCheck.setOnCheckedChangeListener(null);
                        femaleCheck.setChecked(true);
                        femaleCheck.setOnCheckedChangeListener(this);
                    }

                    // 성별 설정을 수정합니다.
                } else {
                    // Male only gives 1 and female only gives 2; with both checked, sex ends as 2,
                    // but the expression below sends 0.
                    int sex = 0;
                    if(maleCheck.isChecked()){
                        sex = 1;
                    }
                    if(femaleCheck.isChecked()){
                        sex = 2;
                    }

                    // For example, both boxes checked sends "3" with "0", and only female sends
                    // "3" with "2".
                    sendSettingEdit("3", String.valueOf( maleCheck.isChecked() && femaleCheck.isChecked() ? 0 : sex) ,"");
                }

                break;



        }
    }

    /**
     * This runs for both bars and for each step of a drag, but only the distance label is updated;
     * the server is told in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, distanceMin 2 and progress 28 give 30, matching the offset set up by
        // InfoResponseListener.
        distanceValue = distanceMin + progress;

        switch(seekBar.getId()){
            case R.id.sbr_distance:
                distanceText.setText(String.valueOf(distanceValue) + " km");
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch(seekBar.getId()){
            // Edits are sent only when the finger is lifted, so one drag produces one request. The
            // value sent is the one the bar shows, offset by distanceMin as in the text.
            case R.id.sbr_distance:
                // 매칭 거리를 수정합니다.
                sendSettingEdit("2", String.valueOf(distanceMin + seekBar.getProgress()) ,"");
                break;

            // Progress 0 to 2 is sent as level 1 to 3, the inverse of the minus 1 in
            // InfoResponseListener.
            case R.id.sbr_saving:
                // 데이터 절약 수준을 수정합니다.
                sendSettingEdit("4", String.valueOf( seekBar.getProgress() + 1) ,"");
                break;
        }
    }

}
