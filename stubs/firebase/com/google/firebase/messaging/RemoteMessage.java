// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging): reads a
// delivered message from its fields as the push service sends them, "from", "google.message_id",
// the notification's "gcm.notification.<name>" fields and the data pairs (every other field).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    /** The data pairs: the fields that are not the push service's own. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) return new Notification();
        }
        return null;
    }

    public class Notification {
        private String field(String name) {
            return bundle.getString(NOTIFICATION_PREFIX + name);
        }

        private Integer number(String name) {
            try {
                return field(name) == null ? null : Integer.valueOf(field(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String getTitle() {
            return field("title");
        }

        public String getBody() {
            return field("body");
        }

        public String getIcon() {
            return field("icon");
        }

        public Uri getImageUrl() {
            return field("image") == null ? null : Uri.parse(field("image"));
        }

        public String getColor() {
            return field("color");
        }

        public String getClickAction() {
            return field("click_action");
        }

        public Integer getVisibility() {
            return number("visibility");
        }

        public Integer getNotificationPriority() {
            return number("notification_priority");
        }
    }
}
