// Stand-in for Firebase Cloud Messaging: RemoteMessage, a received push with its data map and, for
// a notification push, the notification's body. Made by a test with new RemoteMessage(data, body);
// a null body means a data-only push (getNotification() is then null).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The real class has no such constructor, and RemoteMessage.Builder cannot set a notification.
     */
    public RemoteMessage(Map<String, String> data, String body) {
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
