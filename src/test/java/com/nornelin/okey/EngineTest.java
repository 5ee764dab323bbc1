/*
 * Drives NgineActivity under Robolectric through the Game helper, which calls the renderer's
 * surface and frame callbacks and the activity's plugin_send directly. Most tests clear the shared
 * log with ShadowLog.clear, then compare the engine calls recorded under the "ngine" tag, in
 * order, with what one step should produce. RecordingPlugin is appended to the live plugin list to
 * observe how the activity relays messages, life-cycle calls, back presses and results. It also
 * shows that queued plugin events reach the engine one per frame.
 */
package com.nornelin.okey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nornelin.plugins.NginePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A plugin that records the calls it gets and answers as it is told. */
    static class RecordingPlugin extends NginePlugin {
        /**
         * Each relayed call appends one label here, which gives the exact order the activity used.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * What onBackPressed answers; false by default, so this plugin lets the press fall
         * through.
         */
        boolean backHandled;
        /**
         * Starts as E_OK, which lets the activity pass a result on to the next plugin.
         */
        eHandleActivityResultStatus resultStatus = eHandleActivityResultStatus.E_OK;

        RecordingPlugin(Context context) {
            super(context);
        }

        @Override
        public String getPluginPrefix() {
            // Any name starting with "test" reaches this plugin, but only when no plugin earlier
            // in the list claims it first.
            return "test";
        }

        @Override
        public String plugin_send(String name, JSONObject data) {
            // Queues two events for each message; the frame test shows that they reach the engine
            // on successive frames, with the null data arriving as empty text.
            pushEvent(name, null);
            pushEvent(name + "-again", data);
            // This reply becomes plugin_send's return value, as messagesAreRoutedByPrefix checks.
            return "got " + name;
        }

        @Override
        public boolean onBackPressed() {
            calls.add("back");
            return backHandled;
        }

        @Override
        public eHandleActivityResultStatus onActivityResult_2(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode);
            return resultStatus;
        }

        @Override public void onStart() { calls.add("start"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onRestart() { calls.add("restart"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onSaveInstanceState(Bundle outState) { calls.add("save"); }
    }

    @Test
    public void launcherIntentStartsTheActivity() {
        // Resolves the package's MAIN/LAUNCHER intent, so the test fails unless the manifest
        // declares NgineActivity as the launcher entry.
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        assertEquals(NgineActivity.class.getName(),
                context.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    }

    @Test
    public void startInitialisesTheEngineAndSizesTheSurface() {
        Game.start();
        // Game.start creates the surface once and sizes it 800x480, so exactly three calls appear:
        // init with the device model and "en", then create, then the size.
        assertEquals(Arrays.asList("nativeInit model=" + Build.MODEL + " language=en", "nativeSurfaceCreate",
                "nativeSurfaceChanged 800x480"), Game.engineLog());
    }

    @Test
    public void frameHandsOnOneEventPerPluginThenRenders() throws Exception {
        Game game = Game.start();
        // The first frame drains whatever was queued during start, so later assertions see only
        // events caused by the test.
        game.frame();
        ShadowLog.clear();
        // Signing in queues a "gpg-connected" event; it reaches the engine on the next frame,
        // before the render call, and the frame after has nothing left.
        game.send("gpg-signin", "{}");
        game.frame();
        assertEquals(Arrays.asList("nativePluginHandle gpg-connected {}", "nativeRender"), Game.engineLog());
        ShadowLog.clear();
        game.frame();
        assertEquals(Arrays.asList("nativeRender"), Game.engineLog());

        game.activity.plugins.add(new RecordingPlugin(game.activity));
        // The two events queued by one message arrive one per frame: first "test-null" with empty
        // data, then "test-null-again" with {"x":1}.
        game.send("test-null", "{\"x\":1}");
        ShadowLog.clear();
        game.frame();
        assertEquals(Arrays.asList("nativePluginHandle test-null ", "nativeRender"), Game.engineLog());
        ShadowLog.clear();
        game.frame();
        assertEquals(Arrays.asList("nativePluginHandle test-null-again {\"x\":1}", "nativeRender"), Game.engineLog());
    }

    /**
     * Builds a two-pointer event: pointer 0 has id 0 at (10, 20) with pressure 1, and pointer 1
     * has id 5 at (30, 40) with pressure 0.5.
     */
    private static MotionEvent twoFingers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i * 5;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 20 + 20 * i;
            coords[i].pressure = 1 - 0.5f * i;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchReachesTheEngineOnTheGlThread() throws Exception {
        Game game = Game.start();
        ShadowLog.clear();
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT and is expected back as type
        // 0 with index 1; onGlThread waits until the queued touch has run.
        game.activity.mGLView.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
        game.onGlThread();
        assertEquals(Arrays.asList("nativeTouch type=0 index=1 [id=0 x=10 y=20 pressure=1] [id=5 x=30 y=40 pressure=0.5]"),
                Game.engineLog());

        // Pairs of Android action and the type the engine should get; these actions carry no index
        // bits, so each reports index 0, and a hover move maps to -1.
        int[][] codes = {{MotionEvent.ACTION_UP, 1}, {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_CANCEL, 3},
                {MotionEvent.ACTION_HOVER_MOVE, -1}};
        for (int[] code : codes) {
            ShadowLog.clear();
            game.activity.mGLView.onTouchEvent(twoFingers(code[0]));
            game.onGlThread();
            assertTrue(Game.engineLog().get(0), Game.engineLog().get(0).startsWith("nativeTouch type=" + code[1] + " index=0 "));
        }
    }

    @Test
    public void sensorReadingsReachTheEngineWhileResumed() throws Exception {
        ActivityController<NgineActivity> controller = Robolectric.buildActivity(NgineActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // Sensors must be added before Game.start, because onResume asks for the default sensors
        // during setup and would find none otherwise.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        Game game = Game.start(controller);
        ShadowLog.clear();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 9.81f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {0.5f, -1, 2}).build());
        // Readings are queued to the GL thread, so the test waits for that thread before reading
        // the log.
        game.onGlThread();
        assertEquals(Arrays.asList("nativeAccelerometer 0 9.81 0", "nativeGyroscope 0.5 -1 2"), Game.engineLog());

        // Pausing unregisters the listener, so the reading sent after it produces no engine call.
        controller.pause();
        ShadowLog.clear();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {1, 2, 3}).build());
        game.onGlThread();
        assertEquals(Arrays.asList(), Game.engineLog());
    }

    @Test
    public void lostContextIsToldWithoutASecondInit() {
        Game game = Game.start();
        ShadowLog.clear();
        // A second surface creation on a running renderer is treated as a lost GL context: the
        // engine is told so and the surface is recreated, with no new nativeInit.
        game.renderer().onSurfaceCreated(null, null);
        assertEquals(Arrays.asList("nativeSurfaceContextDestroyed", "nativeSurfaceCreate"), Game.engineLog());
    }

    @Test
    public void messagesAreRoutedByPrefix() throws Exception {
        Game game = Game.start();
        // Set replies null and get returns the stored text, both routed by prefix.
        assertNull(game.send("android-sharedpref-set", "{\"key\":\"best\",\"value\":\"1200\"}"));
        assertEquals("1200", game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
        game.activity.plugins.add(new RecordingPlugin(game.activity));
        assertEquals("got test-echo", game.send("test-echo", "{}"));

        // No plugin prefix starts this name, so the activity logs it and returns null.
        assertNull(game.send("nobody-listens", "{}"));
        assertTrue(Game.log("ngine").contains("no plugin for message: nobody-listens"));
    }

    @Test
    public void lifeCycleReachesEveryPlugin() {
        Game game = Game.start();
        // Added after setup, so the plugin misses the first start and resume and records only the
        // calls driven below.
        RecordingPlugin plugin = new RecordingPlugin(game.activity);
        game.activity.plugins.add(plugin);
        game.controller.pause().saveInstanceState(new Bundle()).stop().restart().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "save", "stop", "restart", "start", "resume", "pause", "stop", "destroy"),
                plugin.calls);
    }

    @Test
    public void backFinishesOnlyWhenNoPluginTakesIt() {
        Game game = Game.start();
        RecordingPlugin first = new RecordingPlugin(game.activity);
        RecordingPlugin second = new RecordingPlugin(game.activity);
        game.activity.plugins.add(first);
        game.activity.plugins.add(second);
        // The first plugin takes the press, yet the second is still called, and the activity does
        // not finish.
        first.backHandled = true;
        game.activity.onBackPressed();
        assertFalse(game.activity.isFinishing());
        assertEquals(Arrays.asList("back"), second.calls);

        // With both plugins returning false, the default handling runs and the activity finishes.
        first.backHandled = false;
        game.activity.onBackPressed();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void activityResultsStopAtTheFirstAbort() {
        Game game = Game.start();
        RecordingPlugin first = new RecordingPlugin(game.activity);
        RecordingPlugin second = new RecordingPlugin(game.activity);
        // Inserted at the front, so the two test plugins are consulted before the built-in ones.
        game.activity.plugins.add(0, first);
        game.activity.plugins.add(1, second);
        shadowOf(game.activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        // Result 7 reaches both plugins; once the first aborts, result 8 stops there and the
        // second never records it.
        first.resultStatus = NginePlugin.eHandleActivityResultStatus.E_ABORT;
        shadowOf(game.activity).callOnActivityResult(8, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("result 7", "result 8"), first.calls);
        assertEquals(Arrays.asList("result 7"), second.calls);
    }
}
