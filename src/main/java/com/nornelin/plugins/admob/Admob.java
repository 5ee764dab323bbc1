/*
 * Plugin that starts the Mobile Ads SDK when it is constructed. On the "admob-core-debug" event it
 * opens the mediation test suite on the UI thread.
 */
package com.nornelin.plugins.admob;

import android.content.Context;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.ads.mediation.testsuite.TestSuite;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONObject;

// 1) Initialize admob

public class Admob extends NginePlugin {
    final String appId;

    public Admob(Context context) {
        super(context);

        appId = "ca-app-pub-0000000000000000~0000000000";
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    public String getPluginPrefix() {
        return "admob-core";
    }

    @Override
    public String plugin_send(String _event, JSONObject json_obj) {
        if (_event.equals("admob-core-debug")) {
            // The test suite opens UI, so it is posted to the UI thread. The inner catch logs
            // failures with an admob tag, and SafeRunnable would also catch anything that escapes.
            runOnUiThread(new SafeRunnable() {
                @Override
                public void Run() {
                    try {
                        TestSuite.launch(context, "ca-app-pub-0000000000000000~0000000000");
                    } catch (Exception ex) {
                        Log.e("ngine-admob", ex.toString());
                    }
                }
            });
        }

        // Every event gets null back, so the engine receives no reply from this plugin.
        return null;
    }
}
