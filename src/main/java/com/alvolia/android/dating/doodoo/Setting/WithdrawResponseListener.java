/*
 * Handles the withdraw reply. A return_code of 0 removes the stored id and token, shows the server
 * message and restarts the app at the start screen. Any other code shows the message in a dialog
 * and leaves the form open for another try.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

final class WithdrawResponseListener implements Response.Listener<String> {
    final WithdrawActivity activity;

    WithdrawResponseListener(WithdrawActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response) {
        // The flag is cleared before parsing, so every outcome, including a malformed reply, lets
        // the user tap again.
        activity.withdrawing = false;
        try {
            // 탈퇴 완료 처리
            JSONObject jsonResponse  = new JSONObject(response);
            int resultCode  = Integer.parseInt(jsonResponse.getString("return_code"));
            String resultMsg  = jsonResponse.getString("return_msg");

            // 성공인 경우 로그인 정보를 삭제하고 시작 화면으로 이동합니다.
            if(resultCode == 0) {
                // 로그인 정보를 초기화합니다.
                PreferenceUtils.remove(activity.getBaseContext(), "id");
                PreferenceUtils.remove(activity.getBaseContext(), "token");

                // 결과 메시지를 보여주고 시작 화면으로 이동
                Toast.makeText(activity.getApplicationContext(), resultMsg, Toast.LENGTH_LONG).show();
                Intent startIntent = new Intent(activity.getApplicationContext(), StartActivity.class);
                // The toast above uses the application context, so it stays visible after this
                // activity finishes. Clearing the task removes the settings screens, so Back
                // cannot return to them.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(startIntent);
                activity.finish();
            } else {
                // Dialog 생성 후 보기
                CommonUtils.createMessageDialog(activity,
                        resultMsg,
                        activity.getResources().getString(R.string.common_done),
                        null).show();
            }

        } catch (JSONException e) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception ex) {
            // Unlike logout, a non-numeric return_code here only shows a toast, and the screen
            // stays open.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
