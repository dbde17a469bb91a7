/*
 * Checks CocosManager.checkVersion with the app at versionCode 1, reading the test backend's
 * version.code and version.type settings. It also checks the Firestore fallback used when the API
 * host cannot be reached. The settings are cloned before each test and restored after it, and
 * check sets both values, calls checkVersion and returns the callback result.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.firestore.FirebaseFirestore;
import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The version decision: /version (or, when it can't be reached, Firestore) against versionCode 1. */
public class VersionCheckTest extends JobTestBase {
    private Properties saved;

    @Before
    public void save() {
        // Cloned because the tests change the shared settings in place.
        saved = (Properties) backend.settings.clone();
    }

    @After
    public void restore() {
        backend.settings.clear();
        backend.settings.putAll(saved);
    }

    private JSONObject check(String callback, String code, String type) throws Exception {
        backend.settings.setProperty("version.code", code);
        backend.settings.setProperty("version.type", type);
        CocosManager.checkVersion(callback);
        return result(callback);
    }

    @Test
    public void noUpdateAnswersTheVersionFieldsAndForceHasNoLater() throws Exception {
        // An equal code of 1 means no update: the answer is 68012 with upgrade 0 and the current
        // version code.
        JSONObject same = check("c1", "1", "tips");
        assertEquals(68012, same.getInt("code"));
        assertEquals(0, same.getJSONObject("data").getInt("upgrade"));
        assertEquals(1, same.getJSONObject("data").getInt("current_version_code"));
        // A lower server code answers 68014.
        assertEquals(68014, check("c2", "0", "tips").getInt("code"));
        // Type pass answers 68012 even for a higher code, such as 5.
        assertEquals(68012, check("c3", "5", "pass").getInt("code"));

        backend.settings.setProperty("version.code", "5");
        // Type force with a higher code shows a dialog instead of answering at once, and the
        // dialog has no later button.
        backend.settings.setProperty("version.type", "force");
        CocosManager.checkVersion("c4");
        ConfirmDialog force = confirmDialog();
        assertTrue(force.messageView.getText().toString().startsWith("This version is no longer supported"));
        assertEquals(View.GONE, force.noButton.getVisibility());
    }

    @Test
    public void aNetworkFailureFallsBackToFirestore() throws Exception {
        ApiConstants.apiHost = "http://127.0.0.1:1";
        // Removing the cached setting makes the fallback read Firestore, which answers 68011 while
        // no document exists.
        SettingsManager.settingsCache.remove("app_version_android");
        CocosManager.checkVersion("f1");
        assertEquals(68011, result("f1").getInt("code"));

        Map<String, Object> doc = new HashMap<>();
        doc.put("code", "1");
        doc.put("name", "1.0.1");
        // With a document holding code 1, the fallback answers as the server would for an equal
        // code and adds the version name.
        FirebaseFirestore.getInstance().collection("settings").document("app_version_android").set(doc);
        CocosManager.checkVersion("f2");
        JSONObject fallback = result("f2");
        assertEquals(68012, fallback.getInt("code"));
        assertEquals("1.0.1", fallback.getJSONObject("data").getString("upgrade_version_name"));
    }
}
