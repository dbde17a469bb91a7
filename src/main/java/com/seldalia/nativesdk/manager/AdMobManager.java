/*
 * Base class that an app extends to load and show AdMob interstitial, rewarded and banner ads by
 * string key, receiving results through five abstract hooks. Each load is capped per format by
 * adLoadNumLimit, and a successful result goes into that format's map through onLoadResult. A show
 * takes a full-screen ad out of its map and routes the ad's events through onShowResult. Banners
 * stay in bannerAds across show and hide until they are closed, and they follow the activity's
 * pause, resume and destroy through the forwarding methods. The app-open ad lives in the shared
 * AppOpenManager singleton, whose unit id the constructor sets, so a manager must exist before
 * showOpenAd works.
 */
package com.seldalia.nativesdk.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.seldalia.nativesdk.AdEventType;
import com.seldalia.nativesdk.AppOpenCallback;
import com.seldalia.nativesdk.AppOpenManager;
import com.seldalia.nativesdk.BannerAdCallback;
import com.seldalia.nativesdk.BannerAdListener;
import com.seldalia.nativesdk.InterstitialAdCallback;
import com.seldalia.nativesdk.InterstitialShowCallback;
import com.seldalia.nativesdk.InterstitialAdHolder;
import com.seldalia.nativesdk.PPRewardedAd;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.RewardedLoadListener;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-based AdMob ads (V1). Each ad is loaded and kept under the caller's registry key, and every
 * result is reported under that key through the callbacks, which the owner implements. All
 * operations run on the UI thread.
 */
public abstract class AdMobManager {
    /**
     * Set once a manager is made; the key-based paths answer 68402 while it is false.
     */
    public static boolean isInit;
    /**
     * Most loaded but unshown ads kept per format; a load beyond it answers 68409.
     */
    public static int adLoadNumLimit = 3;

    /**
     * This activity is used for every load, every full-screen show and the banner layout.
     */
    public final Activity activity;
    /**
     * Holds only ads that have finished loading; onLoadResult adds them and showInterstitialAd
     * removes them. Because the limit check counts this map, loads still in flight are not
     * counted, so several quick loads can together pass the limit.
     */
    public final HashMap<String, InterstitialAdHolder> interstitialAds = new HashMap<>();
    public final HashMap<String, PPRewardedAd> rewardedAds = new HashMap<>();
    /**
     * Banners stay here both while on screen and while hidden. Only closeBannerAd, onBannerAdFail
     * and onDestroy take them out.
     */
    public final HashMap<String, AdView> bannerAds = new HashMap<>();

    /**
     * Sets the app-open unit id from R.string.gms_ads_open_ad_id and starts its first load.
     */
    public AdMobManager(Activity activity) {
        this.activity = activity;
        // This static flag is set by constructing any subclass, and nothing in this class clears
        // it.
        isInit = true;
        AppOpenManager openAd = AppOpenManager.getInstance();
        // Each new manager overwrites the singleton's unit id with this activity's string
        // resource.
        openAd.adUnitId = activity.getString(R.string.gms_ads_open_ad_id);
        if (!TextUtils.isEmpty(openAd.adUnitId)) {
            // An empty unit id skips loading entirely; showOpenAd then answers 68402.
            openAd.scheduleRetry(activity);
        }
    }

    public abstract void onLogEvent(String eventName);

    public abstract void onLoaded(String key);

    public abstract void onError(String key, int code);

    public abstract void onClosed(String key);

    public abstract void onOpened(String key, String format, String adapterClassName);

    public static AdRequest getAdRequest() {
        // Every load gets a fresh request with no targeting options.
        return new AdRequest.Builder().build();
    }

