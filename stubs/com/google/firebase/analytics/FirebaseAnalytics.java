/*
 * Stand-in for Firebase Analytics (a Google service, not rebuilt here): it records the events
 * logged in this process and sends nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    public static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /**
     * Each event as its name followed by its parameters.
     */
    public final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * A null params throws NullPointerException here, whereas Firebase takes null as an event
     * without parameters.
     */
    public synchronized void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : params.keySet()) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        events.add(event.toString());
        Log.i("FirebaseAnalytics", event.toString());
    }
}
