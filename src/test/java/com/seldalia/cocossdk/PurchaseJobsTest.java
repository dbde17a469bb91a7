/*
 * Tests the store jobs on Google Play and on Amazon: readiness, catalogue, purchase with or
 * without server checks, consume, owned items, restore and history. Each test enables logging,
 * zeroes both managers' last purchase time, records payment reports, and swaps in a bridge that
 * delivers script lines on the main looper. Results come from result() and one(), order and sync
 * steps from log lines found by logged(), and amazon() switches billing to the Amazon store. The
 * test BillingClient and PurchasingService have to be told with payNextPurchase before each
 * purchase.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.seldalia.cocossdk.interfaces.JavascriptJavaBridge;
import com.seldalia.nativesdk.ApiConstants;
import com.seldalia.nativesdk.AppLovinConfig;
import com.seldalia.nativesdk.DeviceInfo;
import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.PayManager;
import com.seldalia.nativesdk.PurchaseManager;
import com.seldalia.nativesdk.UserDataStore;
import com.seldalia.nativesdk.utils.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 17-19 (store ready, catalogue, purchase, consume, owned, restore, history) on both stores. */
public class PurchaseJobsTest extends JobTestBase {

    /**
     * The data of each payment report sent to the onPaymentFinish listener, in arrival order.
     */
    private final List<JSONObject> reports = new ArrayList<>();
    /**
     * Captured when the instance is built, before setUpStore turns logging on, so putBack restores
     * the earlier value.
     */
    private final boolean log = Util.ENABLE_LOG;

    @Before
    public void setUpStore() {
        Util.ENABLE_LOG = true;
        // The time is zeroed here, and again before each second purchase in a test, so an earlier
        // purchase time does not carry into the next purchase.
        PayManager.getInstance().lastPurchaseTime = 0;
        PurchaseManager.getInstance().lastPurchaseTime = 0;
        NativeManager.onPaymentFinish((code, data) -> reports.add(data));
        // Replaces the bridge set in setUpGame; it runs after the base @Before, because JUnit 4
        // runs superclass @Before methods first.
        CocosManager.setJavascriptJavaBridge(mainThreadBridge(scripts));
    }

    /**
     * A bridge that runs each script line on the main thread, as the engine's thread would, so
     * answers from OkHttp's threads never touch the list while a test reads it.
     */
    public static JavascriptJavaBridge mainThreadBridge(List<String> scripts) {
        // A line posted this way reaches the list only when the main looper is idled, which
        // result() and logged() do while they poll.
        return js -> new Handler(Looper.getMainLooper()).post(() -> scripts.add(js));
    }

    @After
    public void putBack() {
        Util.ENABLE_LOG = log;
        // The Amazon flag is static, so it is turned off again or the next test's billing would
        // start on Amazon.
        AppLovinConfig.amazonEnvEnabled = false;
    }

    /** Switches the game to the Amazon store, as init does when amazon_env_enable is on. */
    private void amazon() {
        AppLovinConfig.amazonEnvEnabled = true;
        // Billing is set up again after the flag changes, so the managers now talk to the Amazon
        // store.
        NativeManager.manager.initBilling();
        pump(100);
    }

