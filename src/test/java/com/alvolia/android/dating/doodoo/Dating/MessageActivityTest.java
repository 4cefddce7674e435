/*
 * Checks the chat screen, opened with a member's seq extra, against an ApiServer where the two
 * members like each other. The server's stored conversation is the reference: waitForConversation
 * polls until the adapter's item ids equal the message seqs in order, so the adapter must use
 * message seqs as ids. The tests cover paging back through older messages, sending, reloading on
 * the broadcast, the report and end menu, and the profile link.
 */
package com.alvolia.android.dating.doodoo.Dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;
import apiserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private ApiServer server;
    private Member me;
    private Member her;

    @Before
    public void setUp() {
        server = TestSupport.server();
        me = server.createMember("g-me", "Minho", "1", "1995-05-05");
        her = server.createMember("g-her", "Hana", "2", "1997-03-03").photo(ApiServer.sampleJpeg(0x993366));
        // Mutual likes connect the two members; a member without them gets an ended chat, as the
        // last test shows.
        her.likes(me);
        me.likes(her);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    private MessageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        intent.putExtra("seq", String.valueOf(her.seq()));
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    /** Waits until the chat lists exactly the stored conversation, in its order. */
    private void waitForConversation(final MessageActivity a) {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<Store.Message> talk = server.messages(me, her);
                RecyclerView.Adapter<?> adapter = a.messageList.getAdapter();
                if (adapter == null || adapter.getItemCount() != talk.size()) return false;
                for (int i = 0; i < talk.size(); i++) {
                    if (adapter.getItemId(i) != talk.get(i).seq) return false;
                }
                return true;
            }
        });
    }

    @Test
    public void loadsTheChatAndItsOlderPageWhenScrolledNearTheTop() {
        // 45 messages alternate between her (odd numbers) and me (even), so message 45 is hers and
        // the last.
        for (int i = 1; i <= 45; i++) {
            (i % 2 == 0 ? me : her).sendMessage(i % 2 == 0 ? her : me, "message " + i);
        }
        final MessageActivity a = open();
        final List<Store.Message> talk = server.messages(me, her);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return a.messageList.getAdapter() != null; }
        });
        assertEquals("Hana", ((TextView) a.findViewById(R.id.tvw_nickname)).getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((ImageView) a.findViewById(R.id.img_photo1)).getDrawable() != null; }
        });
        // the latest page, scrolled to its end
        assertEquals(30, a.messageList.getAdapter().getItemCount());
        // A page holds 30 messages, so the latest page starts at the 16th, index 15, and ends with
        // message 45.
        assertEquals(talk.get(15).seq, a.messageList.getAdapter().getItemId(0));
        View last = a.messageList.getChildAt(a.messageList.getChildCount() - 1);
        assertEquals("message 45", ((TextView) last.findViewById(R.id.tvw_message)).getText().toString());

        // a slow scroll up: several callbacks while row 10 is the first whole row, before its page arrives
        final LinearLayoutManager layout = (LinearLayoutManager) a.messageList.getLayoutManager();
        // Row 11 is put 1 px below the top so it is the first whole row, with row 10 just above
        // it.
        layout.scrollToPositionWithOffset(11, 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return layout.findFirstCompletelyVisibleItemPosition() == 11; }
        });
        // Scrolling up by row 10's height less 1 moves its top from 1 - height to 0, making it the
        // first whole row.
        a.messageList.scrollBy(0, 1 - layout.findViewByPosition(10).getHeight());
        assertEquals(10, layout.findFirstCompletelyVisibleItemPosition());
        // Two more 1 px scrolls keep row 10 first and fire more scroll callbacks before the older
        // page arrives; only one request may follow.
        a.messageList.scrollBy(0, -1);
        a.messageList.scrollBy(0, -1);
        waitForConversation(a);
        // and no repeat of that page follows it
        final long settled = System.currentTimeMillis() + 500;
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return System.currentTimeMillis() > settled; }
        });
        // The 30 latest plus the 15 older make all 45; a second load of the same page would raise
        // the count.
        assertEquals(45, a.messageList.getAdapter().getItemCount());
    }

    @Test
    public void sendPostsTheTextAndLoadsWhatCameAfterTheLastMessage() {
        her.sendMessage(me, "Hi!");
        MessageActivity a = open();
        waitForConversation(a);
        her.sendMessage(me, "Are you there?");

        EditText input = (EditText) a.findViewById(R.id.edt_message);
        // Send with an empty field posts nothing: the server still holds only her two messages.
        a.findViewById(R.id.tvw_send).performClick();
        assertEquals(2, server.messages(me, her).size());

        input.setText("Yes, hello");
        a.findViewById(R.id.tvw_send).performClick();
        // After sending, the chat also shows her unseen "Are you there?", since it loads
        // everything after the last message it had, not only the sent text.
        waitForConversation(a);
        List<Store.Message> talk = server.messages(me, her);
        assertEquals(3, talk.size());
        assertEquals("Yes, hello", talk.get(2).text);
        assertEquals(me.seq(), talk.get(2).from.seq());
        assertEquals("", input.getText().toString());

        // a push makes the open chat load the newer messages
        her.sendMessage(me, "Great");
        // This is the same action the connection list uses; the wait passes once "Great" is listed
        // after the others.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("reload_activity_connect"));
        waitForConversation(a);
    }

    @Test
    public void menuReportsTheMemberOrEndsTheConversationAfterItsConfirm() {
        final MessageActivity a = open();
        waitForConversation(a);
        a.findViewById(R.id.img_menu).performClick();
        final Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.lin_incorrect).performClick();
        assertFalse(menu.isShowing());
        // The report dialog is the newest dialog once the menu has closed.
        Store.Report report = TestSupport.sendReport(server, ShadowDialog.getLatestDialog(), R.id.rdo_incorrect_type2, "Rude");
        assertEquals(her.seq(), report.target.seq());
        assertEquals("2", report.type);
        assertEquals("Rude", report.content);

        a.findViewById(R.id.img_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lin_finish).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling the confirm ends nothing: the one connection stays.
        confirm.findViewById(R.id.btn_cancel).performClick();
        assertFalse(confirm.isShowing());
        assertEquals(1, server.connections().size());

        a.findViewById(R.id.img_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lin_finish).performClick();
        // Confirming removes the connection on the server, and the screen finishes after the
        // answer, with the ended toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        // isFinishing is polled because the end request is answered asynchronously.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() { return a.isFinishing(); }
        });
        assertTrue(server.connections().isEmpty());
        assertEquals("The conversation has ended.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileRowOpensTheMembersProfileAndAnEndedChatShowsTheServersMessage() {
        MessageActivity a = open();
        // The profile row is tapped without waiting for the chat to load; it opens ProfileActivity
        // for the same seq.
        a.findViewById(R.id.lin_profile).performClick();
        Intent profile = TestSupport.nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(her.seq()), profile.getStringExtra("seq"));

        // Other has no like with me, so her chat is expected to show only the server's ended
        // message, in a dialog.
        Member other = server.createMember("g-other", "Other", "2", "1990-01-01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class);
        intent.putExtra("seq", String.valueOf(other.seq()));
        // The controller is not kept; only the dialog it raises is checked.
        Robolectric.buildActivity(MessageActivity.class, intent).setup();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && TestSupport.texts(d.getWindow().getDecorView()).contains("This conversation has ended.");
            }
        });
    }
}
