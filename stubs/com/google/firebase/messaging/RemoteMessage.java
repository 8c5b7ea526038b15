package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService), read from the
 * delivery's extras: "from", "google.to", "message_type", "google.message_id", "google.sent_time"
 * (a long), the notification's "gcm.notification.title", ".body", ".icon", ".color", ".sound" and
 * ".tag", and every other key as a data entry.
 */
public class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getTo() {
        return extras.getString("google.to");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public String getMessageId() {
        return extras.getString("google.message_id");
    }

    public long getSentTime() {
        return extras.getLong("google.sent_time");
    }

    /** The data entries; empty when the message has none. */
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }

    /** The notification part, or null when the message has none. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {

        public String getTitle() {
            return extras.getString(NOTIFICATION + "title");
        }

        public String getBody() {
            return extras.getString(NOTIFICATION + "body");
        }

        public String getIcon() {
            return extras.getString(NOTIFICATION + "icon");
        }

        public String getColor() {
            return extras.getString(NOTIFICATION + "color");
        }

        public String getSound() {
            return extras.getString(NOTIFICATION + "sound");
        }

        public String getTag() {
            return extras.getString(NOTIFICATION + "tag");
        }
    }
}