    /**
     * Anchored adaptive banner size for the screen width in dp.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels are turned into dp and the cast truncates, e.g. 1080 px at density 2.75 gives 392
        // dp.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (metrics.widthPixels / metrics.density));
    }

    /**
     * Answers 0 once the ad was shown and closed, 68406 (and loads one) when none is ready, and
     * 68402 when no app-open unit id is set.
     */
    public void showOpenAd(AdCompleteListener listener) {
        AppOpenManager openAd = AppOpenManager.getInstance();
        if (TextUtils.isEmpty(openAd.adUnitId)) {
            // Open-ad results are not keyed, so the listener always gets an empty key.
            listener.onComplete(68402, "");
        } else if (openAd.appOpenAd == null) {
            listener.onComplete(68406, "");
            // The caller gets its answer before the load starts, so it has to call again once
            // loading has had time to finish.
            openAd.scheduleRetry(activity);
        } else {
            openAd.appOpenAd.setFullScreenContentCallback(new AppOpenCallback(openAd, (event, error) ->
                    listener.onComplete(event == AdEventType.ON_CLOSED ? 0 : error.getCode(), ""), activity));
            openAd.appOpenAd.show(activity);
        }
    }

    public void loadInterstitialAd(String key, String adUnitId) {
        // The limit counts only loaded, unshown ads of this format. With the default of 3, a
        // fourth load while three interstitials wait answers 68409 and sends no request.
        if (interstitialAds.size() >= adLoadNumLimit) {
            onError(key, 68409);
            return;
        }
        // The same holder is filled by the callback and, on success, stored under the key, so the
        // map and the callback share one object.
        InterstitialAdHolder holder = new InterstitialAdHolder();
        InterstitialAd.load(activity, adUnitId, getAdRequest(),
                new InterstitialAdCallback(holder, (event, error) -> onLoadResult(interstitialAds, key, holder, event, error)));
    }

