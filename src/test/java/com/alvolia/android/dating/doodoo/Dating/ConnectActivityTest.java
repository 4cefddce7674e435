/*
 * Checks the connection list screen against an ApiServer: setUp creates the signed-in member and
 * stores its id and token in preferences, and each test seeds mutual likes and messages before
 * building the activity. Rows are found by polling until a child shows the expected nickname and
 * last message, because the list loads asynchronously.
 */
package com.alvolia.android.dating.doodoo.Dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private ApiServer server;
    private Member me;

    @Before
    public void setUp() {
        server = TestSupport.server();
        me = server.createMember("g-me", "Minho", "1", "1995-05-05");
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    /**
     * Likes in both directions make the two members connected, which is what puts the new member
     * in my list; each gets its own id prefix and a photo.
     */
    private Member connected(String nickname) {
        Member m = server.createMember("g-" + nickname, nickname, "2", "1997-03-03").photo(ApiServer.sampleJpeg(0x336699));
        m.likes(me);
        me.likes(m);
        return m;
    }

    /** The shown row of that nickname, once the list shows it with that last message. */
    private static View row(final ConnectActivity a, final String nickname, final String message) {
        // A one-element array lets the anonymous Callable hand the matching view back; after a
        // successful wait it holds the row that matched, since the loop returns right after
        // setting it.
        final View[] row = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) a.findViewById(R.id.rec_connect);
                for (int i = 0; i < list.getChildCount(); i++) {
                    row[0] = list.getChildAt(i);
                    if (text(row[0], R.id.tvw_nickname).equals(nickname) && text(row[0], R.id.tvw_message).equals(message)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsConnectionsAndOpensTheirChats() {
        Member quiet = connected("Jisoo");
        Member talker = connected("Hana");
        // Hana's last message is her second, and both came to me, so her row is expected to show a
        // count of 2.
        talker.sendMessage(me, "Hi!").sendMessage(me, "Are you there?");
        me.sendMessage(quiet, "Hello Jisoo");
        final ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();

        final View hana = row(a, "Hana", "Are you there?");
        assertEquals(View.VISIBLE, hana.findViewById(R.id.tvw_message_count).getVisibility());
        assertEquals("2", text(hana, R.id.tvw_message_count));
        // The photo arrives after the row text, so it is polled on its own.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ImageView) hana.findViewById(R.id.img_photo1)).getDrawable() != null; }
        });
        View jisoo = row(a, "Jisoo", "Hello Jisoo");
        assertEquals(View.GONE, jisoo.findViewById(R.id.tvw_message_count).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lin_not_data).getVisibility());

        jisoo.performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(quiet.seq()), chat.getStringExtra("seq"));

        // a push tells the list to reload: the new message and its count show
        quiet.sendMessage(me, "Sure, see you");
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("reload_activity_connect"));
        // The row is looked up again because the reload may rebind or replace the earlier view.
        jisoo = row(a, "Jisoo", "Sure, see you");
        assertEquals(View.VISIBLE, jisoo.findViewById(R.id.tvw_message_count).getVisibility());
        assertEquals("1", text(jisoo, R.id.tvw_message_count));
    }

    @Test
    public void withoutConnectionsShowsTheNoDataViewAndTheMenuMoves() {
        // No member is connected, so once loading ends the no-data view shows in place of the
        // list.
        final ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return a.findViewById(R.id.lin_not_data).getVisibility() == View.VISIBLE; }
        });
        assertEquals(View.GONE, a.findViewById(R.id.lin_list).getVisibility());

        // The message tab leads to this same screen, so tapping it leaves the screen open.
        a.findViewById(R.id.lin_menu_message).performClick();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.lin_menu_setting).performClick();
        assertEquals(ProfileInfoActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A fresh activity is needed for the matching tab because a is already finishing.
        ConnectActivity b = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        b.findViewById(R.id.lin_menu_matching).performClick();
        assertTrue(b.isFinishing());
    }
}
