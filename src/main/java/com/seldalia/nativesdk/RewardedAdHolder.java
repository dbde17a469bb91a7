/*
 * Tracks one MAX rewarded ad and the callers waiting on it. A loader sets loadListener and a
 * shower sets showListener, and MAX's callbacks answer each once and then clear it. onUserRewarded
 * only sets a flag that the next hide reads and resets, so a reward earned during a show decides
 * that show's code. Failed loads, hides and display failures all go through scheduleRetry, while a
 * successful load resets the counter and records lastLoadTime.
 */
package com.seldalia.nativesdk;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.interfaces.AdCompleteListener;
import com.seldalia.nativesdk.interfaces.CommonCompleteListener;
import com.seldalia.nativesdk.utils.Util;

import java.util.concurrent.TimeUnit;

/**
 * MAX rewarded wrapper, one per ad unit id. A hide answers 0 only when the reward was earned,
 * else 68401; every hide or display failure schedules a reload.
 */
public final class RewardedAdHolder implements MaxRewardedAdListener {
    public MaxRewardedAd rewardedAd;
    public AdCompleteListener loadListener;
    public AdCompleteListener showListener;
    /**
     * Unlike loadListener, it is not cleared after a load, so it runs on every successful load.
     */
    public CommonCompleteListener completeListener;
    public boolean adLoaded;
    public long lastLoadTime;
    public int retryCount;
    /**
     * Set by onUserRewarded and read and reset by onAdHidden; a display failure leaves it as it
     * is.
     */
    public boolean rewarded;

    private void loadAd() {
        rewardedAd.loadAd();
    }

    /**
     * Waits 2^min(6, retryCount) seconds on the calling thread's looper, then loads again.
     */
    public final void scheduleRetry() {
        // The counter grows on every retry, hides included. After a successful load it is 0, so
        // the reload after a hide waits 2 s; after two failed loads the next wait is 8 s.
        retryCount++;
        long delayMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
        new android.os.Handler().postDelayed(this::loadAd, delayMs);
    }

    @Override
    public final void onAdLoaded(MaxAd ad) {
        Util.log("MaxRewardedAd onAdLoaded: " + ad.getNetworkName());
        adLoaded = true;
        retryCount = 0;
        // Time of the last successful load, in the unit Util.longTimestamp returns.
        lastLoadTime = Util.longTimestamp();
        CallbackUtil.notifyComplete(loadListener, 0, ad.getAdUnitId(), null);
        loadListener = null;
        if (completeListener != null) {
            completeListener.onComplete();
        }
    }

    @Override
    public final void onAdLoadFailed(String adUnitId, MaxError error) {
        Util.log("MaxRewardedAd onAdLoadFailed: " + adUnitId + " " + error);
        scheduleRetry();
    }

    @Override
    public final void onUserRewarded(MaxAd ad, MaxReward reward) {
        Util.log("MaxRewardedAd onUserRewarded: " + ad.getNetworkName());
        rewarded = true;
    }

    @Override
    public final void onAdDisplayed(MaxAd ad) {
        Util.log("MaxRewardedAd onAdDisplayed: " + ad.getNetworkName());
    }

    @Override
    public final void onAdClicked(MaxAd ad) {
        Util.log("MaxRewardedAd onAdClicked: " + ad.getNetworkName());
    }

    @Override
    public final void onAdHidden(MaxAd ad) {
        Util.log("MaxRewardedAd onAdHidden: " + ad.getNetworkName());
        // Example: a hide after onUserRewarded answers 0, and a hide without a reward answers
        // 68401.
        CallbackUtil.notifyComplete(showListener, rewarded ? 0 : 68401, ad.getAdUnitId(), null);
        showListener = null;
        rewarded = false;
        scheduleRetry();
    }

    @Override
    public final void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Util.log("MaxRewardedAd onAdDisplayFailed: " + ad.getNetworkName());
        CallbackUtil.notifyComplete(showListener, 68412, ad.getAdUnitId(), PPAdError.init(error));
        showListener = null;
        scheduleRetry();
    }
}
