/*
 * Splash screen that waits two seconds and then posts the app-start request to the server.
 * StartResponseListener and StartErrorListener decide what happens next. The request carries the
 * saved id and token, the app version, the saved push token and the language. The three click
 * listeners are fields so that the response listener can attach them to the dialog it stores in
 * updateDialog. exitListener and restartListener both dismiss that dialog, so they rely on it
 * having been set first.
 */
package com.alvolia.android.dating.doodoo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.Dialogs;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class StartActivity extends BaseActivity {
    private Handler handler;
    private Runnable startRunnable;
    Dialogs.MessageDialog updateDialog;

    /**
     * Opens the store listing built from this package name and closes the splash screen.
     */
    View.OnClickListener playStoreListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + StartActivity.this.getPackageName()));
            StartActivity.this.startActivity(intent);
            StartActivity.this.finish();
        }
    };

    View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            StartActivity.this.updateDialog.dismiss();
            StartActivity.this.finish();
        }
    };

    /**
     * Cancel button of the optional-update dialog. A fresh StartActivity sends the start request
     * again, and because last_update_msg_version now matches the current version, the dialog is
     * not shown a second time.
     */
    View.OnClickListener restartListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            StartActivity.this.updateDialog.dismiss();

            // 앱 재실행
            Intent restartIntent = new Intent(getApplicationContext(), StartActivity.class);
            StartActivity.this.startActivity(restartIntent);
            StartActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Read once here and captured by the request below; a missing push token is sent as an
        // empty string.
        final String pushToken = PreferenceUtils.getString(getBaseContext(), "token_push", "");

        startRunnable = new Runnable() {
            @Override
            public void run() {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/other/app_start.php"), new StartResponseListener(StartActivity.this), new StartErrorListener(StartActivity.this)) {
                    @Override
                    protected final Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", PreferenceUtils.getString(getBaseContext(), "id", ""));
                        params.put("token", PreferenceUtils.getString(getBaseContext(), "token", ""));
                        params.put("app_ver", CommonUtils.getAppVersion(getBaseContext()));
                        params.put("token_push", pushToken);
                        params.put("language", CommonUtils.getLanguage(getBaseContext()));

                        return params;
                    }
                };

                // Queued through the application so that the shared timeout and tag apply.
                StartApplication.getInstance().addToRequestQueue(stringRequest);
            }
        };

        handler = new Handler();
        // The delay is in milliseconds, so the splash layout stays on screen for two seconds
        // before the request is sent.
        handler.postDelayed(startRunnable, 2000);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops the request from being sent for an activity that was
        // destroyed within the two-second window.
        this.handler.removeCallbacks(this.startRunnable);
        super.onDestroy();
    }
}
