/*
 * Checks the stored-value plugin through its get, set and clear messages; a key that is missing or
 * cleared reads as null.
 */
package com.nornelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nornelin.okey.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefPluginTest {
    @Test
    public void setGetAndClear() throws Exception {
        Game game = Game.start();
        assertNull(game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
        game.send("android-sharedpref-set", "{\"key\":\"best\",\"value\":\"1200\"}");
        assertEquals("1200", game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
        // Clear removes the key, so the next get returns null again.
        game.send("android-sharedpref-clear", "{\"key\":\"best\"}");
        assertNull(game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
    }

    @Test
    public void setWithoutValueStoresNothing() throws Exception {
        Game game = Game.start();
        // A set without "value" replies null and leaves the key unset.
        assertNull(game.send("android-sharedpref-set", "{\"key\":\"best\"}"));
        assertNull(game.send("android-sharedpref-get", "{\"key\":\"best\"}"));
    }
}
