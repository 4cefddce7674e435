/*
 * Checks ProfileInfoActivity for a logged-in member with a photo: what it shows on load, how its
 * three switches send edits that come back on the next load, where its links lead, and what a
 * refused load does. openLoaded builds a fresh screen and waits until both the profile text and
 * the photo are in, so later assertions read loaded state. The member created in logIn is read
 * after each action to see what the server holds.
 */
package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.ConnectActivity;
import com.alvolia.android.dating.doodoo.Member.Device;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class ProfileInfoActivityTest {

    private Member me;

    @Before
    public void logIn() {
        // Each test starts with a member who has a photo and, as the first test asserts, no switch
        // turned on.
        me = TestSupport.server().createMember("g-ann", "Ann", "2", "1995-03-04").photo(ApiServer.sampleJpeg(0x3366cc));
        Context app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    private ProfileInfoActivity openLoaded() {
        final ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the text and the photo, so no assertion runs against a
                // half-loaded screen.
                return ((TextView) a.findViewById(R.id.tvw_profile)).getText().length() > 0 && Device.showsPhoto(a.photoView);
            }
        });
        return a;
    }

    @Test
    public void showsTheProfileAndTheSwitchesSendTheirEditsWhichComeBackOnTheNextLoad() {
        ProfileInfoActivity a = openLoaded();
        // The name, a comma and the age from ageOf, because the hide-age switch is off.
        assertEquals("Ann, " + ageOf("1995-03-04"), a.profileTextView.getText().toString());
        assertEquals(View.VISIBLE, a.connectSwitch.getVisibility());
        assertEquals(View.GONE, a.connectTextView.getVisibility());
        assertFalse(a.hideAgeSwitch.isChecked() || a.hideDistanceSwitch.isChecked());

        // Turning connect on sets the member's top flag, and the switch is then replaced by a text
        // view.
        a.connectSwitch.performClick();
        a.hideAgeSwitch.performClick();
        a.hideDistanceSwitch.performClick();
        assertEquals(View.GONE, a.connectSwitch.getVisibility());
        assertEquals(View.VISIBLE, a.connectTextView.getVisibility());
        // The edits reach the server asynchronously, so this polls until all three flags are set.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.top() && me.hideAge() && me.hideDistance();
            }
        });

        ProfileInfoActivity again = openLoaded();
        // With hide age on, the age is left out of the profile text.
        assertEquals("Ann", again.profileTextView.getText().toString());
        assertEquals(View.GONE, again.connectSwitch.getVisibility());
        assertEquals(View.VISIBLE, again.connectTextView.getVisibility());
        assertTrue(again.hideAgeSwitch.isChecked() && again.hideDistanceSwitch.isChecked());
    }

    @Test
    public void linksOpenEditingSettingsAndTheStoreAndTheMenuLeaves() {
        ProfileInfoActivity a = openLoaded();
        assertStarts(a, R.id.lin_profile_update, ProfileUpdateActivity.class);
        assertStarts(a, R.id.lin_setting, SettingInfoActivity.class);
        assertStarts(a, R.id.lin_premium, PremiumActivity.class);
        a.findViewById(R.id.lin_menu_setting).performClick();
        // The settings menu item keeps this screen open.
        assertFalse(a.isFinishing());
        assertStarts(a, R.id.lin_menu_message, ConnectActivity.class);
        assertTrue(a.isFinishing());

        // A new screen, because a is already finishing after the message menu item.
        ProfileInfoActivity b = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        b.findViewById(R.id.lin_menu_matching).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void aRefusedLoadShowsTheFailureAndTheSwitchesSendNothing() {
        // A token the server does not accept, so the load is refused.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", "stale");
        final ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        // The failure dialog shows the msg_service_connect_fail text.
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(a.getString(R.string.msg_service_connect_fail)));

        a.hideAgeSwitch.performClick();
        a.connectSwitch.performClick();
        // The real token is restored only after the switches were tapped under the stale one.
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", me.token());
        ProfileInfoActivity b = openLoaded(); // a later load, after the server had any edit
        // The taps made while the load was refused did not change the server, and the next load
        // shows hide age off.
        assertFalse(me.hideAge() || me.top());
        assertFalse(b.hideAgeSwitch.isChecked());
    }

    private static void assertStarts(ProfileInfoActivity a, int id, Class<?> screen) {
        a.findViewById(id).performClick();
        // The next activity started after the tap must be the expected screen.
        assertEquals(screen.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    /**
     * Counts whole years from the birthday to today with Period, as the screen must; the count
     * goes up only on the birthday's anniversary itself.
     */
    private static int ageOf(String birthday) {
        java.time.LocalDate b = java.time.LocalDate.parse(birthday);
        return java.time.Period.between(b, java.time.LocalDate.now()).getYears();
    }
}
