/*
 * Checks CocosManager.remoteConfig against the static cache in RemoteConfigHelper and the helper
 * field on the shared manager. A cached map is answered with code 0 and the map as its data, and a
 * null helper answers 68006 with empty data. The cache is cleared after the test so that it does
 * not leak into other tests.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

/** remoteConfig answers the loaded map once it is cached, and 68006 without a helper. */
public class RemoteConfigRulesTest extends JobTestBase {

    @After
    public void putBack() {
        RemoteConfigHelper.cachedConfig = null;
    }

    @Test
    public void cachedMapIsAnsweredAndNoHelperGives68006() throws Exception {
        HashMap<String, String> cached = new HashMap<>();
        cached.put("from", "cache");
        RemoteConfigHelper.cachedConfig = cached;
        CocosManager.remoteConfig("cb1");
        assertEquals("{\"code\":0,\"data\":{\"from\":\"cache\"}}", result("cb1").toString());

        RemoteConfigHelper helper = NativeManager.manager.remoteConfigHelper;
        // The helper is put back right after the call and before the assertion, so a failing
        // assertion cannot leave the shared manager without it.
        NativeManager.manager.remoteConfigHelper = null;
        CocosManager.remoteConfig("cb2");
        NativeManager.manager.remoteConfigHelper = helper;
        assertEquals("{\"code\":68006,\"data\":{}}", result("cb2").toString());
    }
}
