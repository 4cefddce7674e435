/*
 * This screen shows the user's profile summary, three setting switches and the bottom navigation
 * menus. onCreate binds the views and click listeners, then POSTs id, token and language to the
 * profile info endpoint. The response fills in the text, the photo and the switch states. The
 * switch listeners are attached only after those initial states are set, so restoring the server's
 * values is not posted back as an edit. onCheckedChanged maps each switch to a numeric edit type,
 * and postSettingEdit sends it using the same id and token that onCreate read from preferences.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.Dating.ConnectActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ProfileInfoActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * These are the bottom menu entries; onClick routes all three.
     */
    LinearLayout matchingMenu;
    LinearLayout messageMenu;
    LinearLayout settingMenu;

    /**
     * These are tappable rows that open other screens or close this one; each is routed through
     * onClick by view id.
     */
    LinearLayout profileUpdateLayout;
    LinearLayout settingLayout;
    LinearLayout likeX2Layout;
    LinearLayout likeX3Layout;
    LinearLayout premiumLayout;

    /**
     * These switches reflect server-side settings. Their listener is this activity, but it is
     * attached only once the profile response has arrived.
     */
    Switch connectSwitch;
    Switch hideAgeSwitch;
    Switch hideDistanceSwitch;

    /**
     * The rounded image view is filled from the photo1 URL through the shared Volley ImageLoader.
     */
    ImageRound photoView;
    TextView profileTextView;
    TextView connectTextView;
    // 사용자 정보
    String userId;
    /**
     * userId and userToken are set once in onCreate and read later by getParams in both requests.
     */
    String userToken;

    @Override
    public void onClick(View view) {
        // This dispatches every tap registered in onCreate, keyed by view id.
        switch (view.getId()) {
            case R.id.lin_profile_update: {
                startActivity(new Intent(getApplicationContext(), ProfileUpdateActivity.class));
                break;
            }
            case R.id.lin_setting: {
                startActivity(new Intent(getApplicationContext(), SettingInfoActivity.class));
                break;
            }
            // Both like-choice rows simply finish this activity, returning to whatever screen is
            // below it in the back stack.
            case R.id.lin_choice_like_x2:
                finish();
                break;
            case R.id.lin_choice_like_x3:
                finish();
                break;
            case R.id.lin_premium: {
                startActivity(new Intent(this, PremiumActivity.class));
                break;
            }
            // Matching closes this screen, in the same way as the like-choice rows.
            case R.id.lin_menu_matching:
                finish();
                break;
            // Messages opens ConnectActivity and finishes this screen, so it does not stay in the
            // back stack behind it.
            case R.id.lin_menu_message:
                startActivity(new Intent(this, ConnectActivity.class));
                finish();
                break;
            // The setting menu points at this screen, so tapping it does nothing.
            case R.id.lin_menu_setting:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_profile_info);

        // 사용자 정보
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        userToken = PreferenceUtils.getString(getBaseContext(), "token", "");

        matchingMenu = (LinearLayout) findViewById(R.id.lin_menu_matching);
        messageMenu = (LinearLayout) findViewById(R.id.lin_menu_message);
        settingMenu = (LinearLayout) findViewById(R.id.lin_menu_setting);

        likeX2Layout = (LinearLayout) findViewById(R.id.lin_choice_like_x2);
        likeX3Layout = (LinearLayout) findViewById(R.id.lin_choice_like_x3);
        premiumLayout = (LinearLayout) findViewById(R.id.lin_premium);

        connectSwitch = (Switch) findViewById(R.id.swc_connect);
        hideAgeSwitch = (Switch) findViewById(R.id.swc_hide_age);
        hideDistanceSwitch = (Switch) findViewById(R.id.swc_hide_distance);

        photoView = (ImageRound) findViewById(R.id.img_photo);
        profileTextView = (TextView) findViewById(R.id.tvw_profile);
        connectTextView = (TextView) findViewById(R.id.tvw_connect);

        profileUpdateLayout = (LinearLayout) findViewById(R.id.lin_profile_update);
        settingLayout = (LinearLayout) findViewById(R.id.lin_setting);

        matchingMenu.setOnClickListener(this);
        messageMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);

        profileUpdateLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        likeX2Layout.setOnClickListener(this);
        likeX3Layout.setOnClickListener(this);
        premiumLayout.setOnClickListener(this);

        // The request loads the current profile; all view updates happen in the response callback
        // on completion.
        String buildUrl = CommonUtils.buildApiUrl(getBaseContext(), "/setting/profile_info.php");
        StringRequest strRequest = new StringRequest(Request.Method.POST, buildUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The response's fields sit under "return_data". A non-JSON body or
                            // any missing key throws JSONException, and the failure dialog is
                            // shown instead.
                            jsonObject = jsonObject.getJSONObject("return_data");

                            String profile = jsonObject.getString("profile");
                            String photo1 = jsonObject.getString("photo1");
                            String is_top = jsonObject.getString("is_top");
                            String age_view = jsonObject.getString("age_view");
                            String distance_view = jsonObject.getString("distance_view");

                            profileTextView.setText(profile);

                            ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();
                            photoView.setImageUrl(photo1, imageLoader);

                            // If is_top is "1", connect is already on: the label is shown and the
                            // switch is hidden. Any other value shows the switch and hides the
                            // label, so exactly one of the two is visible.
                            connectTextView.setVisibility(is_top.equals("1") ? View.VISIBLE : View.GONE);
                            connectSwitch.setVisibility(!is_top.equals("1") ? View.VISIBLE : View.GONE);

                            // A value of "1" checks the switch, and anything else leaves it
                            // unchecked. No listener is attached yet, so this does not post an
                            // edit.
                            hideAgeSwitch.setChecked(age_view.equals("1"));
                            hideDistanceSwitch.setChecked(distance_view.equals("1"));

                            // The listeners are attached only here, after the initial states are
                            // set. If they were attached in onCreate, the setChecked calls above
                            // would post settings edits.
                            connectSwitch.setOnCheckedChangeListener(ProfileInfoActivity.this);
                            hideAgeSwitch.setOnCheckedChangeListener(ProfileInfoActivity.this);
                            hideDistanceSwitch.setOnCheckedChangeListener(ProfileInfoActivity.this);

                        } catch (JSONException e) {
                            CommonUtils.createMessageDialog(ProfileInfoActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Toast.makeText(ProfileInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // This runs on network or HTTP failure. If the dialog itself cannot be
                            // shown, the catch falls back to a toast.
                            CommonUtils.createMessageDialog(ProfileInfoActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                        } catch (Exception e){
                            Toast.makeText(ProfileInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("id", userId);
                params.put("token", userToken);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };

        // The request is queued asynchronously, so onCreate returns with empty views until the
        // response arrives.
        StartApplication.getInstance().addToRequestQueue(strRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each switch maps to an edit type: "5" for connect, "6" for hide age, "7" for hide
        // distance. val2 is always empty here.
        switch (compoundButton.getId()) {
            case R.id.swc_connect: {
                // Connect can only be switched on from this screen. Unchecking posts nothing, and
                // once checked the switch is hidden and replaced by the label, so it cannot be
                // toggled back here.
                if (isChecked) {
                    postSettingEdit("5", "1", "");
                    connectTextView.setVisibility(View.VISIBLE);
                    // The label and switch swap at once, without waiting for the server's reply.
                    connectSwitch.setVisibility(View.GONE);
                }

                break;
            }
            case R.id.swc_hide_age: {
                // Both states are posted, "1" when checked and "0" when unchecked, matching the
                // age_view value read in onCreate.
                postSettingEdit("6", isChecked ? "1" : "0", "");
                break;
            }
            case R.id.swc_hide_distance: {
                // This works the same as hide age, with distance_view "1" meaning checked.
                postSettingEdit("7", isChecked ? "1" : "0", "");
                break;
            }
        }
    }

    /**
     * This posts one setting change. edit_type selects which setting, and val1 and val2 carry its
     * values. The request uses the same id, token and language as the profile load.
     */
    private void postSettingEdit(String edit_type, String val1, String val2) {
        String buildUrl = CommonUtils.buildApiUrl(getBaseContext(), "/setting/setting_edit_ok.php");
        StringRequest strRequest = new StringRequest(Request.Method.POST, buildUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // return_code arrives as a string and is parsed. A non-numeric value
                            // such as "ok" throws NumberFormatException, which the generic catch
                            // below turns into a toast.
                            int return_code = Integer.parseInt(jsonObject.getString("return_code"));
                            String return_msg = jsonObject.getString("return_msg");

                            // A code of 0 means success and shows nothing. Any other code shows
                            // the server's return_msg text directly.
                            if (return_code != 0) {
                                Toast.makeText(ProfileInfoActivity.this, return_msg, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            CommonUtils.createMessageDialog(ProfileInfoActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Toast.makeText(ProfileInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            CommonUtils.createMessageDialog(ProfileInfoActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                        } catch (Exception e){
                            Toast.makeText(ProfileInfoActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("id", userId);
                params.put("token", userToken);
                // The method parameters are captured by the anonymous subclass and read when
                // Volley builds the form body.
                params.put("edit_type", edit_type);
                params.put("val1", val1);
                params.put("val2", val2);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };

        // Each switch change queues its own independent request. Nothing here orders them or
        // prevents two edits from being in flight at the same time.
        StartApplication.getInstance().addToRequestQueue(strRequest);
    }
}
