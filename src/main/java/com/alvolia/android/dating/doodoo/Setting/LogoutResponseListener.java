/*
 * Handles the logout reply. A return_code of 0 removes the stored id and token and restarts the
 * app at the start screen. Any other code shows the server's return_msg in a dialog and keeps the
 * settings screen open.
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

final class LogoutResponseListener implements Response.Listener<String> {
    final SettingInfoActivity activity;

    LogoutResponseListener(SettingInfoActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        // 로그아웃 처리
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // return_code arrives as a string; a non-numeric value throws NumberFormatException,
            // which the general catch turns into a toast and a finish.
            int resultCode = Integer.parseInt(jsonResponse.getString("return_code"));
            String resultMsg = jsonResponse.getString("return_msg");

            // 성공인 경우, 사용자 ID, Token을 삭제하고, 시작 화면으로 이동
            if (resultCode == 0) {
                PreferenceUtils.remove(activity.getBaseContext(), "id");
                PreferenceUtils.remove(activity.getBaseContext(), "token");

                Intent startIntent = new Intent(activity.getApplicationContext(), StartActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity of the task, so Back
                // cannot return to the logged-in screens.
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
            // Malformed JSON or a missing key only shows a toast, and the screen stays open.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
