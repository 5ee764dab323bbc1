// Stand-in for Flurry analytics (its servers; the served SDK lacks onPageView): logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context) {
        Log.d(TAG, "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void onPageView() {
        Log.d(TAG, "onPageView");
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + eventName + (parameters == null ? "" : " " + parameters));
    }

    public static class Builder {
        /**
         * The builder settings are ignored here; the real builder applies them when build
         * initialises Flurry.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d(TAG, "init " + apiKey);
        }
    }
}
