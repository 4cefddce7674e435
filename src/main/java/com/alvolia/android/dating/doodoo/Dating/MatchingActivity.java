/*
 * Runs the main matching screen: it fetches candidate profiles from the server, shows up to three
 * of them as cards in a ViewFlipper, and posts like or dislike choices for the card in front.
 * requestMatchingList fills the profiles queue, deduplicated through seqs, and turns queued
 * profiles into cards. sendChoice removes the front card on success and asks for a new list, so
 * the two calls keep the deck refilled. A list response may ask for one location fix, which
 * gpsListener posts to the server and later list requests carry. The server's return code picks
 * the status panel, and every adsViewPer-th choice response can swap the like buttons for an
 * interstitial ad.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.Adapters;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Member.PhotoRetryActivity;
import com.alvolia.android.dating.doodoo.Other.GuideActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.Setting.SettingInfoActivity;
import com.alvolia.android.dating.doodoo.StartApplication;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MatchingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to the most recently created MatchingActivity in onCreate and not cleared anywhere in
     * this class.
     */
    public static Context instance;

    /**
     * Clears exitPending when message 0, posted by onBackPressed two seconds after the first
     * press, arrives. This closes the window in which a second press exits.
     */
    Handler exitHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            if (message.what == 0) {
                MatchingActivity.this.exitPending = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dating_matching);
        instance = this;
        // From API 23 location permissions are granted at run time. If either one is missing, both
        // are requested together under request code 1234 and the loop stops, so only one prompt is
        // raised.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            for (int i = 0; i < 2; i++) {
                String permission = permissions[i];
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                        ? ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                        : ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 1234);
                    break;
                }
            }
        }
        // lm is shared by gpsListener, the timeout task, the list response and onDestroy, so it
        // must be set before any of them can run.
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // id and token default to empty strings and are sent as they are with every request from
        // this screen.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");
        // ads_view_per defaults to 7. With that value the ad panel can appear on choice responses
        // 7, 14, 21 and so on.
        adsViewPer = PreferenceUtils.getInt(getBaseContext(), "ads_view_per", 7);
        adsVideoPer = PreferenceUtils.getInt(getBaseContext(), "ads_video_per", 3);
        // Until the guide has been marked shown in preferences, GuideActivity is started on top of
        // this screen at the end of onCreate.
        isGuideShown = PreferenceUtils.getBoolean(getBaseContext(), "is_guide", false);
        matchingMenu = (LinearLayout) findViewById(R.id.lin_menu_matching);
        messageMenu = (LinearLayout) findViewById(R.id.lin_menu_message);
        settingMenu = (LinearLayout) findViewById(R.id.lin_menu_setting);
        dislikeButton = (LinearLayout) findViewById(R.id.lin_choice_dislike);
        likeButton = (LinearLayout) findViewById(R.id.lin_choice_like);
        likeX2Button = (LinearLayout) findViewById(R.id.lin_choice_like_x2);
        likeX3Button = (LinearLayout) findViewById(R.id.lin_choice_like_x3);
        likePanel = (LinearLayout) findViewById(R.id.lin_like);
        adsPanel = (LinearLayout) findViewById(R.id.lin_ads);
        adsText = (TextView) findViewById(R.id.tvw_ads);
        waitingText = (TextView) findViewById(R.id.tvw_waiting);
        dormancyText = (TextView) findViewById(R.id.tvw_dormancy);
        stopText = (TextView) findViewById(R.id.tvw_stop);
        photoUpdateText = (TextView) findViewById(R.id.tvw_photo_update);
        profileFlipper = (ViewFlipper) findViewById(R.id.vfr_list);
        matchingPanel = (LinearLayout) findViewById(R.id.lin_matching);
        readyPanel = (LinearLayout) findViewById(R.id.lin_ready);
        notDataPanel = (LinearLayout) findViewById(R.id.lin_not_data);
        dormancyPanel = (LinearLayout) findViewById(R.id.lin_dormancy);
        stopPanel = (LinearLayout) findViewById(R.id.lin_stop);
        photoUpdatePanel = (LinearLayout) findViewById(R.id.lin_photo_update);
        waitingPanel = (LinearLayout) findViewById(R.id.lin_waiting);
        notGpsPanel = (LinearLayout) findViewById(R.id.lin_not_gps);
        setGpsText = (TextView) findViewById(R.id.tvw_set_gps);
        photoChangeText = (TextView) findViewById(R.id.tvw_photo_change);
        dormancyChangeText = (TextView) findViewById(R.id.tvw_dormancy_change);
        notDataText = (TextView) findViewById(R.id.tvw_not_data);
        premiumText = (TextView) findViewById(R.id.tvw_premium);
        premiumText2 = (TextView) findViewById(R.id.tvw_premium2);
        // Initialize the mobile ads SDK with the app id
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // One interstitial is loaded up front. The listener loads a fresh one after each close, so
        // isLoaded can be true again by the next ad slot.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public final void onAdClosed() {
                // Closing the ad restores the like buttons that sendChoice hid when it showed the
                // ad panel.
                MatchingActivity.this.likePanel.setVisibility(View.VISIBLE);
                MatchingActivity.this.adsPanel.setVisibility(View.GONE);
                MatchingActivity.this.interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        // Every button and text below routes to onClick, which switches on the view id.
        matchingMenu.setOnClickListener(this);
        messageMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
        dislikeButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        likeX2Button.setOnClickListener(this);
        likeX3Button.setOnClickListener(this);
        adsText.setOnClickListener(this);
        setGpsText.setOnClickListener(this);
        photoChangeText.setOnClickListener(this);
        dormancyChangeText.setOnClickListener(this);
        premiumText.setOnClickListener(this);
        premiumText2.setOnClickListener(this);
        // Stop waiting for a location fix after 20 seconds
        gpsTimeoutTask = new Runnable() {

            @Override
            public final void run() {
                // The task unregisters only when a fix was requested and none arrived.
                // gpsRequested stays true, so the list response will not register again.
                if (MatchingActivity.this.gpsRequested && MatchingActivity.this.longitude == null) {
                    MatchingActivity.this.lm.removeUpdates(MatchingActivity.this.gpsListener);
                }
            }
        };
        delayHandler = new Handler();
        // The 20 seconds count from onCreate, not from when updates are registered. The task is
        // posted once and removed in onDestroy.
        delayHandler.postDelayed(gpsTimeoutTask, 20000L);
        if (!isGuideShown) {
            startActivity(new Intent(getApplicationContext(), GuideActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            hideAllPanels();
            notGpsPanel.setVisibility(View.VISIBLE);
            return;
        }
        requestMatchingList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout and any location registration so neither outlives the
        // activity.
        delayHandler.removeCallbacks(gpsTimeoutTask);
        lm.removeUpdates(gpsListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1234) {
            return;
        }
        // Only the first result, ACCESS_FINE_LOCATION, is checked. An empty result array, as when
        // the prompt is cancelled, counts as denied and closes the screen.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), R.string.msg_permissions_not, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // The first press only warns and arms exitPending. A second press within 2000 ms reaches
        // super.onBackPressed and leaves.
        if (!this.exitPending) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            this.exitPending = true;
            this.exitHandler.sendEmptyMessageDelayed(0, 2000);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Holds one profile exactly as received from matching_list, every field as a string. Empty
     * photo2 to photo5 mean no photo in that slot, and isLike and isWant equal to "1" turn on
     * their labels on the card.
     */
    static final class MatchingProfile {

        String distance;
        String introduction;
        String isLike;
        String isWant;
        String nickname;
        String photo1;
        String photo2;
        String photo3;
        String photo4;
        String photo5;
        String profile;
        String seq;
        String want;

        public MatchingProfile(String seq, String profile, String nickname, String photo1, String photo2, String photo3, String photo4, String photo5, String want, String distance, String introduction, String isLike, String isWant) {
            this.seq = seq;
            this.profile = profile;
            this.nickname = nickname;
            this.photo1 = photo1;
            this.photo2 = photo2;
            this.photo3 = photo3;
            this.photo4 = photo4;
            this.photo5 = photo5;
            this.want = want;
            this.distance = distance;
            this.introduction = introduction;
            this.isLike = isLike;
            this.isWant = isWant;
        }
    }

    /**
     * A one-shot listener registered for both the GPS and network providers. The first fix from
     * either stores the coordinates, unregisters the listener and posts the position to
     * location_edit_ok.php.
     */
    final LocationListener gpsListener = new LocationListener() {

        @Override
        public final void onLocationChanged(Location location) {
            MatchingActivity.this.longitude = location.getLongitude();
            MatchingActivity.this.latitude = location.getLatitude();
            // removeUpdates drops this listener's registrations for both providers, so a later fix
            // from the other provider does not post again.
            MatchingActivity.this.lm.removeUpdates(MatchingActivity.this.gpsListener);
            // Send the new position to the server; the result is ignored
            StartApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(MatchingActivity.this.getBaseContext(), "/member/location_edit_ok.php"), new Response.Listener<String>() {

                @Override
                public final void onResponse(String response) {
                }
            }, new Response.ErrorListener() {

                @Override
                public final void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected final Map<String, String> getParams() {
                    // The position post sends the same id, token and language as the list request.
                    // Because its outcome is ignored, a failed post is not retried, but later list
                    // requests still carry the new coordinates.
                    Map<String, String> params = new HashMap<>();
                    params.put("id", MatchingActivity.this.userId);
                    params.put("token", MatchingActivity.this.token);
                    params.put("longitude", String.valueOf(MatchingActivity.this.longitude));
                    params.put("latitude", String.valueOf(MatchingActivity.this.latitude));
                    params.put("language", CommonUtils.getLanguage(MatchingActivity.this.getBaseContext()));
                    return params;
                }
            });
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }
    };

    /**
     * Shared error handler for list and choice requests. Any network failure clears the in-flight
     * flags, shows the connection-failure toast and finishes the activity. A new listener is built
     * for each request.
     */
    public final Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                MatchingActivity.this.loading = false;
                MatchingActivity.this.choiceInProgress = false;
                Toast.makeText(MatchingActivity.this.getApplicationContext(), R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                MatchingActivity.this.finish();
            }
        };
    }

    /**
     * Every branch of the list response starts from this all-hidden state, so only the panels that
     * branch sets remain visible.
     */
    final void hideAllPanels() {
        readyPanel.setVisibility(View.GONE);
        notDataPanel.setVisibility(View.GONE);
        dormancyPanel.setVisibility(View.GONE);
        stopPanel.setVisibility(View.GONE);
        photoUpdatePanel.setVisibility(View.GONE);
        waitingPanel.setVisibility(View.GONE);
        matchingPanel.setVisibility(View.GONE);
        notGpsPanel.setVisibility(View.GONE);
    }

    /**
     * Posts the current id, token and coordinates to matching_list.php. On return_code 0 it queues
     * unseen profiles, then either shows the not-data message when seqs is empty or builds cards
     * up to three and may start location updates. The codes -11, -12, -13 and -21 each show their
     * own panel, and any other code opens a message dialog.
     */
    final void requestMatchingList() {
        StartApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/dating/matching_list.php"), new Response.Listener<String>() {

            @Override
            public final void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int returnCode = Integer.parseInt(json.getString("return_code"));
                    String returnMsg = json.getString("return_msg");
                    // A failure parsing return_code or return_msg happens before this call and
                    // leaves the earlier panels showing. Later failures, such as a missing
                    // extra_data, leave every panel hidden with only the toast.
                    hideAllPanels();
                    if (returnCode == 0) {
                        JSONArray data = json.getJSONArray("return_data");
                        JSONObject extraData = json.getJSONObject("extra_data");
                        String notDataMsg = extraData.getString("not_data_msg");
                        int searchLocation = extraData.getInt("search_location");
                        // Every item field is read with getString, so a missing key throws
                        // JSONException and abandons the rest of the list. Items already queued
                        // stay queued.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            String seq = item.getString("seq");
                            String profile = item.getString("profile");
                            String nickname = item.getString("nickname");
                            String photo1 = item.getString("photo1");
                            String photo2 = item.getString("photo2");
                            String photo3 = item.getString("photo3");
                            String photo4 = item.getString("photo4");
                            String photo5 = item.getString("photo5");
                            String want = item.getString("want");
                            String distance = item.getString("distance");
                            String introduction = item.getString("introduction");
                            String isLike = item.getString("is_like");
                            String isWant = item.getString("is_want");
                            // seqs holds every profile that is queued or on a card, so a seq the
                            // server sends again is skipped. sendChoice removes a seq once its
                            // choice is accepted.
                            if (!MatchingActivity.this.seqs.contains(seq)) {
                                MatchingActivity.this.profiles.add(new MatchingActivity.MatchingProfile(seq, profile, nickname, photo1, photo2, photo3, photo4, photo5, want, distance, introduction, isLike, isWant));
                                MatchingActivity.this.seqs.add(seq);
                            }
                        }
                        // seqs counts cards as well as queued profiles, so the not-data panel
                        // appears only when both the queue and the deck are empty.
                        if (MatchingActivity.this.seqs.size() == 0) {
                            notDataText.setText(notDataMsg);
                            notDataPanel.setVisibility(View.VISIBLE);
                        } else {
                            readyPanel.setVisibility(View.VISIBLE);
                            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Keep up to three profile cards in the flipper
                            if (MatchingActivity.this.profileFlipper.getChildCount() <= 3) {
                                // New cards fill the free space in a three-card deck, capped by
                                // the queue. With 1 card showing and 5 queued, min(3 - 1, 5) = 2
                                // cards are built. With 0 showing and 1 queued, 1 is built. With 3
                                // showing, none are built.
                                int cardCount = 3 - MatchingActivity.this.profileFlipper.getChildCount() <= MatchingActivity.this.profiles.size() ? 3 - MatchingActivity.this.profileFlipper.getChildCount() : MatchingActivity.this.profiles.size();
                                for (int card = 1; card <= cardCount; card++) {
                                    StartApplication.getInstance().getImageLoader();
                                    View cardView = layoutInflater.inflate(R.layout.layout_profile, null);
                                    ArrayList<String> photos = new ArrayList<>();
                                    // These view fields are overwritten for each card, so after
                                    // the loop they point at the last card built. sendChoice and
                                    // onClick look views up from the flipper's current card
                                    // instead.
                                    profileLayout = (LinearLayout) cardView.findViewById(R.id.lin_profile);
                                    photoFrame = (FrameLayout) cardView.findViewById(R.id.fra_photo);
                                    step1Image = (ImageView) cardView.findViewById(R.id.img_step1);
                                    step2Image = (ImageView) cardView.findViewById(R.id.img_step2);
                                    step3Image = (ImageView) cardView.findViewById(R.id.img_step3);
                                    step4Image = (ImageView) cardView.findViewById(R.id.img_step4);
                                    step5Image = (ImageView) cardView.findViewById(R.id.img_step5);
                                    profileNameText = (TextView) cardView.findViewById(R.id.tvw_profile);
                                    distanceText = (TextView) cardView.findViewById(R.id.tvw_distance);
                                    wantText = (TextView) cardView.findViewById(R.id.tvw_want);
                                    introductionTitleText = (TextView) cardView.findViewById(R.id.tvw_introduction_title);
                                    introductionText = (TextView) cardView.findViewById(R.id.tvw_introduction);
                                    incorrectText = (TextView) cardView.findViewById(R.id.tvw_incorrect);
                                    isLikeText = (TextView) cardView.findViewById(R.id.tvw_is_like);
                                    isWantText = (TextView) cardView.findViewById(R.id.tvw_is_want);
                                    photoPager = (ViewPager) cardView.findViewById(R.id.vie_photo);
                                    // Each card takes the front of the queue and removes it at the
                                    // end of the iteration, so cards are built in server order.
                                    photos.add(profiles.get(0).photo1);
                                    // photo1 is added even if empty, and each later non-empty slot
                                    // adds one. With photo2 and photo4 set, photoCount is 3 and
                                    // step indicators 2 and 3 become visible: the indicators show
                                    // the count, not which slots were filled.
                                    int photoCount = 1;
                                    if (!MatchingActivity.this.profiles.get(0).photo2.equals("")) {
                                        photoCount++;
                                        photos.add(MatchingActivity.this.profiles.get(0).photo2);
                                    }
                                    if (!MatchingActivity.this.profiles.get(0).photo3.equals("")) {
                                        photoCount++;
                                        photos.add(MatchingActivity.this.profiles.get(0).photo3);
                                    }
                                    if (!MatchingActivity.this.profiles.get(0).photo4.equals("")) {
                                        photoCount++;
                                        photos.add(MatchingActivity.this.profiles.get(0).photo4);
                                    }
                                    if (!MatchingActivity.this.profiles.get(0).photo5.equals("")) {
                                        photoCount++;
                                        photos.add(MatchingActivity.this.profiles.get(0).photo5);
                                    }
                                    if (photoCount >= 2) {
                                        step2Image.setVisibility(View.VISIBLE);
                                    }
                                    if (photoCount >= 3) {
                                        step3Image.setVisibility(View.VISIBLE);
                                    }
                                    if (photoCount >= 4) {
                                        step4Image.setVisibility(View.VISIBLE);
                                    }
                                    if (photoCount >= 5) {
                                        step5Image.setVisibility(View.VISIBLE);
                                    }
                                    // Setting the pager height to the screen width makes the photo
                                    // area square across the full width.
                                    photoPager.getLayoutParams().height = MatchingActivity.this.getResources().getDisplayMetrics().widthPixels;
                                    photoPager.setAdapter(new Adapters.PhotoPagerAdapter(MatchingActivity.this, photos, 1));
                                    profileNameText.setText(MatchingActivity.this.profiles.get(0).profile);
                                    // The nickname is kept as a tag for the connect dialog text in
                                    // sendChoice, while the visible text is the profile line.
                                    profileNameText.setTag(MatchingActivity.this.profiles.get(0).nickname);
                                    distanceText.setText(MatchingActivity.this.profiles.get(0).distance);
                                    wantText.setText(MatchingActivity.this.profiles.get(0).want);
                                    introductionText.setText(MatchingActivity.this.profiles.get(0).introduction);
                                    // This seq tag is what onClick parses to send a choice and
                                    // what sendChoice stores in selectedSeq.
                                    profileLayout.setTag(MatchingActivity.this.profiles.get(0).seq);
                                    // An empty introduction hides both its title and its text.
                                    introductionTitleText.setVisibility(MatchingActivity.this.profiles.get(0).introduction.equals("") ? View.GONE : View.VISIBLE);
                                    introductionText.setVisibility(MatchingActivity.this.profiles.get(0).introduction.equals("") ? View.GONE : View.VISIBLE);
                                    if (MatchingActivity.this.profiles.get(0).isLike.equals("1")) {
                                        isLikeText.setVisibility(View.VISIBLE);
                                    }
                                    // The 1 or 0 tag is read back in sendChoice to decide whether
                                    // a like offers the message dialog.
                                    isLikeText.setTag(MatchingActivity.this.profiles.get(0).isLike.equals("1") ? 1 : 0);
                                    if (MatchingActivity.this.profiles.get(0).isWant.equals("1")) {
                                        isWantText.setVisibility(View.VISIBLE);
                                    }
                                    incorrectText.setOnClickListener(MatchingActivity.this);
                                    // addView appends and sendChoice removes child 0, so cards
                                    // leave the deck in the order they were added.
                                    MatchingActivity.this.profileFlipper.addView(cardView);
                                    MatchingActivity.this.profiles.remove(0);
                                }
                            }
                            matchingPanel.setVisibility(View.VISIBLE);
                            // Location is registered at most once per activity, and only when the
                            // server sends search_location 1. Updates come at least 200 ms and 2 m
                            // apart.
                            if (!MatchingActivity.this.gpsRequested && searchLocation == 1) {
                                // The flag is set before registering so the catch below can reset
                                // it. Both providers feed the same gpsListener, and whichever
                                // delivers a fix first wins.
                                MatchingActivity.this.gpsRequested = true;
                                try {
                                    MatchingActivity.this.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 2.0f, MatchingActivity.this.gpsListener);
                                    MatchingActivity.this.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 200, 2.0f, MatchingActivity.this.gpsListener);
                                } catch (Exception e) {
                                    // e.g. the permission prompt is still open: the next list asks again
                                    MatchingActivity.this.gpsRequested = false;
                                    MatchingActivity.this.lm.removeUpdates(MatchingActivity.this.gpsListener);
                                }
                            }
                        }
                    } else if (returnCode == -11) {
                        // Each of these codes picks one panel and puts return_msg in its text: -11
                        // dormancy, -12 stop, -13 photo update, -21 waiting. The matching panel
                        // and cards stay hidden.
                        dormancyPanel.setVisibility(View.VISIBLE);
                        readyPanel.setVisibility(View.GONE);
                        MatchingActivity.this.dormancyText.setText(returnMsg);
                    } else if (returnCode == -12) {
                        stopPanel.setVisibility(View.VISIBLE);
                        MatchingActivity.this.stopText.setText(returnMsg);
                    } else if (returnCode == -13) {
                        photoUpdatePanel.setVisibility(View.VISIBLE);
                        MatchingActivity.this.photoUpdateText.setText(returnMsg);
                    } else if (returnCode == -21) {
                        waitingPanel.setVisibility(View.VISIBLE);
                        MatchingActivity.this.waitingText.setText(returnMsg);
                    } else {
                        // Any other code, positive or negative, gets a dialog with return_msg
                        // while every panel stays hidden.
                        CommonUtils.createMessageDialog(MatchingActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                    }
                } catch (JSONException e) {
                    // Both catch paths only toast. Unlike errorListener, they neither re-show a
                    // panel nor finish the activity.
                    Toast.makeText(MatchingActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(MatchingActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        }, errorListener()) {
            @Override
            protected final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", MatchingActivity.this.userId);
                params.put("token", MatchingActivity.this.token);
                // longitude and latitude are boxed Doubles that stay null until gpsListener gets a
                // fix. Until then String.valueOf sends the text "null".
                params.put("longitude", String.valueOf(MatchingActivity.this.longitude));
                params.put("latitude", String.valueOf(MatchingActivity.this.latitude));
                params.put("language", CommonUtils.getLanguage(MatchingActivity.this.getBaseContext()));
                return params;
            }
        });
    }

    /**
     * Posts one choice for the front card to matching_choice_ok.php. The dislike button sends
     * choiceType 1 with likeType 0, and the like buttons send choiceType 3 with likeType 1, 2 or
     * 3. choiceInProgress blocks further choices until the response or errorListener clears it.
     */
    private void sendChoice(final int seqMatching, final int choiceType, final int likeType) {
        this.choiceInProgress = true;
        StartApplication.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/dating/matching_choice_ok.php"), new Response.Listener<String>() {

            @Override
            public final void onResponse(String response) {
                // requestCount grows on every choice response, including non-zero codes and
                // unparsable bodies, so the ad interval counts responses, not accepted choices.
                MatchingActivity.this.requestCount++;
                MatchingActivity.this.choiceInProgress = false;
                try {
                    JSONObject json = new JSONObject(response);
                    int returnCode = Integer.parseInt(json.getString("return_code"));
                    String returnMsg = json.getString("return_msg");
                    if (returnCode == 0) {
                        // The tags are read from the current card before it is removed. That card
                        // is the one the choice was made for, because onClick sends nothing while
                        // a choice is pending.
                        View currentView = profileFlipper.getCurrentView();
                        LinearLayout profileView = (LinearLayout) currentView.findViewById(R.id.lin_profile);
                        TextView isLikeView = (TextView) currentView.findViewById(R.id.tvw_is_like);
                        TextView profileNameView = (TextView) currentView.findViewById(R.id.tvw_profile);
                        // selectedSeq is kept for messageClickListener, which opens
                        // MessageActivity for this seq.
                        selectedSeq = profileView.getTag().toString();
                        String nickname = profileNameView.getTag().toString();
                        if (profileFlipper.getChildCount() > 0) {
                            profileFlipper.removeViewAt(0);
                        }
                        // Dropping the seq lets the same profile be queued again if a later list
                        // returns it.
                        MatchingActivity.this.seqs.remove(selectedSeq);
                        // The ad panel replaces the like buttons only on every adsViewPer-th
                        // response while an ad is loaded: with the default 7, responses 7, 14 and
                        // 21 can show it. A stored ads_view_per of 0 makes the modulo throw
                        // ArithmeticException, which ends in the toast below after the card is
                        // already removed.
                        if (MatchingActivity.this.requestCount % adsViewPer != 0 || !MatchingActivity.this.interstitialAd.isLoaded()) {
                            likePanel.setVisibility(View.VISIBLE);
                            adsPanel.setVisibility(View.GONE);
                        } else {
                            likePanel.setVisibility(View.GONE);
                            adsPanel.setVisibility(View.VISIBLE);
                        }
                        // A new list is fetched when three or fewer profiles are queued, or when
                        // the flipper lost a card: only the list response turns queued profiles
                        // into cards, filling the flipper back up to three.
                        if (profiles.size() <= prefetchThreshold || profileFlipper.getChildCount() < 3) {
                            requestMatchingList();
                        }
                        // Only a like on a card whose isLike tag is 1 offers the message dialog.
                        // The card's nickname replaces %s in the dialog text.
                        if (choiceType == 3 && Integer.parseInt(isLikeView.getTag().toString()) == 1) {
                            MatchingActivity.this.messageDialog = new Dialogs.MessageDialog(MatchingActivity.this, getResources().getString(R.string.msg_message_connect_title), getResources().getString(R.string.msg_message_connect_content).replace("%s", nickname), getResources().getString(R.string.common_message), getResources().getString(R.string.common_cancel), MatchingActivity.this.messageClickListener, MatchingActivity.this.cancelClickListener);
                            MatchingActivity.this.messageDialog.show();
                        }
                        return;
                    }
                    // A non-zero code keeps the card and shows return_msg. The choice can be
                    // retried, since choiceInProgress was cleared above.
                    CommonUtils.createMessageDialog(MatchingActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                } catch (JSONException e) {
                    // A malformed body shows the failure text in a dialog. Other exceptions, such
                    // as a missing tag or a bad seq, fall to the toast instead.
                    CommonUtils.createMessageDialog(MatchingActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                } catch (Exception e) {
                    Toast.makeText(MatchingActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        }, errorListener()) {
            @Override
            protected final Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", MatchingActivity.this.userId);
                params.put("token", MatchingActivity.this.token);
                params.put("seq_matching", String.valueOf(seqMatching));
                params.put("choice_type", String.valueOf(choiceType));
                params.put("like_type", String.valueOf(likeType));
                params.put("language", CommonUtils.getLanguage(MatchingActivity.this.getBaseContext()));
                return params;
            }
        });
    }

    /**
     * A choice button sends only when a card is shown, the card carries a seq tag, and no choice
     * is pending. The seq goes through Integer.parseInt, so a non-numeric seq throws
     * NumberFormatException here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_choice_dislike:

                View dislikedCard = profileFlipper.getCurrentView();
                if (dislikedCard != null) {
                    LinearLayout dislikedProfile = (LinearLayout) dislikedCard.findViewById(R.id.lin_profile);
                    if (dislikedProfile.getTag() != null && !MatchingActivity.this.choiceInProgress) {
                        sendChoice(Integer.parseInt(dislikedProfile.getTag().toString()), 1, 0);
                        return;
                    }
                }
                return;
            case R.id.lin_choice_like:

                View likedCard = profileFlipper.getCurrentView();
                if (likedCard != null) {
                    LinearLayout likedProfile = (LinearLayout) likedCard.findViewById(R.id.lin_profile);
                    if (likedProfile.getTag() != null && !MatchingActivity.this.choiceInProgress) {
                        sendChoice(Integer.parseInt(likedProfile.getTag().toString()), 3, 1);
                        return;
                    }
                }
                return;
            case R.id.lin_choice_like_x2:

                View likedX2Card = profileFlipper.getCurrentView();
                if (likedX2Card != null) {
                    LinearLayout likedX2Profile = (LinearLayout) likedX2Card.findViewById(R.id.lin_profile);
                    if (likedX2Profile.getTag() != null && !MatchingActivity.this.choiceInProgress) {
                        sendChoice(Integer.parseInt(likedX2Profile.getTag().toString()), 3, 2);
                        return;
                    }
                }
                return;
            case R.id.lin_choice_like_x3:

                View likedX3Card = profileFlipper.getCurrentView();
                if (likedX3Card != null) {
                    LinearLayout likedX3Profile = (LinearLayout) likedX3Card.findViewById(R.id.lin_profile);
                    if (likedX3Profile.getTag() != null && !MatchingActivity.this.choiceInProgress) {
                        sendChoice(Integer.parseInt(likedX3Profile.getTag().toString()), 3, 3);
                        return;
                    }
                }
                return;
            case R.id.lin_menu_message:
                // There is no return here: control falls into the lin_menu_matching case, whose
                // return ends the method. Tapping the matching menu itself does nothing.
                startActivity(new Intent(this, ConnectActivity.class));
            case R.id.lin_menu_matching:

                return;
            case R.id.lin_menu_setting:
                startActivity(new Intent(this, ProfileInfoActivity.class));
                return;
            case R.id.tvw_ads:
                // Without a loaded ad the tap just restores the like buttons, so a missing ad does
                // not block choices.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    return;
                } else {
                    likePanel.setVisibility(View.VISIBLE);
                    adsPanel.setVisibility(View.GONE);
                    return;
                }
            case R.id.tvw_dormancy_change:
                startActivity(new Intent(getApplicationContext(), SettingInfoActivity.class));
                return;
            case R.id.tvw_incorrect:

                // Reporting needs only a seq tag and skips the choiceInProgress check. The dialog
                // is stored in incorrectDialog, where IncorrectResponseListener dismisses it.
                View reportedCard = profileFlipper.getCurrentView();
                if (reportedCard != null) {
                    LinearLayout reportedProfile = (LinearLayout) reportedCard.findViewById(R.id.lin_profile);
                    if (reportedProfile.getTag() != null) {
                        incorrectDialog = new Dialogs.IncorrectDialog(this, 2, reportedProfile.getTag().toString());
                        MatchingActivity.this.incorrectDialog.show();
                        return;
                    }
                }
                return;
            case R.id.tvw_photo_change:
                startActivity(new Intent(getApplicationContext(), PhotoRetryActivity.class));
                return;
            case R.id.tvw_premium:
            case R.id.tvw_premium2:
                startActivity(new Intent(this, PremiumActivity.class));
                return;
            case R.id.tvw_set_gps:
                // Opens the system location settings. On return, onResume checks the providers
                // again and fetches the list if one is on.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    /**
     * Boxed so that null means no fix yet. gpsListener sets both together.
     */
    Double longitude;
    Double latitude;

    LocationManager lm;

    LinearLayout matchingMenu;
    LinearLayout messageMenu;
    LinearLayout settingMenu;
    LinearLayout dislikeButton;
    LinearLayout likeButton;
    LinearLayout likeX2Button;
    LinearLayout likeX3Button;
    LinearLayout likePanel;
    LinearLayout adsPanel;
    TextView adsText;
    TextView waitingText;
    TextView dormancyText;
    TextView stopText;
    TextView photoUpdateText;

    TextView premiumText;
    TextView premiumText2;
    public ViewFlipper profileFlipper;


    LinearLayout profileLayout;
    FrameLayout photoFrame;
    ImageView step1Image;
    ImageView step2Image;
    ImageView step3Image;
    ImageView step4Image;
    ImageView step5Image;
    TextView profileNameText;
    TextView distanceText;
    TextView wantText;
    TextView introductionTitleText;

    TextView introductionText;
    TextView incorrectText;
    TextView isLikeText;
    TextView isWantText;
    ViewPager photoPager;

    LinearLayout matchingPanel;
    LinearLayout readyPanel;
    LinearLayout notDataPanel;

    LinearLayout dormancyPanel;
    LinearLayout stopPanel;
    LinearLayout photoUpdatePanel;
    LinearLayout waitingPanel;
    LinearLayout notGpsPanel;
    TextView setGpsText;
    TextView photoChangeText;
    TextView dormancyChangeText;
    TextView notDataText;

    InterstitialAd interstitialAd;

    String userId;
    String token;
    Boolean isGuideShown;

    int adsViewPer;
    int adsVideoPer;


    private Handler delayHandler;
    private Runnable gpsTimeoutTask;

    Boolean loading = false;


    private boolean unusedFlag = false;
    /**
     * Incremented on each choice response and used with adsViewPer to time the ad panel.
     */
    int requestCount = 0;
    String selectedSeq;

    /**
     * Set by sendChoice and cleared by its response or by errorListener. While true, the choice
     * buttons do nothing.
     */
    boolean choiceInProgress = false;


    /**
     * Queue size at or below which an accepted choice asks for another list.
     */
    int prefetchThreshold = 3;
    /**
     * Reset only when registering fails, so location updates are registered at most once per
     * activity instance.
     */
    Boolean gpsRequested = false;
    /**
     * Created on each report tap and dismissed by IncorrectResponseListener once the server
     * answers.
     */
    Dialogs.IncorrectDialog incorrectDialog;
    Dialogs.MessageDialog messageDialog;

    /**
     * Profiles received but not yet turned into cards, in server order. requestMatchingList takes
     * from the front.
     */
    ArrayList<MatchingProfile> profiles = new ArrayList<>();
    /**
     * Seqs of queued and carded profiles. They are used to skip duplicates and to decide when the
     * not-data panel shows.
     */
    ArrayList<String> seqs = new ArrayList<>();
    /**
     * Opens MessageActivity with the seq that the last accepted like stored in selectedSeq, then
     * closes the dialog.
     */
    View.OnClickListener messageClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(MatchingActivity.this, MessageActivity.class);
            intent.putExtra("seq", MatchingActivity.this.selectedSeq);
            MatchingActivity.this.startActivity(intent);
            MatchingActivity.this.messageDialog.dismiss();
        }
    };
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            MatchingActivity.this.messageDialog.dismiss();
        }
    };
}
