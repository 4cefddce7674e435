/*
 * Checks the screen listing members who liked me, reading its fields recyclerLike, likeDialog,
 * listLayout and noDataLayout directly. Each row's menu opens a dialog whose done button likes and
 * whose cancel button passes; the server's choices and connections show what was sent, and a
 * second tap before the first answer is expected to be dropped. The menu tabs and the back button
 * are checked to finish the screen and start the next one.
 */
package com.alvolia.android.dating.doodoo.Dating;

import static com.alvolia.android.dating.doodoo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class LikeActivityTest {

    private ApiServer server;
    private Member me;
    private LikeActivity screen;

    @Before
    public void setUp() {
        server = TestSupport.server();
        me = server.createMember("g-liked", "Liked", "1", "1990-04-01");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "id", me.id());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", me.token());
    }

    @Test
    public void listsWhoLikedMeAndSendsOneChoiceAtATime() {
        // Ann and Bea each like me first, which stores two choices before the screen opens.
        Member ann = server.createMember("g-ann", "Ann", "2", "1993-01-01").likes(me);
        Member bea = server.createMember("g-bea", "Bea", "2", "1994-02-02").likes(me);
        open();
        waitForRows("Ann", "Bea");

        // like Ann; a pass on Bea tapped before the answer is dropped
        choose(0, R.id.btn_done);
        choose(1, R.id.btn_cancel);
        waitForRows("Bea");
        // Three: the two likes to me from setup plus my like to Ann.
        assertEquals(3, server.choices().size());
        assertEquals(1, server.connections().size());
        // Ann had already liked me, so my like connects us, with me on side a.
        assertTrue(server.connections().get(0).a == me && server.connections().get(0).b == ann);

        // pass on Bea: nobody is left, the no-data view shows
        choose(0, R.id.btn_cancel);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.noDataLayout.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, screen.listLayout.getVisibility());
        assertEquals(1, server.connections().size());
        // Index 3 is the fourth choice, the pass on Bea, sent now that no earlier choice is
        // pending.
        assertTrue(server.choices().get(3).from == me && server.choices().get(3).to == bea && !server.choices().get(3).isLike());
    }

    @Test
    public void menuTabsAndBackLeaveForTheirScreens() {
        open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.noDataLayout.getVisibility() == View.VISIBLE;
            }
        });
        // The global and matching tabs both open MatchingActivity and differ only in the
        // matching_type preference they store, 2 and 1.
        assertEquals(MatchingActivity.class, tab(R.id.lin_menu_global));
        assertEquals("2", PreferenceUtils.getString(screen, "matching_type", ""));
        assertEquals(MatchingActivity.class, tab(R.id.lin_menu_matching));
        assertEquals("1", PreferenceUtils.getString(screen, "matching_type", ""));
        assertEquals(ConnectActivity.class, tab(R.id.lin_menu_message));
        assertEquals(ProfileInfoActivity.class, tab(R.id.lin_menu_setting));

        // tab finishes the screen each time, so a new one is opened for the back-button check.
        open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(MatchingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    private void open() {
        screen = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), LikeActivity.class));
    }

    /**
     * Taps a tab, checks that the screen finishes, and returns the class of the activity it
     * started; an unknown class name fails the test.
     */
    private Class<?> tab(int id) {
        screen.findViewById(id).performClick();
        assertTrue(screen.isFinishing());
        try {
            return Class.forName(TestSupport.nextStarted().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the menu of the row at position and taps the dialog's button. */
    private void choose(int position, int button) {
        screen.recyclerLike.getChildAt(position).findViewById(R.id.img_menu).performClick();
        assertTrue(screen.likeDialog.isShowing());
        screen.likeDialog.findViewById(button).performClick();
    }

    /**
     * Passes only when the rows show exactly these nicknames in this order and the list is
     * visible, so a stale or extra row keeps it waiting.
     */
    private void waitForRows(final String... nicknames) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < screen.recyclerLike.getChildCount(); i++) {
                    shown.add(((TextView) screen.recyclerLike.getChildAt(i).findViewById(R.id.tvw_nickname)).getText().toString());
                }
                return shown.equals(java.util.Arrays.asList(nicknames)) && screen.listLayout.getVisibility() == View.VISIBLE;
            }
        });
    }
}
