/*
 * Holds the app-open ad state shared by every showOpenAd caller: the MAX ad, the waiting caller
 * and a retry counter. The caller sets callback before showing, and MAX then calls the listener
 * methods here. These answer and clear callback, then start the next load. Failed loads back off
 * exponentially, and a successful load resets the counter.
 */
package com.seldalia.nativesdk;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.TimeUnit;

/**
 * Process-wide MAX app-open ad, made lazily by its users. callback is answered once the shown ad
 * is hidden (0) or fails to display, and the ad then loads again. A load answers nobody.
 */
public final class AppOpenAdManager implements MaxAdListener {
    /**
     * volatile, so the double-checked creation in SeldaLiaManager.showOpenAd publishes a fully
     * built instance.
     */
    public static volatile AppOpenAdManager instance;

    public MaxAppOpenAd appOpenAd;
    public AdCompleteListener callback;
    /**
     * Consecutive load failures, reset to 0 by onAdLoaded: the first failure waits 2 s, and the
     * sixth and later wait 64 s each.
     */
    public int retryCount;

    private void loadAd() {
        appOpenAd.loadAd();
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        Util.log("MaxAppOpenAd onAdLoaded: " + ad.getNetworkName());
        retryCount = 0;
    }

    /**
     * Reloads after 2^min(6, retryCount) seconds on the calling thread's looper.
     */
    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        Util.log("MaxAppOpenAd onAdLoadFailed: " + adUnitId + " " + error);
        retryCount++;
        // Example: the third failure in a row gives 2^3 = 8 s, that is 8000 ms.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
        new android.os.Handler().postDelayed(this::loadAd, delayMs);
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        Util.log("MaxAppOpenAd onAdDisplayed: " + ad.getNetworkName());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        Util.log("MaxAppOpenAd onAdClicked: " + ad.getNetworkName());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        Util.log("MaxAppOpenAd onAdHidden: " + ad.getNetworkName());
        CallbackUtil.notifyComplete(callback, 0, "", null);
        // Cleared after answering, so a later hide or failure does not answer the same caller
        // twice.
        callback = null;
        loadAd();
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Util.log("MaxAppOpenAd onAdDisplayFailed: " + ad.getNetworkName());
        CallbackUtil.notifyComplete(callback, 68412, "", PPAdError.init(error));
        callback = null;
        loadAd();
    }
}
