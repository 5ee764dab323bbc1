/*
 * Plugin that lets the engine get, set and clear string values in the activity's private
 * preferences, keyed by the "key" field of the JSON data. Only get returns a value, and that value
 * is null when the key is absent. Set and clear commit synchronously and return null.
 */
package com.nornelin.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefPlugin extends NginePlugin {

    public SharedPrefPlugin(Context context) {
        super(context);
    }

    @Override
    public String getPluginPrefix() {
        return "android-sharedpref";
    }

    @Override
    public String plugin_send(final String _event, final JSONObject data)
    {
        try
        {
            if (_event.equals("android-sharedpref-get"))
            {
                String key = data.getString("key");
                // getPreferences uses a file private to this activity, so the context must be an
                // Activity.
                SharedPreferences sharedPref = ((Activity)this.context).getPreferences(Context.MODE_PRIVATE);
                String value = sharedPref.getString(key, null);
                return value;
            }
            else if (_event.equals("android-sharedpref-set"))
            {
                String key = data.getString("key");
                String value = data.getString("value");
                SharedPreferences sharedPref = ((Activity)this.context).getPreferences(Context.MODE_PRIVATE);
                // commit writes synchronously on the calling thread before it returns.
                sharedPref.edit().putString(key, value).commit();
            }
            else if (_event.equals("android-sharedpref-clear"))
            {
                String key = data.getString("key");
                SharedPreferences sharedPref = ((Activity)this.context).getPreferences(Context.MODE_PRIVATE);
                sharedPref.edit().remove(key).commit();
            }
        }
        catch (JSONException ex)
        {

        }

        // Also reached for unknown events, and when a required JSON field is missing, because the
        // JSONException is caught above.
        return null;
    }
}
