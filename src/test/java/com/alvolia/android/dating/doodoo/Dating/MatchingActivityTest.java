/*
 * Checks the matching screen, where a flipper shows up to three profile cards and each like or
 * dislike answers the card in front, against an ApiServer whose members, choices, connections and
 * reports the tests set up and read back. setUp signs in a member who wants W01 and W02, sets
 * is_guide and grants both location permissions before any activity is built. Helpers read each
 * card's member seq from its lin_profile tag, wait until no choice is in progress and the cards
 * match, and check that exactly one state panel shows. The tests pause and resume the activity to
 * make it read the server's new state.
 */
package com.alvolia.android.dating.doodoo.Dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.Setting.SettingInfoActivity;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;
import apiserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MatchingActivityTest {

    /**
     * The mutually exclusive state panels; lin_ready is the one exception, shown together with
     * lin_matching.
     */
    private static final int[] PANELS = {R.id.lin_ready, R.id.lin_matching, R.id.lin_not_data, R.id.lin_dormancy,
            R.id.lin_stop, R.id.lin_photo_update, R.id.lin_waiting, R.id.lin_not_gps};

    private ApiServer server;
    private Member me;
    private final List<Member> women = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.server();
        me = server.createMember("g-me", "Minho", "1", "1995-05-05").want("W01", "W02");
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
        PreferenceUtils.putBoolean(app, "is_guide", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Creates count women with distinct photos and birthdays in January 1996; the day is built
     * from one digit, so count stays at most 9.
     */
    private void women(int count) {
        for (int i = 0; i < count; i++) {
            women.add(server.createMember("g-w" + i, "Woman" + i, "2", "1996-01-0" + (i + 1)).photo(ApiServer.sampleJpeg(0xff0000 + i)));
        }
    }

    private MatchingActivity open() {
        return Robolectric.buildActivity(MatchingActivity.class).setup().get();
    }

    private static List<String> cards(MatchingActivity a) {
        // Each card's lin_profile carries its member's seq as its tag, which lets cards be
        // compared with seqsOf.
        List<String> seqs = new ArrayList<>();
        for (int i = 0; i < a.profileFlipper.getChildCount(); i++) {
            seqs.add(a.profileFlipper.getChildAt(i).findViewById(R.id.lin_profile).getTag().toString());
        }
        return seqs;
    }

    private List<String> seqsOf(int... index) {
        List<String> seqs = new ArrayList<>();
        for (int i : index) seqs.add(String.valueOf(women.get(i).seq()));
        return seqs;
    }

    private static void waitForCards(final MatchingActivity a, final List<String> expected) {
        TestSupport.waitFor(new Callable<Boolean>() {
            // choiceInProgress must be false too, so a card list seen mid-answer is not taken as
            // the result.
            public Boolean call() { return !a.choiceInProgress && cards(a).equals(expected); }
        });
    }

    private static void waitForPanel(final MatchingActivity a, final int panel) {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return a.findViewById(panel).getVisibility() == View.VISIBLE; }
        });
        for (int other : PANELS) {
            // For example, waiting on lin_ready expects lin_ready and lin_matching visible and the
            // other six gone.
            boolean shown = other == panel || (panel == R.id.lin_ready && other == R.id.lin_matching);
            assertEquals(shown, a.findViewById(other).getVisibility() == View.VISIBLE);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * choiceType and likeType are compared as raw numbers; the tests expect 1 and 0 for a dislike,
     * and 3 with 1, 2 or 3 for the like, like_x2 and like_x3 buttons.
     */
    private static void assertChoice(Store.Choice choice, Member to, int choiceType, int likeType) {
        assertEquals(to.seq(), choice.to.seq());
        assertEquals(choiceType, choice.choiceType);
        assertEquals(likeType, choice.likeType);
    }

    @Test
    public void cardsShowTheListAndEachChoiceGoesForTheCardShown() {
        women(5);
        // Woman0 gets two more photos, a text, wants and a place about 12 km south and 24 km west
        // of me, which the card should show as 27 km.
        women.get(0).photo(ApiServer.sampleJpeg(0x00ff00)).photo(ApiServer.sampleJpeg(0x0000ff)).introduction("Hi there").want("W02", "W05")
                .location(37.4563, 126.7052);
        me.location(37.5665, 126.9780);
        final MatchingActivity a = open();
        // Only three of the five candidates are laid out as cards.
        waitForCards(a, seqsOf(0, 1, 2));
        waitForPanel(a, R.id.lin_ready);

        final View card = a.profileFlipper.getCurrentView();
        assertTrue(text(card, R.id.tvw_profile).startsWith("Woman0, "));
        assertEquals("27 km", text(card, R.id.tvw_distance));
        // Her wants W02 and W05 appear as hash tags, each followed by a space; W02 is also one of
        // mine, and tvw_is_want is expected visible.
        assertEquals("#Travel #Sports ", text(card, R.id.tvw_want));
        assertEquals("Hi there", text(card, R.id.tvw_introduction));
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvw_is_want).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.tvw_is_like).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.img_step3).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.img_step4).getVisibility());
        // One photo from women plus the two added above gives three pages.
        assertEquals(3, ((ViewPager) card.findViewById(R.id.vie_photo)).getAdapter().getCount());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ImageView) card.findViewById(R.id.img_photo)).getDrawable() != null; }
        });
        // the second card has no introduction
        assertEquals(View.GONE, a.profileFlipper.getChildAt(1).findViewById(R.id.tvw_introduction).getVisibility());

        // Each answer removes the front card and the next candidate fills in behind until all five
        // are used, so the window goes 0-1-2, 1-2-3, 2-3-4, then shrinks to 3-4 and 4.
        a.findViewById(R.id.lin_choice_dislike).performClick();
        waitForCards(a, seqsOf(1, 2, 3));
        a.findViewById(R.id.lin_choice_like).performClick();
        waitForCards(a, seqsOf(2, 3, 4));
        a.findViewById(R.id.lin_choice_like_x2).performClick();
        waitForCards(a, seqsOf(3, 4));
        a.findViewById(R.id.lin_choice_like_x3).performClick();
        waitForCards(a, seqsOf(4));

        List<Store.Choice> choices = server.choices();
        assertEquals(4, choices.size());
        assertChoice(choices.get(0), women.get(0), 1, 0);
        assertChoice(choices.get(1), women.get(1), 3, 1);
        assertChoice(choices.get(2), women.get(2), 3, 2);
        assertChoice(choices.get(3), women.get(3), 3, 3);
        // None of these women liked me, so no like makes a connection.
        assertTrue(server.connections().isEmpty());
    }

    @Test
    public void eachChoiceLeavesANextCardWhileTheListRefills() {
        women(8);
        MatchingActivity a = open();
        List<String> all = seqsOf(0, 1, 2, 3, 4, 5, 6, 7);
        waitForCards(a, all.subList(0, 3));
        // With 8 candidates the window of three slides by one per dislike; at i = 6 it holds only
        // the last two, which is why the end is capped at 8.
        for (int i = 1; i <= 6; i++) {
            a.findViewById(R.id.lin_choice_dislike).performClick();
            waitForCards(a, all.subList(i, Math.min(i + 3, 8)));
        }
        assertEquals(6, server.choices().size());
    }

    @Test
    public void likeOnAMemberWhoLikedBackConnectsAndItsMessageButtonOpensTheChat() {
        women(1);
        // Her like comes first, so my like completes a mutual pair, and her card shows
        // tvw_is_like.
        women.get(0).likes(me);
        MatchingActivity a = open();
        waitForCards(a, seqsOf(0));
        assertEquals(View.VISIBLE, a.profileFlipper.getCurrentView().findViewById(R.id.tvw_is_like).getVisibility());

        a.findViewById(R.id.lin_choice_like).performClick();
        // No candidate is left once the only card is answered.
        waitForCards(a, seqsOf());
        assertEquals(1, server.connections().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is the connect message with her nickname put in for %s.
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(a.getString(R.string.msg_message_connect_content).replace("%s", "Woman0")));
        dialog.findViewById(R.id.btn_done).performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(women.get(0).seq()), chat.getStringExtra("seq"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reportFromACardNeedsAReasonThenSendsItForThatMember() {
        women(2);
        final MatchingActivity a = open();
        waitForCards(a, seqsOf(0, 1));
        a.profileFlipper.getCurrentView().findViewById(R.id.tvw_incorrect).performClick();
        // The latest dialog is the report dialog that tvw_incorrect opened.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Done without a selected reason only toasts and leaves the dialog open.
        dialog.findViewById(R.id.tvw_done).performClick();
        assertEquals(a.getString(R.string.msg_incorrect_not_select), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // TestSupport.sendReport picks the third reason, enters the text and returns what the
        // server stored; the type arrives as the string 3.
        Store.Report report = TestSupport.sendReport(server, dialog, R.id.rdo_incorrect_type3, "Sells things");
        assertEquals(women.get(0).seq(), report.target.seq());
        assertEquals(me.seq(), report.from.seq());
        assertEquals("3", report.type);
        assertEquals("Sells things", report.content);
    }

    @Test
    public void eachServerStateShowsItsOwnPanelAndLinks() {
        ActivityController<MatchingActivity> c = Robolectric.buildActivity(MatchingActivity.class).setup();
        MatchingActivity a = c.get();
        View screen = a.getWindow().getDecorView();
        waitForPanel(a, R.id.lin_not_data);
        // setUp created no women, so the first load finds nobody.
        assertEquals("There is no one new to meet right now. Try widening your matching settings.", text(screen, R.id.tvw_not_data));

        // Each server change is picked up through pause and resume, after which only the matching
        // panel may show.
        me.dormant(true);
        c.pause().resume();
        waitForPanel(a, R.id.lin_dormancy);
        assertTrue(text(screen, R.id.tvw_dormancy).startsWith("Your account is dormant."));
        a.findViewById(R.id.tvw_dormancy_change).performClick();
        assertEquals(SettingInfoActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        // The status codes are set as the server stores them; 21 is expected to show the waiting
        // panel and 9 the stop panel.
        me.dormant(false).status(21);
        c.pause().resume();
        waitForPanel(a, R.id.lin_waiting);
        assertTrue(text(screen, R.id.tvw_waiting).startsWith("Your profile is being reviewed."));

        me.status(9);
        c.pause().resume();
        waitForPanel(a, R.id.lin_stop);
        assertTrue(text(screen, R.id.tvw_stop).startsWith("Your account has been stopped"));
    }

    @Test
    public void withLocationOffOnlyTheNotGpsPanelShowsAndTheFirstFixIsSentOnce() {
        women(1);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, waitForPanel checks that only lin_not_gps is visible.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MatchingActivity> c = Robolectric.buildActivity(MatchingActivity.class).setup();
        MatchingActivity a = c.get();
        waitForPanel(a, R.id.lin_not_gps);
        a.findViewById(R.id.tvw_set_gps).performClick();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", TestSupport.nextStarted().getAction());

        // Turning GPS back on and resuming lets the screen load the one candidate; the first
        // location after that is expected to reach the server.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        c.pause().resume();
        waitForCards(a, seqsOf(0));
        shadowOf(lm).simulateLocation(fix(37.5, 127.0));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return me.latitude() != null; }
        });
        // latitude is polled because the location is sent asynchronously; longitude confirms the
        // values came from this location.
        assertEquals(127.0, me.longitude(), 1e-9);

        // a later fix is not listened to: the next list request still carries the first one
        shadowOf(lm).simulateLocation(fix(35.1, 129.0));
        // Clearing the stored location shows whether the next request carries one and which: 37.5
        // means the first location, 35.1 would mean the later one.
        me.location(0, 0);
        c.pause().resume();
        TestSupport.waitFor(new Callable<Boolean>() {
            // latitude() is unboxed here; it is no longer null after the first location.
            public Boolean call() { return me.latitude() != 0; }
        });
        assertEquals(37.5, me.latitude(), 1e-9);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theAdPanelTakesEveryNthAnswerAndItsAdBringsTheLikePanelBack() {
        // as the start screen stores the server's ads_view_per
        PreferenceUtils.putInt(RuntimeEnvironment.getApplication(), "ads_view_per", 2);
        // With ads_view_per 2 the ad panel replaces the like buttons after answers 2 and 4, not
        // after 1 and 3.
        women(5);
        MatchingActivity a = open();
        waitForCards(a, seqsOf(0, 1, 2));
        a.findViewById(R.id.lin_choice_dislike).performClick();
        waitForCards(a, seqsOf(1, 2, 3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_like).getVisibility());
        for (int round = 0; round < 2; round++) {
            a.findViewById(R.id.lin_choice_dislike).performClick();
            // With five candidates, the window after answer 2 is 2-3-4, and after answer 4 only
            // card 4 is left.
            waitForCards(a, round == 0 ? seqsOf(2, 3, 4) : seqsOf(4));
            assertEquals(View.GONE, a.findViewById(R.id.lin_like).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.lin_ads).getVisibility());

            // Tapping the ad brings the like panel back at once, with no wait on the server.
            a.findViewById(R.id.tvw_ads).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.lin_like).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.lin_ads).getVisibility());
            if (round == 0) {
                a.findViewById(R.id.lin_choice_dislike).performClick();
                waitForCards(a, seqsOf(3, 4));
                assertEquals(View.VISIBLE, a.findViewById(R.id.lin_like).getVisibility());
            }
        }
    }

    @Test
    public void menuAndLinksOpenTheirScreensAndBackTwiceExits() {
        MatchingActivity a = open();
        waitForPanel(a, R.id.lin_not_data);
        // The matching tab on this screen starts nothing; the final null check proves only the
        // three expected screens were started.
        a.findViewById(R.id.lin_menu_matching).performClick();
        a.findViewById(R.id.lin_menu_message).performClick();
        assertEquals(ConnectActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        a.findViewById(R.id.lin_menu_setting).performClick();
        assertEquals(ProfileInfoActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        a.findViewById(R.id.tvw_premium).performClick();
        assertEquals(PremiumActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The first back press only warns with a toast; the second one finishes.
        a.onBackPressed();
        assertEquals(a.getString(R.string.msg_backbutton_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
