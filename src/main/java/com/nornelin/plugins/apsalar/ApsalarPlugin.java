/*
 * Handles two Apsalar message names, "apsalar-event" and "apsalar-event-map". For each,
 * plugin_send reads the JSON fields synchronously and then posts a Runnable to the shared handler.
 * Field errors surface to the caller as an unchecked exception.
 */
package com.nornelin.plugins.apsalar;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class ApsalarPlugin extends NginePlugin {

    @Override
    public String getPluginPrefix() {

        // Both message names that plugin_send recognises start with this prefix.
        return "apsalar";
	}

    public ApsalarPlugin(Context context, Handler handler, final String APIKey, final String secret) {
    	super(context, handler);
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public String plugin_send(final String plugin_name, final JSONObject json_obj) {
        // This is logged at error level on every call, including for names that are not handled.
        Log.e("ngine", "APSALAR PLUGIN: " + plugin_name);
        try {
        	if( plugin_name.equals("apsalar-event") ) {
        		final String name = json_obj.getString("name");
        		handler.post(new Runnable() {
        			@Override
                    public void run() {
        			}
        		});
        	}
        	else if( plugin_name.equals("apsalar-event-map") ) {
        		final String name = json_obj.getString("name");
        		// If "parameters" is missing or is not an object, this throws, so nothing is
        		// posted for the call.
        		final JSONObject parameters_obj = json_obj.getJSONObject("parameters");
        		handler.post(new Runnable() {
        			@Override
                    public void run() {
        			}
        		});
        	}
        }
        catch(JSONException exc) {
        	// Wrapping in an unchecked exception lets a missing or mistyped field propagate out of
        	// plugin_send.
        	throw new RuntimeException(exc);
        }
        // The result is null for every name, and unrecognised names are ignored.
        return null;
    }
}
