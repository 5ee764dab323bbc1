/*
 * Starts the native engine inside a full-screen GL view, builds an ordered list of plugins and
 * lays the views of some of them over the GL view, and feeds accelerometer and gyroscope readings
 * to that view while the activity is resumed. The engine reaches the plugins through plugin_send,
 * which routes by name prefix. Every life-cycle callback, back press and activity result is
 * relayed to the plugins in list order. That order therefore decides which plugin gets a name that
 * several prefixes match, which plugins see a result after one aborts, and the stacking of plugin
 * views.
 */
package com.nornelin.okey;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.nornelin.plugins.NginePlugin;
import com.nornelin.plugins.SharedPrefPlugin;
import com.nornelin.plugins.admob.Admob;
import com.nornelin.plugins.admob.AdmobBannerAds;
import com.nornelin.plugins.admob.AdmobInterstitials;
import com.nornelin.plugins.admob.AdmobRewardedAds;
import com.nornelin.plugins.apsalar.ApsalarPlugin;
import com.nornelin.plugins.firebase.FirebasePlugin;
import com.nornelin.plugins.flurry.FlurryPlugin;
import com.nornelin.plugins.googleanalytics.GoogleAnalyticsPlugin;
import com.nornelin.plugins.googleplaygames.GooglePlayGamesPlugin;
import com.nornelin.plugins.iap.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the native engine in a GL view, forwards sensors to it, and routes the engine's plugin
 * messages and the activity's life-cycle to the plugins.
 */
public class NgineActivity extends Activity
{
    /**
     * Runs when the class is first initialised, so the library is loaded before any native method
     * below can be called; Android maps the name to libngine.so, and a missing library fails here
     * with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("ngine");
    }

    // Native engine. The GL view and the renderer call these on the GL thread.
    public native void nativeInit(String model, String language);
    public native void nativeSurfaceCreate();
    public native void nativeSurfaceChanged(int width, int height);
    public native void nativeRender();
    public native void nativeSurfaceContextDestroyed();
    public native void nativeGyroscope(float x, float y, float z);
    public native void nativeAccelerometer(float x, float y, float z);
    public native void nativeTouch(int type, int actionIndex, int[] pointerIds, float[] xs, float[] ys, float[] pressures);
    public native void nativePluginHandleThreadSafe(String name, String message);

    /** Polled by NgineRenderer each frame for the events queued by the plugins. */
    public final List<NginePlugin> plugins = new ArrayList<NginePlugin>();

    /**
     * Package-private so the renderer and the Game test helper can reach it; it is also the sensor
     * listener registered in onResume.
     */
    NgineGLSurfaceView mGLView;
    /**
     * Fetched once in onCreate and used on each resume and pause.
     */
    private SensorManager mSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One main-thread handler, shared by the two plugins whose constructors take one.
        Handler handler = new Handler(Looper.getMainLooper());
        // This order is the routing, back-press and activity-result order; plugins appended later,
        // as the tests do, come last.
        plugins.add(new SharedPrefPlugin(this));
        plugins.add(new Admob(this));
        plugins.add(new AdmobBannerAds(this));
        plugins.add(new AdmobInterstitials(this));
        plugins.add(new AdmobRewardedAds(this));
        plugins.add(new FirebasePlugin(this));
        plugins.add(new FlurryPlugin(this));
        plugins.add(new GoogleAnalyticsPlugin(this, handler));
        plugins.add(new GooglePlayGamesPlugin(this));
        plugins.add(new IapPlugin(this));
        plugins.add(new ApsalarPlugin(this, handler, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET"));

        // The GL view is added first, so plugin views added after it are drawn above it.
        mGLView = new NgineGLSurfaceView(this);
        AbsoluteLayout layout = new AbsoluteLayout(this);
        layout.addView(mGLView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        for (NginePlugin plugin : plugins)
        {
            // Only plugins that ask for it become children of the layout; the rest act through
            // messages and callbacks alone.
            if (plugin.shouldAddToView())
                layout.addView(plugin);
        }
        setContentView(layout);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    /**
     * The engine's way in: hands the message to the plugin whose prefix starts its name and
     * returns that plugin's reply, or null when no plugin takes it.
     */
    public String plugin_send(String name, String json) throws JSONException
    {
        // Prefixes are checked in list order and the loop returns at the first match, so a name is
        // never offered to two plugins; the JSON text is parsed only after a match, so malformed
        // JSON throws JSONException only for names that a plugin claims.
        for (NginePlugin plugin : plugins)
        {
            if (name.startsWith(plugin.getPluginPrefix()))
                return plugin.plugin_send(name, new JSONObject(json));
        }
        // Unknown names are logged under the "ngine" tag and answered with null, the same value a
        // plugin may return when it has no reply.
        Log.e("ngine", "no plugin for message: " + name);
        return null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (NginePlugin plugin : plugins)
            plugin.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        for (NginePlugin plugin : plugins)
            plugin.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The view is resumed before the sensors are registered, because it is the listener that
        // passes readings on; a device without one of the sensors gets null from getDefaultSensor,
        // and that registration then returns false.
        mGLView.onResume();
        mSensorManager.registerListener(mGLView, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mGLView, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        for (NginePlugin plugin : plugins)
            plugin.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Sensors are unregistered before the view pauses, so no reading is passed to a paused
        // view; the sensor test expects no engine call after pause.
        mSensorManager.unregisterListener(mGLView);
        mGLView.onPause();
        for (NginePlugin plugin : plugins)
            plugin.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        for (NginePlugin plugin : plugins)
            plugin.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Plugins are torn down before super.onDestroy, while the activity is still alive.
        for (NginePlugin plugin : plugins)
            plugin.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Super runs first, then each plugin writes its own state into the same bundle.
        super.onSaveInstanceState(outState);
        for (NginePlugin plugin : plugins)
            plugin.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        boolean handled = false;
        // The |= does not short-circuit, so every plugin is called even after one has taken the
        // press; the default handling, which finishes the activity, runs only when none returned
        // true.
        for (NginePlugin plugin : plugins)
            handled |= plugin.onBackPressed();
        if (!handled)
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        for (NginePlugin plugin : plugins)
        {
            // Stops at the first plugin that answers E_ABORT; plugins after it in the list never
            // see that result, while E_OK passes it on.
            if (plugin.onActivityResult_2(requestCode, resultCode, data) == NginePlugin.eHandleActivityResultStatus.E_ABORT)
                break;
        }
    }
}
