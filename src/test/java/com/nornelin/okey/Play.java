package com.nornelin.okey;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the program under Robolectric, its host here, plays the
 * GL thread's and the engine's parts, and prints what the engine stand-in logged. Not a test:
 * its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        Game game = Game.start();
        System.out.println("best score: " + game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
        game.send("android-sharedpref-set", "{\"key\":\"best\",\"value\":\"1200\"}");
        System.out.println("best score: " + game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
        game.send("gpg-signin", "{}");
        game.send("admob-rewarded-load", "{\"unit_id\":\"rewarded-1\"}");
        game.activity.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        game.onGlThread();
        for (int i = 0; i < 3; ++i)
            game.frame();
        for (String line : Game.engineLog())
            System.out.println("ngine: " + line);
    }
}
