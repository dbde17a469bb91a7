/*
 * Robolectric tests of the script bridge: callMethod dispatching by name and JSON arguments, the
 * JavaScript text built for each callback, the fallback to a JsbBridge, and the start and
 * lifecycle of NativeManager. Callback scripts are collected in the scripts list, and log lines
 * are read back from ShadowLog under the SDK's tag. putBack turns logging off and removes any
 * JsbBridge, so no test leaks its setup into the next.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldalia.nativesdk.AdManager;
import com.seldalia.nativesdk.NativeManager;
import com.seldalia.nativesdk.PayManager;
import com.seldalia.nativesdk.SimpleDialogManager;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1 and 2: the script bridge, calls by name, and the host's start and lifecycle. */
public class BridgeJobsTest extends JobTestBase {

    @After
    public void putBack() {
        Util.ENABLE_LOG = false;
        CocosManager.setJsbBridge(null);
    }

    /** How many SDK log lines end with the text. */
    static long logged(String text) {
        // endsWith matches the message however the logger prefixes it.
        return ShadowLog.getLogsForTag("POTATO_PLAY_LOG").stream().filter(l -> l.msg.endsWith(text)).count();
    }

    @Test
    public void callMethodRunsTheMethodByNameAndTheResultReachesTheScript() throws Exception {
        // The JSON array text becomes one string argument, the callback name.
        CocosManager.callMethod("clearLocalNotification", "[\"cb1\"]");

        assertEquals(0, result("cb1").getInt("code"));
        // The full script calls the function only if it is defined and otherwise logs a console
        // error; the result JSON is placed inside a single-quoted string.
        assertEquals("if(typeof nativeCallback !== 'undefined'){nativeCallback('cb1','{\"code\":0,\"data\":{}}');}"
                + "else{console.error('nativeCallback undefined');}", scripts.get(0));
    }

    @Test
    public void scriptEscapesQuotesAndBackslashesAndFollowsTheBridgeSettings() throws Exception {
        // The callback name it's\x must come out as it\'s\\x: the quote gets a backslash and the
        // backslash is doubled.
        CocosManager.remoteConfig("it's\\x");
        pump(200);
        assertTrue(scripts.get(0), scripts.get(0).contains("{nativeCallback('it\\'s\\\\x','{\"code\":0,"));

        // Later callbacks use the new function name.
        CocosManager.setJavascriptCallMethod("onNative");
        CocosManager.remoteConfig("cb2");
        pump(200);
        assertTrue(scripts.get(1).startsWith("if(typeof onNative !== 'undefined'){onNative('cb2',"));

        // an empty function name drops the call; without a script bridge the JsbBridge is called
        CocosManager.setJavascriptCallMethod("");
        // With an empty function name this callback produces no script, so the list stays at two.
        CocosManager.remoteConfig("cb3");
        AtomicInteger jsb = new AtomicInteger();
        CocosManager.setJsbBridge(jsb::incrementAndGet);
        // With the script bridge removed, the cb4 result goes to the JsbBridge instead, which gets
        // exactly one call.
        CocosManager.setJavascriptJavaBridge(null);
        CocosManager.remoteConfig("cb4");
        pump(200);
        assertEquals(2, scripts.size());
        assertEquals(1, jsb.get());
    }

    @Test
    public void callMethodMatchesArgumentsByJsonTypeAndCountAndLogsAnUnknownName() throws Exception {
        Util.ENABLE_LOG = true;
        // a number is an Integer, which no String parameter takes: nothing runs
        CocosManager.callMethod("addLocalNotification", "[\"cb1\",\"T\",\"B\",60,\"n1\"]");
        CocosManager.callMethod("nosuch", "[]");
        // the count picks the overload
        CocosManager.callMethod("logEvent", "[\"one_arg\"]");
        // Three strings pick the three-argument overload, which records the event with "5" as its
        // value.
        CocosManager.callMethod("logEvent", "[\"three_args\",\"5\",\"{}\"]");
        // anything but a JSON array is a call without arguments
        CocosManager.callMethod("onResume", "{\"a\":1}");
        pump(200);

        // None of these calls sends a script callback.
        assertTrue(scripts.isEmpty());
        assertEquals(1, logged("Method: 'addLocalNotification' with param: '[\"cb1\",\"T\",\"B\",60,\"n1\"]' not found."));
        assertEquals(1, logged("Method: 'nosuch' with param: '[]' not found."));
        assertTrue(FirebaseAnalytics.events.contains("one_arg {}"));
        assertTrue(FirebaseAnalytics.events.contains("three_args {\"value\":\"5\"}"));
        // Dispatching with a JSON object still reached onResume, which logs a line ending in "]
        // onResume".
        assertEquals(1, logged("] onResume"));
    }

    @Test
    public void startAndLifecycle() throws Exception {
        // init (run by the activity) set every part up
        assertSame(activity, NativeManager.manager.activity);
        assertNotNull(NativeManager.manager.remoteConfigHelper);
        assertNotNull(NativeManager.manager.analyticsHelper.firebaseAnalytics);
        // FLAG_KEEP_SCREEN_ON is tested as a bit within the window's flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BillingClient billing = PayManager.getInstance().billingClient;
        assertTrue(billing.isReady());

        // Clearing the list makes index 0 the dialog that policy() opens.
        SimpleDialogManager.getInstance().dialogs.clear();
        CocosManager.policy();
        Dialog dialog = SimpleDialogManager.getInstance().dialogs.get(0);
        assertTrue(dialog.isShowing());
        // Pause hides the dialog, and resume shows it again once the looper has run.
        CocosManager.onPause();
        assertFalse(dialog.isShowing());
        CocosManager.onResume();
        pump(100);
        assertTrue(dialog.isShowing());

        boolean[] ran = {false};
        // onDestroy must remove pending main-handler callbacks, so this task, due in 1000 ms,
        // never runs within the 1500 ms pumped.
        Util.getMainHandler().postDelayed(() -> ran[0] = true, 1000);
        CocosManager.onDestroy();
        pump(1500);
        assertFalse(ran[0]);
        assertFalse(dialog.isShowing());
        assertTrue(SimpleDialogManager.getInstance().dialogs.isEmpty());
        // After destroy, billing is disconnected and both billing and ad singletons are cleared.
        assertFalse(billing.isReady());
        assertNull(PayManager.getInstance().billingClient);
        assertNull(AdManager.instance);
    }
}
