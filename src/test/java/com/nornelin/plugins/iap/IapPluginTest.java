/*
 * Runs the in-app billing plugin against the billing stub in a started Game. Each message is
 * answered on the plugin's own billing thread. The answer helper therefore sends the message, runs
 * that thread's looper until idle, and parses the single iap event it produced. The test walks
 * through init, an unpaid purchase, owned products added through the stub, consume, catalogue
 * queries and restore. It then checks that an activity result and the activity's destruction reach
 * the billing processor.
 */
package com.nornelin.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.anjlab.android.iab.v3.SkuDetails;
import com.nornelin.okey.Game;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Both fields are set by the test before answer is called, and answer reads both.
     */
    private Game game;
    private IapPlugin plugin;

    /** Sends the message and returns the one event that the billing thread answers it with. */
    private JSONObject answer(String name, String json, String event) throws Exception {
        game.send(name, json);
        // Without idling the billing thread's looper, the queued answer would not yet be posted,
        // and the count check below would see no event.
        shadowOf(plugin.thread.getLooper()).idle();
        List<String> events = game.events().stream().filter(e -> e.startsWith("iap")).toList();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(event + " "));
        // This parses what follows the event name and one space: for "iap-init-done {...}" it
        // skips 14 characters.
        return new JSONObject(events.get(0).substring(event.length() + 1));
    }

    @Test
    public void storeAnswersUnpaidAndListsWhatTheTestOwns() throws Exception {
        game = Game.start();
        plugin = game.plugin(IapPlugin.class);
        // Asking for owned products before init must throw.
        assertThrows(RuntimeException.class, () -> game.send("iap-listOwnedProducts", "{}"));
        answer("iap-init", "{\"key\":\"K\"}", "iap-init-done");

        JSONObject purchase = answer("iap-purchase", "{\"sku\":\"gold\"}", "iap-purchase-finished");
        // The stub reports a billing error for every purchase, so the answer must be unsuccessful
        // yet still carry an error code and a message.
        assertFalse(purchase.getBoolean("Success"));
        assertTrue(purchase.has("ErrorCode") && purchase.has("Message"));

        plugin.bp.addOwnedProduct("gold");
        assertEquals("[\"gold\"]", answer("iap-listOwnedProducts", "{}", "iap-listOwnedProducts-finished").getString("Skus"));
        JSONObject details = answer("iap-getTransactionDetails", "{\"sku\":\"gold\"}", "iap-getTransactionDetails-finished");
        assertTrue(details.getBoolean("Success"));
        JSONObject bought = details.getJSONObject("Purchase");
        assertEquals("gold", bought.getString("Sku"));
        assertTrue(bought.has("OriginalJson") && bought.has("Signature"));
        assertFalse(answer("iap-getTransactionDetails", "{\"sku\":\"gems\"}", "iap-getTransactionDetails-finished")
                .getBoolean("Success"));
        // Consume sends no answer; its effect shows in the empty list that follows.
        game.send("iap-consume", "{\"sku\":\"gold\"}");
        assertEquals("[]", answer("iap-listOwnedProducts", "{}", "iap-listOwnedProducts-finished").getString("Skus"));

        plugin.bp.addProduct(new SkuDetails("gold", "Gold", "A bag of gold", "$1"));
        plugin.bp.addProduct(new SkuDetails("gems", "Gems", "A box of gems", "$2"));
        JSONObject skus = answer("iap-query", "{\"skuList\":[\"gold\",\"gems\"]}", "iap-query-finished").getJSONObject("SkuList");
        // Each listing is expected keyed by its sku, with exactly these four fields.
        assertEquals("{\"Price\":\"$2\",\"Title\":\"Gems\",\"Description\":\"A box of gems\",\"Sku\":\"gems\"}",
                skus.getJSONObject("gems").toString());
        assertEquals("Gold", skus.getJSONObject("gold").getString("Title"));
        // Without a skuList, the query must return an empty map.
        assertEquals(0, answer("iap-query", "{}", "iap-query-finished").getJSONObject("SkuList").length());
        answer("iap-restore", "{}", "iap-restore-finished");

        // The activity result must reach the billing processor; the -1 in the log is
        // Activity.RESULT_OK.
        shadowOf(game.activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        game.controller.pause().stop().destroy();
        List<String> log = Game.log("BillingProcessor");
        // Destroying the activity must release the processor right after the forwarded result.
        assertEquals(Arrays.asList("handleActivityResult 5 -1", "release"), log.subList(log.size() - 2, log.size()));
    }
}
