/*
 * Sends analytics messages through NgineActivity.plugin_send and checks what each plugin logs. The
 * tests cover which calls depend on a started session, which hit fields a tracker adds to later
 * hits, and how the crash reporter passes a failure on. They also check which malformed messages
 * throw. Hits posted to the main looper are read only after Game.idle has run it.
 */
package com.nornelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.ExceptionReporter;
import com.nornelin.okey.Game;
import com.nornelin.okey.NgineActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {
    @Test
    public void flurryLogsOnlyWhileStarted() throws Exception {
        // Only create runs here, so round 0 sends before start, round 1 while started, and round 2
        // after stop.
        ActivityController<NgineActivity> controller = Robolectric.buildActivity(NgineActivity.class).create();
        // The last message has no name; it logs nothing and, like the others, returns null.
        String[][] messages = {{"flurry-page-view", "{}"}, {"flurry-event", "{\"name\":\"win\"}"},
                {"flurry-event-map", "{\"name\":\"win\",\"parameters\":{\"tiles\":\"14\"}}"}, {"flurry-event", "{}"}};
        for (int round = 0; round < 3; ++round) {
            if (round == 1)
                controller.start();
            if (round == 2)
                controller.stop();
            for (String[] message : messages)
                assertNull(controller.get().plugin_send(message[0], message[1]));
        }
        // Only round 1 adds lines between the init logged at create and the session end logged at
        // stop.
        assertEquals(Arrays.asList("init YOUR_FLURRY_API_KEY", "onStartSession", "onPageView", "logEvent win",
                "logEvent win {tiles=14}", "onEndSession"), Game.log("FlurryAgent"));
    }

    @Test
    public void googleAnalyticsSendsHitsOnceTracked() throws Exception {
        Game game = Game.start();
        // No tracker is set yet, so this screen view sends no hit.
        game.send("ga-screen-view", "{\"name\":\"lobby\"}");
        Game.idle();
        game.send("ga-set-tracker", "{\"trackingId\":\"UA-1-1\"}");
        // The screen name "table" is kept and added as &cd to every later hit.
        game.send("ga-screen-view", "{\"name\":\"table\"}");
        // An empty label adds no &el field to the hit.
        String event = "{\"category\":\"game\",\"action\":\"draw\",\"label\":\"\"}";
        game.send("ga-event", event);
        game.send("ga-timing", "{\"category\":\"round\",\"value\":\"250\",\"variable\":\"length\",\"label\":\"x\"}");
        // Fatal false is sent as &exf=0.
        game.send("ga-exception", "{\"desc\":\"boom\",\"fatal\":false}");
        game.send("ga-social-action", "{\"network\":\"net\",\"action\":\"like\",\"target\":\"t\"}");
        // The user id is added only to hits sent after it, so only the last event carries &uid=u1.
        game.send("ga-set-userid", "{\"userid\":\"u1\"}");
        game.send("ga-event", event);
        Game.idle();
        assertEquals(Arrays.asList("send {&cd=table, &t=screenview, &tid=UA-1-1}",
                "send {&cd=table, &ea=draw, &ec=game, &t=event, &tid=UA-1-1}",
                "send {&cd=table, &t=timing, &tid=UA-1-1, &utc=round, &utl=x, &utt=250, &utv=length}",
                "send {&cd=table, &exd=boom, &exf=0, &t=exception, &tid=UA-1-1}",
                "send {&cd=table, &sa=like, &sn=net, &st=t, &t=social, &tid=UA-1-1}",
                "send {&cd=table, &ea=draw, &ec=game, &t=event, &tid=UA-1-1, &uid=u1}"), Game.log("GoogleAnalytics"));

        // An event without an action throws instead of sending.
        assertThrows(RuntimeException.class, () -> game.send("ga-event", "{\"category\":\"game\",\"label\":\"\"}"));
    }

    @Test
    public void googleAnalyticsReportsUncaughtExceptionsAndHandsThemOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<Throwable>();
        // A recording handler is made the default first, so the reporter installed later has a
        // handler to pass crashes to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            Game game = Game.start();
            // Setting a tracker installs an ExceptionReporter as the default handler once the main
            // looper runs.
            game.send("ga-set-tracker", "{\"trackingId\":\"UA-1-1\"}");
            Game.idle();
            Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(reporter instanceof ExceptionReporter);
            IllegalStateException crash = new IllegalStateException("crash");
            // One call sends a fatal hit (&exf=1) whose description is the exception's text, then
            // passes the same exception to the previous handler.
            reporter.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);
            assertEquals(Arrays.asList("send {&exd=java.lang.IllegalStateException: crash, &exf=1, &t=exception, &tid=UA-1-1}"),
                    Game.log("GoogleAnalytics"));
        } finally {
            // Restores the process-wide handler so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void apsalarAcceptsEventsAndRefusesMissingFields() throws Exception {
        Game game = Game.start();
        assertNull(game.send("apsalar-event", "{\"name\":\"win\"}"));
        assertNull(game.send("apsalar-event-map", "{\"name\":\"win\",\"parameters\":{\"a\":\"1\"}}"));
        Game.idle();
        // A missing name, or a missing parameters object, throws; the looper check that follows
        // shows that the failing calls posted nothing.
        assertThrows(RuntimeException.class, () -> game.send("apsalar-event", "{}"));
        assertThrows(RuntimeException.class, () -> game.send("apsalar-event-map", "{\"name\":\"win\"}"));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
