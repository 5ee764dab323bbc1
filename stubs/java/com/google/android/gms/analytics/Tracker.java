// Stand-in for a Google Analytics tracker: send logs the hit's fields together with the ones set on
// the tracker, by their Measurement Protocol names.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(fields);
        sent.putAll(hit);
        Log.d("GoogleAnalytics", "send " + sent);
    }
}
