package com.seldalia.nativesdk;

import android.app.Activity;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.seldalia.nativesdk.utils.Util;

/**
 * 开屏广告回调
 */
public final class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {

    /**
     * Holds the activity so a failed load can schedule a retry with it.
     */
    public final AppOpenManager adManager;
    public final Activity activity;

    public AppOpenLoadCallback(AppOpenManager adManager, Activity activity) {
        this.adManager = adManager;
        this.activity = activity;
    }

    @Override
    public final void onAdLoaded(AppOpenAd ad) {
        super.onAdLoaded(ad);
        Util.log("AppOpenAd onAdLoaded");
        // Called when an app open ad has loaded.
        adManager.appOpenAd = ad;
        // Reset retry attempt
        adManager.retryCount = 0;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError adError) {
        super.onAdFailedToLoad(adError);
        Util.log("AppOpenAd onAdFailedToLoad: " + adError);
        // Called when an app open ad has failed to load.
        adManager.scheduleRetry(activity);
    }

}
