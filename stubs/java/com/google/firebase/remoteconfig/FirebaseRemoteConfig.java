// Stand-in for Firebase Remote Config (Google's servers). The server-side values start empty and
// only a test sets them; fetch copies them into the fetched set unless the last fetch is younger
// than the cache expiration and developer mode is off; activateFetched makes the fetched set active.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    /** The values on the server. */
    public static final Map<String, String> serverValues = new ConcurrentHashMap<String, String>();

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> fetched = new HashMap<String, String>();
    private Map<String, String> active = new HashMap<String, String>();
    private long fetchedAt;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (settings.isDeveloperModeEnabled() || fetchedAt == 0 || now - fetchedAt >= cacheExpirationSeconds * 1000) {
            fetched = new HashMap<String, String>(serverValues);
            fetchedAt = now;
            Log.d("FirebaseRemoteConfig", "fetched " + fetched.keySet() + " from the server");
        }
        return new Task<Void>(null);
    }

    public synchronized boolean activateFetched() {
        active = fetched;
        return true;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        if (value == null)
            return new FirebaseRemoteConfigValue(VALUE_SOURCE_STATIC, "");
        return new FirebaseRemoteConfigValue(VALUE_SOURCE_REMOTE, value);
    }
}
