/*
 * Runs the real splash screen against the API server and checks where the start-up job leads. Each
 * test stores a member's id and token, starts StartActivity and lets its two-second delay pass on
 * the main looper, then reads the next started screen or the splash's own reaction. Server-side
 * switches cover each case: member status, maintenance, optional and forced update, server type,
 * and an unreachable server.
 */
package com.alvolia.android.dating.doodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import apiserver.ApiServer;
import apiserver.Member;

/** The start job through the real StartActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private ApiServer server;
    private Context app;
    private Member member;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Every test starts logged in as this member, and the member's status decides which screen
        // routing picks.
        member = server.createMember("g-start", "Mina", "2", "1995-04-02");
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());
    }

    /** Starts the splash and lets its 2 s delay pass. */
    private static StartActivity splash() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advancing the main looper by two seconds runs the delayed start-up work that the splash
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return start;
    }

    /** Starts the splash and returns the screen it opens next. */
    private String routed() {
        splash();
        // Returns the short class name, for example ".Member.LoginActivity", which is what the
        // status table compares against.
        return TestSupport.nextStarted().getComponent().getShortClassName();
    }

    /** Waits for the update dialog with this message and taps its cancel button. */
    private static void cancelUpdate(StartActivity start, String message) {
        // The update dialog appears only after the server's version answer, so the test waits for
        // it instead of expecting it at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(update.getWindow().getDecorView()).contains(message));
        update.findViewById(R.id.btn_cancel).performClick();
        assertTrue(start.isFinishing());
    }

    private static void assertNoScreenOpened() {
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void routesEachStatusAndSendsThePushToken() {
        PreferenceUtils.putString(app, "token_push", "push-1");
        // Flat pairs of status and expected screen: even indexes hold statuses, odd indexes screen
        // names.
        String[] screens = {
                "0", ".Dating.MatchingActivity", "11", ".Member.Signup2Activity", "12", ".Member.Signup3Activity",
                "13", ".Member.Signup4Activity", "14", ".Member.Signup5Activity", "15", ".Member.Signup6Activity",
                "22", ".Member.GenderRetryActivity", "23", ".Member.IntroductionRetryActivity",
                "24", ".Member.BirthdayRetryActivity"};
        // Steps by two; at i = 2, for example, status 11 must route to .Member.Signup2Activity.
        for (int i = 0; i < screens.length; i += 2) {
            member.status(Integer.parseInt(screens[i]));
            assertEquals("status " + screens[i], screens[i + 1], routed());
        }
        // The push token stored on the device reaches the server during these starts.
        assertEquals("push-1", member.tokenPush());

        // a token the server doesn't know: login
        PreferenceUtils.putString(app, "token", "old-token");
        // A stored token the server doesn't know sends the user to login.
        assertEquals(".Member.LoginActivity", routed());
    }

    @Test
    public void maintenanceShowsTheServersMessageAndCloses() {
        server.setMaintenance("Back at 6 am.");
        StartActivity start = splash();
        TestSupport.waitFor(start::isFinishing);
        assertEquals("Back at 6 am.", ShadowToast.getTextOfLatestToast());
        // Maintenance ends the start with the server's message as a toast and opens no other
        // screen.
        assertNoScreenOpened();
    }

    @Test
    public void optionalUpdateShowsOncePerVersionAndItsCancelRelaunchesTheSplash() {
        server.setLatestVersion("1.0.1");
        cancelUpdate(splash(), "A new version of the app is available. Would you like to update now?");

        // the relaunched splash no longer asks, and routes
        ShadowDialog.reset();
        // The cancel button of the optional-update dialog starts the splash again instead of
        // closing the app.
        assertEquals(".StartActivity", TestSupport.nextStarted().getComponent().getShortClassName());
        assertEquals(".Dating.MatchingActivity", routed());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateCancelClosesTheApp() {
        server.setMinimumVersion("2.0");
        cancelUpdate(splash(), "This version is no longer supported. Please update the app to continue.");
        // For a forced update, cancel finishes the splash without opening any screen.
        assertNoScreenOpened();
    }

    @Test
    public void movedServiceStoresServerTypeOpensLoginAndLaterRequestsGoToTheSecondHost() {
        server.setServerType("2");
        assertEquals(".Member.LoginActivity", routed());
        // The server type answered at start is stored in preferences, and later requests use it to
        // pick their host.
        assertEquals("2", PreferenceUtils.getString(app, "server_type", ""));
        // the second host answers the next start with the member's status
        assertEquals(".Dating.MatchingActivity", routed());
    }

    @Test
    public void networkErrorClearsTheStoredLoginAndCloses() {
        // With the server stopped, the splash clears the stored id and token, shows the
        // connection-failure toast and closes.
        ApiServer.stop();
        StartActivity start = splash();
        TestSupport.waitFor(start::isFinishing);
        assertEquals(app.getString(R.string.msg_service_connect_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtils.getString(app, "id", ""));
        assertEquals("", PreferenceUtils.getString(app, "token", ""));
        assertNoScreenOpened();
    }
}
