/*
 * Drives one AppLovin MAX interstitial, which the caller assigns to interstitialAd, through its
 * load and show callbacks. A successful load resets the retry counter, stamps lastLoadTime,
 * answers loadListener once and calls completeListener. Load failures, display failures and
 * closing the ad all schedule a reload after an exponential backoff. showListener gets 0 when the
 * ad is closed, or an error code when display fails.
 */
package com.seldalia.nativesdk;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.TimeUnit;

public final class InterstitialAdManager implements MaxAdListener
{
    public MaxInterstitialAd interstitialAd;
    public int retryCount;
    public long lastLoadTime;
    public AdCompleteListener loadListener;
    public AdCompleteListener showListener;
    public CommonCompleteListener completeListener;

    public InterstitialAdManager() {
        this.interstitialAd = null;
        this.retryCount = 0;
        this.lastLoadTime = 0;
        this.loadListener = null;
        this.showListener = null;
        this.completeListener = null;
    }

    private void loadAd() {
        // interstitialAd must be set before any retry fires.
        interstitialAd.loadAd();
    }

    public final void scheduleRetry() {
        this.retryCount++;
        // The delay is 2^min(6, retryCount) seconds: 2 s, 4 s, 8 s, and 64 s from the sixth
        // attempt on.
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

        new Handler().postDelayed(this::loadAd, delayMs);
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        Util.log("MaxInterstitialAd onAdLoaded: " + ad.getNetworkName());
        this.retryCount = 0;
        this.lastLoadTime = Util.longTimestamp();
        CallbackUtil.notifyComplete(loadListener, 0, ad.getAdUnitId(), null);
        loadListener = null;

        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        Util.log("MaxInterstitialAd onAdLoadFailed: " + adUnitId + " " + error);
        scheduleRetry();
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Util.log("MaxInterstitialAd onAdDisplayFailed: " + ad.getNetworkName());
        // When the wrapped MAX error is non-null, its code overrides 68412 in notifyComplete.
        CallbackUtil.notifyComplete(showListener, 68412, ad.getAdUnitId(), PPAdError.init(error));
        scheduleRetry();
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        Util.log("MaxInterstitialAd onAdDisplayed: " + ad.getNetworkName());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        Util.log("MaxInterstitialAd onAdClicked: " + ad.getNetworkName());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        Util.log("MaxInterstitialAd onAdHidden: " + ad.getNetworkName());
        // showListener is answered once per show and then cleared.
        CallbackUtil.notifyComplete(showListener, 0, ad.getAdUnitId(), null);
        showListener = null;
        // Preloads the next ad: after a load has reset retryCount to 0, this first reload waits 2
        // s.
        scheduleRetry();
    }
}
