/*
 * Shared manager for AppLovin MAX ads: it starts the SDK, forwards ad revenue to Singular, and
 * keeps pools of rewarded, interstitial and banner holders. Rewarded holders are keyed by ad unit
 * id, while interstitial and banner holders sit in lists and are picked by position. A show call
 * chooses a ready holder, at random when several qualify, and reports failure through CallbackUtil
 * with a numeric code. Each holder's completeListener points back here, so listeners in the three
 * waiter lists receive the current ready count once and are then dropped. Only one banner is
 * current at a time, from showBanner until destroyBanner.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.communicator.AppLovinCommunicatorMessage;
import com.applovin.communicator.AppLovinCommunicatorSubscriber;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdCompleteListener;
import com.seldalia.nativesdk.interfaces.OnAdNumCompleteListener;
import com.seldalia.nativesdk.utils.Util;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class ApplovinMaxManager implements AppLovinCommunicatorSubscriber {
    /**
     * Created lazily in getInstance with double-checked locking; volatile so other threads see a
     * fully built instance.
     */
    public volatile static ApplovinMaxManager instance;
    public final ArrayList<InterstitialAdManager> interstitialAds = new ArrayList<>();
    public final HashMap<String, RewardedAdHolder> rewardedAds = new HashMap<>();
    public final ArrayList<BannerAdManager> bannerAds = new ArrayList<>();
    /**
     * Nothing in this class adds to these lists; each notify method hands every listener the
     * current ready count and then clears its list.
     */
    public final ArrayList<OnAdNumCompleteListener> interstitialWaiters = new ArrayList<>();
    public final ArrayList<OnAdNumCompleteListener> rewardedWaiters = new ArrayList<>();
    public final ArrayList<OnAdNumCompleteListener> bannerWaiters = new ArrayList<>();
    /**
     * Chosen by showBanner. It stays set through hideBanner and is cleared only by destroyBanner.
     */
    public BannerAdManager currentBanner;

    /**
     * Set true right after initializeSdk is called, before the SDK's completion callback has run.
     */
    public static boolean sdkInitialized;

    public static ApplovinMaxManager getInstance() {
        if (instance == null) {
            synchronized (ApplovinMaxManager.class) {
                if (instance == null) {
                    instance = new ApplovinMaxManager();
                }
            }
        }
        return instance;
    }

    public void initSdkWhenReady(Activity activity) {
        if (!AppLovinConfig.applovinEnabled) {
            Util.log("Applovin not enable.");
            return;
        }
        // If AdsManager has already begun its start-up, initialize now; otherwise queue a task on
        // AdsManager.pendingCallbacks that later initializes on the activity's UI thread.
        if (AdsManager.initStarted.get()) {
            Util.log("Applovin enable, Start init.");
            initSdk(activity);
        } else {
            Util.log("Applovin enable, Delay init.");
            AdsManager.pendingCallbacks.add(() -> initSdkOnUiThread(activity));
        }
    }

    private void initSdkOnUiThread(Activity activity) {
        activity.runOnUiThread(() -> initSdkInternal(activity));
    }

    private void initSdkInternal(Activity activity) {
        initSdk(activity);
    }

    public void initSdk(Activity activity) {
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        // Subscribing to max_revenue_events routes revenue messages to onMessageReceived below.
        AppLovinCommunicator.getInstance(activity.getApplicationContext()).subscribe(this, "max_revenue_events");
        AppLovinSdk.initializeSdk(activity, appLovinSdkConfiguration -> Util.log("Applovin SDK is initialized: " + appLovinSdkConfiguration.getCountryCode()));
        sdkInitialized = true;
        // 预加载开屏广告
        if (AppOpenAdManager.instance == null) {
            // Double-checked creation of the shared AppOpenAdManager, which then serves as the
            // open ad's listener.
            synchronized (AppOpenAdManager.class) {
                if (AppOpenAdManager.instance == null) {
                    AppOpenAdManager.instance = new AppOpenAdManager();
                }
            }
        }
        AppOpenAdManager appOpenAdManager = AppOpenAdManager.instance;
        String openAdUnitId = activity.getString(R.string.applovin_ads_open_ad_id);
        // An empty open ad unit id skips the preload. An existing MaxAppOpenAd is reused and only
        // reloaded, so repeated initSdk calls do not build a second one.
        if (!TextUtils.isEmpty(openAdUnitId)) {
            Util.log("MaxOpenAd load start.");
            if (appOpenAdManager.appOpenAd == null) {
                appOpenAdManager.appOpenAd = new MaxAppOpenAd(openAdUnitId, activity);
                appOpenAdManager.appOpenAd.setListener(appOpenAdManager);
            }
            appOpenAdManager.appOpenAd.loadAd();
        }
    }

    @Override
    public String getCommunicatorId() {
        // Identifier this object reports to AppLovinCommunicator as a subscriber.
        return "potato_play";
    }

    @Override
    public void onMessageReceived(AppLovinCommunicatorMessage message) {
        if (message == null || !"max_revenue_events".equalsIgnoreCase(message.getTopic())) {
            return;
        }
        Util.log("ApplovinMaxManager onMessageReceived: " + message.getTopic() + " " + message.getMessageData());
        Bundle messageData = message.getMessageData();
        // Only a present, non-negative revenue is reported, as USD under the network name
        // AppLovin; a revenue of zero passes the check.
        if (messageData != null && messageData.containsKey("revenue") && !(messageData.getDouble("revenue") < 0)) {
            Singular.adRevenue(new SingularAdData("AppLovin", "USD", messageData.getDouble("revenue")));
        }
    }

    /*--------------------------激励广告--------------------------*/
    public void loadRewarded(Activity activity, String id, AdCompleteListener loadCallback) {
        // A second call for an id already in rewardedAds returns at once; the first holder and its
        // load listener stay in place, and this loadCallback is neither stored nor called.
        if (rewardedAds.containsKey(id)) return;
        final RewardedAdHolder rewardedAdHolder = new RewardedAdHolder();
        // The holder is registered before loading starts, so getReadyRewardedIds and showRewarded
        // can find it while the load is in progress.
        rewardedAds.put(id, rewardedAdHolder);
        rewardedAdHolder.completeListener = this::notifyRewardedWaiters;
        if (rewardedAdHolder.rewardedAd == null) {
            rewardedAdHolder.rewardedAd = MaxRewardedAd.getInstance(id, activity);
            rewardedAdHolder.rewardedAd.setListener(rewardedAdHolder);
        }
        rewardedAdHolder.loadListener = loadCallback;
        rewardedAdHolder.rewardedAd.loadAd();
    }

    private void notifyRewardedWaiters() {
        if (!rewardedWaiters.isEmpty()){
            // The count is taken once, so every waiter sees the same number; the list is then
            // cleared, so each waiter is called only once.
            int readyCount = getReadyRewardedIds().size();
            for (OnAdNumCompleteListener rewardedWaiter : rewardedWaiters) {
                rewardedWaiter.onComplete(readyCount);
            }
            rewardedWaiters.clear();
        }
    }

    public void showRewarded(String id, AdCompleteListener completeCallback) {
        // Failure codes: 68406 when no rewarded holder exists for the request, 68503 when one
        // exists but is not ready. Example: holders A and B are loaded, only B is ready and id is
        // empty, so B is picked and shown.
        if (rewardedAds.isEmpty()) {
            CallbackUtil.notifyComplete(completeCallback, 68406, "", null);
            return;
        }

        if (TextUtils.isEmpty(id)) {
            id = null;
            if (!rewardedAds.isEmpty()) {
                final ArrayList<String> rewardedIdList = getReadyRewardedIds();
                if (!rewardedIdList.isEmpty()) {
                    id = rewardedIdList.get(new Random().nextInt(rewardedIdList.size()));
                }
            }
        }
        if (TextUtils.isEmpty(id)) {
            CallbackUtil.notifyComplete(completeCallback, 68503, "", null);
            return;
        }

        final RewardedAdHolder rewardedAdHolder = rewardedAds.get(id);
        if (rewardedAdHolder == null) {
            CallbackUtil.notifyComplete(completeCallback, 68406, "", null);
            return;
        }

        if (rewardedAdHolder.rewardedAd == null || !rewardedAdHolder.rewardedAd.isReady()) {
            CallbackUtil.notifyComplete(completeCallback, 68503, "", null);
            return;
        }

        // Any earlier showListener on this holder is overwritten by the latest caller.
        rewardedAdHolder.showListener = completeCallback;
        rewardedAdHolder.adLoaded = false;
        rewardedAdHolder.rewardedAd.showAd();
    }

    public void showRewardedAd(OnAdCompleteListener listener) {
        // A null id asks for a random ready unit; code 0 maps to success with PPAdError.noError(),
        // and any other code maps to PPAdError.error(code).
        showRewarded(null, (code, adKey) -> {
            if (listener != null) {
                final boolean isSuccess = code == 0;
                listener.onComplete(isSuccess, isSuccess ? PPAdError.noError() : PPAdError.error(code));
            }
        });
    }

    /*--------------------------插屏广告--------------------------*/
    public void preloadInterstitials(Activity activity, String id) {
        // Tops the pool up to three holders. Example: with one holder, loadCount is 2, so one load
        // starts now and one 3000 ms later; with three or more holders, nothing loads.
        int loadCount = 3 - interstitialAds.size();
        if (loadCount > 0) {
            loadInterstitial(activity, id, null);
            for (int i = 0; i < loadCount - 1; i++) {
                // The i-th extra load is posted to the main handler 3000*(i+1) ms out, which
                // spaces the loads 3 s apart.
                Util.getMainHandler().postDelayed(() -> loadInterstitialNoCallback(activity, id), 3000L * (i + 1));
            }
        }
    }

    private void loadInterstitialNoCallback(Activity activity, String id) {
        loadInterstitial(activity, id, null);
    }

    public void loadInterstitial(Activity activity, String id, AdCompleteListener loadCallback) {
        // Every call adds a new holder, with no check for an existing holder on the same unit id.
        final InterstitialAdManager interstitialAdHolder = new InterstitialAdManager();
        interstitialAds.add(interstitialAdHolder);
        interstitialAdHolder.completeListener = this::notifyInterstitialWaiters;
        if (interstitialAdHolder.interstitialAd == null) {
            interstitialAdHolder.interstitialAd = new MaxInterstitialAd(id, activity);
            interstitialAdHolder.interstitialAd.setListener(interstitialAdHolder);
        }
        interstitialAdHolder.loadListener = loadCallback;
        interstitialAdHolder.interstitialAd.loadAd();
    }

    private void notifyInterstitialWaiters() {
        if (!interstitialWaiters.isEmpty()){
            int readyCount = getReadyInterstitials().size();
            for (OnAdNumCompleteListener interstitialWaiter : interstitialWaiters) {
                interstitialWaiter.onComplete(readyCount);
            }
            interstitialWaiters.clear();
        }
    }

    public void showInterstitialInternal(AdCompleteListener completeCallback) {
        // readyIndex sentinels: -1 means the pool is empty (code 68406), -2 means holders exist
        // but none is ready (code 68503); any other value is a random ready position.
        int readyIndex = -1;
        if (!interstitialAds.isEmpty()) {
            final ArrayList<Integer> readyInterstitials = getReadyInterstitials();
            if (readyInterstitials.isEmpty()) {
                readyIndex = -2;
            } else {
                readyIndex = readyInterstitials.get(new Random().nextInt(readyInterstitials.size()));
            }
        }
        
        if (readyIndex == -1) {
            CallbackUtil.notifyComplete(completeCallback, 68406, "", null);
            return;
        } else if (readyIndex == -2) {
            CallbackUtil.notifyComplete(completeCallback, 68503, "", null);
            return;
        }

        final InterstitialAdManager interstitialAdHolder = interstitialAds.get(readyIndex);
        if (interstitialAdHolder.interstitialAd == null || !interstitialAdHolder.interstitialAd.isReady()) {
            CallbackUtil.notifyComplete(completeCallback, 68503, "", null);
            return;
        }
        // The shown holder stays in interstitialAds after showAd.
        interstitialAdHolder.showListener = completeCallback;

        interstitialAdHolder.interstitialAd.showAd();
    }

    public void showInterstitial(OnAdCompleteListener listener) {
        showInterstitialInternal((code, adKey) -> {
            if (listener != null) {
                final boolean isSuccess = code == 0;
                listener.onComplete(isSuccess, isSuccess ? PPAdError.noError() : PPAdError.error(code));
            }
        });
    }

    public ArrayList<Integer> getReadyInterstitials() {
        final ArrayList<Integer> readyIndices = new ArrayList<>();
        if (!interstitialAds.isEmpty()) {
            for (int i = 0; i < interstitialAds.size(); i++) {
                // isReady is called before any null check, so each pooled holder needs its ad set,
                // which loadInterstitial does. The scan also reloads any holder whose lastLoadTime
                // is set and more than 120000 (1000*60*2) behind Util.longTimestamp(), so calling
                // it can start loads.
                if (interstitialAds.get(i).interstitialAd.isReady()) {
                    readyIndices.add(i);
                } else {
                    InterstitialAdManager manager = interstitialAds.get(i);
                    if (manager.interstitialAd != null && !manager.interstitialAd.isReady() &&
                        manager.lastLoadTime > 0 && Util.longTimestamp() - manager.lastLoadTime > 1000 * 60 * 2) {
                        Util.log("lastLoadTimestamp: expire loaded");
                        manager.interstitialAd.loadAd();
                    }
                }
            }
        }
        return readyIndices;
    }

    public ArrayList<String> getReadyRewardedIds() {
        ArrayList<String> readyIds = new ArrayList<>();
        if (!rewardedAds.isEmpty()) {
            for (Map.Entry<String, RewardedAdHolder> entry : rewardedAds.entrySet()) {
                // Same scan for rewarded units. Ready ids come back in HashMap iteration order,
                // and unready holders more than 120000 past lastLoadTime are reloaded as a side
                // effect.
                if (entry.getValue().rewardedAd.isReady()) {
                    readyIds.add(entry.getKey());
                } else {
                    RewardedAdHolder holder = entry.getValue();
                    if (holder.rewardedAd != null && !holder.rewardedAd.isReady() &&
                        holder.lastLoadTime > 0 && Util.longTimestamp() - holder.lastLoadTime > 1000 * 60 * 2) {
                        holder.rewardedAd.loadAd();
                    }
                }
            }
        }
        return readyIds;
    }

    /*--------------------------Banner--------------------------*/
    public void preloadBanners(Activity activity, String id) {
        // Same top-up to three holders as preloadInterstitials, applied to banner holders.
        final int loadCount = 3 - bannerAds.size();
        if (loadCount > 0) {
            createBannerAd(activity, id, null);
            for (int i = 0; i < loadCount - 1; i++) {
                Util.getMainHandler().postDelayed(() -> loadBannerSilently(activity, id), 3000L * (i + 1));
            }
        }
    }

    private void loadBannerSilently(Activity activity, String id) {
        createBannerAd(activity, id, null);
    }

    public void createBannerAd(Activity activity, String id, AdCompleteListener loadCallback) {
        final BannerAdManager bannerAdHolder = new BannerAdManager();
        bannerAds.add(bannerAdHolder);
        bannerAdHolder.completeListener = this::notifyBannerWaiters;
        if (bannerAdHolder.adView == null) {
            bannerAdHolder.adView = new MaxAdView(id, activity);
            bannerAdHolder.adView.setListener(bannerAdHolder);
        }
        bannerAdHolder.loadListener = loadCallback;

        // Auto refresh is stopped so a loaded banner is not refreshed on its own; adaptive_banner
        // is set before loadAd so the request carries it.
        bannerAdHolder.adView.stopAutoRefresh();
        bannerAdHolder.adView.setExtraParameter("adaptive_banner", "true");
        bannerAdHolder.adView.loadAd();
        // adLoaded is cleared so getReadyBanners does not count this holder yet.
        bannerAdHolder.adLoaded = false;
    }

    private void notifyBannerWaiters() {
        if (!bannerWaiters.isEmpty()) {
            int size = getReadyBanners().size();
            for (OnAdNumCompleteListener bannerWaiter : bannerWaiters) {
                bannerWaiter.onComplete(size);
            }
            bannerWaiters.clear();
        }
    }

    public ArrayList<Integer> getReadyBanners() {
        final ArrayList<Integer> readyIndices = new ArrayList<>();
        if (!bannerAds.isEmpty()) {
            for (int i = 0; i < bannerAds.size(); i++) {
                // Banner readiness comes from the holder's adLoaded flag, not from the view.
                // Unloaded banners more than 120000 past lastLoadTime get loadAd again.
                if (bannerAds.get(i).adLoaded) {
                    readyIndices.add(i);
                } else {
                    BannerAdManager manager = bannerAds.get(i);
                    if (manager.adView != null && !manager.adLoaded &&
                        manager.lastLoadTime > 0 && Util.longTimestamp() - manager.lastLoadTime > 1000 * 60 * 2) {
                        manager.adView.loadAd();
                    }
                }
            }
        }
        return readyIndices;
    }

    public void hideBanner(Activity activity, OnAdCompleteListener listener) {
        AdCompleteListener completeCallback = (code, adKey) -> {
            if (listener != null) {
                final boolean isSuccess = code == 0;
                listener.onComplete(isSuccess, isSuccess ? PPAdError.noError() : PPAdError.error(code));
            }
        };
        // Hiding leaves currentBanner set, so the next showBanner shows the same holder again.
        // With no current banner, the listener gets code 68402.
        BannerAdManager banner = currentBanner;
        if (banner == null) {
            CallbackUtil.notifyComplete(completeCallback, 68402, "", null);
        } else {
            banner.hideBanner(activity, completeCallback);
        }
    }

    /**
     * Reuses currentBanner if one is set. Otherwise picks a random ready banner and keeps it as
     * current until destroyBanner.
     */
    public void showBanner(Activity activity, String id, OnAdCompleteListener listener) {
        AdCompleteListener completeCallback = (code, adKey) -> {
            if (listener != null) {
                final boolean isSuccess = code == 0;
                listener.onComplete(isSuccess, isSuccess ? PPAdError.noError() : PPAdError.error(code));
            }
        };
        // The id argument plays no part in choosing the holder; it is only passed on to the
        // holder's showBanner.
        if (currentBanner == null) {
            int readyIndex = -1;
            if (!bannerAds.isEmpty()) {
                final ArrayList<Integer> readyBanners = getReadyBanners();
                if (readyBanners.isEmpty()) {
                    readyIndex = -2;
                } else {
                    readyIndex = readyBanners.get(new Random().nextInt(readyBanners.size()));
                }
            }

            if (readyIndex == -1) {
                CallbackUtil.notifyComplete(completeCallback, 68406, "", null);
                return;
            } else if (readyIndex == -2) {
                CallbackUtil.notifyComplete(completeCallback, 68503, "", null);
                return;
            }
            currentBanner = bannerAds.get(readyIndex);
        }

        currentBanner.showBanner(activity, id, completeCallback);
    }

    public void destroyBanner(Activity activity, OnAdCompleteListener listener) {
        BannerAdManager currentAd = currentBanner;
        // The unit id is captured before the banner is destroyed, so the completion callback can
        // preload replacements for the same unit.
        String adUnitId = currentAd != null && currentAd.adView != null ? currentAd.adView.getAdUnitId() : null;

        AdCompleteListener completeCallback = (code, adKey) -> {
            if (listener != null) {
                final boolean isSuccess = code == 0;
                listener.onComplete(isSuccess, isSuccess ? PPAdError.noError() : PPAdError.error(code));
            }
            if (adUnitId != null) {
                // Runs after the caller's listener. Example: if two banners remain in the list
                // when it runs, preloadBanners loads one more.
                preloadBanners(activity, adUnitId);
            }
        };

        BannerAdManager banner = currentBanner;
        if (banner == null) {
            // With no current banner, adUnitId is also null, so this path reports 68402 without
            // preloading.
            CallbackUtil.notifyComplete(completeCallback, 68402, "", null);
            return;
        }

        currentBanner.destroyBanner(activity, completeCallback);

        // The destroyed holder leaves the pool and currentBanner is cleared as soon as the
        // holder's destroyBanner call returns, so the next showBanner picks a new ready banner.
        bannerAds.remove(currentBanner);
        currentBanner = null;
    }

}
