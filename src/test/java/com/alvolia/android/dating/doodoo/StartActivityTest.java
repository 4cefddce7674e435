/*
 * Checks the app's offline handling by setting the shadow connectivity manager's active network to
 * null or to a connected Wi-Fi network. Any screen created or resumed while offline finishes and
 * opens the offline screen. That screen keeps the user there with a toast until a network is
 * present, then starts the app again from StartActivity.
 */
package com.alvolia.android.dating.doodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvolia.android.dating.doodoo.Member.GenderRetryActivity;
import com.alvolia.android.dating.doodoo.Member.LoginActivity;
import com.alvolia.android.dating.doodoo.Other.NetworkDisconnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void anyScreenOpenedOrResumedWithNoNetworkShowsTheOfflineScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built and paused while the network is still up, so its offline check can only run when
        // it is resumed below.
        ActivityController<GenderRetryActivity> resumed = Robolectric.buildActivity(GenderRetryActivity.class).setup().pause();
        // A null active network is how the test makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(NetworkDisconnectActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        resumed.resume();
        assertTrue(resumed.get().isFinishing());
        Intent offline = TestSupport.nextStarted();
        assertEquals(NetworkDisconnectActivity.class.getName(), offline.getComponent().getClassName());
        // Compared for equality, not as a bitmask, so no other flag may be set on the offline
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, offline.getFlags());
    }

    @Test
    public void offlineScreenWaitsForTheNetworkThenStartsTheAppAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        // follow() builds the screen that StartActivity just started, so the test continues on the
        // offline screen itself.
        NetworkDisconnectActivity offline = TestSupport.follow();

        offline.findViewById(R.id.btn_re_connect).performClick();
        // While still offline, the reconnect button only shows a toast and leaves the screen open.
        assertEquals(offline.getString(R.string.msg_network_disconnect), ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());

        // A connected Wi-Fi network info makes the next reconnect tap see a network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        offline.findViewById(R.id.btn_re_connect).performClick();
        assertEquals(StartActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }
}
