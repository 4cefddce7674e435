/*
 * Collects the user's birthday as one signup step, posts it to the server, and on success moves on
 * to the nickname screen. onCreate loads the stored id and token, fills three fallback spinners
 * for year, month and day, and asks the server for optional guide text. By default the birthday
 * comes from a date picker. The screen switches to the spinners if the picker throws, if its
 * callback takes the fallback branch, or if the submit reply can't be parsed. The shared birthday
 * string and the manualBirthday and requesting flags tie together the click handler, the picker
 * callback and both request callbacks.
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
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Signup3Activity extends BaseActivity implements View.OnClickListener {

    String userId;
    String token;
    TextView birthdayText;
    LinearLayout birthdayLayout;
    Spinner yearSpinner;
    Spinner monthSpinner;
    Spinner daySpinner;
    /**
     * Set by the first back press and cleared by exitHandler two seconds later, so only a second
     * press inside that window leaves.
     */
    private boolean exitPending = false;
    /**
     * True while the signup POST is in flight so repeated taps don't queue a second request; both
     * the success listener and createErrorListener set it back to false.
     */
    Boolean requesting = false;
    /**
     * Once set it is never reset, so from then on every submit reads the spinners instead of the
     * picker result.
     */
    Boolean manualBirthday = false;

    /**
     * Formatted date sent to the server; empty means no date has been picked yet, and it is
     * cleared each time the date text is tapped.
     */
    String birthday = "";
    /**
     * Shared by the signup request and the guide request in onCreate; it clears requesting so the
     * user can submit again, and falls back to a toast if the dialog itself throws.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requesting = false;
                try {
                    CommonUtils.createMessageDialog(Signup3Activity.this,
                                        getResources().getString(R.string.msg_service_connect_fail),
                                        getResources().getString(R.string.common_done), null).show();
                } catch (Exception e) {
                    Toast.makeText(Signup3Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Hides the tappable date text and shows the spinner row; nothing in this class hides the
     * spinners again.
     */
    void showManualBirthdayInput() {
        manualBirthday = true;
        birthdayText.setVisibility(View.GONE);
        birthdayLayout.setVisibility(View.VISIBLE);
    }

    // The first back press only warns; a second one within two seconds leaves.
    @Override
    public void onBackPressed() {
        if (!exitPending) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        }
        else
            super.onBackPressed();
    }

    /**
     * The delayed message with what 0, sent on the first back press, re-arms the exit warning
     * after 2000 ms.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0)
                exitPending = false;
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_signup:
                // Submission goes ahead only if the spinners are in use or the picker has already
                // produced a date; otherwise the birthday-empty dialog is shown.
                if ((manualBirthday) || !(birthday.equals(""))) {
                    if (manualBirthday) {
                        // The month spinner lists 1 to 12, so one is subtracted to match the
                        // zero-based month DatePicker passes to onDateSet; choosing "3" passes 2,
                        // as the picker does for March. The day spinner offers 1 to 31 for every
                        // month, so a pair such as month 2, day 31 can reach formatDate.
                        birthday = CommonUtils.formatDate(Integer.valueOf(this.yearSpinner.getSelectedItem().toString()),
                                Integer.valueOf(this.monthSpinner.getSelectedItem().toString()) - 1,
                                Integer.valueOf(this.daySpinner.getSelectedItem().toString()));

                        if (birthday == "") {
                            CommonUtils.createMessageDialog(Signup3Activity.this,
                                                        getResources().getString(R.string.valid_birthday_empty),
                                                        getResources().getString(R.string.common_done), null).show();
                            break;
                        }
                    }

                    // Only one submit can be outstanding; taps while requesting is true do
                    // nothing.
                    if (!requesting) {
                        requesting = true;
                        StringRequest jsonReq = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup3.php"),
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object result) {
                                        String jsonStr = (String) result;

                                        requesting = false;

                                        try {
                                            JSONObject json_resp = new JSONObject(jsonStr);
                                            int return_code = Integer.parseInt(json_resp.getString("return_code"));
                                            String return_msg = json_resp.getString("return_msg");

                                            // A return_code of 0 opens the nickname step and
                                            // finishes this screen so back doesn't return to it;
                                            // any other code shows the server's return_msg, and
                                            // since requesting is already cleared the user can
                                            // retry.
                                            if (return_code == 0) {
                                                Intent intent = new Intent(getApplicationContext(), Signup4Activity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                            else {
                                                CommonUtils.createMessageDialog(Signup3Activity.this, return_msg,
                                                        getResources().getString(R.string.common_done), null).show();
                                            }
                                        } catch (Exception e) {
                                            // An unparseable reply also switches the screen to
                                            // spinner input for the next attempt.
                                            Toast.makeText(Signup3Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                            showManualBirthdayInput();
                                        }
                                    }
                                }, createErrorListener()) {

                            @Override
                            protected Map<String, String> getParams() {
                                // Volley calls getParams when it builds the request body, so the
                                // birthday field is read then, not when the request object is
                                // created.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("id", userId);
                                params.put("token", token);
                                params.put("birthday", birthday);
                                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                                return params;
                            }
                        };
                        StartApplication.getInstance().addToRequestQueue(jsonReq);
                    }
                }
                else {
                    CommonUtils.createMessageDialog(Signup3Activity.this,
                                                getResources().getString(R.string.valid_birthday_empty),
                                                getResources().getString(R.string.common_done), null).show();
                }
                break;
            case R.id.tvw_calender:
                // Clearing first means that dismissing the picker without choosing a date leaves
                // submit blocked, unless the spinners are in use.
                birthday = "";
                birthdayText.setText("");

                // The picker opens on the date exactly 18 years ago.
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(new Date());
                // Example: if today is day D of month M in year Y, the picker opens on D, M, Y-18.
                minDate.add(Calendar.YEAR, -18);

                try {
                    DatePickerDialog dateDlg = new DatePickerDialog(this,
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    birthday = CommonUtils.formatDate(year, monthOfYear, dayOfMonth);

                                    if (birthday == "") {
                                        showManualBirthdayInput();
                                    }
                                    else
                                        birthdayText.setText(CommonUtils.formatLocalDate(getBaseContext(), year, monthOfYear, dayOfMonth));
                                }
                            },
                            minDate.get(Calendar.YEAR),
                            minDate.get(Calendar.MONTH),
                            minDate.get(Calendar.DAY_OF_MONTH));
                    dateDlg.show();
                } catch (Exception e) {
                    // If the dialog can't be built or shown, the spinners take over.
                    showManualBirthdayInput();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_signup3);

        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        birthdayText = (TextView) findViewById(R.id.tvw_calender);
        birthdayLayout = (LinearLayout) findViewById(R.id.lin_birthday);
        yearSpinner = (Spinner) findViewById(R.id.spn_year);
        monthSpinner = (Spinner) findViewById(R.id.spn_month);
        daySpinner = (Spinner) findViewById(R.id.spn_day);

        Button signupBtn = (Button) findViewById(R.id.btn_signup);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        List<String> arrYear = new ArrayList<String>();
        List<String> arrMonth = new ArrayList<String>();
        List<String> arrDay = new ArrayList<String>();

        // With current year Y the list runs from Y-18 down to Y-80 inclusive, 63 entries, newest
        // first, so the default selection is the youngest year offered.
        for (int year = today.get(Calendar.YEAR)-18; year >= (today.get(Calendar.YEAR)-80) ; year--) {
            arrYear.add(String.valueOf(year));
        }

        for (int month = 1; month <= 12; month++) {
            arrMonth.add(String.valueOf(month));
        }

        for (int day = 1; day <= 31; day++) {
            arrDay.add(String.valueOf(day));
        }

        ArrayAdapter<String> adapterYear = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrYear);
        ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrMonth);
        ArrayAdapter<String> adapterDay = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, arrDay);

        yearSpinner.setAdapter(adapterYear);
        monthSpinner.setAdapter(adapterMonth);
        daySpinner.setAdapter(adapterDay);

        birthdayText.setOnClickListener(this);
        signupBtn.setOnClickListener(this);

        // Fetches the guide text for the birthday step; it does not touch requesting's guard, and
        // transport errors go to the shared error listener.
        StringRequest jsonReq = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup3_info.php"),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        String jsonStr = (String) result;

                        // Any parse failure or missing key is swallowed, leaving the guide text
                        // from the layout.
                        try {
                            JSONObject json_resp = new JSONObject(jsonStr);
                            int return_code = Integer.parseInt(json_resp.getString("return_code"));
                            String return_msg = json_resp.getString("return_msg");

                            if (return_code == 0) {
                                TextView birthdayGuide = (TextView) findViewById(R.id.tvw_birthday_guide);
                                JSONObject json_data = json_resp.getJSONObject("return_data");
                                String guide = json_data.getString("birthday_guide");

                                // An empty guide from the server keeps the layout's default text.
                                if (!guide.equals("")) {
                                    birthdayGuide.setText(guide);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", token);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                return params;
            }
        };
        StartApplication.getInstance().addToRequestQueue(jsonReq);
    }
}
