/*
 * Checks the rules the ad jobs rest on. Several scenarios run once on AdMob and once on MAX, by
 * switching the activity with AdJobsTest.startOnMax before calling the same private method. Tests
 * steer the ad libraries through static switches such as failNextLoad, failNextShow and
 * closeNextEarly, move simulated time forward with pump, and read answers from the scripts list
 * the bridge fills. The After method calls putBackAds so that pools and ad state from one test do
 * not carry into the next.
 */
package com.seldalia.nativesdk;

import static org.junit.Assert.assertEquals;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;
import com.seldalia.cocossdk.AdJobsTest;
import com.seldalia.cocossdk.CocosManager;
import com.seldalia.cocossdk.JobTestBase;
import com.seldalia.nativesdk.admobext.exts.PPAdError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The rules the ad jobs rest on: waiters, cache limits, the rewarded split and failure codes, on AdMob and MAX. */
public class AdRulesTest extends JobTestBase {

    @After
    public void putBack() {
        AdJobsTest.putBackAds();
    }

    private long lines(String callback) {
        // Counts the bridge callbacks for this name, which is how a waiter answered twice would
        // show up.
        return scripts.stream().filter(s -> s.contains("nativeCallback('" + callback + "'")).count();
    }

    /** Code and the PPAdError's own code, which must agree. */
    private int pooledCode(String callback) throws Exception {
        JSONObject result = result(callback);
        assertEquals(result.getInt("code"), result.getJSONObject("data").getInt("code"));
        return code(callback);
    }

    private void waiters() throws Exception {
        // Waiters are registered before any pool is initialised, so only the first load can answer
        // them.
        CocosManager.getRwAdAsync("wr");
        CocosManager.getBnAdAsync("wb");
        CocosManager.initRwAd("rw");
        CocosManager.initBnAd("bn");
        // Seven simulated seconds is enough here for the first rewarded and banner loads.
        pump(7000);
        assertEquals("1", result("wr").getJSONObject("data").getString("num"));
        assertEquals("1", result("wb").getJSONObject("data").getString("num"));
        // Exactly one callback line shows the waiter was answered once, even though more banners
        // load afterwards.
        assertEquals(1, lines("wb"));
        // With ads already loaded, a new waiter is answered at once with the current banner count.
        CocosManager.getBnAdAsync("n");
        assertEquals(1, lines("n"));
        assertEquals(CocosManager.getBnAd(), result("n").getJSONObject("data").getString("num"));
    }

    @Test
    public void waitersAreAnsweredOnceOnTheNextLoadOrAtOnceOnAdMob() throws Exception {
        waiters();
    }

    @Test
    public void waitersAreAnsweredOnceOnTheNextLoadOrAtOnceOnMax() throws Exception {
        activity = AdJobsTest.startOnMax(scripts);
        waiters();
    }

    @Test
    public void adMobKeepsAtMostTheSetNumberOfAdsByObject() throws Exception {
        // After these two calls the interstitial cache holds one ad. The first get answers 0, and
        // a second answers 68409 until a show frees the slot.
        CocosManager.setAdNumMax("1");
        CocosManager.setAdNumMax("0");
        CocosManager.getInterstitialAdAsync("a", "it");
        assertEquals(0, code("a"));
        CocosManager.getInterstitialAdAsync("b", "it");
        assertEquals(68409, code("b"));
        CocosManager.showAsync("a", "interstitial");
        assertEquals(0, code("a"));
        CocosManager.getInterstitialAdAsync("b", "it");
        assertEquals(0, code("b"));

        // the pool stops loading at its cap (2 banners) and starts again when one is closed
        CocosManager.initBnAd("bn");
        // 130 simulated seconds lets the banner pool fill to its cap.
        pump(130000);
        assertEquals("2", CocosManager.getBnAd());
        CocosManager.closeBnAdAsync("c");
        assertEquals(0, code("c"));
        assertEquals("1", CocosManager.getBnAd());
        // Two seconds after the close, the pool has loaded back to two.
        pump(2000);
        assertEquals("2", CocosManager.getBnAd());
    }

    @Test
    public void maxKeepsThreeInterstitialsAndAnswersFromThemWhenFull() throws Exception {
        activity = AdJobsTest.startOnMax(scripts);
        // On MAX three interstitials can be cached, and each get answers 0.
        for (String callback : new String[] {"a", "b", "c"}) {
            CocosManager.getInterstitialAdAsync(callback, "it");
            assertEquals(0, code(callback));
        }
        for (String callback : new String[] {"x", "y", "z"}) {
            CocosManager.showItAdAsync(callback);
            assertEquals(0, code(callback));
        }
        // Right after three shows a get answers 68409. After 2.5 simulated seconds it answers 0,
        // and the cache again holds three.
        CocosManager.getInterstitialAdAsync("d", "it");
        assertEquals(68409, code("d"));
        pump(2500);
        CocosManager.getInterstitialAdAsync("d", "it");
        assertEquals(0, code("d"));
        assertEquals(3, ApplovinMaxManager.getInstance().interstitialAds.size());
    }

