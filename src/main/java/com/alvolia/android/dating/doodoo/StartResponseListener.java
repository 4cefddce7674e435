/*
 * Decides where the app goes once the app-start request has returned a response. The body is JSON
 * with return_code, return_msg and, for some codes, return_data. Code 0 stores the ad percentages
 * and server type, then checks for maintenance, then for an update prompt shown once per version,
 * and finally routes by member status. Code -12 shows a forced-update dialog, -11 stores the
 * server type and goes to login, and any other code goes to login. Every path either finishes the
 * start activity or shows a dialog whose buttons do.
 */
package com.alvolia.android.dating.doodoo;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.Member.BirthdayRetryActivity;
import com.alvolia.android.dating.doodoo.Member.GenderRetryActivity;
import com.alvolia.android.dating.doodoo.Member.IntroductionRetryActivity;
import com.alvolia.android.dating.doodoo.Member.LoginActivity;
import com.alvolia.android.dating.doodoo.Member.Signup2Activity;
import com.alvolia.android.dating.doodoo.Member.Signup3Activity;
import com.alvolia.android.dating.doodoo.Member.Signup4Activity;
import com.alvolia.android.dating.doodoo.Member.Signup5Activity;
import com.alvolia.android.dating.doodoo.Member.Signup6Activity;

import org.json.JSONException;
import org.json.JSONObject;

final class StartResponseListener implements Response.Listener {
    final StartActivity activity;

    StartResponseListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Object response) {
        // The cast holds because StartActivity registers this listener on a StringRequest.
        String responseStr = (String) response;

        try {
            JSONObject jsonObject = new JSONObject(responseStr);

            // return_code is parsed from a string. A non-numeric value skips the JSONException
            // branch and lands in the last catch, which shows a toast and closes the app.
            int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
            // This is read before branching even though only the -12 branch uses it, so a body
            // without return_msg sends every code into the JSONException handler.
            String returnMsg = jsonObject.getString("return_msg");

            if (returnCode == 0) {
                JSONObject jsonReturnData = jsonObject.getJSONObject("return_data");
                // status arrives as a string: for example "13" parses to 13 and selects
                // Signup4Activity in the switch below.
                int status = Integer.parseInt(jsonReturnData.getString("status"));
                String serverStatus = jsonReturnData.getString("server_status");
                String serverMsg = jsonReturnData.getString("server_msg");
                String updateChoiceMsg = jsonReturnData.getString("update_choice_msg");
                String adsViewPer = jsonReturnData.getString("ads_view_per");
                String adsVideoPer = jsonReturnData.getString("ads_video_per");
                String serverType = jsonReturnData.getString("server_type");

                // These three values are saved before the maintenance and update checks, so they
                // are kept even when those checks end the flow early.
                PreferenceUtils.putInt(activity.getApplicationContext(), "ads_view_per", Integer.valueOf(adsViewPer));
                PreferenceUtils.putInt(activity.getApplicationContext(), "ads_video_per", Integer.valueOf(adsVideoPer));
                PreferenceUtils.putString(activity.getApplicationContext(), "server_type", serverType);

                // 서버 상태 체크
                if(serverStatus.equals("1")){
                    // 서버 점검한다.
                    Toast.makeText(activity, serverMsg, Toast.LENGTH_LONG).show();
                    // Only the exact string "1" stops here; any other value, including an empty
                    // one, carries on to the update check.
                    activity.finish();

                    return;
                }

                // The update prompt shows at most once per app version because the current version
                // is stored before the dialog opens. For example, when the stored value is still
                // empty and the message is not, the dialog shows and the current version is saved,
                // so the next start skips it.
                if(!updateChoiceMsg.isEmpty() && !PreferenceUtils.getString(activity.getBaseContext(), "last_update_msg_version", "").equals(CommonUtils.getAppVersion(activity.getBaseContext()))) {
                    PreferenceUtils.putString(activity.getApplicationContext(), "last_update_msg_version", CommonUtils.getAppVersion(activity.getBaseContext()));

                    // Cancel uses restartListener, so declining this update relaunches the start
                    // flow instead of closing the app.
                    activity.updateDialog = new Dialogs.MessageDialog(
                            activity,
                            activity.getResources().getString(R.string.common_update_title),
                            updateChoiceMsg,
                            activity.getResources().getString(R.string.common_update),
                            activity.getResources().getString(R.string.common_cancel),
                            activity.playStoreListener, activity.restartListener
                    );
                    activity.updateDialog.show();

                    return;
                }

                // Status values not listed here fall to the default branch and open login.
                switch (status) {
                    // These four values share the main matching screen; each of the other listed
                    // values opens one specific screen.
                    case 0:
                    case 1:
                    case 9:
                    case 21:
                        Intent mainIntent = new Intent(activity.getApplicationContext(), MatchingActivity.class);
                        activity.startActivity(mainIntent);
                        activity.finish();
                        break;
                    // Values 11 through 15 map in order to Signup2Activity through
                    // Signup6Activity.
                    case 11:
                        Intent mainIntent11 = new Intent(activity.getApplicationContext(), Signup2Activity.class);
                        activity.startActivity(mainIntent11);
                        activity.finish();
                        break;
                    case 12:
                        Intent mainIntent12 = new Intent(activity.getApplicationContext(), Signup3Activity.class);
                        activity.startActivity(mainIntent12);
                        activity.finish();
                        break;
                    case 13:
                        Intent mainIntent13 = new Intent(activity.getApplicationContext(), Signup4Activity.class);
                        activity.startActivity(mainIntent13);
                        activity.finish();
                        break;
                    case 14:
                        Intent mainIntent14 = new Intent(activity.getApplicationContext(), Signup5Activity.class);
                        activity.startActivity(mainIntent14);
                        activity.finish();
                        break;
                    case 15:
                        Intent mainIntent15 = new Intent(activity.getApplicationContext(), Signup6Activity.class);
                        activity.startActivity(mainIntent15);
                        activity.finish();
                        break;
                    case 22:
                        // 성별 체크 안된경우
                        Intent mainIntent22 = new Intent(activity.getApplicationContext(), GenderRetryActivity.class);
                        activity.startActivity(mainIntent22);
                        activity.finish();
                        break;
                    case 23:
                        // 자기소개하기 체크 안된경우
                        Intent mainIntent23 = new Intent(activity.getApplicationContext(), IntroductionRetryActivity.class);
                        activity.startActivity(mainIntent23);
                        activity.finish();
                        break;
                    case 24:
                        // 생일 체크 안된경우
                        Intent mainIntent24 = new Intent(activity.getApplicationContext(), BirthdayRetryActivity.class);
                        activity.startActivity(mainIntent24);
                        activity.finish();
                        break;
                    default:
                        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                        break;
                }
            } else if (returnCode == -12) {
                // Unlike the prompt under code 0, cancel here uses exitListener and closes the
                // app, return_msg is the dialog text, and nothing is stored, so the dialog appears
                // on every start that receives this code.
                activity.updateDialog = new Dialogs.MessageDialog(
                        activity,
                        activity.getResources().getString(R.string.common_update_title),
                        returnMsg,
                        activity.getResources().getString(R.string.common_update),
                        activity.getResources().getString(R.string.common_cancel),
                        activity.playStoreListener, activity.exitListener
                );
                activity.updateDialog.show();
            } else if (returnCode == -11) {
                // return_data with server_type is required here; if either is missing, the
                // JSONException handler clears login info and closes the app.
                JSONObject jsonReturnData = jsonObject.getJSONObject("return_data");
                String serverType = jsonReturnData.getString("server_type");

                PreferenceUtils.putString(activity.getApplicationContext(), "server_type", serverType);

                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // Any other return code, positive or negative, goes to login without changing
                // stored preferences.
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON clears login info before closing, the same as
            // StartErrorListener does.
            CommonUtils.clearLoginInfo(activity.getApplicationContext());

            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            activity.finish();

            e.printStackTrace();
        } catch (Exception e) {
            // Other exceptions, such as a failed number parse of status or an ad percentage, close
            // the app with the same toast but leave login info in place.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
