/*
 * Keeps pools of preloaded AdMob interstitial, rewarded and banner ads on one shared singleton and
 * hands them out on show calls. For each type, initX stores the activity and ad unit id and starts
 * loadX on the main handler, either right away or once AdsManager runs its pending callbacks.
 * loadX starts one load, tracks it in a loading map, and reschedules itself after a random delay
 * until the ready list reaches its cap. Load results move holders into the ready list, wake
 * waiting listeners and send a report through reporter. showX takes the oldest ready ad, and
 * postWithCooldown restarts a chain that has stopped.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.nativesdk.manager.AdMobManager;
import com.seldalia.nativesdk.utils.Util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager {

    /**
     * Main-looper handler used for the load chains and cooldown retries, so every loadX and its
     * rescheduling run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance from any
     * thread.
     */
    public static volatile AdManager instance;

    /**
     * Receives every analytics event: logEvent passes a name with a null payload, and load and
     * show results pass eventName with a JSON string; callers check it for null before use,
     * logEvent through logEventDelayed.
     */
    public StringPairCallback reporter;

    /**
     * Name under which all load and mediation reports are sent; the JSON "type" field separates
     * them ("it", "rw", "BN" or "mediation").
     */
    public String eventName = "pp_sdk_ad";

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    private void logEvent(String event) {
        reporter.onResult(event, null);
    }

    /**
     * Posts the report 1000 ms later on Util's main handler; nothing is posted when reporter is
     * unset at call time.
     */
    public final void logEventDelayed(String event) {
        if (reporter != null) {
            Util.getMainHandler().postDelayed(() -> logEvent(event), 1000);
        }
    }

    /**
     * Posts the load task 1s later if auto loading has stopped
     * or the last attempt was more than 60s ago.
     *
     * @param lastAttempt timestamp of the last attempt, -1 if auto loading stopped.
     * @param retryTask   the load task to post.
     */
    public static void postWithCooldown(long lastAttempt, Runnable retryTask) {
        // Example: -1 passes at once; 0, the value before any load ran, never passes; with
        // lastAttempt 1000, a timestamp of 1061 gives a gap of 61 > 60 and the task is posted,
        // while 1050 does not. A running chain restamps its time at least every 24, 30 or 40
        // seconds, so a gap over 60 mostly means the chain has stalled.
        boolean isSafe = lastAttempt == -1 || // auto loading stopped
                (lastAttempt > 0 && (Util.timestamp() - lastAttempt) > 60); // safe time to retry

        if (isSafe)
            mainHandler.postDelayed(retryTask, 1000);
    }

    /**
     * Restarts auto loading of every initialized ad type if needed.
     */
    public final void checkAutoLoad() {
        // Only types whose init succeeded are revived, since loadX without a stored context would
        // just stop again.
        if (interstitialInited) {
            postWithCooldown(interstitialLoadTime, this::loadInterstitial);
        }
        if (rewardedInited) {
            postWithCooldown(rewardedLoadTime, this::loadRewarded);
        }
        if (bannerInited) {
            postWithCooldown(bannerLoadTime, this::loadBanner);
        }
    }

    /* ========== Interstitial Logic ========== */

    public static int maxInterstitialCount = 5;

    /**
     * Set once by initInterstitial and never cleared, so later init calls are ignored.
     */
    public boolean interstitialInited = false;

    /**
     * Last load failure; cleared on the next successful load and handed to showInterstitial
     * callers when nothing is ready.
     */
    public PPAdError interstitialError = null;

    /**
     * In-flight loads keyed by holder hashCode; an entry leaves on its load result or, in
     * loadInterstitial, once it is older than 180 timestamp units.
     */
    public final ConcurrentHashMap<Integer, InterstitialAdHolder> interstitialLoading = new ConcurrentHashMap<>();

    /**
     * Loaded ads in load order; showInterstitial takes index 0, and loadInterstitial stops the
     * chain when the size reaches maxInterstitialCount.
     */
    public final ArrayList<InterstitialAdHolder> interstitialReady = new ArrayList<>();

    /**
     * Listeners waiting for the next successful load; each is called once with the ready count and
     * then dropped.
     */
    public final ArrayList<OnAdNumCompleteListener> interstitialWaiters = new ArrayList<>();

    /**
     * Activity and ad unit id from initInterstitial; while null, loadInterstitial stops the chain.
     */
    public ActivityTag interstitialContext = null;

    /**
     * 0 before the first load, the start timestamp of the latest load while the chain runs, and -1
     * once it has stopped; postWithCooldown reads it.
     */
    public long interstitialLoadTime = 0;

    /**
     * The ad last handed out by showInterstitial; onInterstitialShowResult reads its shown flag
     * and response info.
     */
    public InterstitialAdHolder currentInterstitial = null;

    private void postInterstitialLoad() {
        mainHandler.post(this::loadInterstitial);
    }

    /**
     * Ends one load: on success the holder joins the ready list, waiters get the new count and
     * revenue tracking is hooked to the ad; on failure the error is kept for show calls. For both
     * outcomes a report with the error's code is sent and the holder leaves the loading map.
     */
    private void onInterstitialLoadResult(InterstitialAdHolder adHolder, AdEventType event, PPAdError error) {
        Util.log("InterstitialAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED -> {
                interstitialError = null;
                interstitialReady.add(adHolder);
                if (!interstitialWaiters.isEmpty()) {
                    for (OnAdNumCompleteListener listener : interstitialWaiters) {
                        listener.onComplete(interstitialReady.size());
                    }
                    interstitialWaiters.clear();
                }
                // 上报admob sdk广告收益
                AnalyticsTracker.trackAdRevenue(adHolder.interstitialAd);
            }
            case ON_FAILED -> // Handle the error:
                interstitialError = error;
        }
        final int errorCode = error.getCode();
        if (reporter != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("type", "it");
                params.put("mediation", "none");
                params.put("code", String.valueOf(errorCode));
            } catch (JSONException e) {
                Util.exception(e);
            }
            reporter.onResult(eventName, params.toString());
        }
        // Uses the same hashCode key under which loadInterstitial registered the holder.
        interstitialLoading.remove(adHolder.hashCode());
    }

    public final void loadInterstitial() {

        // Stale entries are pruned first, so a load whose result never arrives stops occupying the
        // map; ConcurrentHashMap allows removal while iterating without
        // ConcurrentModificationException.
        if (!this.interstitialLoading.isEmpty()) {
            // 遍历ConcurrentHashMap并移除过期的interstitialAdTag
            for (Map.Entry<Integer, InterstitialAdHolder> entry : interstitialLoading.entrySet()) {
                // Example: created at 1000 with a timestamp of 1181 gives 1000 < 1001, so it
                // expires; at 1180 it stays.
                boolean isExpired = entry.getValue().createdTime < (Util.timestamp() - 180);
                if (isExpired) {
                    interstitialLoading.remove(entry.getKey());
                }
            }
        }

        if (interstitialContext == null) {
            Util.log("InterstitialAdContext is null, may be not init.");
            interstitialLoadTime = -1; // auto loading stopped
            return;
        }
        // The cap counts only ready ads, not loads still in flight. Returning without rescheduling
        // ends the chain until postWithCooldown sees the -1.
        if (interstitialReady.size() >= maxInterstitialCount) {
            Util.log("InterstitialAdList size is reach limit: " + maxInterstitialCount);
            interstitialLoadTime = -1; // auto loading stopped
            return;
        }
        // Stamped before the load starts so postWithCooldown treats this chain as active for the
        // next 60.
        interstitialLoadTime = Util.timestamp();

        InterstitialAdHolder adHolder = new InterstitialAdHolder();
        // Registered before InterstitialAd.load so the result handler finds the entry to remove.
        interstitialLoading.put(adHolder.hashCode(), adHolder);

        final Context context = interstitialContext.context;
        final String adUnitId = interstitialContext.tag;

        // The lambda binds this holder, so results of overlapping loads reach the right holder.
        InterstitialAd.load(context, adUnitId, AdMobManager.getAdRequest(),
                new InterstitialAdCallback(adHolder, (event, error) -> onInterstitialLoadResult(adHolder, event, error)));
        // 自动加载，间隔12-24秒
        int delay = (12 + new Random().nextInt(13)) * 1000;
        Util.log("autoLoadInterstitialAd delay: " + delay);
        // nextInt(13) yields 0 to 12, so the next attempt runs 12000 to 24000 ms later; each call
        // that gets this far schedules one successor.
        mainHandler.postDelayed(this::loadInterstitial, delay);
    }

    /**
     * Stores the activity and ad unit id once; a repeat call, a null activity or an empty id
     * returns without marking the type initialized.
     */
    public void initInterstitial(Activity context, String adUnitId) {

        if (interstitialInited) {
            Util.log("it ad has init");
            return;
        }

        if (context == null) {
            Util.log("it ad context is null");
            return;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("it adId is empty");
            return;
        }

        interstitialContext = new ActivityTag(context, adUnitId);

        interstitialInited = true;

        // If AdsManager has not begun its init, the first load waits in its pending callbacks;
        // either way the load runs later on the main handler, not inside this call.
        if (AdsManager.initStarted.get()) {
            postInterstitialLoad();
        } else {
            AdsManager.pendingCallbacks.add(this::postInterstitialLoad);
        }
    }

    /**
     * The chain is poked before anything else, since taking an ad can bring the ready list under
     * its cap after the chain stopped there.
     */
    public void showInterstitial(final Activity activity, OnAdCompleteListener listener) {

        if (interstitialInited) {
            postWithCooldown(interstitialLoadTime, this::loadInterstitial);
        }

        // Nothing ready: the listener gets the last load error, or PPAdError.error(68408) when
        // none is stored.
        if (interstitialReady.isEmpty()) {
            listener.onComplete(false, interstitialError != null
                    ? interstitialError
                    : PPAdError.error(68408));
            return;
        }

        // The oldest ad is removed so it is shown only once.
        final InterstitialAdHolder adHolder = interstitialReady.remove(0);

        currentInterstitial = adHolder;

        // Create a callback to handle events
        AdErrorListener errorListener = (event, error) -> onInterstitialShowResult(listener, event, error);

        // A holder without an ad fails through the same result path as a failed display.
        if (adHolder.interstitialAd == null) {
            errorListener.onError(AdEventType.ON_FAILED, PPAdError.error(68406));
        } else {
            adHolder.interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(adHolder, errorListener));
            adHolder.interstitialAd.show(activity);
        }
    }

    /**
     * Turns display events into listener results: ON_FAILED and ON_CLOSED complete the listener,
     * while ON_OPENED only reports the adapter that served the ad.
     */
    private void onInterstitialShowResult(OnAdCompleteListener listener, AdEventType event, PPAdError error) {

        switch (event) {
            case ON_FAILED -> listener.onComplete(false, error);

            case ON_CLOSED -> {
                // Success on close requires the current holder's shown flag; otherwise the
                // listener gets false with PPAdError.error(68401).
                if (currentInterstitial.shown) {
                    listener.onComplete(true, error);
                    // ad shown
                    logEventDelayed("pp_sdk_interstitialAds");
                } else {
                    // ad not shown
                    listener.onComplete(false,
                            PPAdError.error(68401));
                }
            }

            // The adapter class name is normalized by MediationNameUtil and reported with code 0;
            // the listener is not called here.
            case ON_OPENED -> {
                // 获取当前广告渲染的 Mediation Adapter
                final String adapterName = currentInterstitial.interstitialAd != null
                        ? currentInterstitial.interstitialAd.getResponseInfo().getMediationAdapterClassName()
                        : null;
                if (reporter != null) {
                    final String mediationName = MediationNameUtil.normalizeMediationName(adapterName, "it");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "mediation");
                        params.put("mediation", mediationName);
                        params.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                    reporter.onResult(eventName, params.toString());
                }
            }
        }
    }

    /* ========== Rewarded Logic ========== */

    public static int maxRewardedCount = 3;

    /**
     * Same role as interstitialInited: set once by initRewarded, never cleared.
     */
    public boolean rewardedInited = false;

    public PPAdError rewardedError = null;

    /**
     * In-flight rewarded loads keyed by hashCode, pruned after 180 timestamp units like the
     * interstitial map.
     */
    public final ConcurrentHashMap<Integer, PPRewardedAd> rewardedLoading = new ConcurrentHashMap<>();

    /**
     * Ready rewarded ads, oldest first; the chain stops once the size reaches maxRewardedCount.
     */
    public final ArrayList<PPRewardedAd> rewardedReady = new ArrayList<>();

    public final ArrayList<OnAdNumCompleteListener> rewardedWaiters = new ArrayList<>();

    public ActivityTag rewardedContext = null;

    /**
     * Same three states as interstitialLoadTime: 0 before any load, start timestamp while running,
     * -1 once stopped.
     */
    public long rewardedLoadTime = 0;

    /**
     * The rewarded ad shown last; it is replaced by each showRewarded call.
     */
    public PPRewardedAd currentRewarded = null;

    private void postRewardedLoad() {
        mainHandler.post(this::loadRewarded);
    }

    /**
     * Same steps as loadInterstitial with its own map, list and cap; nextInt(16) yields 0 to 15,
     * so each call that gets this far reschedules itself 15000 to 30000 ms later.
     */
    public final void loadRewarded() {

        if (!this.rewardedLoading.isEmpty()) {
            // 遍历ConcurrentHashMap并移除过期的RewardedAdTag
            for (Map.Entry<Integer, PPRewardedAd> entry : rewardedLoading.entrySet()) {
                boolean isExpired = entry.getValue().createdAt < (Util.timestamp() - 180);
                if (isExpired) {
                    rewardedLoading.remove(entry.getKey());
                    Util.log("load remove " + entry.getKey());
                }
            }
        }

        if (rewardedContext == null) {
            Util.log("RewardedAdContext is null");
            rewardedLoadTime = -1; // auto loading stopped
            return;
        }
        if (rewardedReady.size() >= maxRewardedCount) {
            Util.log("RewardedAdList size is reach limit: " + maxRewardedCount);
            rewardedLoadTime = -1; // auto loading stopped
            return;
        }
        rewardedLoadTime = Util.timestamp();

        PPRewardedAd ad = new PPRewardedAd();
        Util.log("load " + ad.hashCode());
        rewardedLoading.put(ad.hashCode(), ad);

        final Context context = rewardedContext.context;
        final String adUnitId = rewardedContext.tag;

        // The lambda binds this ad, so each load's result updates its own PPRewardedAd.
        RewardedAd.load(context, adUnitId, AdMobManager.getAdRequest(),
                new RewardedLoadListener(ad, (event, error) -> onRewardedLoadResult(ad, event, error)));

        // 自动加载，间隔15-30秒
        int delay = (15 + new Random().nextInt(16)) * 1000;
        Util.log("autoLoadRewardedAd delay: " + delay);
        mainHandler.postDelayed(this::loadRewarded, delay);
    }

    /**
     * Mirrors onInterstitialLoadResult with type "rw": success adds the ad to the ready list and
     * wakes waiters once, failure stores the error, and the report and loading-map removal happen
     * for both.
     */
    private void onRewardedLoadResult(PPRewardedAd ad, AdEventType event, PPAdError error) {
        Util.log("RewardedAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED -> {
                rewardedError = null;
                rewardedReady.add(ad);
                if (!rewardedWaiters.isEmpty()) {
                    for (OnAdNumCompleteListener listener : rewardedWaiters) {
                        listener.onComplete(rewardedReady.size());
                    }
                    rewardedWaiters.clear();
                }
                // 上报admob sdk广告收益
                AnalyticsTracker.trackAdRevenue(ad.rewardedAd);
            }
            case ON_FAILED -> // Handle the error:
                rewardedError = error;
        }
        final int errorCode = error.getCode();
        if (reporter != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("type", "rw");
                params.put("mediation", "none");
                params.put("code", String.valueOf(errorCode));
            } catch (JSONException e) {
                Util.exception(e);
            }
            reporter.onResult(eventName, params.toString());
        }
        rewardedLoading.remove(ad.hashCode());
        Util.log("load remove " + ad.hashCode());
    }

    /**
     * A repeat call returns silently; otherwise the same guards and deferred first load as
     * initInterstitial apply.
     */
    public void initRewarded(Activity context, String adUnitId) {

        if (rewardedInited) return;

        if (context == null) {
            Util.log("context is null");
            return;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("adId is empty");
            return;
        }

        rewardedContext = new ActivityTag(context, adUnitId);

        rewardedInited = true;

        if (AdsManager.initStarted.get()) {
            postRewardedLoad();
        } else {
            AdsManager.pendingCallbacks.add(this::postRewardedLoad);
        }
    }

    /**
     * As with interstitials, the chain is poked before checking for a ready ad.
     */
    public void showRewarded(Activity activity, OnAdCompleteListener completeListener) {

        if (rewardedInited) {
            postWithCooldown(rewardedLoadTime, this::loadRewarded);
        }

        if (rewardedReady.isEmpty()) {
            completeListener.onComplete(false, rewardedError != null
                    ? rewardedError
                    : PPAdError.error(68408));
            return;
        }

        // The oldest ready ad is both recorded as current and captured in a local for the result
        // callback.
        final PPRewardedAd ad = this.currentRewarded = this.rewardedReady.remove(0);

        Util.log("PPRewardedAd show hash: " + this.currentRewarded.hashCode());

        // Each show's results read its own ad, so a second show before the first closes does not
        // mix up their reward flags.
        this.currentRewarded.show(activity, (event, error) -> onRewardedShowResult(completeListener, ad, event, error));
    }

    /**
     * ON_OPENED only reports mediation; ON_CLOSED completes true only if this ad's rewarded flag
     * was set, and otherwise gives false with PPAdError.error(68401).
     */
    private void onRewardedShowResult(OnAdCompleteListener listener, PPRewardedAd ad, AdEventType event, PPAdError error) {

        switch (event) {

            case ON_FAILED -> listener.onComplete(false, error);

            case ON_OPENED -> {
                // 获取当前广告渲染的 Mediation Adapter
                final String adapterName = ad.rewardedAd != null
                        ? ad.rewardedAd.getResponseInfo().getMediationAdapterClassName()
                        : null;
                if (reporter != null) {
                    final String mediationName = MediationNameUtil.normalizeMediationName(adapterName, "rw");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "mediation");
                        params.put("mediation", mediationName);
                        params.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                    reporter.onResult(eventName, params.toString());
                }
            }

            case ON_CLOSED -> {
                if (ad.rewarded) {
                    // user earned reward
                    listener.onComplete(true, error);
                    logEventDelayed("pp_sdk_rewardedAds");
                } else {
                    // user not earned
                    listener.onComplete(false, PPAdError.error(68401));
                }
            }
        }

    }

    /* ========== Banner Logic ========== */

    public static int maxBannerCount = 2;

    public boolean bannerInited = false;

    public PPAdError bannerError = null;

    /**
     * Banner holders also serve as their AdView's listener; keyed by hashCode and pruned after 180
     * timestamp units.
     */
    public final ConcurrentHashMap<Integer, BannerAdListener> bannerLoading = new ConcurrentHashMap<>();

    /**
     * Ready banners; showBanner and hideBanner read index 0 without removing it, and only
     * destroyBanner takes it out.
     */
    public final ArrayList<BannerAdListener> bannerReady = new ArrayList<>();

    public final ArrayList<OnAdNumCompleteListener> bannerWaiters = new ArrayList<>();

    public ActivityTag bannerContext = null;

    public long bannerLoadTime = 0;

    private void postBannerLoad() {
        mainHandler.post(this::loadBanner);
    }

    /**
     * Builds a new AdView for each load and reschedules 20000 to 40000 ms later, since nextInt(21)
     * yields 0 to 20; expiry pruning and the cap work as for interstitials.
     */
    public final void loadBanner() {

        if (!this.bannerLoading.isEmpty()) {
            // 遍历ConcurrentHashMap并移除过期的BannerAdTag
            for (Map.Entry<Integer, BannerAdListener> entry : bannerLoading.entrySet()) {
                boolean isExpired = entry.getValue().createdAt < (Util.timestamp() - 180);
                if (isExpired) {
                    bannerLoading.remove(entry.getKey());
                }
            }
        }
        if (bannerContext == null) {
            Util.log("BannerAdContext is null");
            bannerLoadTime = -1; // auto loading stopped
            return;
        }
        if (bannerReady.size() >= AdManager.maxBannerCount) {
            Util.log("BannerAdList size is reach limit: " + AdManager.maxBannerCount);
            bannerLoadTime = -1; // auto loading stopped
            return;
        }
        bannerLoadTime = Util.timestamp();

        BannerAdListener adListener = new BannerAdListener();
        bannerLoading.put(adListener.hashCode(), adListener);

        final Context context = bannerContext.context;
        final String adUnitId = bannerContext.tag;

        // Set before loadAd so the result event can reach onBannerLoadResult.
        adListener.callback = (event, error) -> onBannerLoadResult(adListener, event, error);

        adListener.adView = new AdView(context);

        AdSize adSize;
        // An Activity context gets the size from AdMobManager.getAdSize; any other context gets
        // the fixed AdSize.BANNER.
        if (context instanceof Activity) {
            adSize = AdMobManager.getAdSize((Activity) context);
        } else {
            adSize = AdSize.BANNER;
        }

        adListener.adView.setAdSize(adSize);
        adListener.adView.setAdUnitId(adUnitId);
        adListener.adView.setAdListener(adListener);
        adListener.adView.loadAd(AdMobManager.getAdRequest());

        // 自动加载，间隔20-40秒
        int delay = (20 + new Random().nextInt(21)) * 1000;
        Util.log("autoLoadBannerAd delay: " + delay);
        mainHandler.postDelayed(this::loadBanner, delay);
    }

    /**
     * Same as the other load handlers with type "BN"; revenue tracking is attached to the AdView.
     */
    private void onBannerLoadResult(BannerAdListener ad, AdEventType event, PPAdError error) {
        Util.log("BannerAd load: " + event + " error:" + error.getMessage());
        switch (event) {
            case ON_LOADED -> {
                bannerError = null;
                bannerReady.add(ad);
                if (!bannerWaiters.isEmpty()) {
                    for (OnAdNumCompleteListener listener : bannerWaiters) {
                        listener.onComplete(bannerReady.size());
                    }
                    bannerWaiters.clear();
                }
                // 上报admob sdk广告收益
                AnalyticsTracker.trackAdRevenue(ad.adView);
            }
            case ON_FAILED -> // Handle the error:
                bannerError = error;
        }
        final int errorCode = error.getCode();
        if (reporter != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("type", "BN");
                params.put("mediation", "none");
                params.put("code", String.valueOf(errorCode));
            } catch (JSONException e) {
                Util.exception(e);
            }
            reporter.onResult(eventName, params.toString());
        }
        bannerLoading.remove(ad.hashCode());
    }

    /**
     * Same guards and deferred first load as initInterstitial; a repeat call returns silently.
     */
    public void initBanner(Activity context, String adUnitId) {

        if (bannerInited)
            return;

        if (context == null) {
            Util.log("context is null");
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            Util.log("adId is empty");
            return;
        }

        bannerContext = new ActivityTag(context, adUnitId);

        bannerInited = true;

        if (AdsManager.initStarted.get()) {
            postBannerLoad();
        } else {
            AdsManager.pendingCallbacks.add(this::postBannerLoad);
        }
    }

    /**
     * Attaches the first ready banner to the activity's content view but leaves it in the ready
     * list, so repeated shows reuse the same view; no reload is triggered here.
     */
    public void showBanner(Activity activity, String position, OnAdCompleteListener listener) {

        if (bannerReady.isEmpty()) {
            listener.onComplete(false, bannerError != null
                    ? bannerError
                    : PPAdError.error(68408));
            return;
        }

        BannerAdListener adListener = bannerReady.get(0);

        AdErrorListener callback = (event, error) -> onBannerShowResult(listener, adListener, event, error);

        if (adListener.adView == null) {
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68406));
            return;
        }

        // A non-live activity fails with its own code before any view work.
        if (!Util.isLive(activity)) {
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68407));
            return;
        }

        // A null or empty position reaches buildLayoutParams as "".
        FrameLayout.LayoutParams params = BannerAdListener.buildLayoutParams(activity,
                TextUtils.isEmpty(position) ? "" : position);

        // An Android view can have only one parent, so the banner is detached from any earlier
        // container before addContentView adds it again.
        if (adListener.adView.getParent() != null) {
            ((ViewGroup) adListener.adView.getParent()).removeView(adListener.adView);
        }

        activity.addContentView(adListener.adView, params);

        // Success is reported synchronously as ON_OPENED with no error.
        callback.onError(AdEventType.ON_OPENED, PPAdError.noError());
    }

    /**
     * ON_OPENED completes true first, then reports the adapter class name (null when the AdView
     * has no response info) and logs the delayed banner event.
     */
    private void onBannerShowResult(OnAdCompleteListener listener,
                                    BannerAdListener adListener,
                                    AdEventType event, PPAdError error) {

        switch (event) {

            case ON_FAILED -> listener.onComplete(false, error);

            case ON_OPENED -> {
                listener.onComplete(true, error);
                // 获取当前广告渲染的 Mediation Adapter
                final String adapterName = adListener.adView != null && adListener.adView.getResponseInfo() != null
                        ? adListener.adView.getResponseInfo().getMediationAdapterClassName()
                        : null;
                if (reporter != null) {
                    final String mediationName = MediationNameUtil.normalizeMediationName(adapterName, "BN");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "mediation");
                        params.put("mediation", mediationName);
                        params.put("code", String.valueOf(0));
                    } catch (JSONException e) {
                        Util.exception(e);
                    }
                    reporter.onResult(eventName, params.toString());
                }
                // banner显示成功
                logEventDelayed("pp_sdk_bannerAds");
            }
        }

    }

    /**
     * Detaches the first ready banner but keeps it in the ready list so a later showBanner can
     * reattach it; with an empty list the fallback code is 68407 rather than 68408.
     */
    public void hideBanner(OnAdCompleteListener listener) {

        if (bannerReady.isEmpty()) {
            listener.onComplete(false, bannerError != null
                    ? bannerError
                    : PPAdError.error(68407));
            return;
        }

        BannerAdListener adListener = bannerReady.get(0);

        AdErrorListener callback = (event, error) -> onBannerHideResult(listener, event, error);

        if (adListener.adView == null) {
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68406));
        } else if (adListener.adView.getParent() == null) {
            // A banner with no parent is not on screen, so hiding it is reported as a failure.
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68407));
        } else {
            ((ViewGroup) adListener.adView.getParent()).removeView(adListener.adView);

            callback.onError(AdEventType.ON_HIDDEN, PPAdError.noError());
        }
    }

    private void onBannerHideResult(OnAdCompleteListener listener,
                                    AdEventType event, PPAdError error) {

        switch (event) {
            case ON_FAILED -> listener.onComplete(false, error);
            case ON_HIDDEN -> listener.onComplete(true, error);
        }
    }

    /**
     * Destroy a loaded banner
     *
     * @param listener {@link OnAdCompleteListener}
     */
    public void destroyBanner(OnAdCompleteListener listener) {

        // Poked because removing a banner can free a slot under maxBannerCount.
        if (bannerInited)
            postWithCooldown(bannerLoadTime, this::loadBanner);

        if (bannerReady.isEmpty()) {
            listener.onComplete(false, bannerError != null
                    ? bannerError
                    : PPAdError.error(68408));
            return;
        }

        // Unlike show and hide, this takes the banner out of the pool for good.
        BannerAdListener adListener = bannerReady.remove(0);

        AdErrorListener callback = (event, error) -> onBannerDestroyResult(listener, event, error);

        if (adListener.adView == null) {
            callback.onError(AdEventType.ON_FAILED, PPAdError.error(68406));
        } else {
            if (adListener.adView.getParent() != null) {
                ((ViewGroup) adListener.adView.getParent()).removeView(adListener.adView);
            }
            // The view is detached first, then emptied and destroyed, so no container keeps a
            // destroyed view.
            adListener.adView.removeAllViews();
            adListener.adView.destroy();

            callback.onError(AdEventType.ON_CLOSED, PPAdError.noError());
        }
    }

    /**
     * ON_CLOSED stands for a completed destroy here and maps to true.
     */
    private void onBannerDestroyResult(OnAdCompleteListener listener,
                                       AdEventType event, PPAdError error) {

        switch (event) {
            case ON_FAILED -> listener.onComplete(false, error);
            case ON_CLOSED -> listener.onComplete(true, error);
        }
    }


}
