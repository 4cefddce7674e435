/*
 * Applies the settings reply to the settings screen. It copies the server's numbers into the
 * activity's fields, sets each widget from them and fills both age spinners from one age list.
 * Only then does it attach the change listeners, so the values set here send no edit requests. On
 * success it closes the loading dialog; any parse or missing-key failure shows a toast and
 * finishes the activity.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

import java.util.ArrayList;

import org.json.JSONObject;

final class InfoResponseListener implements Response.Listener<String> {
    final SettingInfoActivity activity;

    InfoResponseListener(SettingInfoActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onResponse(String response){
        // 설정 정보 처리
        try {
            JSONObject jsonObject  = new JSONObject(response);
            JSONObject resultData  = jsonObject.getJSONObject("return_data");
            String     isDormancy  = resultData.getString("is_dormandy");

            // 연령 및 거리 설정
            activity.age = resultData.getInt("age");
            activity.ageMin = resultData.getInt("age_min");
            activity.ageMax = resultData.getInt("age_max");
            activity.distanceMin = resultData.getInt("distance_min");
            activity.distanceMax = resultData.getInt("distance_max");
            activity.ageStart = resultData.getInt("age_start");
            activity.ageEnd = resultData.getInt("age_end");
            activity.distance = resultData.getInt("distance");
            activity.sex = resultData.getInt("sex");
            activity.dataSaving = resultData.getInt("data_saving");

            // The bar's range starts at 0, so both values are shifted down by distanceMin. For
            // example, min 2, max 100 and distance 30 give max 98 and progress 28, and
            // onProgressChanged adds distanceMin back to show 30 km.
            int tempDistanceMax = activity.distanceMax - activity.distanceMin;
            int tempDistance = activity.distance - activity.distanceMin;

            // The dormancy flag is read as a string, and only "1" turns the switch on.
            activity.dormancySwitch.setChecked(isDormancy.equals("1"));

            // 거리 Layout 변경
            activity.distanceBar.setMax(tempDistanceMax);
            activity.distanceBar.setProgress(tempDistance);
            activity.distanceText.setText(String.valueOf(activity.distance) + " km");

            // 성별
            activity.maleCheck.setChecked(activity.sex == 0 || activity.sex == 1);
            // Sex code 0 checks both boxes, 1 only male and 2 only female; any other value leaves
            // both unchecked.
            activity.femaleCheck.setChecked(activity.sex == 0 || activity.sex == 2);

            // 나이 Spinner Layout 변경
            activity.ageText.setText(activity.ageStart + "~" + activity.ageEnd);

            // 데이터 절약 수준
            activity.savingSeekBar.setMax(2);
            // Server level 1 to 3 maps to progress 0 to 2; onStopTrackingTouch adds the 1 back.
            activity.savingSeekBar.setProgress(activity.dataSaving - 1);

            // 나이 Spinner를 위한 나이 List 생성
            ArrayList<Integer> ages = new ArrayList<Integer>();
            // The range is inclusive, so min 18 and max 20 give 18, 19 and 20; if ageMin exceeds
            // ageMax the list stays empty.
            for(int i = activity.ageMin; i <= activity.ageMax; i++) {
                ages.add(i);
            }

            // Layout에 Spinner 채우기
            ArrayAdapter<Integer>  ageSpinnerAdapter = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_dropdown_item, ages);
            ageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Both spinners share one adapter, so they always offer the same ages.
            activity.ageStartSpinner.setAdapter(ageSpinnerAdapter);
            activity.ageEndSpinner.setAdapter(ageSpinnerAdapter);

            // 초기 값으로 설정
            CommonUtils.selectSpinnerItem(activity.ageStartSpinner, String.valueOf(activity.ageStart));
            CommonUtils.selectSpinnerItem(activity.ageEndSpinner, String.valueOf(activity.ageEnd));

            // Spinner 선택 시 Layout 변경을 위해 OnItemSelectedListener 연결
            AgeSpinnerListener ageSpinnerListener = new AgeSpinnerListener(this);

            activity.ageStartSpinner.setOnItemSelectedListener(ageSpinnerListener);
            activity.ageEndSpinner.setOnItemSelectedListener(ageSpinnerListener);

            // 기타 Listener 설정
            activity.dormancySwitch.setOnCheckedChangeListener(activity);
            // These listeners are attached only after the setChecked and setProgress calls above,
            // so applying the server values does not call back into the activity and resend them.
            activity.distanceBar.setOnSeekBarChangeListener(activity);
            activity.maleCheck.setOnCheckedChangeListener(activity);
            activity.femaleCheck.setOnCheckedChangeListener(activity);
            activity.savingSeekBar.setOnSeekBarChangeListener(activity);

            // Progress Dialog 닫기
            if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }
        } catch (Exception ex) {
            // This is reached on malformed JSON, a missing key or a non-integer field, and the
            // screen is closed rather than left with widgets that were never set.
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