    /**
     * The ad leaves the map before it shows, so each key shows once.
     */
    public void showInterstitialAd(String key) {
        // The ad is removed before the null checks, so a key whose holder has no ad is still
        // dropped.
        InterstitialAdHolder holder = interstitialAds.remove(key);
        if (holder == null || holder.interstitialAd == null) {
            onError(key, 68406);
            return;
        }
        // The adapter name is read before showing, so onOpened can report which mediation adapter
        // served the ad.
        String adapter = holder.interstitialAd.getResponseInfo().getMediationAdapterClassName();
        holder.interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(holder, (event, error) ->
                onShowResult(key, "interstitial", adapter, "pp_sdk_interstitialAds", event, error)));
        holder.interstitialAd.show(activity);
    }

    public void loadRewardedVideoAd(String key, String adUnitId) {
        if (rewardedAds.size() >= adLoadNumLimit) {
            onError(key, 68409);
            return;
        }
        // Same pattern as interstitials: the holder is captured by the callback and stored only on
        // ON_LOADED.
        PPRewardedAd holder = new PPRewardedAd();
        RewardedAd.load(activity, adUnitId, getAdRequest(),
                new RewardedLoadListener(holder, (event, error) -> onLoadResult(rewardedAds, key, holder, event, error)));
    }

    /**
     * Closing before the reward is earned answers 68401 (from PPRewardedAd).
     */
    public void showRewardedVideoAd(String key) {
        // Removing before showing means a second show for the same key answers 68406 instead of
        // reusing the ad.
        PPRewardedAd holder = rewardedAds.remove(key);
        if (holder == null || holder.rewardedAd == null) {
            onError(key, 68406);
            return;
        }
        String adapter = holder.rewardedAd.getResponseInfo().getMediationAdapterClassName();
        // PPRewardedAd wraps the show and its callback itself, unlike the interstitial path, which
        // sets a content callback on the ad.
        holder.show(activity, (event, error) ->
                onShowResult(key, "rewarded_video", adapter, "pp_sdk_rewardedAds", event, error));
    }

    /**
     * The view is kept under the key by onBannerAdLoaded. postFix is the show position, given again
     * to showBannerAd.
     */
    public void loadBannerAd(String key, String adUnitId, String postFix) {
        // Banners count against the limit while hidden as well, so a hidden banner holds its slot
        // until closeBannerAd.
        if (bannerAds.size() >= adLoadNumLimit) {
            onError(key, 68409);
            return;
        }
        // Every load builds a new view sized to the current screen width.
        AdView adView = new AdView(activity);
        adView.setAdSize(getAdSize(activity));
        adView.setAdUnitId(adUnitId);
        // The listener gets this manager, the key and the view, so it can report back by key
        // through the load and fail hooks.
        adView.setAdListener(new BannerAdCallback(this, key, adView));
        adView.loadAd(getAdRequest());
    }

    public void onBannerAdLoaded(String key, AdView adView) {
        // A later successful load under the same key replaces the mapped view.
        bannerAds.put(key, adView);
    }

    public void onBannerAdFail(String key) {
        // A failed load also drops any earlier banner stored under the same key.
        bannerAds.remove(key);
    }

    /**
     * Adds the banner to the activity's content at postFix (see BannerAdListener.buildLayoutParams)
     * and answers 0 through onClosed.
     */
    public void showBannerAd(String key, String postFix) {
        AdView adView = bannerAds.get(key);
        if (adView == null) {
            onError(key, 68406);
            return;
        }
        // When Util.isLive rejects the activity, the answer is 68407 and nothing is added.
        if (!Util.isLive(activity)) {
            onError(key, 68407);
            return;
        }
        // Detaching first lets an already-shown banner move to a new position; adding a view that
        // still has a parent throws IllegalStateException on Android.
        detach(adView);
        // A null postFix is passed on as "", so buildLayoutParams always receives a string.
        activity.addContentView(adView, BannerAdListener.buildLayoutParams(activity, TextUtils.isEmpty(postFix) ? "" : postFix));
        // Success is reported at once, before the banner has drawn, and each show logs
        // pp_sdk_bannerAds again.
        onClosed(key);
        onLogEvent("pp_sdk_bannerAds");
    }

    /**
     * Takes the banner off the screen and keeps it for a later show.
     */
    public void hideBannerAd(String key) {
        AdView adView = bannerAds.get(key);
        if (adView == null) {
            onError(key, 68406);
        } else if (adView.getParent() == null) {
            onError(key, 68407);
        } else {
            detach(adView);
            onClosed(key);
        }
    }

    /**
     * Takes the banner off the screen, destroys and forgets it.
     */
    public void closeBannerAd(String key) {
        // The view leaves the map first, so a second close for the key answers 68406.
        AdView adView = bannerAds.remove(key);
        if (adView == null) {
            onError(key, 68406);
            return;
        }
        detach(adView);
        // The view is detached before it is destroyed, so no parent keeps a destroyed view.
        adView.destroy();
        onClosed(key);
    }

    public void onResume() {
        // Only banners get pause and resume; full-screen ads are not forwarded these lifecycle
        // calls.
        for (AdView adView : bannerAds.values()) {
            adView.resume();
        }
    }

    public void onPause() {
        for (AdView adView : bannerAds.values()) {
            adView.pause();
        }
    }

    public void onDestroy() {
        // Banners are detached and destroyed, while loaded interstitial and rewarded ads are only
        // dropped from their maps.
        for (AdView adView : bannerAds.values()) {
            detach(adView);
            adView.destroy();
        }
        bannerAds.clear();
        interstitialAds.clear();
        rewardedAds.clear();
    }

    private <T> void onLoadResult(Map<String, T> ads, String key, T holder, AdEventType event, PPAdError error) {
        if (event == AdEventType.ON_LOADED) {
            // Only a successful load enters the map; a failure leaves any earlier ad under the key
            // in place.
            ads.put(key, holder);
            onLoaded(key);
        } else {
            // On failure the error is read for its code, so the callbacks must pass a non-null
            // error with ON_FAILED.
            onError(key, error.getCode());
        }
    }

    /**
     * Opened reports the mediation, closed answers 0 and logs eventName, failed answers the code.
     */
    private void onShowResult(String key, String format, String adapter, String eventName, AdEventType event, PPAdError error) {
        switch (event) {
            case ON_OPENED -> onOpened(key, format, adapter);
            case ON_CLOSED -> {
                onClosed(key);
                onLogEvent(eventName);
            }
            case ON_FAILED -> onError(key, error.getCode());
            // Other event types reach no hook.
            default -> { }
        }
    }

    private static void detach(View view) {
        // Does nothing for a view that is not attached; the cast relies on the parent being a
        // ViewGroup, as content views are.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
