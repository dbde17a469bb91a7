package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldalia.nativesdk.NativeManager;

import org.json.JSONObject;
import org.junit.Test;

/** The start: init sets the manager up on the game's activity, and callbacks reach the bridge. */
public class CocosManagerTest extends JobTestBase {

    @Test
    public void initSetsUpTheManagerAndCallbacksReachTheBridgeAsScript() throws Exception {
        assertNotNull(NativeManager.manager);
        assertSame(activity, NativeManager.manager.activity);

        CocosManager.guestLogin("cb1");
        JSONObject payload = result("cb1");

        assertEquals(0, payload.getInt("code"));
        assertTrue(payload.getJSONObject("data").getString("id").length() > 0);
        assertTrue(scripts.get(0).startsWith("if(typeof nativeCallback !== 'undefined'){nativeCallback('cb1','{"));
    }
}
