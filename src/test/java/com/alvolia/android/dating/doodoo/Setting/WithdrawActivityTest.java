/*
 * Checks the withdrawal screen's guards and its result. A blank nickname is refused on the device,
 * and another member's nickname is refused by the server, with both accounts kept. The member's
 * own nickname deletes the account, clears the stored login, finishes the screen and restarts the
 * app through StartActivity, which then routes to login.
 */
package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Member.LoginActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    @Test
    public void withdrawsOnlyForTheMembersOwnNicknameThenTheAppStartsAgainAtLogin() {
        ApiServer server = TestSupport.server();
        final Member me = server.createMember("g-di", "Di", "2", "1994-05-06");
        // A second member exists only so that a real but foreign nickname can be typed in.
        server.createMember("g-ed", "Ed", "1", "1991-02-03");
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
        final WithdrawActivity a = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        EditText nickname = (EditText) a.findViewById(R.id.edt_nickname);

        // With the field empty the click is stopped by validation: the message appears and
        // withdrawing never becomes true, so no request was made.
        a.findViewById(R.id.btn_withdraw).performClick();
        assertEquals(a.getString(R.string.valid_nickname_empty), message());
        assertFalse(a.withdrawing);

        nickname.setText("Ed");
        a.findViewById(R.id.btn_withdraw).performClick();
        // The foreign nickname is sent to the server, so the test waits for withdrawing to reset
        // before reading the refusal message.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !a.withdrawing;
            }
        });
        assertEquals("The nickname does not match your profile.", message());
        assertNotNull(server.member("g-di"));
        assertNotNull(server.member("g-ed"));

        nickname.setText("Di");
        a.findViewById(R.id.btn_withdraw).performClick();
        // Only a matching nickname leads on to the restart intent read here.
        Intent restart = TestSupport.nextStarted();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        assertNull(server.member("g-di"));
        assertEquals("Your account has been withdrawn. Thank you for using the service.", ShadowToast.getTextOfLatestToast());
        // Joining both stored values to "" checks that the id and the token were both removed.
        assertEquals("", PreferenceUtils.getString(app, "id", "") + PreferenceUtils.getString(app, "token", ""));

        TestSupport.open(restart);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    private static String message() {
        // Reads the latest alert dialog's message; a dialog without a message would throw here.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
