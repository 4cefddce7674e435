/*
 * Tests the login screen from the tap on login to the screen it opens next. tapLogin must run
 * before choose, because it records the sign-in intent the screen started for a result and choose
 * answers that same intent. A new Google id goes to signup carrying the id and token, and an
 * existing member is saved in preferences and routed by its status. A cancelled or tokenless
 * sign-in changes nothing, and back must be pressed twice to close.
 */
package com.alvolia.android.dating.doodoo.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apiserver.Member;

/** Login: the sign-in stand-ins, then the app's login against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ApiServer server;
    private Context app;
    private LoginActivity login;
    private Intent chooser;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps login, which opens the account chooser of the sign-in stand-in. */
    private void tapLogin() {
        login.findViewById(R.id.lin_login).performClick();
        // Takes the sign-in intent off the for-result queue so that choose can answer it.
        chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, chooser.getAction());
        // Discards one entry from the application's started-activity queue so that it is not taken
        // for the next screen in later checks.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The user chooses this account (no account: null id). */
    private void choose(String googleId, String idToken) {
        // A null id models a closed chooser, RESULT_CANCELED with no data; otherwise the result is
        // RESULT_OK with the id and token extras, even when the token is null.
        shadowOf(login).receiveResult(chooser, googleId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, googleId == null ? null
                : new Intent().putExtra(GoogleSignInApi.EXTRA_ID, googleId).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken));
    }

    @Test
    public void newMemberOpensSignup2WithItsGoogleIdAndToken() {
        tapLogin();
        // a second tap while signing in opens nothing
        login.findViewById(R.id.lin_login).performClick();
        // The second tap queues nothing new while sign-in is pending.
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        choose("g-new", "id-token-new");
        Intent next = TestSupport.nextStarted();
        assertEquals(Signup2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("g-new", next.getStringExtra("google_id"));
        assertEquals("id-token-new", next.getStringExtra("google_token"));
        // Login creates no member: the server still holds none for the new id.
        assertNull(server.member("g-new"));
    }

    @Test
    public void existingMemberIsStoredAndRoutedByStatus() {
        Member member = server.createMember("g-old", "Jun", "1", "1990-01-20");
        // Pairs of a status and the expected screen class relative to the app package, which the
        // loop reads two entries at a time.
        String[] screens = {"0", "Dating.MatchingActivity", "13", "Member.Signup4Activity",
                "22", "Member.GenderRetryActivity", "23", "Member.IntroductionRetryActivity",
                "24", "Member.BirthdayRetryActivity"};
        for (int i = 0; i < screens.length; i += 2) {
            member.status(Integer.parseInt(screens[i]));
            // A fresh screen is built for each status because the previous one finishes after
            // routing.
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            tapLogin();
            choose("g-old", "id-token-old");
            assertEquals("status " + screens[i], "com.alvolia.android.dating.doodoo." + screens[i + 1],
                    TestSupport.nextStarted().getComponent().getClassName());
            assertTrue(login.isFinishing());
            // On each pass the id and the member's current server token must have been saved.
            assertEquals("g-old", PreferenceUtils.getString(app, "id", ""));
            assertEquals(member.token(), PreferenceUtils.getString(app, "token", ""));
        }
    }

    @Test
    public void failedSignInSendsNothing() {
        Member member = server.createMember("g-old", "Jun", "1", "1990-01-20");
        String token = member.token();

        // the chooser closed without an account
        tapLogin();
        choose(null, null);
        // Runs pending main-thread work so that any dialog that would be posted is shown before
        // the check that there is none.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // an account without an id token fails the Firebase sign-in
        tapLogin();
        choose("g-old", null);
        // The failure is reported asynchronously, so the test polls until a dialog appears.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_service_connect_fail), shadowOf(dialog).getMessage().toString());

        // The member's token is unchanged, no id was saved and no screen was opened.
        assertEquals(token, member.token());
        assertEquals("", PreferenceUtils.getString(app, "id", ""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void backTwiceExits() {
        // The first back shows the exit toast and keeps the screen open, and the second back
        // finishes it.
        login.onBackPressed();
        assertEquals(app.getString(R.string.msg_backbutton_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
