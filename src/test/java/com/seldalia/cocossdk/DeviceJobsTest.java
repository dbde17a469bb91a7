/*
 * Exercises device and app info, analytics fan-out, remote config, local notifications and push
 * handling through CocosManager's static entry points, on the activity that JobTestBase starts.
 * Most answers are read straight from CocosManager's return values or from the static event lists
 * kept by the analytics classes. The async ones are read from the bridge's script lines through
 * result(). Log-line checks need Util.ENABLE_LOG switched on, so the @After here switches it back
 * off for the next test.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Environment;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalia.example.ExampleActivity;
import com.seldalia.nativesdk.service.FCMService;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/** Jobs 3 and 20-23: device info, analytics, remote config, local notifications and push. */
public class DeviceJobsTest extends JobTestBase {

    @After
    public void putBack() {
        Util.ENABLE_LOG = false;
    }

    /** Declares the example activity as the app's launcher and lets it post notifications, as a device does. */
    public static void allowNotifications(ExampleActivity activity) {
        // Registering ExampleActivity with a MAIN/LAUNCHER filter makes a lookup of the app's
        // launch intent resolve to it, as it would in an installed package.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(activity, ExampleActivity.class);
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        // POST_NOTIFICATIONS is granted on the application shadow, so the permission check passes
        // before a notification is posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * xxhdpi gives density 3.0, so 360 dp by 640 dp becomes the 1080 by 1920 pixels asserted
     * below, and 72 px is 24 dp at that density.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void deviceAndAppInfo() {
        // a device's package is signed: give Robolectric's one a signer, then start again
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("01020304")});
        // The signing info goes on the package manager's own package record, so that the SHA-1
        // read during the next init finds one signature.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        // Init runs a second time, after the package is signed; the device values are read during
        // this init.
        CocosManager.init(activity);

