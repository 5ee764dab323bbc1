/*
 * Drives the Firebase plugin through a started Game by sending it named JSON messages, then checks
 * what reached Firebase, both from the lines logged under a tag and from the events the game
 * received. The three tests cover analytics calls, the token sent at start and on request, and
 * remote config fetching, activation and caching. Each test starts its own Game. events() gives
 * back the events since its previous call, so a bare call clears them before a step.
 */
package com.nornelin.plugins.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nornelin.okey.Game;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginTest {
    @Test
    public void analyticsGetsEventsAndUserData() throws Exception {
        Game game = Game.start();
        game.send("firebase-event", "{\"name\":\"level-complete\"}");
        game.send("firebase-event", "{\"name\":\"a-very-long-event-name-that-goes-past-forty-characters\"}");
        game.send("firebase-event-map", "{\"name\":\"score\",\"parameters\":{\"points\":\"1200\",\"mode\":\"hard\"}}");
        game.send("firebase-set-user-property", "{\"name\":\"league\",\"value\":\"gold\"}");
        game.send("firebase-set-user-id", "{\"userid\":\"u1\"}");
        game.send("firebase-set-current-screen", "{\"name\":\"table\"}");
        List<String> log = Game.log("FirebaseAnalytics");
        // Hyphens in event names are expected to become underscores, and names are cut to 40
        // characters: the long name keeps "a_very_long_event_name_that_goes_past_fo", which is
        // exactly 40.
        assertEquals(Arrays.asList("logEvent level_complete { }", "logEvent a_very_long_event_name_that_goes_past_fo { }"),
                log.subList(0, 2));
        // A value that reads as a number is expected as a double ("1200" logs as 1200.0), while
        // other text stays quoted. Only presence is checked, so the order of parameters in the
        // line does not matter.
        assertTrue(log.get(2), log.get(2).startsWith("logEvent score {") && log.get(2).contains(" points=1200.0")
                && log.get(2).contains(" mode=\"hard\""));
        // The user property, user id and screen calls log in the order they were sent. The screen
        // is reported against NgineActivity.
        assertEquals(Arrays.asList("setUserProperty league=gold", "setUserId u1", "setCurrentScreen table in NgineActivity"),
                log.subList(3, 6));

        // A message without a name must throw, and the log size still being 6 shows that the
        // failed call logged nothing.
        assertThrows(RuntimeException.class, () -> game.send("firebase-event", "{}"));
        assertEquals(6, Game.log("FirebaseAnalytics").size());
    }

    @Test
    public void tokenAtStartAndOnRequest() throws Exception {
        Game game = Game.start();
        // The expected event is built from FirebaseInstanceId's own token, so no fixed token value
        // is needed.
        String token = "firebase-token {\"token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"}";
        // Starting the game already sends the token; the filter drops any other start-up events.
        assertEquals(Arrays.asList(token), game.events().stream().filter(e -> e.startsWith("firebase")).toList());
        game.send("firebase-request-token", "{}");
        // This list is unfiltered: after the previous events() call, a request must yield exactly
        // the one token event again.
        assertEquals(Arrays.asList(token), game.events());
    }

    @Test
    public void remoteConfigFetchesActivatesAndCaches() throws Exception {
        Game game = Game.start();
        game.events();
        // This sets a server-side value before fetching; a fetch alone must not change what
        // get-value returns.
        FirebaseRemoteConfig.serverValues.put("difficulty", "hard");
        game.send("firebase-remote-fetch", "{}");
        assertEquals(Arrays.asList("firebase-remote-fetched {\"success\":\"1\"}"), game.events());
        String get = "{\"key\":\"difficulty\"}";
        // Before activation the key reads from the static source, with no value field.
        assertEquals("{\"source\":\"static\"}", game.send("firebase-remote-get-value", get));
        game.send("firebase-remote-activateFetched", "{}");
        assertEquals("{\"source\":\"remote\",\"value\":\"hard\"}", game.send("firebase-remote-get-value", get));

        // within the default 12 hours a fetch brings nothing new, unless in developer mode
        FirebaseRemoteConfig.serverValues.put("difficulty", "easy");
        game.send("firebase-remote-fetch", "{}");
        game.send("firebase-remote-activateFetched", "{}");
        assertEquals("{\"source\":\"remote\",\"value\":\"hard\"}", game.send("firebase-remote-get-value", get));
        // Developer mode lets the next fetch skip the 12-hour cache, so the new server value comes
        // through after activation.
        game.send("firebase-remote-enable-devmode", "{}");
        game.send("firebase-remote-fetch", "{}");
        game.send("firebase-remote-activateFetched", "{}");
        assertEquals("{\"source\":\"remote\",\"value\":\"easy\"}", game.send("firebase-remote-get-value", get));
    }
}
