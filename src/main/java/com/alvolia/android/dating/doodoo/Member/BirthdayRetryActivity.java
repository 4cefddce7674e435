/*
 * Asks the user to enter a birthday again and submits it to the server. onCreate fills the year,
 * month and day spinners, wires the click handlers and fetches optional guide text. The date is
 * normally picked in a DatePickerDialog opened from the birthday text; if the picker fails or
 * yields an empty formatted date, showSpinners switches to spinner input for good. The save button
 * validates the date, then posts it with id, token and language, guarded by the saving flag. On
 * success it opens MatchingActivity and finishes; leaving with the back button needs two presses
 * within two seconds.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BirthdayRetryActivity extends BaseActivity implements View.OnClickListener {
	String userId;
	String token;
	Spinner yearSpinner;
	Spinner monthSpinner;
	Spinner daySpinner;
	
	TextView birthdayText;
	LinearLayout birthdayLayout;

	/**
	 * True after a first back press; the handler resets it two seconds later, and onBackPressed
	 * exits only while it is true.
	 */
	private boolean exitPending = false;
	/**
	 * Set when a save request is queued and cleared in both the response and error listeners, so
	 * repeated taps send at most one request at a time.
	 */
	Boolean saving = false;
	/**
	 * Once set by showSpinners it is never reset, so from then on every save reads the spinners
	 * instead of the picker result.
	 */
	Boolean useSpinners = false;
	/**
	 * Formatted birthday sent to the server; empty means no date has been chosen through the
	 * picker.
	 */
	String birthday = "";

	/**
	 * 뒤로가기 버튼 클릭이벤트 처리기 2초내 두번 클릭으로 종료 처리한다.
	 * 
	 * @param what
	 *            메시지 처리코드 0이면 2초 이상 지연되였으므로 exitPending 코드를 초기화
	 */
	Handler handler = new Handler() {
		// Only message 0 is handled; onBackPressed posts it with a 2000 ms delay to end the
		// double-press window.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				exitPending = false;
			}
		}
	};

	// 통신 에로론 허가자 만든다.
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Cleared so the user can retry the save after a network failure.
				saving = false;

				try {
					CommonUtils.createMessageDialog(
							BirthdayRetryActivity.this,
							getResources().getString(
									R.string.msg_service_connect_fail),
							getResources().getString(R.string.common_done),
							null).show();
				} catch (Exception e) {
					Toast.makeText(BirthdayRetryActivity.this,
							R.string.msg_service_connect_fail,
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * 스피너를 현시한다.
	 */
	final void showSpinners() {
		// Hides the tappable date text and shows the spinner row, making the spinners the input
		// for later saves.
		useSpinners = true;

		birthdayText.setVisibility(View.GONE);
		birthdayLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		if (!exitPending) {
			Toast.makeText(this, R.string.msg_backbutton_app_exit,
					Toast.LENGTH_SHORT).show();
			exitPending = true;

			// 플래그를 2초후에 취소하는 시간 메시지를 처리기에 내놓는다.
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// Second press within the two-second window, so the activity actually closes.
			super.onBackPressed();
		}
	}

	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		case R.id.btn_signup:
			// In picker mode an empty birthday means no date was picked, so the save is refused
			// before any request is made.
			if (!useSpinners && birthday.equals("")) {
				CommonUtils.createMessageDialog(BirthdayRetryActivity.this,
						getResources().getString(R.string.valid_birthday_empty),
						getResources().getString(R.string.common_done), null).show();

				return;
			}

			if (useSpinners) {
				// 생일내용을 얻는다.
				int year = Integer.valueOf(yearSpinner.getSelectedItem()
						.toString());
				// The spinner shows months 1 to 12, but formatDate receives a zero-based month as
				// DatePicker supplies it; selecting "3" passes 2, the same value the picker gives
				// for March.
				int month = Integer.valueOf(monthSpinner.getSelectedItem()
						.toString()) - 1;
				// The day list always runs to 31, whatever the month; only formatDate's result
				// decides whether the date is accepted.
				int day = Integer.valueOf(daySpinner.getSelectedItem()
						.toString());

				// 생일을 유효성 검사한다.
				birthday = CommonUtils.formatDate(year, month, day);

				if (birthday == "") {
					CommonUtils
							.createMessageDialog(
									BirthdayRetryActivity.this,
									getResources().getString(
											R.string.valid_birthday_empty),
									getResources().getString(
											R.string.common_done), null).show();

					return;
				}
			}

			// 아직 요청을 발송하지 않았으면...
			if (!saving) {
				// Set before the request is queued so a second tap during the round trip skips
				// this block.
				saving = true;

				StringRequest saveRequest = new StringRequest(Request.Method.POST,
						CommonUtils.buildApiUrl(getBaseContext(),
								"/member/birthday_retry_edit_ok.php"),
						new Response.Listener() {
							public void onResponse(Object result) {
								String response = (String) result;
								// Cleared first so every outcome, including a parse failure,
								// allows another attempt.
								saving = false;

								try {
									// 결과값을 처리한다.
									JSONObject json = new JSONObject(response);
									int return_code = Integer.parseInt(json
											.getString("return_code"));
									String return_msg = json
											.getString("return_msg");

									if (return_code == 0) {
										Intent intent = new Intent(
												getApplicationContext(),
												MatchingActivity.class);
										startActivity(intent);
										// Finishing removes this screen, so back from
										// MatchingActivity does not return here.
										finish();
									} else {
										CommonUtils
												.createMessageDialog(
														BirthdayRetryActivity.this,
														return_msg,
														getResources()
																.getString(
																		R.string.common_done),
														null).show();
									}

								} catch (Exception e) {
									Toast.makeText(
											BirthdayRetryActivity.this,
											R.string.msg_service_connect_fail,
											Toast.LENGTH_LONG).show();
									// A reply that cannot be parsed also switches input to the
									// spinners for the next attempt.
									showSpinners();
								}
							}
						}, createErrorListener()) {
					@Override
					protected Map<String, String> getParams() {
						// 요청으로 넘길 파라메터를 만든다.
						Map<String, String> params = new HashMap<String, String>();
						params.put("id", userId);
						params.put("token", token);
						params.put("birthday", birthday);
						params.put("language",
								CommonUtils.getLanguage(getBaseContext()));

						return params;
					}
				};

				// Volley 요청을 발송.
				StartApplication.getInstance().addToRequestQueue(saveRequest);
			}

			break;
		case R.id.tvw_calender:
			// Clears the previous choice first; if the picker is dismissed without a date,
			// birthday stays empty and a save in picker mode is refused.
			birthday = "";

			// 옵션 punch의 text 부분을 공백으로 만든다.
			birthdayText.setText("");
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());

			// The picker opens on today's date minus 18 years, the same year as the first spinner
			// entry.
			c.add(Calendar.YEAR, -18);

			try {
				// 날자표시 대화창을 생성한다.
				DatePickerDialog dialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							// DatePicker supplies a zero-based month, which is passed unchanged to
							// formatDate and formatLocalDate.
							public void onDateSet(DatePicker view, int year,
									int month, int day) {
								// 생일내용을 얻는다.
								birthday = CommonUtils.formatDate(year, month,
										day);

								// 생일을 유효성 검사한다.
								if (birthday == "") {
									showSpinners();
								} else {
									// 표시용 생일localString을 생성한다.
									birthdayText.setText(CommonUtils
											.formatLocalDate(getBaseContext(),
													year, month, day));
								}
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));

				dialog.show();
			} catch (Exception ex) {
				// If the picker cannot be created or shown, input falls back to the spinners.
				showSpinners();
			}

			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_birthday_retry);

		// Preference에서 키값들을 찾는다.
		userId = PreferenceUtils.getString(getBaseContext(), "id", "");
		token = PreferenceUtils.getString(getBaseContext(), "token", "");

		// 렌더링에 리용하는 쿤트롤들을 할당한다.
		birthdayText = (TextView) findViewById(R.id.tvw_calender);
		birthdayLayout = (LinearLayout) findViewById(R.id.lin_birthday);
		yearSpinner = (Spinner) findViewById(R.id.spn_year);
		monthSpinner = (Spinner) findViewById(R.id.spn_month);
		daySpinner = (Spinner) findViewById(R.id.spn_day);
		Button saveButton = (Button) findViewById(R.id.btn_signup);

		// 대상 자료들 초기화 한다.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());

		ArrayList<String> year = new ArrayList<String>();
		ArrayList<String> month = new ArrayList<String>();
		ArrayList<String> day = new ArrayList<String>();

		// Years run from 18 to 80 years before the current year, newest first: 63 entries, so for
		// current year Y the list is Y-18 down to Y-80.
		for (int i = c.get(Calendar.YEAR) - 18; i >= c.get(Calendar.YEAR) - 80; i--) {
			year.add(String.valueOf(i));
		}

		for (int i = 1; i <= 12; i++) {
			month.add(String.valueOf(i));
		}

		for (int i = 1; i <= 31; i++) {
			day.add(String.valueOf(i));
		}

		// Set up the ArrayAdapter
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, year);

		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, month);

		ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(
				getApplicationContext(),
				android.R.layout.simple_spinner_dropdown_item, day);

		yearSpinner.setAdapter(yearAdapter);
		monthSpinner.setAdapter(monthAdapter);
		daySpinner.setAdapter(dayAdapter);

		birthdayText.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Fetches only optional guide text; a non-zero code or a parse error leaves the layout's
		// text as it is, while transport errors still show the connection-failure dialog.
		StringRequest guideRequest = new StringRequest(Request.Method.POST,
				CommonUtils.buildApiUrl(getBaseContext(),
						"/member/birthday_retry_edit.php"),
				new Response.Listener() {
					public void onResponse(Object result) {
						String response = (String) result;
						try {
							JSONObject json = new JSONObject(response);
							int return_code = Integer.parseInt(json
									.getString("return_code"));
							String return_msg = json.getString("return_msg");

							if (return_code == 0) {
								// 결과값을 처리한다.
								JSONObject return_data = json
										.getJSONObject("return_data");

								// 생년월일안내 코드를 얻고 Text Control에 addr시킨다.
								TextView birthdayGuide = (TextView) findViewById(R.id.tvw_birthday_guide);
								String guide = return_data
										.getString("birthday_guide");
								// An empty guide keeps the layout's default text.
								if (!guide.equals("")) {
									birthdayGuide.setText(guide);
								}
							}
						} catch (Exception ex) {
						}
					}
				}, createErrorListener()) {
			@Override
			protected Map<String, String> getParams() {
				// 요청으로 넘길 파라메터를 만든다.
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", userId);
				params.put("token", token);
				params.put("language", CommonUtils.getLanguage(getBaseContext()));

				return params;
			}
		};

		// Volley 요청을 발송.
		StartApplication.getInstance().addToRequestQueue(guideRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
