/*
 * Asks the user again for gender and birthday and sends them to the server. On creation it queues
 * a birthday_retry_edit request before the user has entered anything. The birthday normally comes
 * from a DatePickerDialog; if building or showing the dialog throws, the screen switches to year,
 * month and day spinners. Submitting checks gender first, then the birthday, and queues at most
 * one info_retry_ok request per screen instance.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class InfoRetryActivity extends BaseActivity implements View.OnClickListener {
    public String userId, token;
    public RadioButton maleRadio, femaleRadio;
    public TextView calendarText;
    public LinearLayout birthdayLayout;
    public Spinner yearSpinner, monthSpinner, daySpinner;
    /**
     * useSpinners makes submit read the spinners. birthdaySubmitted allows only one submit
     * request per screen.
     */
    public Boolean useSpinners = false, birthdaySubmitted = false;
    /**
     * Holds the chosen date as formatted text; the empty string means no date has been chosen, and
     * the submit branch checks for it.
     */
    public String birthdayText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info_retry);

        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        calendarText = (TextView) findViewById(R.id.tvw_calender);
        birthdayLayout = (LinearLayout) findViewById(R.id.lin_birthday);
        yearSpinner = (Spinner) findViewById(R.id.spn_year);
        monthSpinner = (Spinner) findViewById(R.id.spn_month);
        daySpinner = (Spinner) findViewById(R.id.spn_day);
        Button okButton = (Button) findViewById(R.id.btn_signup);
        maleRadio = (RadioButton) findViewById(R.id.rdo_male);
        femaleRadio = (RadioButton) findViewById(R.id.rdo_female);

        // The calendar starts at the current date, so the year range below moves with the device
        // clock.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        ArrayList<String> yearList = new ArrayList<>();
        ArrayList<String> monthList = new ArrayList<>();
        ArrayList<String> dayList = new ArrayList<>();

        // For a current year Y the list runs from Y-18 down to Y-80, newest first, which gives 63
        // entries; the first spinner item is therefore the youngest allowed age.
        int start_year = c.get(Calendar.YEAR) - 18;
        int end_year = c.get(Calendar.YEAR) - 80;

        for (int i = start_year; i >= end_year; i--) {
            yearList.add(String.valueOf(i));
        }

        for (int i = 1; i <= 12; i++) {
            monthList.add(String.valueOf(i));
        }

        // Day choices are always 1 to 31 for every month; the spinners do not limit the days to
        // the selected month.
        for (int i = 1; i <= 31; i++) {
            dayList.add(String.valueOf(i));
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, yearList);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, monthList);
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, dayList);

        yearSpinner.setAdapter(yearAdapter);
        monthSpinner.setAdapter(monthAdapter);
        daySpinner.setAdapter(dayAdapter);

        calendarText.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // This request is queued as soon as the screen is created, independently of the submit
        // button.
        BirthdayRetryEditRequest request = new BirthdayRetryEditRequest(this, Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/birthday_retry_edit.php"),
                new BirthdayRetryEditResponseListener(this), new InfoRetryErrorListener(this));

        StartApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvw_calender:
                // Any earlier choice is cleared before the picker opens, so cancelling the picker
                // leaves no birthday and a later submit shows the birthday-empty message unless
                // spinners are in use.
                birthdayText = "";
                calendarText.setText("");

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());

                try {
                    // The picker opens on today's date; Calendar.MONTH is zero-based, which
                    // matches what DatePickerDialog expects.
                    DatePickerDialog dialog = new DatePickerDialog(InfoRetryActivity.this, new BirthdayDateSetListener(this),
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));

                    dialog.show();
                } catch (Exception e) {
                    // Any exception while creating or showing the picker switches the screen to
                    // the spinners for the rest of its life.
                    showBirthdaySpinners();
                }

                break;

            case R.id.btn_signup:
                // Gender is checked first, so with neither radio checked the gender message is
                // shown even when the birthday is missing too.
                if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
                    CommonUtils.createMessageDialog(InfoRetryActivity.this, getResources().getString(R.string.valid_gender_empty),
                            getResources().getString(R.string.common_done), null).show();
                } else if (useSpinners || !birthdayText.equals("")) {
                    if (useSpinners) {
                        int year = Integer.valueOf(yearSpinner.getSelectedItem().toString());
                        // The month shown to the user is 1 to 12 and is converted to zero-based
                        // before formatting, so a selected "3" is passed as 2.
                        int month = Integer.valueOf(monthSpinner.getSelectedItem().toString()) - 1;
                        int day = Integer.valueOf(daySpinner.getSelectedItem().toString());

                        birthdayText = CommonUtils.formatDate(year, month, day);

                        if (birthdayText == "") {
                            CommonUtils.createMessageDialog(InfoRetryActivity.this, getResources().getString(R.string.valid_birthday_empty),
                                    getResources().getString(R.string.common_done), null).show();
                            break;
                        }
                    }

                    // Once a submit has been queued, later taps end here; returning instead of
                    // breaking has the same effect because nothing follows the switch.
                    if (birthdaySubmitted) {
                        return;
                    }

                    // The flag is set before the request is queued, so a quick second tap cannot
                    // queue a duplicate submit.
                    birthdaySubmitted = true;

                    InfoRetryRequest request = new InfoRetryRequest(this, Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/info_retry_ok.php"),
                            new InfoRetryResponseListener(this), new InfoRetryErrorListener(this));

                    StartApplication.getInstance().addToRequestQueue(request);
                } else {
                    // Reached when spinners are not in use and no date was picked from the dialog.
                    CommonUtils.createMessageDialog(InfoRetryActivity.this, getResources().getString(R.string.valid_birthday_empty),
                            getResources().getString(R.string.common_done), null).show();
                }
                break;

            default:
        }
    }

    // Switches birthday entry from the date picker to the year/month/day spinners
    public final void showBirthdaySpinners() {
        useSpinners = true;
        calendarText.setVisibility(View.GONE);
        birthdayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Static helper that lets another class switch an instance to spinner entry.
     */
    public static void showBirthdaySpinnersFor(InfoRetryActivity infoRetryActivity) {
        infoRetryActivity.showBirthdaySpinners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