    /** Waits (up to 10 s) for a log line holding the text, and returns the rest of that line. */
    public static String logged(String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            // The scan restarts from the oldest log item each round and returns the first match,
            // so a repeated call finds the same line again.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("POTATO_PLAY_LOG")) {
                int at = item.msg.indexOf(text);
                // The text after the match is returned: for "create order OK: 42" and the text
                // "create order OK: ", the result is "42".
                if (at >= 0) return item.msg.substring(at + text.length());
            }
            pump(50);
            Thread.sleep(25);
        }
        // Unlike waitFor, a timeout here fails the test.
        throw new AssertionError("not logged: " + text);
    }

    private JSONObject one(String callback) throws Exception {
        JSONObject r = result(callback);
        // The whole result is the failure message, so a non-zero code shows what came back.
        assertEquals(r.toString(), 0, r.getInt("code"));
        assertEquals(1, r.getJSONArray("data").length());
        return r.getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void googleStoreReadyAndCatalogue() throws Exception {
        // With lastErrorCode at 68601, onReady holds its answer: half a second of looper time
        // passes with no script line.
        PayManager.lastErrorCode = 68601;
        CocosManager.onReady("r1");
        pump(500);
        assertTrue(scripts.isEmpty());
        // Only after initBilling does the held r1 answer arrive, with code 0 and empty data.
        NativeManager.manager.initBilling();
        assertEquals("{\"code\":0,\"data\":{}}", result("r1").toString());

        // The unknown id is dropped, and the answer keeps the order gem, coin.
        CocosManager.getCatalogAsync("gem,coin,No Such", "c1");
        JSONArray list = result("c1").getJSONArray("data");
        assertEquals(2, list.length());
        assertEquals("coin", list.getJSONObject(1).getString("productID"));
        JSONObject gem = list.getJSONObject(0);
        assertEquals("gem", gem.getString("productID"));
        String full = gem.getString("fullPrice");
        // price equals fullPrice without its first character, the symbol; for example "$0.99"
        // gives 0.99.
        assertEquals(Double.parseDouble(full.substring(1)), gem.getDouble("price"), 1e-9);
        assertEquals("USD", gem.getString("priceCurrencyCode"));
        assertEquals("$", gem.getString("priceCurrencySymbol"));
        assertEquals("gem", gem.getString("title"));
        // A lone comma gives no product ids, and that is answered with code 68604.
        CocosManager.getCatalogAsync(",", "c2");
        assertEquals(68604, result("c2").getInt("code"));
    }

    @Test
    public void googlePurchaseThroughTheServer() throws Exception {
        BillingClient.payNextPurchase();
        CocosManager.purchaseExtAsync("p1", "gem", "level-9");
        JSONObject p = one("p1");
        assertEquals("gem", p.getString("productID"));
        assertEquals("level-9", p.getString("developerPayload"));
        // The purchase with a server check arrives already consumed.
        assertTrue(p.getBoolean("isConsumed"));
        String order = logged("create order OK: ");
        // The order id logged at creation is the one logged at verification.
        assertEquals(order, logged("verify order OK: "));
        String json = new String(Base64.decode(p.getString("signedRequest").split("--GP--")[1], 0));
        assertEquals(order, new JSONObject(json).getString("obfuscatedAccountId"));
        CocosManager.getPurchasesAsync("g1");
        // The consumed purchase is no longer owned, so the list is empty.
        assertEquals(0, result("g1").getJSONArray("data").length());
    }

    @Test
    public void googlePlainPurchaseThenOwnedHistoryConsumeAndRestore() throws Exception {
        BillingClient.payNextPurchase();
        CocosManager.paymentServerAsync("p1", "gem", "chest");
        JSONObject p = one("p1");
        assertEquals("chest", p.getString("developerPayload"));
        // paymentServerAsync leaves the purchase unconsumed, so it can be read as owned and
        // consumed below.
        assertFalse(p.getBoolean("isConsumed"));
        String token = p.getString("purchaseToken");
        // Waiting for the sync line makes sure the payment report has arrived before reports is
        // read.
        logged("Sync Order OK");
        assertEquals("GooglePlay", reports.get(0).getString("Store"));
        assertEquals(token, reports.get(0).getString("PurchaseToken"));

        CocosManager.getPurchasesAsync("g1");
        assertEquals(token, one("g1").getString("purchaseToken"));
        CocosManager.getPurchasesHistoryAsync("h1");
        // The history entry has an empty paymentID.
        assertEquals("", one("h1").getString("paymentID"));
        CocosManager.consumePurchaseAsync(token, "k1");
        assertEquals("{\"code\":0,\"data\":{\"purchaseToken\":\"" + token + "\"}}", result("k1").toString());
        logged("Consume Order OK");

        PayManager.getInstance().lastPurchaseTime = 0;
        BillingClient.payNextPurchase();
        // A null payload is accepted.
        CocosManager.paymentServerAsync("p2", "gem", null);
        String token2 = one("p2").getString("purchaseToken");
        CocosManager.restoreServerAsync("s1");
        JSONObject restored = one("s1");
        assertEquals(token2, restored.getString("purchaseToken"));
        // Restore consumes the owned purchase: it is returned marked consumed, and g2 then finds
        // nothing owned.
        assertTrue(restored.getBoolean("isConsumed"));
        CocosManager.getPurchasesAsync("g2");
        assertEquals(0, result("g2").getJSONArray("data").length());
    }

    @Test
    public void amazonStoreReadyAndCatalogue() throws Exception {
        amazon();
        // In this environment the Amazon licence check answers NOT_LICENSED, and the store still
        // gets ready.
        assertTrue(logged("licenseResponse ").contains("NOT_LICENSED"));
        CocosManager.onReady("r1");
        assertEquals(0, result("r1").getInt("code"));
        CocosManager.getCatalogAsync("gem,No Such", "c1");
        JSONObject gem = one("c1");
        assertEquals("gem", gem.getString("productID"));
        // Amazon's fullPrice is the price after a "US$" prefix, while the symbol is still "$".
        assertEquals(gem.getString("fullPrice"), "US$" + gem.getString("price"));
        assertEquals("USD", gem.getString("priceCurrencyCode"));
        assertEquals("$", gem.getString("priceCurrencySymbol"));
        CocosManager.getCatalogAsync(",", "c2");
        assertEquals(68604, result("c2").getInt("code"));
    }

    @Test
    public void amazonPurchases() throws Exception {
        amazon();
        PurchasingService.payNextPurchase();
        CocosManager.purchaseExtAsync("p1", "gem", "chest");
        JSONObject p = one("p1");
        assertEquals("chest", p.getString("developerPayload"));
        // On Amazon purchaseExtAsync leaves the purchase unconsumed, unlike on Google.
        assertFalse(p.getBoolean("isConsumed"));
        // Pumping lets the payment report arrive before reports is read.
        pump(100);
        assertEquals("Amazon", reports.get(0).getString("Store"));
        CocosManager.consumePurchaseAsync(p.getString("purchaseToken"), "k1");
        assertEquals(p.getString("purchaseToken"), result("k1").getJSONObject("data").getString("purchaseToken"));

        PurchaseManager.getInstance().lastPurchaseTime = 0;
        PurchasingService.payNextPurchase();
        CocosManager.paymentServerAsync("p2", "gem", "chest");
        JSONObject q = one("p2");
        assertEquals("chest", q.getString("developerPayload"));
        // On Amazon paymentServerAsync does consume, the reverse of Google.
        assertTrue(q.getBoolean("isConsumed"));
        CocosManager.getPurchasesAsync("g1");
        assertEquals(0, result("g1").getJSONArray("data").length());
    }

    @Test
    public void amazonOwnedRestoreAndHistory() throws Exception {
        amazon();
        PurchasingService.payNextPurchase();
        CocosManager.purchaseAsync("gem", "p1");
        String token = one("p1").getString("purchaseToken");
        PurchaseManager.getInstance().lastPurchaseTime = 0;
        PurchasingService.payNextPurchase();
        CocosManager.purchaseAsync("vip.entitled", "p2");
        String entitlement = one("p2").getString("purchaseToken");

        CocosManager.restoreServerAsync("s1");
        // one() requires exactly one item, so restore returns the gem purchase and leaves out the
        // vip.entitled one.
        assertEquals(token, one("s1").getString("purchaseToken"));
        CocosManager.getPurchasesHistoryAsync("h1");
        assertEquals(token, one("h1").getString("purchaseToken"));
        CocosManager.getPurchasesAsync("g1");
        JSONObject restored = one("g1");
        assertEquals(token, restored.getString("purchaseToken"));
        assertTrue(restored.getBoolean("isConsumed"));
        CocosManager.restoreServerAsync("s2");
        // The second restore is empty, so a restored purchase is returned only once.
        assertEquals(0, result("s2").getJSONArray("data").length());
        CocosManager.consumePurchaseAsync(entitlement, "k1");
        // The entitlement is not returned by the restore and history calls above, but consuming
        // its token still answers code 0 with the token.
        assertEquals("{\"code\":0,\"data\":{\"purchaseToken\":\"" + entitlement + "\"}}", result("k1").toString());
    }

    @Test
    public void orderCountIsStoredAfterInit() throws Exception {
        // Nulled first, so the wait below sees the value stored by init and not one left by an
        // earlier test.
        UserDataStore.purchaseCountData = null;
        String url = ApiConstants.apiHost + "/order/count?device_id=" + DeviceInfo.deviceId;
        // The expected count is asked of the backend directly, with the same device id that init
        // uses.
        String answer = new Scanner(new URL(url).openStream()).nextLine();
        String count = new JSONObject(answer).getJSONObject("data").getString("count");
        // init's fetch runs 1.5 s after init, on its own thread.
        waitFor(() -> UserDataStore.purchaseCountData != null);
        assertEquals(count, UserDataStore.purchaseCountData);
    }
}
