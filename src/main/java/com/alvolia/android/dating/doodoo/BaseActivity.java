/*
 * Keeps activities from running without a network connection: on creation and again on every
 * resume it asks CommonUtils whether a network is available and, if none is, replaces the whole
 * task with NetworkDisconnectActivity and finishes itself. Subclasses get this only by calling
 * super.onCreate and super.onResume.
 */
package com.alvolia.android.dating.doodoo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Other.NetworkDisconnectActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(CommonUtils.isNetworkAvailable(getApplicationContext()) == false){
            Intent intent = new Intent(getApplicationContext(), NetworkDisconnectActivity.class);
            // Combining CLEAR_TASK with NEW_TASK empties the existing back stack, so pressing back
            // on the disconnect screen cannot return to an activity that needs the network.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs again here because the connection may have dropped while the activity was
        // in the background.
        if(CommonUtils.isNetworkAvailable(getApplicationContext()) == false){
            Intent intent = new Intent(getApplicationContext(), NetworkDisconnectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            this.finish();
        }
    }
}
