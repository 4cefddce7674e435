/*
 * Drives sign-up steps 2 through 6 with Robolectric against the ApiServer from TestSupport, and
 * checks both what each screen shows and what the server's Member record holds afterwards. Steps 3
 * to 6 act for the member stored under the "id" and "token" preferences, so a test that starts
 * past step 2 first logs a member in with signedIn. The helpers alertOn, waitText and tapAndFollow
 * let a test tap a view and then read the alert, the text or the next screen that the tap brings
 * up. Step 6's keyword popup is tested in its own class.
 */
package com.alvolia.android.dating.doodoo.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;

import java.util.Calendar;

import apiserver.ApiServer;
import apiserver.Member;

/** Sign-up and the terms pages it links, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    /**
     * Fresh for each test from TestSupport.server(); tests read member state from it after
     * tapping.
     */
    private ApiServer server;
    private Context app;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** A member stopped at this sign-up status, logged in on the device. */
    private Member signedIn(int status) {
        // Sets the member's server-side sign-up status; the tests here use 12 for the steps from
        // the birthday on and 14 for the photo step.
        Member member = server.createMember("g-up", "Mina", "2", "1995-04-02").status(status);
        // Stored under the same keys that step 2 writes, as newMemberSignsUpStepByStep asserts, so
        // the later steps see this member as logged in.
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());
        return member;
    }

    /** Taps the view and returns the message of the alert that comes up. */
    static String alertOn(Activity screen, int id) {
        // Cleared first so that an alert left over from an earlier tap is not taken for this one,
        // which would make the wait below pass at once.
        ShadowAlertDialog.reset();
        screen.findViewById(id).performClick();
        // Polled, because the alert may come up after asynchronous work rather than inside
        // performClick.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void waitText(Activity screen, int id, String text) {
        // Polls until the TextView holds exactly this text, since these guide texts arrive after
        // the screen is set up.
        TestSupport.waitFor(() -> text.equals(((TextView) screen.findViewById(id)).getText().toString()));
    }

    static <T extends Activity> T tapAndFollow(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Returns whatever activity TestSupport.follow yields, typed by the caller's assignment,
        // so landing on the wrong screen fails with a ClassCastException at that assignment.
        return TestSupport.follow();
    }

    @Test
    public void newMemberSignsUpStepByStep() throws Exception {
        // Step 2 starts with the Google id and token passed in the intent; no member exists for
        // "g-new" until the sign-up button is tapped.
        Intent fromLogin = new Intent(app, Signup2Activity.class)
                .putExtra("google_id", "g-new").putExtra("google_token", "id-token-new");
        Signup2Activity step2 = Robolectric.buildActivity(Signup2Activity.class, fromLogin).setup().get();
        step2.findViewById(R.id.rdo_female).performClick();
        step2.findViewById(R.id.chk_terms_service).performClick();
        step2.findViewById(R.id.chk_terms_privacy).performClick();
        // Gender and both terms boxes are set before this tap; the tap creates the member, and the
        // token the server issues is then saved on the device.
        Signup3Activity step3 = tapAndFollow(step2, R.id.btn_signup);
        Member member = server.member("g-new");
        assertEquals("2", member.sex());
        assertEquals("g-new", PreferenceUtils.getString(app, "id", ""));
        assertEquals(member.token(), PreferenceUtils.getString(app, "token", ""));

        // step 3: the server's guide, then the date picker
        waitText(step3, R.id.tvw_birthday_guide, "You must be at least 18 years old to join. Your birthday can't be changed later.");
        // The month is zero-based, as in Calendar, so 1996, 6, 9 reaches the server as
        // "1996-07-09".
        Device.pickDate(step3, 1996, 6, 9);
        assertFalse(((TextView) step3.findViewById(R.id.tvw_calender)).getText().toString().isEmpty());
        Signup4Activity step4 = tapAndFollow(step3, R.id.btn_signup);
        assertEquals("1996-07-09", member.birthday());

        ((EditText) step4.findViewById(R.id.edt_nickname)).setText("Sora");
        Signup5Activity step5 = tapAndFollow(step4, R.id.btn_signup);
        assertEquals("Sora", member.nickname());

        // step 5: no photo yet, so the button picks one; the upload shows it and only then submits
        waitText(step5, R.id.tvw_photo_guide, "Choose a photo that clearly shows your face.");
        step5.findViewById(R.id.btn_signup).performClick();
        // A crop that produced an empty byte array must not start an upload, so no progress dialog
        // is created.
        Device.pickAndCrop(step5, 0x3366CC, new byte[0]);  // a crop that wrote no image sends nothing
        assertNull(step5.progressDialog);
        step5.findViewById(R.id.btn_signup).performClick();
        Device.pickAndCrop(step5, 0x3366CC);
        ImageRound photo = step5.findViewById(R.id.img_photo1);
        TestSupport.waitFor(() -> Device.showsPhoto(photo));
        assertFalse(member.photoUrls().get(0).isEmpty());
        // Status is 14 after the photo upload; only the final tap moves the member on to 15 and
        // step 6.
        assertEquals(14, member.status());
        assertEquals(Signup6Activity.class, tapAndFollow(step5, R.id.btn_signup).getClass());
        assertEquals(15, member.status());
        // step 6 and its keyword popup: Other.PopupKeywordActivityTest
    }

    @Test
    public void eachStepRefusesMissingInputWithItsMessage() {
        // Each tap reports only the first missing input, in the order gender, terms of service,
        // privacy terms; setting that input makes the next tap report the next one.
        Signup2Activity step2 = Robolectric.buildActivity(Signup2Activity.class).setup().get();
        assertEquals(app.getString(R.string.valid_gender_empty), alertOn(step2, R.id.btn_signup));
        step2.findViewById(R.id.rdo_male).performClick();
        assertEquals(app.getString(R.string.valid_terms_service_empty), alertOn(step2, R.id.btn_signup));
        step2.findViewById(R.id.chk_terms_service).performClick();
        assertEquals(app.getString(R.string.valid_terms_privacy_empty), alertOn(step2, R.id.btn_signup));
        // None of the refused taps created a member on the server.
        assertTrue(server.members().isEmpty());

        // Built straight from Robolectric, steps 3, 4 and 6 have no input yet, so each refuses
        // with its own message.
        Member member = signedIn(12);
        Signup3Activity step3 = Robolectric.buildActivity(Signup3Activity.class).setup().get();
        assertEquals(app.getString(R.string.valid_birthday_empty), alertOn(step3, R.id.btn_signup));

        Signup4Activity step4 = Robolectric.buildActivity(Signup4Activity.class).setup().get();
        assertEquals(app.getString(R.string.valid_nickname_empty), alertOn(step4, R.id.btn_signup));

        Signup6Activity step6 = Robolectric.buildActivity(Signup6Activity.class).setup().get();
        assertEquals(app.getString(R.string.valid_want_empty), alertOn(step6, R.id.btn_signup));
        // The refusals changed nothing: the birthday is still the one the member was created with,
        // and the status stays 12.
        assertEquals("1995-04-02", member.birthday());
        assertEquals(12, member.status());
    }

    /** A device whose date picker can't be made. */
    @Implements(DatePickerDialog.class)
    public static class PickerCantShow extends ShadowDatePickerDialog {
        @Implementation
        @Override
        protected void __constructor__(Context context, int theme, DatePickerDialog.OnDateSetListener listener,
                                       Calendar calendar, int year, int month, int day) {
            throw new IllegalStateException("no date picker on this device");
        }
    }

    @Test
    @Config(shadows = PickerCantShow.class)
    public void birthdayComesFromTheSpinnersWhenThePickerCantShow() {
        Member member = signedIn(12);
        Signup3Activity step3 = Robolectric.buildActivity(Signup3Activity.class).setup().get();
        step3.findViewById(R.id.tvw_calender).performClick();
        // The tap that would open the picker instead hides the calendar text and shows the year,
        // month and day spinners.
        assertEquals(View.GONE, step3.findViewById(R.id.tvw_calender).getVisibility());
        assertEquals(View.VISIBLE, step3.findViewById(R.id.lin_birthday).getVisibility());
        ((Spinner) step3.findViewById(R.id.spn_year)).setSelection(2);
        ((Spinner) step3.findViewById(R.id.spn_month)).setSelection(2);
        ((Spinner) step3.findViewById(R.id.spn_day)).setSelection(14);
        tapAndFollow(step3, R.id.btn_signup);
        // Spinner indexes are zero-based: month index 2 is March and day index 14 is the 15th, and
        // year index 2 is expected to be twenty years before the current year.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 20) + "-03-15", member.birthday());
    }

    @Test
    public void step5ShowsAStoredPhoto() {
        // A member at status 14 who already has a photo on the server; step 5 must load and show
        // it without any pick.
        signedIn(14).photo(ApiServer.sampleJpeg(0xCC6633));
        Signup5Activity step5 = Robolectric.buildActivity(Signup5Activity.class).setup().get();
        ImageRound photo = step5.findViewById(R.id.img_photo1);
        TestSupport.waitFor(() -> Device.showsPhoto(photo));
    }

    @Test
    @Config(qualifiers = "ko")
    public void termsPagesLoadInTheAppsLanguageAndUpClosesThem() {
        Signup2Activity step2 = Robolectric.buildActivity(Signup2Activity.class).setup().get();
        // The two links, their page names and the WebViews they load into are paired by index.
        String[] pages = {"terms_service", "terms_privacy"};
        int[] links = {R.id.tvw_terms_service, R.id.tvw_terms_privacy};
        int[] webs = {R.id.web_terms_service, R.id.web_terms_privacy};
        for (int i = 0; i < 2; i++) {
            Activity terms = tapAndFollow(step2, links[i]);
            String url = shadowOf((WebView) terms.findViewById(webs[i])).getLastLoadedUrl();
            // The "ko" qualifier sets the app language, and the page request carries it as the
            // language parameter.
            assertEquals("https://web.service.example:8443/webview/" + pages[i] + ".php?language=ko", url);
            // Up arrives as the android.R.id.home menu item and must finish the terms screen.
            shadowOf(terms).clickMenuItem(android.R.id.home);
            assertTrue(terms.isFinishing());
        }
    }
}
