/*
 * Checks the purchase rules for PayManager and for PurchaseManager. PurchaseManager is used once
 * AppLovinConfig.amazonEnvEnabled is set and initBilling runs again. The rules covered are store
 * code mapping, the three-second repeat guard kept in lastPurchaseTime, server failures and a lost
 * store connection. Each test starts with both guards cleared and a bridge that runs scripts on
 * the main thread, and the after-hook turns the flag off and restores retryCount.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.cocossdk.PurchaseJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the purchase jobs rest on: code mapping, the repeat guard, server and store failures. */
public class PayRulesTest extends JobTestBase {

    /**
     * retryCount as it was before the test, since one test sets it to 0.
     */
    private int retries;

    @Before
    public void setUpStore() {
        // Zero puts the last purchase far in the past, so a test's first purchase is never refused
        // as a repeat.
        PayManager.getInstance().lastPurchaseTime = 0;
        PurchaseManager.getInstance().lastPurchaseTime = 0;
        retries = PayManager.getInstance().retryCount;
        CocosManager.setJavascriptJavaBridge(PurchaseJobsTest.mainThreadBridge(scripts));
    }

    @After
    public void putBack() {
        AppLovinConfig.amazonEnvEnabled = false;
        PayManager.getInstance().retryCount = retries;
    }

    @Test
    public void googleStoreCodesAreMapped() throws Exception {
        // Pairs of store result and SDK code: 0, 1, 3 and codes already in the SDK range pass
        // through, while the others map, for example 4 to 68714 and -1 to 68709.
        int[][] codes = {{0, 0}, {1, 1}, {3, 3}, {4, 68714}, {6, 68716}, {8, 68718}, {-1, 68709}, {-2, 68708}, {68603, 68603}};
        for (int[] c : codes) {
            assertEquals(c[1], PayManager.toErrorCode(c[0]));
        }
        CocosManager.purchaseAsync("gem", "p1");
        assertEquals(1, code("p1"));
        // Cleared again because purchaseAsync has just started the guard, which would make p2
        // answer 68605.
        PayManager.getInstance().lastPurchaseTime = 0;
        CocosManager.paymentServerAsync("p2", "No Such", "x");
        assertEquals(68603, code("p2"));
        CocosManager.consumePurchaseAsync("not-owned", "k1");
        assertEquals(68718, code("k1"));

        // Not ready: the server flow reports 68603, and the refused call still starts the guard.
        PayManager.getInstance().billingClient.endConnection();
        // The guard is reset so that p3 reports the not-ready code rather than the repeat code.
        PayManager.getInstance().lastPurchaseTime = 0;
        CocosManager.purchaseAsync("gem", "p3");
        assertEquals(68603, code("p3"));
        // p4 comes within the window after p3 and gets 68605. p5, after the reset, reaches the
        // disconnected store and gets 68601, as does the history call.
        CocosManager.paymentServerAsync("p4", "gem", null);
        assertEquals(68605, code("p4"));
        PayManager.getInstance().lastPurchaseTime = 0;
        CocosManager.paymentServerAsync("p5", "gem", null);
        assertEquals(68601, code("p5"));
        CocosManager.getPurchasesHistoryAsync("h1");
        assertEquals(68601, code("h1"));
    }

    @Test
    public void amazonStoreCodesAreMapped() throws Exception {
        AppLovinConfig.amazonEnvEnabled = true;
        // initBilling is called again so the manager takes the path the flag now selects.
        NativeManager.manager.initBilling();
        CocosManager.purchaseAsync("gem", "p1");
        assertEquals(68716, code("p1"));
        PurchaseManager.getInstance().lastPurchaseTime = 0;
        CocosManager.purchaseAsync("No Such", "p2");
        assertEquals(68603, code("p2"));
        PurchaseManager.getInstance().lastPurchaseTime = 0;
        CocosManager.paymentServerAsync("p3", "No Such", "x");
        assertEquals(68603, code("p3"));
        // On this path an empty purchase token gives 68004, where the Google path gave 68718 for
        // one not owned.
        CocosManager.consumePurchaseAsync("", "k1");
        assertEquals(68004, code("k1"));
    }

    @Test
    public void aSecondPurchaseWithinThreeSecondsGets68605() throws Exception {
        CocosManager.purchaseAsync("gem", "p1");
        CocosManager.paymentServerAsync("p2", "gem", null);
        assertEquals(68605, code("p2"));
        assertEquals(1, code("p1"));
        // Moving the last purchase back by 3000 ms closes the window, so p3 goes through.
        PayManager.getInstance().lastPurchaseTime -= 3000;
        CocosManager.paymentServerAsync("p3", "gem", null);
        assertEquals(1, code("p3"));

        AppLovinConfig.amazonEnvEnabled = true;
        NativeManager.manager.initBilling();
        CocosManager.paymentServerAsync("p4", "gem", null);
        // purchaseExtAsync shares this path's guard with paymentServerAsync, so p5, right after
        // p4, gets 68605.
        CocosManager.purchaseExtAsync("p5", "gem", "x");
        assertEquals(68605, code("p5"));
        assertEquals(68716, code("p4"));
        PurchaseManager.getInstance().lastPurchaseTime -= 3000;
        CocosManager.purchaseExtAsync("p6", "gem", "x");
        assertEquals(68716, code("p6"));
    }

    @Test
    public void serverFlowAnswersAnUnreachableServerAs68709() throws Exception {
        // Port 1 on the loopback refuses the connection, which the server flow answers as 68709.
        ApiConstants.apiHost = "http://127.0.0.1:1";
        CocosManager.purchaseAsync("gem", "p1");
        assertEquals(68709, code("p1"));
    }

    @Test
    public void aLostStoreConnectionAnswers68709UntilItReconnects() throws Exception {
        PayManager payManager = PayManager.getInstance();
        // Starting from 0, the reconnect after the disconnect is the first retry, so the count
        // ends at 1.
        payManager.retryCount = 0;
        new BillingConnectionListener(payManager).onBillingServiceDisconnected();
        CocosManager.onReady("r1");
        assertEquals(68709, code("r1"));
        // After about three seconds the retry has reconnected, and onReady answers 0.
        pump(3100);
        CocosManager.onReady("r2");
        assertEquals(0, code("r2"));
        assertEquals(1, payManager.retryCount);
    }
}
