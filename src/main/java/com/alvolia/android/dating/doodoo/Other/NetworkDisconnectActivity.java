/*
 * Shown when there is no network connection. The reconnect button checks connectivity again and
 * either restarts the app at StartActivity or shows a toast and stays. Unlike the other screens
 * here it extends AppCompatActivity directly, and its toolbar gets no Up button.
 */
package com.alvolia.android.dating.doodoo.Other;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartActivity;

public class NetworkDisconnectActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_network_disconnect);

        Button btnReconnect = (Button) findViewById(R.id.btn_re_connect);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnReconnect.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_re_connect :
                // Connectivity is checked at tap time rather than assumed from when the screen
                // opened.
                if(CommonUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current
                    // task, so StartActivity becomes the only screen and Back cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Otherwise the screen remains open so the user can tap reconnect again.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_network_disconnect), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
