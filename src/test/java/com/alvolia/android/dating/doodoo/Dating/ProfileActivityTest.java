/*
 * Drives the member profile screen under Robolectric against the API server from TestSupport.
 * setUp creates a viewer and a profile owner with three photos, an introduction and two wants, and
 * stores the viewer's id and token in preferences. Each test opens the screen with the owner's seq
 * as an extra and waits on its asynchronous load before asserting. The tests cover the loaded
 * profile with its photo pager and buttons, the report dialog, and the error path for an unknown
 * seq.
 */
package com.alvolia.android.dating.doodoo.Dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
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
import apiserver.Store;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ApiServer server;
    private Member me;
    private Member her;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // The two members' coordinates feed the distance on the profile, which the first test
        // expects to read 27 km.
        me = server.createMember("g-me", "Minho", "1", "1995-05-05").location(37.5665, 126.9780);
        her = server.createMember("g-her", "Hana", "2", "1997-03-03").location(37.4563, 126.7052)
                .photo(ApiServer.sampleJpeg(0x993366)).photo(ApiServer.sampleJpeg(0x339966)).photo(ApiServer.sampleJpeg(0x336699))
                .introduction("I like long walks.").want("W02", "W08");
        Application app = RuntimeEnvironment.getApplication();
        // Stored before any test builds the screen, so the profile is requested as this member.
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    /**
     * setup() runs the full create, start and resume sequence; callers pass a member's seq as a
     * decimal string.
     */
    private ProfileActivity open(String seq) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("seq", seq);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /**
     * Reads a view's text as a String, and throws ClassCastException if the id names a view that
     * is not a TextView.
     */
    private static String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndATappedPhotoOpensInThePhotoViewer() {
        final ProfileActivity a = open(String.valueOf(her.seq()));
        // The profile arrives asynchronously, so lin_profile turning visible is the signal that
        // loading ended; the loading panel lin_ready is then expected gone.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return a.findViewById(R.id.lin_profile).getVisibility() == View.VISIBLE; }
        });
        assertEquals(View.GONE, a.findViewById(R.id.lin_ready).getVisibility());
        assertTrue(text(a, R.id.tvw_profile).startsWith("Hana, "));
        assertEquals("27 km", text(a, R.id.tvw_distance));
        // The two want codes set in setUp are expected as hashtags, each followed by a space,
        // including the last.
        assertEquals("#Travel #Hiking ", text(a, R.id.tvw_want));
        assertEquals("I like long walks.", text(a, R.id.tvw_introduction));
        // Three photos show the third step indicator but not the fourth, and the pager adapter
        // holds one page per photo.
        assertEquals(View.VISIBLE, a.stepImage3.getVisibility());
        assertEquals(View.GONE, a.stepImage4.getVisibility());
        assertEquals(3, a.photoPager.getAdapter().getCount());

        // swipes through to the third photo, which drops the first page, then a tap
        a.photoPager.setCurrentItem(1, false);
        a.photoPager.setCurrentItem(2, false);
        // A one-slot array lets the anonymous Callable hand the found view back, since captured
        // locals must be effectively final.
        final View[] photo = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < a.photoPager.getChildCount(); i++) {
                    View page = a.photoPager.getChildAt(i);
                    // The page on screen is the child whose left edge equals the pager's scroll
                    // offset, and a zero width skips pages not yet laid out. Polling continues
                    // until that page's image has a drawable, so the click hits a loaded photo.
                    if (page.getWidth() > 0 && page.getLeft() == a.photoPager.getScrollX()) {
                        photo[0] = page.findViewById(R.id.img_photo); // the page on screen
                    }
                }
                return photo[0] != null && ((ImageView) photo[0]).getDrawable() != null;
            }
        });
        photo[0].performClick();
        Intent viewer = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the URL at index 2, the third photo, which shows the tap followed the
        // page on screen and not the first page.
        assertEquals(her.photoUrls().get(2), viewer.getStringExtra("img_url"));
        // The viewer is opened as well and must show the image it loads from that URL.
        final PhotoActivity shown = TestSupport.open(viewer);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ImageView) shown.findViewById(R.id.img_photo)).getDrawable() != null; }
        });

        // The message button starts the chat with the same seq string the profile was opened with.
        a.findViewById(R.id.img_message).performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(her.seq()), chat.getStringExtra("seq"));
    }

    @Test
    public void reportFromTheProfileSendsTheReasonForThatMember() {
        final ProfileActivity a = open(String.valueOf(her.seq()));
        a.findViewById(R.id.tvw_incorrect).performClick();
        // The helper is given the report dialog, the first reason's radio id and the text, and it
        // returns the Report the server stored, whose type is expected to be "1".
        Store.Report report = TestSupport.sendReport(server, ShadowDialog.getLatestDialog(), R.id.rdo_incorrect_type1, "Not her photo");
        assertEquals(her.seq(), report.target.seq());
        assertEquals("1", report.type);
        assertEquals("Not her photo", report.content);
    }

    @Test
    public void anUnknownMemberShowsTheServersMessageAndStaysLoading() {
        // A seq with no member makes the server answer with an error, and the test waits for a
        // dialog showing that message.
        final ProfileActivity a = open("999999");
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && TestSupport.texts(d.getWindow().getDecorView()).contains("This member could not be found.");
            }
        });
        // After the error the loading panel stays visible and the profile panel never appears.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_ready).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lin_profile).getVisibility());
    }
}
