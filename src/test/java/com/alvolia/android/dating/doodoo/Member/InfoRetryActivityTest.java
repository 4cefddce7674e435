/*
 * Tests the screen that asks a member in status 22 for gender and birthday again. setUp stores
 * that member's credentials, opens the screen and waits until the server's birthday guide has
 * loaded, so each test starts from a ready screen. The tests check the client-side refusals for
 * missing fields, that one valid submit updates the member and opens matching, and that the
 * server's age refusal is shown while the status stays unchanged.
 */
package com.alvolia.android.dating.doodoo.Member;

import static com.alvolia.android.dating.doodoo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class InfoRetryActivityTest {

    private Member me;
    private InfoRetryActivity screen;

    @Before
    public void setUp() {
        ApiServer server = TestSupport.server();
        // Status 22 is the state this screen serves; a successful submit is expected to reset it
        // to 0.
        me = server.createMember("g-retry", "Retry", "1", "2001-01-01").status(22);
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "id", me.id());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", me.token());
        screen = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), InfoRetryActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) screen.findViewById(R.id.tvw_birthday_guide)).getText().toString()
                        .equals("Please enter your birthday again. You must be at least 18 years old.");
            }
        });
    }

    @Test
    public void refusesAMissingGenderOrBirthdayThenSendsBothOnceAndOpensMatching() {
        // With neither field set the gender message comes first, and after a gender is chosen the
        // birthday message follows, so the checks run in that order.
        submit();
        assertTrue(dialogTexts().contains(screen.getString(R.string.valid_gender_empty)));
        screen.femaleRadio.setChecked(true);
        submit();
        assertTrue(dialogTexts().contains(screen.getString(R.string.valid_birthday_empty)));

        Device.pickDate(screen, 1995, 5, 15);
        // Month 5 is June because the picker counts months from 0.
        assertEquals("1995-06-15", screen.birthdayText);
        submit();
        // Two quick submits: the assertions below expect only one matching screen started, so the
        // second tap must not send again.
        submit();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(MatchingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // No second started activity, which confirms that only one submit went through.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The female radio is sent as sex "2".
        assertEquals("2", me.sex());
        assertEquals("1995-06-15", me.birthday());
        assertEquals(0, me.status());
    }

    @Test
    public void theServerRefusesABirthdayUnder18WithItsMessage() {
        screen.maleRadio.setChecked(true);
        Calendar today = Calendar.getInstance();
        // Today's date gives an age of 0, so the client accepts the filled form and only the
        // server's 18-year rule refuses it.
        Device.pickDate(screen, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        submit();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTexts().contains("You must be at least 18 years old.");
            }
        });
        // After the refusal the screen stays open and the status stays 22.
        assertFalse(screen.isFinishing());
        assertEquals(22, me.status());
    }

    private void submit() {
        screen.findViewById(R.id.btn_signup).performClick();
    }

    /**
     * Collects the texts of the latest dialog's views, and fails with a NullPointerException if no
     * dialog has been shown.
     */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return TestSupport.texts(dialog.getWindow().getDecorView());
    }
}
