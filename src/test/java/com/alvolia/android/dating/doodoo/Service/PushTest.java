/*
 * Hands RemoteMessage objects straight to MyFirebaseMessagingService and reads back the
 * notifications Robolectric records; it also checks that a refreshed push token reaches the
 * preferences and the server. Data pushes carry push_type, title, message and other_value. The
 * service shows or holds them back according to the is_push_matching and is_push_message switches
 * and the open chat key in message_matching_key, and type 2 pushes also send the local
 * "reload_activity_connect" broadcast. shows cancels all notifications before each push and idles
 * the main looper after it, so each check covers exactly one push and its broadcast.
 */
package com.alvolia.android.dating.doodoo.Service;

import static com.alvolia.android.dating.doodoo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.StartActivity;
import com.alvolia.android.dating.doodoo.TestSupport;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created once per test instance, and JUnit makes a new instance for each test, so no service
     * state carries over between tests.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    /**
     * Counts the reload broadcasts the receiver got; it is incremented on the main looper during
     * shows.
     */
    private int reloads;

    @Test
    public void pushesShowAsTheSwitchesAndTheOpenChatAllow() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads++;
            }
        }, new IntentFilter("reload_activity_connect"));

        // switches on (their default): matching and message pushes show, and a message push asks for a reload
        assertTrue(shows(push("1", "1001")));
        // A matching push (type 1) shows but sends no reload.
        assertEquals(0, reloads);
        assertTrue(shows(push("2", "1001")));
        // A message push (type 2) shows and sends one reload.
        assertEquals(1, reloads);
        // Index 0 is this push, because shows cancelled every earlier notification.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title 2", shadowOf(shown).getContentTitle());
        assertEquals("Text 2", shadowOf(shown).getContentText());

        // not for the chat that is open, which still reloads
        PreferenceUtils.putString(app, "message_matching_key", "1001");
        // other_value 1001 matches the stored key, so no notification shows, while reloads still
        // goes from 1 to 2.
        assertFalse(shows(push("2", "1001")));
        assertEquals(2, reloads);

        // switches off: only types 0 and 3 show
        PreferenceUtils.putBoolean(app, "is_push_matching", false);
        PreferenceUtils.putBoolean(app, "is_push_message", false);
        assertFalse(shows(push("1", "1001")));
        assertFalse(shows(push("2", "1002")));
        // Only the type 2 push added a reload, although neither push showed.
        assertEquals(3, reloads);
        // Types 0 and 3 show whatever the two switches are set to.
        assertTrue(shows(push("0", "")));
        assertTrue(shows(push("3", "")));

        // a data push without a type, or a push with neither data nor notification, shows nothing
        Map<String, String> untyped = new HashMap<>();
        untyped.put("title", "Untyped");
        assertFalse(shows(new RemoteMessage(untyped, null)));
        assertFalse(shows(new RemoteMessage(null, null)));
        // Neither of these messages sent a reload either.
        assertEquals(3, reloads);
    }

    @Test
    public void aNotificationPushShowsTheAppNameAndBodyAndOpensTheStart() throws Exception {
        PreferenceUtils.putBoolean(app, "is_push_matching", false);
        PreferenceUtils.putBoolean(app, "is_push_message", false);
        // The second argument is a notification body; it shows even though both switches are off.
        assertTrue(shows(new RemoteMessage(null, "Welcome back")));

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The title is the app name, because the push carries none.
        assertEquals("DooDoo", shadowOf(shown).getContentTitle());
        assertEquals("Welcome back", shadowOf(shown).getContentText());
        // Sending the content intent does what a tap on the notification would do.
        shown.contentIntent.send();
        assertEquals(StartActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenIsStoredAndSentWithTheLogin() {
        ApiServer server = TestSupport.server();
        final Member me = server.createMember("g-push-1", "Pusher", "1", "1990-04-01");
        login(me);
        // Read before the refresh so the stored value and the server's value are compared with the
        // same token.
        final String token = FirebaseInstanceId.getInstance().getToken();

        // onTokenRefresh is called directly; it must store the token and send it for the member
        // logged in above.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals(token, PreferenceUtils.getString(app, "token_push", ""));
        // The server receives the token asynchronously, so this polls instead of asserting once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return token.equals(me.tokenPush());
            }
        });
    }

    private void login(Member member) {
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());
    }

    /**
     * Title and text are built from the type so a shown notification can be matched to its push:
     * type "2" gives "Title 2" and "Text 2".
     */
    private static RemoteMessage push(String type, String otherValue) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Title " + type);
        data.put("message", "Text " + type);
        data.put("push_type", type);
        data.put("other_value", otherValue);
        return new RemoteMessage(data, null);
    }

    /** Hands the push to the service, delivers its broadcast, and tells whether it showed a notification. */
    private boolean shows(RemoteMessage message) {
        notifications.cancelAll();
        service.onMessageReceived(message);
        // The local broadcast is delivered on the main looper, so reloads counts it only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one, because every earlier notification was cancelled at the start.
        return shadowOf(notifications).getAllNotifications().size() == 1;
    }
}