        // After the PP- prefix come 36 characters of upper-case hex and dashes, which is the
        // length of a UUID string.
        assertTrue(CocosManager.getDeviceId().matches("PP-[0-9A-F-]{36}"));
        assertEquals(CocosManager.getDeviceId(), CocosManager.getUuid());
        assertEquals("1.0.0", CocosManager.getVersion());
        assertEquals("1", CocosManager.getVersionCode());
        assertEquals("12:DA:DA:1F:FF:4D:47:87:AD:E3:33:31:47:20:2C:3B:44:3E:37:6F", CocosManager.getSha1Sign());
        assertEquals("1080", CocosManager.getScreenWidth());
        assertEquals("1920", CocosManager.getScreenHeight());
        assertEquals("3.0", CocosManager.getScreenDensity());
        assertEquals("72", CocosManager.getStatusBarHeight());
        // Free and total space are read from the data directory at assert time and compared as
        // decimal strings of bytes.
        assertEquals(String.valueOf(Environment.getDataDirectory().getUsableSpace()), CocosManager.getFreeSpace());
        assertEquals(String.valueOf(Environment.getDataDirectory().getTotalSpace()), CocosManager.getTotalSpace());
        assertEquals("15", CocosManager.getSystemVersion());
        assertEquals("en", CocosManager.getLanguageCode());
        assertEquals("en_US", CocosManager.getLocale());
        // The country code comes back lower-case even though the locale reads en_US.
        assertEquals("us", CocosManager.getCountryCode());
    }

    @Test
    public void analyticsEventsAndUserProperty() throws Exception {
        // The size is taken before logging, so facebook + 1 indexes the second event logged here
        // (level_end), whatever earlier tests left in the static list.
        int facebook = AppEventsLogger.events.size();
        CocosManager.logEvent("level_start");
        // The parameter JSON holds a number and an empty string; Firebase gets every value as a
        // string, with the empty one replaced by "empty" and the second argument added as "value".
        CocosManager.logEvent("level_end", "7", "{\"score\":12,\"name\":\"\"}");
        CocosManager.setUserProperty("tier", "gold");

        assertTrue(FirebaseAnalytics.events.contains("level_start {}"));
        assertTrue(FirebaseAnalytics.events.contains("level_end {\"name\":\"empty\",\"score\":\"12\",\"value\":\"7\"}"));
        Bundle end = AppEventsLogger.events.get(facebook + 1);
        assertEquals("level_end", end.getString("_eventName"));
        assertEquals("12", end.getString("score"));
        assertEquals("7", end.getString("value"));
        assertTrue(Singular.events.contains("level_start"));
        // Only the prefix and the name entry are checked, so the order of keys in Singular's event
        // line does not matter.
        assertTrue(Singular.events.stream().anyMatch(e -> e.startsWith("level_end {") && e.contains("\"name\":\"empty\"")));
        assertEquals("gold", FirebaseAnalytics.userProperties.get("tier"));

        // Shows are counted before and after, because the same string may already sit in the
        // static list from earlier tests.
        String shown = "sdk_popup {\"state\":\"show\",\"type\":\"xpromo\"}";
        int shownBefore = Collections.frequency(FirebaseAnalytics.events, shown);
        // crossing_video is logged as a plain event and also starts a server request whose answer
        // shows the promo.
        CocosManager.logEvent("crossing_video");
        // the server's answer and the promo arrive on the main looper
        waitFor(() -> Collections.frequency(FirebaseAnalytics.events, shown) > shownBefore);
        assertTrue(FirebaseAnalytics.events.contains("crossing_video {}"));
        // Exactly one more show must appear, so one crossing_video event produces one promo.
        assertEquals(shownBefore + 1, Collections.frequency(FirebaseAnalytics.events, shown));
    }

    @Test
    public void remoteConfigAnswersTheDefaults() throws Exception {
        // The answer comes back through the bridge, so result waits for the script line carrying
        // cb1.
        CocosManager.remoteConfig("cb1");
        JSONObject payload = result("cb1");
        assertEquals(0, payload.getInt("code"));
        // Every default value in data is a string, including the numbers.
        assertEquals("{\"ad_interval_seconds\":\"60\",\"config_version\":\"1\"}", payload.getJSONObject("data").toString());
    }

    @Test
    public void localNotificationIsPostedWhenTheAlarmFiresAndItsTapIsReadOnce() throws Exception {
        allowNotifications(activity);
        // The arguments are callback, title, text, delay in seconds and notification id, so "60"
        // means a trigger 60000 ms from now.
        CocosManager.addLocalNotification("cb1", "Lives full", "Come back and play", "60", "n1");
        assertEquals(0, result("cb1").getInt("code"));

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The 2000 ms tolerance covers the time between scheduling and this read of the clock.
        assertEquals(System.currentTimeMillis() + 60000, alarm.getTriggerAtMs(), 2000);
        alarms.fireAlarm(alarm);
        // Firing the alarm only delivers its broadcast; pumping lets the receiver run and post the
        // notification.
        pump(100);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Lives full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", shown.extras.getString(Notification.EXTRA_TEXT));

        // the tap opens the game with the id, which the next resume reads once
        Util.ENABLE_LOG = true;
        shown.contentIntent.send();
        // Sending the content intent starts an activity, and the shadow hands back the intent it
        // was started with.
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        CocosManager.onNewIntent(tap);
        CocosManager.onResume();
        // Resuming twice checks that the tap is read once: the expected count of 1 means the
        // second resume finds nothing.
        CocosManager.onResume();
        assertEquals(1, BridgeJobsTest.logged("notification event: n1 type: return"));
        // The notification id extra is taken off the intent once it has been read, which is why
        // the second resume logs nothing.
        assertFalse(tap.hasExtra("pp_notification_id"));
    }

    @Test
    public void pushTokenIsKeptAndAMessageIsLogged() throws Exception {
        // init fetched this install's token and handed it to Singular
        pump(100);
        assertEquals(Singular.fcmDeviceToken, FCMService.token);
        assertNotNull(FCMService.token);

        Util.ENABLE_LOG = true;
        // setupService creates the service and runs its onCreate, as the system would.
        FCMService service = Robolectric.setupService(FCMService.class);
        service.onNewToken("new-token");
        service.onMessageReceived(new RemoteMessage("m1", Collections.singletonMap("gift", "5"),
                new RemoteMessage.Notification("Hi", "A gift")));
        assertEquals("new-token", FCMService.token);
        // The data payload is logged as the map's toString, so the single entry shows as {gift=5}.
        assertEquals(1, BridgeJobsTest.logged("FCM data: {gift=5}"));
        // The notification is logged as its title, then ": ", then its body.
        assertEquals(1, BridgeJobsTest.logged("FCM notification Hi: A gift"));
    }
}
