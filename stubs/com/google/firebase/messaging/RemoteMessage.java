/*
 * Stand-in for Firebase's RemoteMessage (not served here): a data message, its string values and
 * its sender.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final String from;

    /**
     * The bundle's string values are the data; "from" is the sender.
     */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && bundle.get(key) instanceof String) {
                data.put(key, bundle.getString(key));
            }
        }
        from = bundle.getString("from");
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Only data messages are handed in, so there is no notification part.
     */
    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        public String getBody() {
            return null;
        }
    }
}
