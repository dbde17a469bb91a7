/*
 * Load callback for a rewarded ad. On success it stores the loaded ad in holder.rewardedAd, logs
 * the mediation adapter class name and reports AdEventType.ON_LOADED with PPAdError.noError(). On
 * failure it reports ON_FAILED with the error wrapped by PPAdError.init. Both outcomes go through
 * callback.onError.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

public final class RewardedLoadListener extends RewardedAdLoadCallback {

    private final PPRewardedAd holder;
    private final AdErrorListener callback;

    public RewardedLoadListener(PPRewardedAd holder, AdErrorListener callback) {
        this.holder = holder;
        this.callback = callback;
    }

    @Override
    public void onAdLoaded(RewardedAd loadedAd) {
        // The ad is stored before the callback runs, so the callback can already read it from
        // holder.
        holder.rewardedAd = loadedAd;
        String adapter = null;
        if (holder.rewardedAd != null) {
            adapter = holder.rewardedAd.getResponseInfo().getMediationAdapterClassName();
        }
        Util.log("RewardedAd load mediation: " + adapter);
        callback.onError(AdEventType.ON_LOADED, PPAdError.noError());
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        callback.onError(AdEventType.ON_FAILED, PPAdError.init(adError));
    }
}
