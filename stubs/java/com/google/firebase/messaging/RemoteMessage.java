/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here: one message's
 * data payload, made (like the real one) from a Bundle of its string values. Only a test makes
 * one, to hand to the messaging service itself.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The payload's key / value pairs: every string value of the bundle. */
    public Map<String, String> getData() {
        Map<String, String> data = new LinkedHashMap<>();
        // Keeps reserved keys (from, google.*), which Firebase drops.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
