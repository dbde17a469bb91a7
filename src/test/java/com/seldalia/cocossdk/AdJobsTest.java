/*
 * Robolectric tests that drive the ad jobs through CocosManager's script-facing calls and check
 * the JSON each job sends back, read by callback name through result and code. Each scenario runs
 * once on AdMob and once on MAX; startOnMax rebuilds the activity with applovin_ads_enable
 * overridden through SettingsActivity's string table. The managers and SDK classes keep static
 * state, so putBackAds resets every singleton, limit and flag after each test. pump advances the
 * main looper so delayed loads and view changes settle before the assertions.
 */
package com.seldalia.cocossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.UserMessagingPlatform;
import com.seldalia.example.ExampleActivity;
import com.seldalia.nativesdk.AdManager;
import com.seldalia.nativesdk.AdsManager;
import com.seldalia.nativesdk.AppLovinConfig;
import com.seldalia.nativesdk.AppOpenAdManager;
import com.seldalia.nativesdk.AppOpenManager;
import com.seldalia.nativesdk.ApplovinMaxManager;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.manager.AdMobManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 13-16: pooled ads, ads by object, the app-open ad, consent and the ad inspector, on AdMob and on MAX. */
public class AdJobsTest extends JobTestBase {

    /** The example's activity with some of the game's settings strings replaced, as a game built with them. */
    public static class SettingsActivity extends ExampleActivity {
        /**
         * The table is static, so it outlives activity rebuilds and is shared with start;
         * putBackAds clears it after each test.
         */
        public static final Map<Integer, String> settings = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapping Resources is built lazily, once per activity, from the base resources'
            // assets, metrics and configuration.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) checks the table; every other lookup goes to the
                        // base resources. An entry wins even when its value is empty, which the
                        // tests use to clear a setting.
                        return settings.containsKey(id) ? settings.get(id) : super.getString(id);
                    }
                };
            }
            return resources;
        }

        /** Starts the game again on this activity, with results still going to scripts. */
        public static ExampleActivity start(List<String> scripts) {
            // setup() runs the activity through create, start and resume, so the game's start code
            // reads the overridden strings.
            ExampleActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Points the script bridge back at the test's list, so the new activity's results are
            // still captured.
            CocosManager.setJavascriptJavaBridge(scripts::add);
            // Lets the startup work posted to the main looper run before the test goes on.
            pump(100);
            return activity;
        }
    }

    /** Starts the game again with MAX chosen by applovin_ads_enable. */
    public static ExampleActivity startOnMax(List<String> scripts) {
        // The override has to be in place before start, because the new activity reads it while it
        // is created.
        SettingsActivity.settings.put(R.string.applovin_ads_enable, "yes");
        return SettingsActivity.start(scripts);
    }

    @After
    public void putBack() {
        putBackAds();
    }

    public static void putBackAds() {
        SettingsActivity.settings.clear();
        // Every static value a test can change goes back to its starting state, so a MAX or
        // settings run cannot leak into the next test.
        AppLovinConfig.applovinEnabled = false;
        ApplovinMaxManager.sdkInitialized = false;
        ApplovinMaxManager.instance = null;
        AppOpenAdManager.instance = null;
        AdManager.instance = null;
        AppOpenManager.INSTANCE = null;
        // Restores the default of 3, since pooledAds lowers the limit to 2.
        AdMobManager.adLoadNumLimit = 3;
        AdsManager.formShown = false;
        AdsManager.consentInformation = null;
        AdsManager.completeListener = null;
        // The chained assignment sets all four failure counters to 0 in one statement.
        MobileAds.failNextLoad = MobileAds.failNextShow = AppLovinSdk.failNextLoad = AppLovinSdk.failNextShow = 0;
        MobileAds.closeNextEarly = AppLovinSdk.closeNextEarly = MobileAds.adInspectorOpened = false;
        // The chained assignment clears both the privacy-form flag and the mediation-debugger
        // flag.
        UserMessagingPlatform.privacyOptionsFormShown = AppLovinSdk.getInstance(null).mediationDebuggerShown = false;
    }

    /** Ad views in the activity's content. */
    static int banners(ExampleActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Counts only direct children of the content view, of either ad network's banner type.
            n += content.getChildAt(i) instanceof AdView || content.getChildAt(i) instanceof MaxAdView ? 1 : 0;
        }
        return n;
    }

    private void pooledAds() throws Exception {
        // The count request is issued before any load, and its answer is checked after the three
        // loads are started.
        CocosManager.getItAdAsync("w");
        CocosManager.initItAd("it");
        CocosManager.initRwAd("rw");
        CocosManager.initBnAd("bn");
        assertEquals("{\"num\":\"1\"}", result("w").getJSONObject("data").toString());
        // 500 ms gives the three loads time to finish before the per-format counts are read.
        pump(500);
        assertEquals("1", CocosManager.getItAd());
        assertEquals("1", CocosManager.getRwAd());
        assertEquals("1", CocosManager.getBnAd());

        CocosManager.showItAdAsync("i");
        JSONObject shown = result("i");
        assertEquals(0, shown.getInt("code"));
        // Both the outer code and the nested data code must be 0 for a completed interstitial
        // show.
        assertEquals(0, shown.getJSONObject("data").getInt("code"));
        CocosManager.showRwAdAsync("r");
        assertEquals(0, code("r"));
        // "pos:top" is the position string that is passed through to the banner layout.
        CocosManager.showBnAdAsync("b", "pos:top");
        assertEquals(0, code("b"));
        pump(100);
        // One show must add exactly one banner view to the content.
        assertEquals(1, banners(activity));
        CocosManager.hideBnAdAsync("b");
        assertEquals(0, code("b"));
        pump(100);
        // Hiding must take the view out of the content.
        assertEquals(0, banners(activity));
        CocosManager.closeBnAdAsync("b");
        // Closing after hiding must still succeed, because the hidden banner is kept until it is
        // closed.
        assertEquals(0, code("b"));

        // The limit arrives as a string and must end up as the int in AdMobManager.
        CocosManager.setAdNumMax("2");
        assertEquals(2, AdMobManager.adLoadNumLimit);
    }

    @Test
    public void pooledAdsLoadCountAndShowOnAdMob() throws Exception {
        pooledAds();
    }

    @Test
    public void pooledAdsLoadCountAndShowOnMax() throws Exception {
        // Rebuilds the game on MAX, then runs the same pooled scenario.
        activity = startOnMax(scripts);
        pooledAds();
    }

    private void adsByObject() throws Exception {
        CocosManager.getInterstitialAdAsync("i", "it");
        CocosManager.getRewardedVideoAsync("r", "rw");
        CocosManager.getBannerAsync("b", "bn");
        // The data of the interstitial answer repeats the callback name.
        assertEquals("i", result("i").getString("data"));
        assertEquals(0, code("i"));
        assertEquals(0, code("r"));
        assertEquals(0, code("b"));

        CocosManager.showAsync("i", "interstitial");
        assertEquals(0, code("i"));
        CocosManager.showAsync("r", "rewarded");
        assertEquals(0, code("r"));
        CocosManager.showBannerAsync("b", "pos:top");
        assertEquals(0, code("b"));
        pump(100);
        assertEquals(1, banners(activity));
        CocosManager.hideBannerAsync("b");
        assertEquals(0, code("b"));
        pump(100);
        assertEquals(0, banners(activity));
        CocosManager.closeBannerAsync("b");
        assertEquals(0, code("b"));

        // shown and closed ads are used up
        CocosManager.showAsync("i", "interstitial");
        // A shown interstitial is used up, so a second show answers -1.
        assertEquals(-1, code("i"));
        CocosManager.showBannerAsync("b", "");
        // A closed banner is gone, so showing it again answers -1.
        assertEquals(-1, code("b"));
    }

    @Test
    public void adsByObjectLoadShowHideAndCloseOnAdMob() throws Exception {
        adsByObject();
    }

    @Test
    public void adsByObjectLoadShowHideAndCloseOnMax() throws Exception {
        activity = startOnMax(scripts);
        adsByObject();
    }

    @Test
    public void openAdShowsWhenReadyElseLoadsOnAdMob() throws Exception {
        // Clearing the ad and the retry count makes the first show find nothing ready and start a
        // fresh load.
        AppOpenManager.getInstance().appOpenAd = null;
        AppOpenManager.getInstance().retryCount = 0;
        CocosManager.showOpenAd("o");
        assertEquals(68406, code("o"));
        // 2500 ms gives the load started by the failed show time to complete.
        pump(2500);
        CocosManager.showOpenAd("o");
        assertEquals(0, code("o"));

        // With gms_ads_application_id empty, the restarted game answers 68402.
        SettingsActivity.settings.put(R.string.gms_ads_application_id, "");
        SettingsActivity.start(scripts);
        CocosManager.showOpenAd("o");
        assertEquals(68402, code("o"));
    }

    @Test
    public void openAdShowsWhenReadyElseLoadsOnMax() throws Exception {
        startOnMax(scripts);
        // failNextLoad = 1 makes one MAX load fail.
        AppLovinSdk.failNextLoad = 1;
        CocosManager.showOpenAd("o");
        assertEquals(0, code("o"));
        CocosManager.showOpenAd("o");
        assertEquals(68406, code("o"));
        pump(100);
        // After 100 ms the load started by the 68406 answer has made the MAX ad ready again.
        assertTrue(AppOpenAdManager.instance.appOpenAd.isReady());

        // The instance is dropped so the restart builds a new one that reads the empty open-ad id.
        AppOpenAdManager.instance = null;
        SettingsActivity.settings.put(R.string.applovin_ads_open_ad_id, "");
        SettingsActivity.start(scripts);
        CocosManager.showOpenAd("o");
        assertEquals(68402, code("o"));
    }

    @Test
    public void consentIsModifiableWhereRequiredAndTestSuitesOpen() throws Exception {
        CocosManager.canModifyConsent("k");
        assertEquals(0, code("k"));
        // modifyConsent posts its work, so the flag is checked only after pumping.
        CocosManager.modifyConsent();
        pump(100);
        assertTrue(UserMessagingPlatform.privacyOptionsFormShown);
        CocosManager.loadAdTestSuite("");
        pump(100);
        assertTrue(MobileAds.adInspectorOpened);

        // On MAX the test suite opens the mediation debugger directly; the flag is checked without
        // pumping.
        startOnMax(scripts);
        CocosManager.loadAdTestSuite("");
        assertTrue(AppLovinSdk.getInstance(activity).mediationDebuggerShown);
    }

    @Test
    public void consentIsNotModifiableOutsideTheEeaOrWithoutGdpr() throws Exception {
        // formShown is reset so the restarted game evaluates consent again with the empty
        // gms_gdpr_test_id.
        AdsManager.formShown = false;
        SettingsActivity.settings.put(R.string.gms_gdpr_test_id, "");
        SettingsActivity.start(scripts);
        CocosManager.canModifyConsent("k");
        assertEquals(-1, code("k"));

        // Both consent values are reset so that turning gms_enable_gdpr off takes effect on the
        // next start.
        AdsManager.formShown = false;
        AdsManager.consentInformation = null;
        SettingsActivity.settings.put(R.string.gms_enable_gdpr, "no");
        SettingsActivity.start(scripts);
        CocosManager.canModifyConsent("k");
        assertEquals(-1, code("k"));
    }
}
