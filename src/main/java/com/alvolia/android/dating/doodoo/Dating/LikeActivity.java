/*
 * Shows the user's like list screen, with a bottom menu that moves to the other main screens.
 * Every time the screen resumes, loadLikeList queues a list request on the app-wide queue held by
 * StartApplication. sendLikeChoice queues one choice request at a time: the requestInProgress flag
 * makes later calls return early while it is set. Static helpers give other classes access to the
 * dialog field, the two listener fields and a list refresh, each through a passed-in instance.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import android.support.v7.widget.RecyclerView;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs.MessageDialog;
import com.alvolia.android.dating.doodoo.Common.LikeItem;
import com.alvolia.android.dating.doodoo.Common.LikeListAdapter;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;

public class LikeActivity extends BaseActivity implements View.OnClickListener {
    public String userId, token;
    public LinearLayout menuMatching, menuGlobal, menuMessage, menuSetting, menuLike;
    public LinearLayout listLayout, noDataLayout;
    public RecyclerView recyclerLike;
    /**
     * Set to true by sendLikeChoice before a choice request is queued; while it is true, further
     * sendLikeChoice calls return without sending anything.
     */
    public Boolean requestInProgress = false;
    public MessageDialog likeDialog;
    public ArrayList<LikeItem> likeList;
    public LikeListAdapter likeAdapter;
    /**
     * Holds the user id passed to the most recent sendLikeChoice call that actually queued a
     * request.
     */
    public String targetUserId;
    /**
     * Static, so it is shared by all instances and points at whichever instance ran onCreate most
     * recently.
     */
    public static Context activityContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_like);

        activityContext = this;

        // Both values come from stored preferences and fall back to an empty string when nothing
        // has been saved yet.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        PreferenceUtils.getString(getBaseContext(), "matching_type", "1");

        menuMatching = (LinearLayout) findViewById(R.id.lin_menu_matching);
        menuGlobal = (LinearLayout) findViewById(R.id.lin_menu_global);
        menuMessage = (LinearLayout) findViewById(R.id.lin_menu_message);
        menuSetting = (LinearLayout) findViewById(R.id.lin_menu_setting);
        menuLike = (LinearLayout) findViewById(R.id.lin_menu_like);
        recyclerLike = (RecyclerView) findViewById(R.id.rec_like);
        listLayout = (LinearLayout) findViewById(R.id.lin_list);
        noDataLayout = (LinearLayout) findViewById(R.id.lin_not_data);

        // menuLike is registered as well, but onClick has no case for its id, so a tap on it
        // reaches default and does nothing.
        menuMatching.setOnClickListener(this);
        menuGlobal.setOnClickListener(this);
        menuMessage.setOnClickListener(this);
        menuSetting.setOnClickListener(this);
        menuLike.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.lin_menu_matching:
                // The Matching entry stores matching_type "1" and the Global entry stores "2", so
                // both open the same MatchingActivity with a different stored type.
                PreferenceUtils.putString(getApplicationContext(), "matching_type", "1");
                intent = new Intent(this, MatchingActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if MatchingActivity is already in the back stack,
                // the activities above it are cleared instead of a second copy being stacked on
                // top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Every branch finishes this screen, so moving between menu screens does not leave
                // this screen behind in the back stack.
                finish();
                break;

            case R.id.lin_menu_global:
                PreferenceUtils.putString(getApplicationContext(), "matching_type", "2");
                intent = new Intent(this, MatchingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.lin_menu_message:
                intent = new Intent(this, ConnectActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.lin_menu_setting:
                intent = new Intent(this, ProfileInfoActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
        }
    }

    /**
     * Field initializers run when the object is constructed, before onCreate, so these listeners
     * get the instance before its views exist.
     */
    public View.OnClickListener menuClickListener = new LikeMenuClickListener(this);

    public View.OnClickListener settingClickListener = new LikeSettingClickListener(this);

    public void sendLikeChoice(String like_user_id, String like_choice) {
        // Ignore taps while a choice request is still pending
        if (requestInProgress) {
            return;
        }

        // The flag and the target id are set before the request is queued, so a second tap that
        // arrives before the response finds the flag already set.
        requestInProgress = true;
        targetUserId = like_user_id;

        // Method code 1 is Volley's Request.Method.POST; the URL is built from the API path by
        // CommonUtils.buildApiUrl.
        LikeChoiceRequest request = new LikeChoiceRequest(this, 1, CommonUtils.buildApiUrl(getBaseContext(), "/dating/like_choice_ok.php"),
                new LikeChoiceResponseListener(this), new LikeErrorListener(this), like_choice);

        StartApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Queues a fresh like-list request on each call; the response and error listeners receive this
     * instance.
     */
    public final void loadLikeList() {
        LikeListRequest request = new LikeListRequest(this, 1, CommonUtils.buildApiUrl(getBaseContext(), "/dating/like_list.php"),
                new LikeListResponseListener(this), new LikeErrorListener(this));

        StartApplication.getInstance().addToRequestQueue(request);
    }

    public static MessageDialog getLikeDialog(LikeActivity likeActivity) {
        return likeActivity.likeDialog;
    }

    public static MessageDialog setLikeDialog(LikeActivity likeActivity, MessageDialog dialog) {
        likeActivity.likeDialog = dialog;
        return dialog;
    }

    public static View.OnClickListener getMenuClickListener(LikeActivity likeActivity) {
        return likeActivity.menuClickListener;
    }

    public static View.OnClickListener getSettingClickListener(LikeActivity likeActivity) {
        return likeActivity.settingClickListener;
    }

    /**
     * Lets another class reload the list through an instance, for example after a choice has been
     * answered.
     */
    public static void refreshLikeList(LikeActivity likeActivity) {
        likeActivity.loadLikeList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MatchingActivity, using the same clear-top flag as the menu, and
        // then this screen finishes rather than returning to whatever preceded it.
        Intent intent = new Intent(getApplicationContext(), MatchingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate and again on every return to the screen, so the list is requested
        // again each time the screen becomes visible.
        loadLikeList();
    }
}
