/*
 * Confirms account withdrawal: the user types their nickname and taps the button, which posts id,
 * token, nickname and language to the withdraw endpoint. The withdrawing flag is set here and
 * cleared by WithdrawResponseListener and WithdrawErrorListener. It keeps a second tap from
 * sending another request while one is pending. Both the toolbar's navigation button and the home
 * menu item simply finish the screen.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 탈퇴하기 Activity
 */
public class WithdrawActivity extends BaseActivity implements View.OnClickListener {
    String userId, token;
    Boolean withdrawing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_withdraw);

        // 로컬 저장소에서 사용자 ID, 사용자 Token 읽기
        userId  = PreferenceUtils.getString(getBaseContext(), "id", "");
        token   = PreferenceUtils.getString(getBaseContext(), "token", "");

        Button withdrawButton = (Button)findViewById(R.id.btn_withdraw);

        // Toolbar Layout 연결
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Support Library의 Toolbar Layout을 사용하기 위한 설정
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Toolbar 뒤로가기 버튼 Listener 연결
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // 이전으로 돌아가기
                finish();
            }
        });

        // OnClickListener를 Activity로 설정
        withdrawButton.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // 탈퇴를 위한 데이터를 확인한 후, Server로 탈퇴 요청
        final EditText nicknameEdit = (EditText)findViewById(R.id.edt_nickname);

        // Layout ID별 분기
        switch (view.getId()) {
            // 탈퇴 - 닉네임 검증 후 서버로 탈퇴 요청
            case R.id.btn_withdraw :
                // validateEditText runs first on every tap, even while a request is pending. A new
                // request is posted only when it returns true and withdrawing is false.
                if(CommonUtils.validateEditText(this, nicknameEdit, getResources().getString(R.string.valid_nickname_empty)) && !withdrawing) {
                    // The flag is set before queuing, so a second tap before the reply is ignored.
                    withdrawing = true;

                    // 탈퇴 요청
                    StringRequest withdrawRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/setting/withdraw.php"),
                            new WithdrawResponseListener(this), new WithdrawErrorListener(this)) {
                        @Override
                        protected final Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", userId);
                            params.put("token", token);
                            // nicknameEdit is final so this anonymous request can read it. The
                            // text is read when Volley builds the body, so it is the text at send
                            // time, not necessarily at tap time.
                            params.put("nickname", nicknameEdit.getText().toString());
                            params.put("language", CommonUtils.getLanguage(getBaseContext()));
                            return params;
                        }
                    };
                    StartApplication.getInstance().addToRequestQueue(withdrawRequest);
                }
                break;
        }

    }

    // Toolbar의 Home 버튼 클릭 시 이전으로 돌아가기
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The home item is the up arrow enabled in onCreate; other items go to the superclass.
            case android.R.id.home :
                // 이전으로 돌아가기
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
