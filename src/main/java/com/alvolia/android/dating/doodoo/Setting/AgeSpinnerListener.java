/*
 * Keeps the age range label and the server in step with the two age spinners. A selection in
 * either one rewrites the text as "start~end" and sends edit type "1" with both current values. It
 * reaches the widgets through the activity held by the info listener, and one instance serves both
 * spinners.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.view.View;
import android.widget.AdapterView;

final class AgeSpinnerListener implements AdapterView.OnItemSelectedListener {
    final InfoResponseListener infoListener;

    AgeSpinnerListener(InfoResponseListener infoListener){
        this.infoListener = infoListener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // 나이 Spinner Layout 변경
        this.infoListener.activity.ageText.setText(this.infoListener.activity.ageStartSpinner.getSelectedItem().toString() + "~" + this.infoListener.activity.ageEndSpinner.getSelectedItem().toString());

        // 매칭 나이를 수정합니다.
        this.infoListener.activity.sendSettingEdit("1",
                this.infoListener.activity.ageStartSpinner.getSelectedItem().toString(),
                this.infoListener.activity.ageEndSpinner.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