    private void rewardedClosedEarly() throws Exception {
        CocosManager.initRwAd("rw");
        CocosManager.getRewardedVideoAsync("r", "rw2");
        assertEquals(0, code("r"));
        // Both libraries' switches are set so that the same scenario runs on either library. The
        // next rewarded ad shown closes before its reward.
        MobileAds.closeNextEarly = AppLovinSdk.closeNextEarly = true;
        CocosManager.showRwAdAsync("p");
        assertEquals(68401, pooledCode("p"));
        // The wait lets the first early close settle before the cached rewarded ad is shown.
        pump(2500);
        MobileAds.closeNextEarly = AppLovinSdk.closeNextEarly = true;
        CocosManager.showAsync("r", "rewarded");
        assertEquals(68401, code("r"));
    }

    @Test
    public void rewardedClosedBeforeTheRewardAnswers68401OnAdMob() throws Exception {
        rewardedClosedEarly();
    }

    @Test
    public void rewardedClosedBeforeTheRewardAnswers68401OnMax() throws Exception {
        activity = AdJobsTest.startOnMax(scripts);
        rewardedClosedEarly();
    }

    @Test
    public void eachRewardedShowAnswersItsOwnRewardOnAdMob() throws Exception {
        CocosManager.initRwAd("rw");
        // Polls up to 200 simulated seconds until two rewarded ads are ready, so each show below
        // takes its own ad.
        for (int i = 0; i < 200 && AdManager.getInstance().rewardedReady.size() < 2; i++) {
            pump(1000);
        }
        CocosManager.showRwAdAsync("a");
        // Only b's ad closes early, while a still answers 0. Each show gets its own outcome even
        // when both are in flight.
        MobileAds.closeNextEarly = true;
        CocosManager.showRwAdAsync("b");
        assertEquals(0, pooledCode("a"));
        assertEquals(68401, pooledCode("b"));
    }

    @Test
    public void adMobFailuresReachTheScriptWithTheirCodes() throws Exception {
        // Setting failNextLoad to 3 before initItAd leaves the pool with nothing to show, and the
        // pooled show answers 68503.
        MobileAds.failNextLoad = 3;
        CocosManager.initItAd("it");
        pump(500);
        CocosManager.showItAdAsync("p");
        assertEquals(68503, pooledCode("p"));
        MobileAds.failNextLoad = 3;
        CocosManager.getBannerAsync("b", "bn");
        assertEquals(68503, code("b"));

        CocosManager.getInterstitialAdAsync("i", "it");
        assertEquals(0, code("i"));
        // On AdMob a show failure with value n reaches the script as 68500 plus n. Here 1 gives
        // 68501, 2 gives 68502 for rewarded, and 4 gives 68504 for the open ad.
        MobileAds.failNextShow = 1;
        CocosManager.showAsync("i", "interstitial");
        assertEquals(68501, code("i"));
        CocosManager.initRwAd("rw");
        pump(500);
        MobileAds.failNextShow = 2;
        CocosManager.showRwAdAsync("r");
        assertEquals(68502, pooledCode("r"));

        // Clearing the open ad and its retry count makes showOpenAd find nothing loaded, which
        // answers 68406. The 2.5-second pump then lets an ad load.
        AppOpenManager.getInstance().appOpenAd = null;
        AppOpenManager.getInstance().retryCount = 0;
        CocosManager.showOpenAd("o");
        assertEquals(68406, code("o"));
        pump(2500);
        MobileAds.failNextShow = 4;
        CocosManager.showOpenAd("o");
        assertEquals(68504, code("o"));

        // AdMob's internal error is code 0
        assertEquals(68500, PPAdError.init(new AdError(0, "internal")).getCode());
    }

    @Test
    public void maxBannerClosedWhileARetryWaitsStaysClosed() throws Exception {
        activity = AdJobsTest.startOnMax(scripts);
        CocosManager.initBnAd("bn");
        pump(100);
        CocosManager.showBnAdAsync("b", "pos:top");
        assertEquals(0, code("b"));
        // a refresh fails, then the game closes the banner before the retry comes due
        AppLovinSdk.failNextLoad = -5;
        // Calling loadAd on the current banner's view starts the refresh that fails.
        ApplovinMaxManager.getInstance().currentBanner.adView.loadAd();
        pump(100);
        CocosManager.closeBnAdAsync("c");
        assertEquals(0, code("c"));
        // Running past the retry's due time is the check: the test fails only if that retry
        // throws.
        pump(3000);
    }

    @Test
    public void maxFailuresReachTheScriptWithTheirCodes() throws Exception {
        activity = AdJobsTest.startOnMax(scripts);
        AppLovinSdk.failNextLoad = -5;
        CocosManager.initItAd("it");
        pump(100);
        CocosManager.showItAdAsync("p");
        assertEquals(68503, pooledCode("p"));

        CocosManager.getInterstitialAdAsync("i", "it2");
        assertEquals(0, code("i"));
        // On MAX a show error of -23 reaches the script as 68523, for interstitial, rewarded and
        // open ads alike.
        AppLovinSdk.failNextShow = -23;
        CocosManager.showAsync("i", "interstitial");
        assertEquals(68523, code("i"));
        CocosManager.initRwAd("rw");
        pump(100);
        AppLovinSdk.failNextShow = -23;
        CocosManager.showRwAdAsync("r");
        assertEquals(68523, pooledCode("r"));
        AppLovinSdk.failNextShow = -23;
        CocosManager.showOpenAd("o");
        assertEquals(68523, code("o"));
    }
}
