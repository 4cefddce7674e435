/*
 * Shows another member's profile, chosen by the "seq" extra of the launching intent. onCreate
 * binds the views and posts a profile_info request with the stored id and token. The success
 * listener fills the photo pager, step indicators and text fields, then swaps the ready layout for
 * the profile layout. Clicks either open MessageActivity for the same seq or open an
 * IncorrectDialog, which is kept in the dialog field so IncorrectReportListener can dismiss it. A
 * transport error shows a toast and closes the screen.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.Adapters;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	ImageView messageButton;
	ViewFlipper flipper;
	LinearLayout profileLayout;
	LinearLayout readyLayout;

	TextView profileText;
	TextView distanceText;
	TextView wantText;
	TextView introductionText;

	TextView incorrectButton;
	public ViewPager photoPager;

	String userId;
	String token;

	// 필요한 이미지만 현시하거나 현시하지 않는다.
	public ImageView stepImage1;
	public ImageView stepImage2;
	public ImageView stepImage3;
	public ImageView stepImage4;
	public ImageView stepImage5;

	private boolean pending = false;
	/**
	 * Shared with IncorrectReportListener, which dismisses this dialog through the field; it is
	 * replaced on each tap of the report button.
	 */
	Dialogs.IncorrectDialog dialog;

	Boolean requesting = false;

	/**
	 * Any Volley failure of the profile request closes the screen, because no profile can be shown
	 * without its data.
	 */
	public final Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				requesting = false;
				Toast.makeText(getApplicationContext(),
						R.string.msg_service_connect_fail, Toast.LENGTH_LONG)
						.show();
				finish();
			}
		};
	}

	public void onClick(View view) {
		try {
			int id = view.getId();

			// Both click targets act on the member whose seq came in with the launching intent.
			Intent intent = getIntent();

			switch (id) {
			// 발송버튼
			case R.id.img_message:
				Intent msgIntent = new Intent(this, MessageActivity.class);
				msgIntent.putExtra("seq", intent.getStringExtra("seq"));
				startActivity(msgIntent);

				break;

			// 부적합 버튼
			case R.id.tvw_incorrect:
				dialog = new Dialogs.IncorrectDialog(this, 3, intent.getStringExtra("seq"));
				dialog.show();

				break;

			default:
				break;
			}
		} catch (Exception ex) {
			Toast.makeText(this, R.string.msg_service_connect_fail,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Holds the most recently created ProfileActivity. Each onCreate overwrites it, and its
	 * onDestroy clears it.
	 */
	public static Context instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dating_profile);
		
		// Overwrites any earlier instance; onDestroy clears the field only while it still points
		// at this activity.
		instance = this;

		userId = PreferenceUtils.getString(getBaseContext(), "id", "");
		token = PreferenceUtils.getString(getBaseContext(), "token", "");

		messageButton = (ImageView) findViewById(R.id.img_message);
		flipper = (ViewFlipper) findViewById(R.id.vfr_list);
		profileLayout = (LinearLayout) findViewById(R.id.lin_profile);
		readyLayout = (LinearLayout) findViewById(R.id.lin_ready);
		profileLayout = (LinearLayout) findViewById(R.id.lin_profile);
		stepImage1 = (ImageView) findViewById(R.id.img_step1);
		stepImage2 = (ImageView) findViewById(R.id.img_step2);
		stepImage3 = (ImageView) findViewById(R.id.img_step3);
		stepImage4 = (ImageView) findViewById(R.id.img_step4);
		stepImage5 = (ImageView) findViewById(R.id.img_step5);

		profileText = (TextView) findViewById(R.id.tvw_profile);
		distanceText = (TextView) findViewById(R.id.tvw_distance);
		wantText = (TextView) findViewById(R.id.tvw_want);
		introductionText = (TextView) findViewById(R.id.tvw_introduction);

		incorrectButton = (TextView) findViewById(R.id.tvw_incorrect);
		photoPager = (ViewPager) findViewById(R.id.vie_photo);

		messageButton.setOnClickListener(this);
		incorrectButton.setOnClickListener(this);

		// 프로필 정보를 요청하는 Volley 요청
		StringRequest profileRequest = new StringRequest(Request.Method.POST,
				CommonUtils.buildApiUrl(getBaseContext(), "/dating/profile_info.php"),			
				new Response.Listener<String>() {
					public void onResponse(String response) {
						// A reply with return_code 0 fills the screen and returns; any other code
						// shows the server message in a dialog and returns; only an exception
						// falls through to the toast at the end.
						try {
							JSONObject json = new JSONObject(response);
							
							int return_code = Integer.parseInt(json.getString("return_code"));
							String return_msg = json.getString("return_msg");

							if (return_code == 0) {
								JSONObject return_data = json.getJSONObject("return_data");
								
								String profile = return_data.getString("profile");
								String photo1 = return_data.getString("photo1");
								String photo2 = return_data.getString("photo2");
								String photo3 = return_data.getString("photo3");
								String photo4 = return_data.getString("photo4");
								String photo5 = return_data.getString("photo5");
								String want = return_data.getString("want");
								String distance = return_data.getString("distance");
								String introduction = return_data.getString("introduction");
								
								StartApplication.getInstance().getImageLoader();
								
								// photo1 is always added, even when empty, so the count starts at
								// 1 and each later non-empty photo adds one; for example,
								// non-empty photo2 and photo4 give urls [photo1, photo2, photo4]
								// and a count of 3.
								ArrayList<String> urls = new ArrayList<String>();
								urls.add(photo1);
								int currentCount = 1;
								
								if(!photo2.equals("")){
									urls.add(photo2);
									currentCount++;
								}
								
								if(!photo3.equals("")){
									urls.add(photo3);
									currentCount++;
								}
								
								if(!photo4.equals("")){
									urls.add(photo4);
									currentCount++;
								}
								
								if(!photo5.equals("")){
									urls.add(photo5);
									currentCount++;
								}
								
								// Step indicators are shown cumulatively up to the photo count;
								// with a count of 3, stepImage2 and stepImage3 become visible.
								// stepImage1 is never changed here.
								if(currentCount >= 2){
									stepImage2.setVisibility(View.VISIBLE);
								}
								
								if(currentCount >= 3){
									stepImage3.setVisibility(View.VISIBLE);
								}
								
								if(currentCount >= 4){
									stepImage4.setVisibility(View.VISIBLE);
								}
								
								if(currentCount >= 5){
									stepImage5.setVisibility(View.VISIBLE);
								}

								// Setting the height to the screen width in pixels makes the pager
								// square.
								photoPager.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
								Adapters.PhotoPagerAdapter adapter = new Adapters.PhotoPagerAdapter(
										ProfileActivity.this,
										urls,
										2);
								photoPager.setAdapter(adapter);
								
								profileText.setText(profile);
								distanceText.setText(distance);
								wantText.setText(want);
								introductionText.setText(introduction);
								// An empty introduction hides its view entirely instead of leaving
								// a blank block.
								introductionText.setVisibility(introduction.equals("") ? View.GONE : View.VISIBLE);
								
								// 준비완료 레이아웃은 감추고 프로필을 표시한다.
								readyLayout.setVisibility(View.GONE);
								profileLayout.setVisibility(View.VISIBLE);
								return;
							} else {
								// On a server-side error the activity stays open with the ready
								// layout still showing and the message in a dialog.
								CommonUtils
										.createMessageDialog(
												ProfileActivity.this,
												return_msg,
												getResources().getString(
														R.string.common_done),
												null).show();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
						}
						
						Toast.makeText(ProfileActivity.this,
								R.string.msg_service_connect_fail,
										Toast.LENGTH_LONG).show();						
					}
				}, createErrorListener()) {
			@Override
			protected Map<String, String> getParams() {
				Intent intent = getIntent();					
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", userId);
				params.put("token", token);
				params.put("seq", intent.getStringExtra("seq"));
				params.put("language", CommonUtils.getLanguage(getBaseContext()));

				return params;
			}
		};

		// Volley 요청을 발송.
		StartApplication.getInstance().addToRequestQueue(profileRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the field only if it still points here, so a newer ProfileActivity created before
		// this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}

}
