/*
 * Forwards analytics commands from the plugin bridge to the Flurry SDK. The constructor configures
 * the agent; onStart opens a session and sets initialized, and onStop clears it and ends the
 * session. plugin_send drops every command while initialized is false. Accepted commands read
 * their JSON arguments on the calling thread and hand the FlurryAgent call to runOnUiThread, where
 * any exception is logged rather than propagated.
 */
package com.nornelin.plugins.flurry;

import android.content.Context;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlurryPlugin extends NginePlugin {
	/**
	 * Gate for plugin_send. It is true only between onStart and onStop, and it is set even when
	 * starting the session threw, because the assignment follows the try block.
	 */
	private boolean initialized = false;

	public FlurryPlugin(Context context) {
		super(context);

		// Builder failures are logged, not rethrown, so the plugin is still constructed, and later
		// Flurry calls run inside their own try blocks.
		try {
			new FlurryAgent.Builder()
							.withCaptureUncaughtExceptions(false)
							.withContinueSessionMillis(10)
							.withLogEnabled(true)
							.build(getContext(), "YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
			Log.e("ngine", e.toString());
		}
	}

	@Override
	public void onStart() {
		try {
			FlurryAgent.onStartSession(context);
		} catch (Exception e) {
			Log.e("ngine-flurry", e.toString());
		}
		initialized = true;
	}

	@Override
	public void onStop() {
		// Cleared first, so plugin_send rejects commands from here on even if onEndSession throws.
		initialized = false;
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			Log.e("ngine-flurry", e.toString());
		}
	}

	@Override
	public String plugin_send(String name, JSONObject args) {
		// Null is the only value this method returns; no command produces a reply string.
		if (!initialized) {
			return null;
		}
		try {
			// A missing "name" or "parameters" key ends in the catch below, which logs it, so no
			// event is logged to Flurry.
			if (name.equals("flurry-set")) {
				// nothing to do

			} else if (name.equals("flurry-page-view")) {
				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {
						try {
							FlurryAgent.onPageView();
						} catch (Exception e) {
							Log.e("ngine-flurry", e.toString());
						}
					}
				});

			} else if (name.equals("flurry-event")) {
				// expects {'name': eventName}
				final String event_name = args.getString("name");
				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {
						try {
							FlurryAgent.logEvent(event_name, null);
						} catch (Exception e) {
							Log.e("ngine-flurry", e.toString());
						}
					}
				});
			} else if (name.equals("flurry-event-map")) {
				// expects {'parameters': {key: value, ...}, 'name': eventName}
				final HashMap<String, String> parametersFinal = new HashMap<String, String>();
				JSONObject parameters = args.getJSONObject("parameters");
				JSONArray parametersNames = parameters.names();
				// For an empty parameters object, length() is 0, so the null that names() returns
				// is never used and the event is logged with an empty map. For {"level":"3"} the
				// map holds level -> "3".
				for (int i = 0; i < parameters.length(); i++) {
					parametersFinal.put(parametersNames.getString(i), parameters.getString(parametersNames.getString(i)));
				}

				// The name is read after the parameters are copied, so a missing name is detected
				// only after the loop has run.
				final String event_name = args.getString("name");

				runOnUiThread(new SafeRunnable() {

					@Override
					public void Run() {
						try {
							FlurryAgent.logEvent(event_name, parametersFinal);
						} catch (Exception e) {
							Log.e("ngine-flurry", e.toString());
						}
					}
				});
			}

		} catch (JSONException e) {
			Log.e("ngine-flurry", e.toString());
		}

		return null;
	}

	@Override
	public String getPluginPrefix() {
		// Every command handled above starts with this prefix followed by a hyphen.
		return "flurry";
	}
}
