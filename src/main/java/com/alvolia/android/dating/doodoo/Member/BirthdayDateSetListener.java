/*
 * Receives the date chosen in the picker of InfoRetryActivity and stores it in birthdayText, the
 * value InfoRetryRequest later sends.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.alvolia.android.dating.doodoo.Common.CommonUtils;

/**
 * Picked date of the info retry screen: sets birthdayText and shows the date, or falls back to
 * the spinners when formatDate gives nothing.
 */
final class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener {
    final InfoRetryActivity activity;

    BirthdayDateSetListener(InfoRetryActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        // month is the picker's 0-based month, passed to formatDate unchanged.
        activity.birthdayText = CommonUtils.formatDate(year, month, day);

        // An empty result switches to the spinners, and calendarText is left as it was.
        if (activity.birthdayText.equals("")) {
            InfoRetryActivity.showBirthdaySpinnersFor(activity);
        } else {
            activity.calendarText.setText(CommonUtils.formatLocalDate(activity.getBaseContext(), year, month, day));
        }
    }
}
