/*
 * Shows a guide screen and records in preferences, under the key "is_guide", that it has been
 * displayed; the sign-up button only closes the screen.
 */
package com.alvolia.android.dating.doodoo.Other;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_guide);

        Button btnSignUp = (Button) findViewById(R.id.btn_signup);

        // The flag is written as soon as the screen is created, so it is set even if the user
        // leaves without tapping the button.
        PreferenceUtils.putBoolean(getApplicationContext(), "is_guide", true);


        btnSignUp.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signup :

                finish();
                break;
            default:
                break;
        }
    }
}
