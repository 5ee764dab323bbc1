/*
 * Checks the Google Play Games plugin inside a started Game under Robolectric. Messages sent to
 * the game must reach the API client, logged under the GoogleApiClient tag, only while signed in.
 * Screens the plugin opens are read back from the shadow activity's started-for-result intents. A
 * second test feeds a connection failure straight to the plugin and checks two things: a
 * resolution screen starts only when sign-in asked for UI, and a successful result from that
 * screen reports the game as connected.
 */
package com.nornelin.plugins.googleplaygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.nornelin.okey.Game;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesPluginTest {
    private static List<String> gpgEvents(Game game) {
        return game.events().stream().filter(e -> e.startsWith("gpg")).toList();
    }

    @Test
    public void signedInCommandsReachPlayGames() throws Exception {
        Game game = Game.start();
        game.send("gpg-signin", "{}");
        assertEquals(Arrays.asList("gpg-connected {}"), gpgEvents(game));
        game.send("gpg-leaderboards-submit", "{\"leaderboard\":\"lb1\",\"score\":1200}");
        game.send("gpg-achievements-unlock", "{\"achievement\":\"a1\"}");
        game.send("gpg-achievements-increment", "{\"achievement\":\"a2\"}");
        game.send("gpg-event-increment", "{\"event\":\"e1\",\"increment\":3}");
        game.send("gpg-leaderboards-show", "{\"leaderboard\":\"lb1\"}");
        game.send("gpg-achievements-show", "{}");
        // Achievements are read first although they were shown last, so the shadow is expected to
        // hand back the most recently started activity first.
        ShadowActivity activity = shadowOf(game.activity);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", activity.getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.IntentForResult leaderboard = activity.getNextStartedActivityForResult();
        assertEquals("lb1", leaderboard.intent.getStringExtra("leaderboardId"));
        // The leaderboard screen is expected with request code 0 and the id in its leaderboardId
        // extra.
        assertEquals(0, leaderboard.requestCode);
        // A submit without a score must throw.
        assertThrows(RuntimeException.class, () -> game.send("gpg-leaderboards-submit", "{\"leaderboard\":\"lb1\"}"));

        // After sign-out, the a3 unlock must not reach the client; it is absent from the log
        // below. After sign-in then disconnect, showing a leaderboard must start no activity.
        game.send("gpg-signout", "{}");
        game.send("gpg-achievements-unlock", "{\"achievement\":\"a3\"}");
        game.send("gpg-signin", "{}");
        game.send("gpg-disconnect", "{}");
        game.send("gpg-leaderboards-show", "{\"leaderboard\":\"lb1\"}");
        assertNull(activity.getNextStartedActivityForResult());
        // The log fixes the order of calls. An increment without an amount counts as 1, and
        // sign-out clears the default account and signs out of Games before disconnecting.
        assertEquals(Arrays.asList("connect", "Leaderboards.submitScore lb1 1200", "Achievements.unlock a1",
                "Achievements.increment a2 1", "Events.increment e1 3", "Leaderboards.show lb1", "Achievements.show",
                "Plus.clearDefaultAccount", "Games.signOut", "disconnect", "connect", "disconnect"), Game.log("GoogleApiClient"));
        // The first connected event was already read, so this one comes from the second sign-in.
        assertEquals(Arrays.asList("gpg-connected {}"), gpgEvents(game));
    }

    @Test
    public void failedConnectionIsResolvedOnlyWhenUiIsAllowed() throws Exception {
        Game game = Game.start();
        GooglePlayGamesPlugin plugin = game.plugin(GooglePlayGamesPlugin.class);
        // The failure carries an intent, so resolving it means starting that intent.
        ConnectionResult failure = new ConnectionResult(4, new Intent("sign-in"));
        game.send("gpg-signin", "{\"ui\":false}");
        game.send("gpg-disconnect", "{}");
        // With ui false, the failure passed straight to the plugin must start no resolution.
        plugin.onConnectionFailed(failure);
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());

        game.send("gpg-signin", "{\"ui\":true}");
        game.send("gpg-disconnect", "{}");
        // This discards earlier events so that only the failure's events are checked.
        game.events();
        plugin.onConnectionFailed(failure);
        ShadowActivity.IntentForResult resolution = shadowOf(game.activity).getNextStartedActivityForResult();
        // With ui true, the failure starts its resolution, expected under request code 1236969,
        // and the game hears gpg-failed.
        assertEquals(1236969, resolution.requestCode);
        assertEquals(Arrays.asList("gpg-failed {}"), gpgEvents(game));
        // Returning RESULT_OK to that request is expected to end in a connected event.
        shadowOf(game.activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("gpg-connected {}"), gpgEvents(game));
    }
}
