/*
 * Exercises the settings screen against a running API server: loading match settings, sending each
 * change, device-only push switches, links to other screens, logout, and failed loads. Before each
 * test a dormant member with set match values is logged in. A listener is also attached to the
 * app's private Volley queue, which records the path of every queued request. waitForServer polls
 * the member's five match values until they equal the expected ones, so each UI change can be tied
 * to the request it sends. Reopening the screen checks that the values come back from the server.
 */
package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Member.LoginActivity;
import com.alvolia.android.dating.doodoo.Member.TermsPrivacyActivity;
import com.alvolia.android.dating.doodoo.Member.TermsServiceActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartActivity;
import com.alvolia.android.dating.doodoo.StartApplication;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class SettingInfoActivityTest {

    private Member me;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Filled by the queue listener as the app queues requests, and read by the test to show
     * whether a tap sent anything; a copy-on-write list lets both use it without locking.
     */
    private final List<String> queued = new CopyOnWriteArrayList<String>();

    @Before
    public void logIn() throws Exception {
        // Four values are given here, but the server reports five; the fifth tracks the saving
        // bar, as the assertions below show.
        me = TestSupport.server().createMember("g-cy", "Cy", "2", "1992-01-02").matchSettings(25, 40, 30, 0).dormant(true);
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
        // the paths of the requests the app queues (its queue is private: reached by reflection)
        StartApplication.getInstance().getImageLoader();
        // getImageLoader() is called just before, and the listener is added to whatever queue this
        // field holds at that moment.
        Field queue = StartApplication.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(StartApplication.getInstance())).addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // Only the path is kept, so query parameters never affect what the test compares.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(Uri.parse(request.getUrl()).getPath());
            }
        });
    }

    private SettingInfoActivity openLoaded() {
        final SettingInfoActivity a = Robolectric.buildActivity(SettingInfoActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The spinners must have no pending layout as well as the dialog being gone;
                // otherwise the selected items read afterwards may not yet reflect the loaded
                // values.
                return !a.progressDialog.isShowing() && !a.ageStartSpinner.isLayoutRequested() && !a.ageEndSpinner.isLayoutRequested();
            }
        });
        return a;
    }

    /**
     * The whole array must match, so a request that changes any value besides the intended one
     * keeps the wait going.
     */
    private void waitForServer(final int... settings) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(settings, me.matchSettings());
            }
        });
    }

    @Test
    public void loadsTheServersValuesAndEachChangeIsSentAndKept() {
        SettingInfoActivity a = openLoaded();
        assertEquals("25", a.ageStartSpinner.getSelectedItem().toString());
        assertEquals("40", a.ageEndSpinner.getSelectedItem().toString());
        assertEquals("25~40", a.ageText.getText().toString());
        // Distance is progress plus 2: 28 shows 30 km and 48 shows 50 km, so a maximum of 98
        // covers 2 to 100 km.
        assertEquals(98, a.distanceBar.getMax());
        assertEquals(28, a.distanceBar.getProgress());
        assertEquals("30 km", a.distanceText.getText().toString());
        assertTrue(a.maleCheck.isChecked() && a.femaleCheck.isChecked());
        // The fifth server value is this progress plus 1: progress 1 is sent as 2, and progress 0
        // as 1.
        assertEquals(1, a.savingSeekBar.getProgress());
        assertTrue(a.dormancySwitch.isChecked());

        touch(a.distanceBar, 48);
        assertEquals("50 km", a.distanceText.getText().toString());
        waitForServer(25, 40, 50, 0, 2);
        touch(a.savingSeekBar, 0);
        waitForServer(25, 40, 50, 0, 1);
        touch(a.distanceBar, 48);  // touched where it stands: its own distance is sent, not the other bar's
        // The spinner index is the age minus 18, so index 12 selects 30.
        a.ageStartSpinner.setSelection(30 - 18);
        waitForServer(30, 40, 50, 0, 1);
        assertEquals("30~40", a.ageText.getText().toString());
        a.ageEndSpinner.setSelection(35 - 18);
        waitForServer(30, 35, 50, 0, 1);

        a.femaleCheck.performClick();
        // The fourth value is 0 while both boxes are checked and 1 with only the male box.
        waitForServer(30, 35, 50, 1, 1);
        // Recording the queue size before the refused click proves that clicking the last checked
        // box sends no request.
        int sent = queued.size();
        a.maleCheck.performClick();  // the last box can't be cleared
        assertTrue(a.maleCheck.isChecked());
        assertEquals(sent, queued.size());
        a.dormancySwitch.performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !me.dormant();
            }
        });
        // Changing dormancy sends its own request and leaves all five match values unchanged.
        assertArrayEquals(new int[] {30, 35, 50, 1, 1}, me.matchSettings());
        a.femaleCheck.performClick();
        waitForServer(30, 35, 50, 0, 1);

        SettingInfoActivity again = openLoaded();
        assertEquals("30~35", again.ageText.getText().toString());
        assertEquals("50 km", again.distanceText.getText().toString());
        assertEquals(0, again.savingSeekBar.getProgress());
        assertFalse(again.dormancySwitch.isChecked());
    }

    @Test
    public void pushSwitchesAreKeptOnTheDeviceAndTheLinksOpenTheirScreens() {
        SettingInfoActivity a = openLoaded();
        assertTrue(a.pushMatchingSwitch.isChecked() && a.pushMessageSwitch.isChecked());
        a.pushMatchingSwitch.performClick();
        // The push switch is written to preferences at the moment of the click, with true as the
        // default when nothing is stored.
        assertFalse(PreferenceUtils.getBoolean(app, "is_push_matching", true));
        SettingInfoActivity again = openLoaded();
        assertFalse(again.pushMatchingSwitch.isChecked());
        assertTrue(again.pushMessageSwitch.isChecked());

        // Each link starts its screen directly, which nextStarted reads in the order of the
        // clicks.
        again.findViewById(R.id.tvw_terms_service).performClick();
        assertEquals(TermsServiceActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        again.findViewById(R.id.tvw_terms_privacy).performClick();
        assertEquals(TermsPrivacyActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        again.findViewById(R.id.tvw_withdraw).performClick();
        assertEquals(WithdrawActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAndTheAppStartsAgainAtLogin() {
        SettingInfoActivity a = openLoaded();
        a.findViewById(R.id.tvw_logout).performClick();
        Intent restart = TestSupport.nextStarted();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the restart drop every screen beneath it, so back cannot return to the
        // logged-in app.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        assertNull(me.token());
        // Joining both values to "" checks that the id and the token were both cleared.
        assertEquals("", PreferenceUtils.getString(app, "id", "") + PreferenceUtils.getString(app, "token", ""));

        TestSupport.open(restart);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefusedLoadClosesTheScreenAndAFailedOneItsLoadingDialog() {
        // A token the server doesn't accept makes the load fail, which closes the screen with the
        // connection-failure toast.
        PreferenceUtils.putString(app, "token", "stale");
        final SettingInfoActivity a = Robolectric.buildActivity(SettingInfoActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals(a.getString(R.string.msg_service_connect_fail), ShadowToast.getTextOfLatestToast());

        // With the server stopped the load fails on the network instead: the loading dialog closes
        // and a message dialog takes its place.
        ApiServer.stop();
        final SettingInfoActivity b = Robolectric.buildActivity(SettingInfoActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !b.progressDialog.isShowing();
            }
        });
        assertEquals(a.getString(R.string.msg_service_connect_fail),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** A tap on the bar where the given position lies, as a finger would. */
    private static void touch(SeekBar bar, int progress) {
        // The x position is the left padding plus the share of the track width: for example, a 980
        // px track with no padding and max 98 puts progress 48 at x = 480.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, act as a tap, which moves the bar
        // to that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Fails at once if the computed point did not land on the requested progress.
        assertEquals(progress, bar.getProgress());
    }
}
