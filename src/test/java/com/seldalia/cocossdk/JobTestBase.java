package com.seldalia.cocossdk;

import static org.junit.Assert.assertNotNull;

import com.seldalia.backend.BackendServer;
import com.seldalia.example.ExampleActivity;
import com.seldalia.nativesdk.ApiConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets each job's test up as the example sets the game up: an activity that calls
 * CocosManager.init, with a bridge that records each script line, and the backend stand-in
 * started once and pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static BackendServer backend;
    protected final List<String> scripts = new ArrayList<>();
    protected ExampleActivity activity;

    @Before
    public void setUpGame() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        CocosManager.setJavascriptJavaBridge(scripts::add);
        ApiConstants.apiHost = "http://127.0.0.1:" + backend.port();
        ApiConstants.userApiHost = ApiConstants.apiHost;
        pump(100);
    }

    /** Lets the main looper and the clock run for about the given milliseconds of clock. */
    protected static void pump(long millis) {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Waits (up to 10 s of real time, letting the looper run) for the script call carrying the
     * callback id, and returns its {"code":…,"data":…} payload.
     */
    protected JSONObject result(String callback) throws Exception {
        String head = "nativeCallback('" + callback + "','";
        for (int i = 0; i < 400; i++) {
            for (String script : scripts) {
                int at = script.indexOf(head);
                if (at >= 0) {
                    String body = script.substring(at + head.length(), script.lastIndexOf("');}else{"));
                    return new JSONObject(body.replace("\\'", "'").replace("\\\\", "\\"));
                }
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertNotNull("no script call for " + callback + " in " + scripts, null);
        return null;
    }
}
