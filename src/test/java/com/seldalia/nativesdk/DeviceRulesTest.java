/*
 * Checks, under Robolectric, how CocosManager's device getters get their values after init, and
 * what they return while NativeManager.manager is null. Each test first writes settings or
 * preferences, then calls CocosManager.init so the manager reads them again, then asserts on the
 * getters. The test that nulls the shared manager keeps it in a field so that the after-hook can
 * put it back for later tests.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.nativesdk.lib.NotificationCanceller;

import org.junit.After;
import org.junit.Test;

import java.util.Map;

/** Where the device id comes from, and what the getters answer before init. */
public class DeviceRulesTest extends JobTestBase {

    /**
     * Holds the shared manager while a test nulls it. It stays null in tests that leave the
     * manager alone, so putBack does nothing for them.
     */
    private SeldaLiaManager manager;

    @After
    public void putBack() {
        // The manager is restored only when a test saved one, so putBack never writes null into
        // the shared static.
        if (manager != null) {
            NativeManager.manager = manager;
        }
    }

    @Test
    public void deviceIdIsTheStoredRandomIdElseTheAndroidIdWithTheStoredSerial() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Removing the stored random id makes init fall back to the Android id, so the first
        // assertion sees a1b2c3.
        NotificationCanceller.getPreferences(activity).edit().remove("RANDOM_DEVICE_ID").commit();
        CocosManager.init(activity);
        assertEquals("a1b2c3", CocosManager.getDeviceId());

        // the Android id is kept, so a later change of it does not change the device id
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        // With a stored serial of -7, the uuid is the kept Android id joined with it, so a1b2c3
        // and -7 give a1b2c3-7 rather than d4e5f6-7.
        NotificationCanceller.getPreferences(activity).edit().putString("PP_RANDOM_SERIAL_12", "-7").commit();
        CocosManager.init(activity);
        assertEquals("a1b2c3-7", CocosManager.getUuid());

        // A stored random id wins over the Android id once init runs again.
        NotificationCanceller.getPreferences(activity).edit().putString("RANDOM_DEVICE_ID", "PP-STORED").commit();
        CocosManager.init(activity);
        assertEquals("PP-STORED", CocosManager.getDeviceId());
    }

    @Test
    public void systemInformationNamesKnownCarriersAndGivesSizesInNaturalOrientation() {
        // Sets an operator code that the code maps to a carrier name; that name is checked below
        // as escaped text.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46001");
        // a display read as 320x470 while turned 90 degrees is 470x320 in its natural orientation
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Built straight from the activity, so it reads the telephony and display state shadowed
        // above.
        Map<String, Object> info = new SystemInformation(activity).info;
        assertEquals("\u4e2d\u56fd\u8054\u901a", info.get("carrier"));
        assertEquals(470, info.get("screen_width"));
        assertEquals(320, info.get("screen_height"));
    }

    @Test
    public void beforeInitTheGettersAnswerEmptyOrZero() {
        manager = NativeManager.manager;
        // With the manager gone, each getter answers a default instead of failing: empty text,
        // "0", "0.0" for the density, and null for the signature.
        NativeManager.manager = null;
        assertEquals("", CocosManager.getDeviceId());
        assertEquals("", CocosManager.getUuid());
        assertEquals("", CocosManager.getVersion());
        assertEquals("", CocosManager.getVersionCode());
        assertEquals("", CocosManager.getLanguageCode());
        assertEquals("", CocosManager.getLocale());
        assertEquals("", CocosManager.getCountryCode());
        assertEquals("0", CocosManager.getScreenWidth());
        assertEquals("0", CocosManager.getScreenHeight());
        assertEquals("0.0", CocosManager.getScreenDensity());
        assertEquals("0", CocosManager.getStatusBarHeight());
        assertNull(CocosManager.getSha1Sign());
        // The system version still answers a real value while the manager is null, so it is read
        // apart from the manager.
        assertEquals("15", CocosManager.getSystemVersion());
    }
}
