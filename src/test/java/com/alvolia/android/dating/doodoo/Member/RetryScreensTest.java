/*
 * Tests the retry screens a member is sent to by status, against the API server from TestSupport.
 * setUp creates a member with one photo and stores its id, token and the is_guide flag. Each step
 * sets the status a screen serves, opens it, and checks that a valid submit writes the new value,
 * resets the status to 0 and opens matching. The photo test starts on the matching screen, follows
 * its update panel into the photo retry screen and walks through each photo the server asked to
 * have changed.
 */
package com.alvolia.android.dating.doodoo.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;
import apiserver.Member;

/** The retry screens against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RetryScreensTest {

    private ApiServer server;
    private Context app;
    private Member member;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        member = server.createMember("g-re", "Mina", "2", "1995-04-02").photo(ApiServer.sampleJpeg(0x112233));
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());
        PreferenceUtils.putBoolean(app, "is_guide", true);
    }

    /**
     * Taps submit and expects matching next, with the status reset to 0; callers must have filled
     * in a valid value first.
     */
    private void opensMatching(Activity screen) {
        screen.findViewById(R.id.btn_signup).performClick();
        assertEquals(MatchingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals(0, member.status());
    }

    @Test
    public void genderIntroductionAndBirthdayRetryLoadWhatTheServerHoldsSendTheNewValueAndOpenMatching() {
        member.status(22);
        GenderRetryActivity gender = Robolectric.buildActivity(GenderRetryActivity.class).setup().get();
        // Submitting before a gender is chosen shows the empty-gender alert and leaves the status
        // at 22.
        assertEquals(app.getString(R.string.valid_gender_empty), SignupTest.alertOn(gender, R.id.btn_signup));
        assertEquals(22, member.status());
        gender.findViewById(R.id.rdo_male).performClick();
        opensMatching(gender);
        assertEquals("1", member.sex());

        member.status(23).introduction("I like long walks.");
        IntroductionRetryActivity intro = Robolectric.buildActivity(IntroductionRetryActivity.class).setup().get();
        TextView held = intro.findViewById(R.id.tvw_introduction);
        // Waits until the introduction the server holds is shown before typing the new one.
        TestSupport.waitFor(() -> held.getText().toString().equals("I like long walks."));
        ((EditText) intro.findViewById(R.id.edt_introduction)).setText("I cook and I climb.");
        opensMatching(intro);
        assertEquals("I cook and I climb.", member.introduction());

        member.status(24);
        BirthdayRetryActivity birthday = Robolectric.buildActivity(BirthdayRetryActivity.class).setup().get();
        TextView guide = birthday.findViewById(R.id.tvw_birthday_guide);
        TestSupport.waitFor(() -> guide.getText().toString().startsWith("Please enter your birthday again."));
        assertEquals(app.getString(R.string.valid_birthday_empty), SignupTest.alertOn(birthday, R.id.btn_signup));
        // Month 11 is December, so the stored birthday becomes 1994-12-31.
        Device.pickDate(birthday, 1994, 11, 31);
        opensMatching(birthday);
        assertEquals("1994-12-31", member.birthday());
    }

    @Test
    public void photoRetryFromMatchingReplacesOrDeletesEachAskedPhotoThenCloses() throws Exception {
        // The member now has two photos and the server asks for photos 1 and 2. The numbers count
        // from 1: after the main photo changes, only [2] remains.
        member.photo(ApiServer.sampleJpeg(0x445566)).requestPhotoUpdate(1, 2);
        // The URLs before any change, used to show that the main photo's URL is replaced.
        List<String> before = member.photoUrls();
        MatchingActivity matching = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        View panel = matching.findViewById(R.id.lin_photo_update);
        TestSupport.waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // Taps the panel's change link and continues on the PhotoRetryActivity it starts.
        PhotoRetryActivity retry = SignupTest.tapAndFollow(matching, R.id.tvw_photo_change);
        TextView guide = retry.findViewById(R.id.tvw_photo_guide);
        TestSupport.waitFor(() -> guide.getText().toString().startsWith("Please replace these photos"));

        // the main photo: no delete; change it
        ImageRound photo = retry.findViewById(R.id.img_photo1);
        View done = retry.findViewById(R.id.btn_done);
        TestSupport.waitFor(() -> Device.showsPhoto(photo));
        // The main photo offers no delete, and done stays hidden until the requested change is
        // sent.
        assertEquals(View.GONE, retry.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, done.getVisibility());
        retry.findViewById(R.id.btn_change).performClick();
        Device.pickAndCrop(retry, 0x778899, new byte[0]);  // a crop that wrote no image sends nothing
        // An empty crop starts no upload, so no progress dialog exists.
        assertNull(retry.progressDialog);
        retry.findViewById(R.id.btn_change).performClick();
        Device.pickAndCrop(retry, 0x778899);
        TestSupport.waitFor(() -> done.getVisibility() == View.VISIBLE);
        // After the first change only photo 2 is still asked for, and the main photo has a new
        // URL.
        assertEquals(Collections.singletonList(2), member.photoUpdate());
        assertNotEquals(before.get(0), member.photoUrls().get(0));

        // the second photo: delete it
        done.performClick();
        // Moving on to the second photo shows delete.
        assertEquals(View.VISIBLE, retry.findViewById(R.id.btn_delete).getVisibility());
        retry.findViewById(R.id.btn_delete).performClick();
        TestSupport.waitFor(() -> done.getVisibility() == View.VISIBLE);
        // The list keeps five slots, with empty strings for the deleted photo and the unused
        // slots, and nothing is asked for anymore.
        assertEquals(Arrays.asList(member.photoUrls().get(0), "", "", "", ""), member.photoUrls());
        assertTrue(member.photoUpdate().isEmpty());
        // The screen stays open until done is tapped after the last requested photo.
        assertFalse(retry.isFinishing());
        done.performClick();
        assertTrue(retry.isFinishing());
    }
}
