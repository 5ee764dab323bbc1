/*
 * Drives the ad plugins through plugin_send and reads their results from Game.events, the view
 * tree, the music volume and the logs the ad classes write. The banner, interstitial and rewarded
 * tests each check the event sequence the engine receives. They also check what a missing or blank
 * unit id does.
 */
package com.nornelin.plugins.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.ads.mediation.testsuite.TestSuite;
import com.nornelin.okey.Game;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    @Test
    public void coreInitialisesAndLaunchesTheTestSuite() throws Exception {
        Game game = Game.start();
        // Starting the activity initialises the ad core once, with the app id.
        assertEquals(Arrays.asList("initialize ca-app-pub-0000000000000000~0000000000"), Game.log("MobileAds"));
        assertNull(game.send("admob-core-debug", "{}"));
        // The debug message starts the mediation test suite as the next activity.
        assertEquals(TestSuite.ACTION_LAUNCH, shadowOf(game.activity).getNextStartedActivity().getAction());
    }

    private static List<String> bannerEvents(Game game) {
        // Game.events draws frames until one passes no event, so this drains every pending event,
        // not just banner ones.
        return game.events().stream().filter(e -> e.startsWith("admob-banner ")).toList();
    }

    @Test
    public void bannerLoadsShowsScaledHidesAndIsDestroyed() throws Exception {
        Game game = Game.start();
        AdmobBannerAds banner = game.plugin(AdmobBannerAds.class);
        float density = game.activity.getResources().getDisplayMetrics().density;
        // The loaded event reports the 320x50 banner in pixels; at density 2, for example, that is
        // 640 by 100.
        int width = Math.round(320 * density);
        int height = Math.round(50 * density);

        game.send("admob-banner-create", "{\"unit_id\":\"banner-1\"}");
        game.send("admob-banner-load", "{}");
        JSONObject loaded = new JSONObject(bannerEvents(game).get(0).substring("admob-banner ".length()));
        assertEquals("loaded", loaded.getString("event"));
        assertEquals(width, loaded.getInt("width"));
        assertEquals(height, loaded.getInt("height"));

        // Shows the banner at 1.5 times its loaded size, at left 10 and top 20.
        game.send("admob-banner-show", "{\"width\":" + width * 1.5 + ",\"height\":" + height * 1.5 + ",\"left\":10,\"top\":20}");
        Game.idle();
        // After the main looper runs, the banner's parent sits directly in the activity's content
        // view.
        assertSame(game.activity.findViewById(android.R.id.content), banner.getParent().getParent());
        AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) banner.getLayoutParams();
        // The layout size is the requested size truncated to int.
        assertEquals(Arrays.asList(10, 20, (int) (width * 1.5), (int) (height * 1.5)),
                Arrays.asList(place.x, place.y, place.width, place.height));
        // The ad fills the banner: a touch at the banner's centre reaches the ad at its own centre.
        ViewGroup scaled = (ViewGroup) banner.getChildAt(0);
        View ad = scaled.getChildAt(0);
        float[] touched = new float[2];
        ad.setOnTouchListener((view, event) -> {
            touched[0] = event.getX();
            touched[1] = event.getY();
            return true;
        });
        // A touch at three quarters of the loaded size is the centre of the banner shown at 1.5x;
        // divided by 1.5 it lands at the ad's own centre, half the loaded width and height.
        scaled.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * 0.75f, height * 0.75f, 0));
        assertEquals(width / 2f, touched[0], 1);
        assertEquals(height / 2f, touched[1], 1);

        game.send("admob-banner-hide", "{}");
        // Hide removes the ad child, and show puts it back.
        assertEquals(0, banner.getChildCount());
        game.send("admob-banner-show", "{\"width\":1,\"height\":1,\"left\":0,\"top\":0}");
        assertEquals(1, banner.getChildCount());
        // After destroy, load and show do nothing, and the ad view logs one load and one destroy
        // in all.
        game.send("admob-banner-destroy", "{}");
        assertEquals(0, banner.getChildCount());
        game.send("admob-banner-load", "{}");
        game.send("admob-banner-show", "{\"width\":1,\"height\":1,\"left\":0,\"top\":0}");
        assertEquals(0, banner.getChildCount());
        assertEquals(Arrays.asList("loadAd banner-1", "destroy banner-1"), Game.log("AdView"));
    }

    @Test
    public void bannerWithoutOrWithBlankUnitId() throws Exception {
        Game game = Game.start();
        // Without unit_id, the create error names the missing key, and the load and show that
        // follow neither show a banner nor raise events.
        game.send("admob-banner-create", "{}");
        assertTrue(Game.log("ngine-admob").get(0).contains("unit_id"));
        game.send("admob-banner-load", "{}");
        game.send("admob-banner-show", "{\"width\":1,\"height\":1,\"left\":0,\"top\":0}");
        assertEquals(0, game.plugin(AdmobBannerAds.class).getChildCount());
        assertEquals(Arrays.asList(), bannerEvents(game));

        // A blank unit id is accepted at create, but the load then fails with a "failed" event.
        game.send("admob-banner-create", "{\"unit_id\":\" \"}");
        game.send("admob-banner-load", "{}");
        assertEquals(Arrays.asList("admob-banner {\"event\":\"failed\"}"), bannerEvents(game));
    }

    private static List<String> interstitialEvents(Game game) {
        return game.events().stream().filter(e -> e.startsWith("admob-interstitial")).toList();
    }

    @Test
    public void interstitialLowersTheMusicWhileOpen() throws Exception {
        Game game = Game.start();
        AudioManager audio = (AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        game.send("admob-interstitial-initialize", "{\"unit_id\":\"inter-1\"}");
        game.send("admob-interstitial-load", "{}");
        // Two loads raise two loaded events; only the first logged interstitial entry is checked.
        game.send("admob-interstitial-load", "{}");
        assertEquals(Arrays.asList("admob-interstitial-loaded {}", "admob-interstitial-loaded {}"), interstitialEvents(game));
        assertEquals(Arrays.asList("loadAd inter-1"), Game.log("InterstitialAd").subList(0, 1));

        // muted: down to 1; not muted: halved; either way restored when the ad closes
        String[][] cases = {{"true", "1"}, {"false", "5"}};
        for (String[] mute : cases) {
            game.send("admob-interstitial-load", "{}");
            game.send("admob-interstitial-show", "{\"mute\":" + mute[0] + "}");
            // From volume 10, mute true sets 1, and mute false gives 10 / 2 = 5.
            assertEquals(Integer.parseInt(mute[1]), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // Running the main looper closes the ad, which restores the volume and queues the
            // closed event after the new loaded one.
            Game.idle();
            assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertEquals(Arrays.asList("admob-interstitial-loaded {}", "admob-interstitial-closed {}"), interstitialEvents(game));
        }

        // nothing loaded: no ad shows, so the music stays as it is
        game.send("admob-interstitial-show", "{\"mute\":true}");
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Starting at volume 1, a muted show leaves it at 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        game.send("admob-interstitial-load", "{}");
        game.send("admob-interstitial-show", "{\"mute\":true}");
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void interstitialErrorPaths() throws Exception {
        Game game = Game.start();
        // Loading before initialize only logs that no ad view exists.
        game.send("admob-interstitial-load", "{}");
        assertTrue(Game.log("ngine-admob").contains("no ad view has been found."));

        game.send("admob-interstitial-initialize", "{\"unit_id\":\"inter-1\"}");
        game.send("admob-interstitial-load", "{}");
        // A show without "mute" fails on the JSON lookup and is logged, and nothing is shown: the
        // log holds only the one loadAd.
        game.send("admob-interstitial-show", "{}");
        assertEquals(Arrays.asList("loadAd inter-1"), Game.log("InterstitialAd"));
        assertTrue(Game.log("ngine-admob").stream().anyMatch(line -> line.contains("No value for mute")));

        // An empty unit id makes the load fail, so the events are the earlier load's "loaded",
        // then "loadfailed".
        game.send("admob-interstitial-initialize", "{\"unit_id\":\"\"}");
        game.send("admob-interstitial-load", "{}");
        assertEquals(Arrays.asList("admob-interstitial-loaded {}", "admob-interstitial-loadfailed {}"), interstitialEvents(game));
    }

    @Test
    public void rewardedVideoLoadsShowsAndRewards() throws Exception {
        Game game = Game.start();
        // Drains the events left from start, so the next comparison sees only the rewarded ones.
        game.events();
        // A load with a unit id replies "OK", and its loaded event arrives on the following
        // frames.
        assertEquals("OK", game.send("admob-rewarded-load", "{\"unit_id\":\"rew-1\"}"));
        assertEquals(Arrays.asList("admob-rewarded-loaded {}"), game.events());
        assertEquals("OK", game.send("admob-rewarded-show", "{}"));
        // Running the main looper plays the ad through: started, completed (the reward), then
        // closed, in that order.
        Game.idle();
        assertEquals(Arrays.asList("admob-rewarded-videostarted {}", "admob-rewarded-completed {}",
                "admob-rewarded-videoclosed {}"), game.events());

        // A second show without a new load raises no events.
        game.send("admob-rewarded-show", "{}");
        Game.idle();
        assertEquals(Arrays.asList(), game.events());
        // A load without unit_id replies null instead of "OK".
        assertNull(game.send("admob-rewarded-load", "{}"));
    }
}
