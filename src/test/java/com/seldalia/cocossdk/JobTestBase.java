/*
 * Gives every job test the same running game: a static local backend that is started once, an
 * ExampleActivity that is set up afresh, a bridge that collects each script line into scripts, and
 * API hosts that point at the backend. Helpers then drive the Robolectric main looper with pump
 * and waitFor, and read bridge answers with result and code. putBackShared clears the static
 * singletons a test may leave behind: the locale, dialogs, the cross-promo, user data and share
 * data.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldalia.backend.BackendServer;
import com.seldalia.example.ExampleActivity;
import com.seldalia.nativesdk.ApiConstants;
import com.seldalia.nativesdk.ConfirmDialog;
import com.seldalia.nativesdk.CrossingVideoManager;
import com.seldalia.nativesdk.CrossingVideoPromo;
import com.seldalia.nativesdk.SeldaLiaManager;
import com.seldalia.nativesdk.SimpleDialogManager;
import com.seldalia.nativesdk.UserDataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets each job's test up as the example sets the game up: an activity that calls
 * CocosManager.init, with a bridge that records each script line, and the backend stand-in
 * started once and pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /**
     * Static, so a single server on an OS-chosen port serves every test in the JVM; its port is
     * read again for each test.
     */
    protected static BackendServer backend;
    /**
     * Every script line the bridge receives, in order; result() scans it for nativeCallback calls.
     */
    protected final List<String> scripts = new ArrayList<>();
    protected ExampleActivity activity;
    /**
     * The default locale is captured when the test instance is built, before any test changes it,
     * so putBackShared can restore it.
     */
    protected final Locale locale = Locale.getDefault();

    @Before
    public void setUpGame() throws Exception {
        if (backend == null) {
            // Port 0 lets the OS choose a free port, and port() reports it.
            backend = BackendServer.start(0);
        }
        // setup() takes the activity through create, start and resume, which is where the game's
        // init runs.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        CocosManager.setJavascriptJavaBridge(scripts::add);
        // Both hosts are pointed at the local backend before pumping, so requests the startup work
        // sends after this reach it.
        ApiConstants.apiHost = "http://127.0.0.1:" + backend.port();
        ApiConstants.userApiHost = ApiConstants.apiHost;
        // Lets the work that init posted to the main looper run before the test starts.
        pump(100);
    }

    /** Puts back the shared state a job leaves: the locale, tracked dialogs, the cross-promo, the signed-in user, the share data. */
    @After
    public void putBackShared() {
        Locale.setDefault(locale);
        // Resetting only the JVM default would leave the activity's configuration on a locale a
        // test set.
        activity.getResources().getConfiguration().setLocale(locale);
        CrossingVideoPromo promo = CrossingVideoManager.getInstance().promo;
        if (promo != null) {
            // The promo is dismissed before the field is cleared, so no view from this test stays
            // on screen.
            promo.dismissPromo();
            CrossingVideoManager.getInstance().promo = null;
        }
        // Each tracked dialog is dismissed before the list is cleared, so the next test starts
        // with no dialogs and an empty list.
        SimpleDialogManager.getInstance().dialogs.forEach(ConfirmDialog::dismiss);
        SimpleDialogManager.getInstance().dialogs.clear();
        UserDataStore.openUserData = UserDataStore.originUserData = null;
        SeldaLiaManager.shareData = null;
        SeldaLiaManager.shareDataListener = null;
    }

    /** Lets the main looper and the clock run for about the given milliseconds of clock. */
    protected static void pump(long millis) {
        // It runs in 50 ms steps and rounds up: 100 runs two steps, 120 runs three (150 ms), and 0
        // runs none.
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits (up to 10 s of real time, letting the looper run) until the condition holds. */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        // 400 rounds with a 25 ms sleep give about 10 s of real time for threads off the looper. A
        // timeout returns quietly and leaves the failure to the caller's assert.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            pump(50);
            Thread.sleep(25);
        }
    }

    /** The confirm dialog last shown, once it is up. */
    protected static ConfirmDialog confirmDialog() throws Exception {
        pump(100);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // If the wait ran out with some other dialog on top, this cast throws ClassCastException.
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets an activity handle the action on the scheme, so resolveActivity finds it. */
    public static void handle(JobTestBase test, String action, String scheme) {
        // The component name is built from the scheme, so each scheme gets its own handler and a
        // repeat call does not add a second activity.
        ComponentName handler = new ComponentName("handler." + scheme, "Handler");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents resolve only against filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(test.activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(test.activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** The code that reached the script for the callback; its line is then dropped, so the id can be used again. */
    protected int code(String callback) throws Exception {
        int code = result(callback).getInt("code");
        // Every line for this id is dropped, so the next result() on the same id waits for a new
        // call and does not reread this one.
        scripts.removeIf(s -> s.contains("nativeCallback('" + callback + "'"));
        return code;
    }

    /**
     * Waits (up to 10 s of real time, letting the looper run) for the script call carrying the
     * callback id, and returns its {"code":…,"data":…} payload.
     */
    protected JSONObject result(String callback) throws Exception {
        // The head includes the opening quote of the payload argument. For a line such as
        // nativeCallback('cb1','{"code":0}');}else{…, body is {"code":0}.
        String head = "nativeCallback('" + callback + "','";
        for (int i = 0; i < 400; i++) {
            for (String script : scripts) {
                int at = script.indexOf(head);
                if (at >= 0) {
                    // The payload runs up to the last "');}else{" in the line.
                    String body = script.substring(at + head.length(), script.lastIndexOf("');}else{"));
                    // The payload is a single-quoted script string, so escaped quotes and
                    // backslashes are unescaped before JSON parsing.
                    return new JSONObject(body.replace("\\'", "'").replace("\\\\", "\\"));
                }
            }
            // Idling the looper between scans lets posted bridge lines, such as those from
            // mainThreadBridge, reach the list.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        // assertNotNull with null always fails, so a timeout reports the callback id and every
        // line collected; the return is never reached.
        assertNotNull("no script call for " + callback + " in " + scripts, null);
        return null;
    }
}
