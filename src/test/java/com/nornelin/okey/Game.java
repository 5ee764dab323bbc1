package com.nornelin.okey;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelin.plugins.NginePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts NgineActivity as the program does, and plays the parts that Robolectric has no host
 * for: the GL thread's (surface callbacks, frames) and the engine's (messages through the
 * activity's entry point, and what the engine stand-in logged).
 */
public class Game {
    public final ActivityController<NgineActivity> controller;
    public final NgineActivity activity;

    private Game(ActivityController<NgineActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The activity set up, with its surface created and sized 800x480. */
    public static Game start() {
        return start(Robolectric.buildActivity(NgineActivity.class));
    }

    public static Game start(ActivityController<NgineActivity> controller) {
        Game game = new Game(controller.setup());
        game.renderer().onSurfaceCreated(null, null);
        game.renderer().onSurfaceChanged(null, 800, 480);
        return game;
    }

    NgineRenderer renderer() {
        return activity.mGLView.mRenderer;
    }

    public String send(String name, String json) throws JSONException {
        return activity.plugin_send(name, json);
    }

    public void frame() {
        renderer().onDrawFrame(null);
    }

    /** Draws frames until one passes no plugin event; returns the events passed, as "name json". */
    public List<String> events() {
        List<String> events = new ArrayList<String>();
        int before;
        do {
            before = events.size();
            int logged = engineLog().size();
            frame();
            for (String line : engineLog().subList(logged, engineLog().size())) {
                if (line.startsWith("nativePluginHandle "))
                    events.add(line.substring("nativePluginHandle ".length()));
            }
        } while (events.size() > before);
        return events;
    }

    /** Waits until the GL thread has run what was queued on it. */
    public void onGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.mGLView.queueEvent(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    public <T extends NginePlugin> T plugin(Class<T> type) {
        for (NginePlugin plugin : activity.plugins) {
            if (type.isInstance(plugin))
                return type.cast(plugin);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> log(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** What the engine stand-in logged. */
    public static List<String> engineLog() {
        List<String> calls = new ArrayList<String>();
        for (String message : log("ngine")) {
            if (message.startsWith("native"))
                calls.add(message);
        }
        return calls;
    }
}
