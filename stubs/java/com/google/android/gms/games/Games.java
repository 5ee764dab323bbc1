// Stand-in for Google Play Games (a sign-in service, not rebuilt): each call is logged through the
// client, which must be connected; the show calls return the intent of their screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    /**
     * Returns nothing in this stub, whereas the real signOut returns a PendingResult for the
     * sign-out status.
     */
    public static void signOut(GoogleApiClient client) {
        client.call("Games.signOut");
    }

    public static final class Leaderboards {
        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            client.call("Leaderboards.show " + leaderboardId);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.call("Leaderboards.submitScore " + leaderboardId + " " + score);
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            client.call("Achievements.show");
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            client.call("Achievements.unlock " + id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            client.call("Achievements.increment " + id + " " + numSteps);
        }
    }

    public static final class Events {
        public static void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            client.call("Events.increment " + eventId + " " + incrementAmount);
        }
    }
}
