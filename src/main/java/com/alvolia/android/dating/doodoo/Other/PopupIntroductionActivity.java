/*
 * Lets the user edit a profile introduction, posts it to the server and returns the saved text to
 * the caller. onCreate loads the stored id and token, pre-fills the text box from the
 * "introduction_data" extra and wires the save button. The save listener sends a Volley POST whose
 * body comes from getParams, and on a success code puts the text into "result_data" and finishes
 * with RESULT_OK. The isSaving flag, shared by the listener and both response callbacks, keeps one
 * save request in flight at a time.
 */
package com.alvolia.android.dating.doodoo.Other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

public class PopupIntroductionActivity extends BaseActivity {

    EditText introductionEdit;
    String userId, token;
    /**
     * True from the moment a save request is queued until its success or error callback runs;
     * while true, further taps on save are ignored.
     */
    Boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_popup_introduction);


        /********* 툴바 설정 *********/
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        /** 사용자 정보 로드 **/
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        // Missing preferences fall back to empty strings, which are sent to the server as they
        // are.
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        introductionEdit = (EditText) findViewById(R.id.edt_introduction);

        //인텐트 데이터 불러오기
        Intent intent = getIntent();
        final Button btnSave = (Button) findViewById(R.id.btn_save);

        String introductionData = intent.getStringExtra("introduction_data");
        // A missing extra gives null, which the EditText shows as empty text.
        introductionEdit.setText(introductionData);

        btnSave.setOnClickListener(saveClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(isSaving) {
                return;
            }

            isSaving = true;
            StringRequest profileEditRequest = new StringRequest(Request.Method.POST,
                    CommonUtils.buildApiUrl(getBaseContext(), "/setting/profile_edit_introduction_ok.php"),
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object result) {
                            String response = (String) result;
                            // Cleared before parsing, so a rejected or unreadable reply still lets
                            // the user tap save again.
                            isSaving = false;
                            try {
                                JSONObject resultObj = new JSONObject(response);

                                // return_code is read as a string and parsed, so a non-numeric
                                // value throws and falls into the catch below; 0 is the only
                                // success value.
                                int resultCode = Integer.parseInt(resultObj.getString("return_code"));
                                String resultMsg = resultObj.getString("return_msg");

                                if (resultCode == 0) {
                                    //불러온 데이터 인텐트에 담기
                                    Intent intent = getIntent();
                                    // The launching intent is reused as the result, so the caller
                                    // gets its original extras back plus "result_data" holding the
                                    // text as it is now in the box.
                                    intent.putExtra("result_data", introductionEdit.getText().toString());
                                    setResult(RESULT_OK, intent);

                                    //종료
                                    finish();

                                } else {
                                    // Any other code keeps the screen open and shows the server's
                                    // return_msg in a dialog.
                                    CommonUtils.createMessageDialog(PopupIntroductionActivity.this, resultMsg, getResources().getString(R.string.common_done), null).show();
                                }
                            } catch(Exception e) {
                                // A reply that is not valid JSON or lacks the expected fields only
                                // shows a toast; the screen stays open.
                                Toast.makeText(PopupIntroductionActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Resetting here lets the user retry after a network failure.
                            isSaving = false;
                            Toast.makeText(PopupIntroductionActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", userId);
                    params.put("token", token);
                    params.put("introduction", introductionEdit.getText().toString());
                    params.put("language", CommonUtils.getLanguage(getBaseContext()));
                    return params;
                }
            };

            // Adding request to request queue
            StartApplication.getInstance().addToRequestQueue(profileEditRequest);

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Closes the screen without calling setResult, so the caller receives RESULT_CANCELED
            // and no "result_data".
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
