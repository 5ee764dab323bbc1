// Stand-in for Firebase Analytics (Google's servers): logs each call. Bundle values are logged as
// they are typed: numbers bare, text in quotes.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        // This stub makes a new object on each call, whereas Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent " + name + " {");
        // A null bundle throws here, though Firebase accepts one.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            text.append(' ').append(key).append('=').append(value instanceof String ? "\"" + value + "\"" : value);
        }
        Log.d(TAG, text.append(" }").toString());
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "setCurrentScreen " + screenName + " in " + activity.getClass().getSimpleName());
    }
}
